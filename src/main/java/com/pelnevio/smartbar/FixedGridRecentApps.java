/*
 * Shows up to Prefs.MAX_RECENTS recent tasks as a fixed grid of buttons, drawing running apps with
 * bold titles and full-opacity icons. Each onStart begins a background loader that reads the
 * recent tasks and running processes and posts Updater runnables through mHander. Those runnables
 * run on the main thread that created the handler, fill one button each, and a last one hides the
 * unused buttons and toggles the empty text. Every filled button carries a RecentButton tag with
 * its launch intent and running state, which onClick and the context menu read. onStop interrupts
 * the loader, drops queued updates and clears every button.
 */
package com.pelnevio.smartbar;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class FixedGridRecentApps extends BaseActivity implements View.OnClickListener {

	/**
	 * Menu labels are kept as strings because onContextItemSelected tells the items apart by
	 * comparing titles with them.
	 */
	String CTXMENU_SWITCH;
	String CTXMENU_LAUNCH;
	String CTXMENU_KILL;
	String CTXMENU_KILL_ALL_BUT_THIS;
	String CTXMENU_IGNORE;
	String CTXMENU_REMOVE_IGNORE;
	String CTXMENU_INFO;
	String CTXMENU_UNINSTALL;

	private Handler mHander = new Handler();
	private Thread mLoaderThread;

	/**
	 * onCreate fills indices 0 to 11 and then calls methods on every element, so MAX_RECENTS has
	 * to equal the layout's twelve buttons.
	 */
	private final View[] mButtons = new View[Prefs.MAX_RECENTS];

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		Window theWindow = getWindow();
		theWindow.requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fixed_recentapps);

		CTXMENU_SWITCH = getString(R.string.switch_to);
		CTXMENU_LAUNCH = getString(R.string.launch);
		CTXMENU_KILL = getString(R.string.end_task);
		CTXMENU_KILL_ALL_BUT_THIS = getString(R.string.end_all_tasks_but_this);
		CTXMENU_IGNORE = getString(R.string.add_to_ignore_list);
		CTXMENU_REMOVE_IGNORE = getString(R.string.remove_from_ignore_list);

		CTXMENU_INFO = getString(R.string.app_detail);
		CTXMENU_UNINSTALL = getString(R.string.uninstall);

		mButtons[0] = findViewById(R.id.button1);
		mButtons[1] = findViewById(R.id.button2);
		mButtons[2] = findViewById(R.id.button3);
		mButtons[3] = findViewById(R.id.button4);
		mButtons[4] = findViewById(R.id.button5);
		mButtons[5] = findViewById(R.id.button6);
		mButtons[6] = findViewById(R.id.button7);
		mButtons[7] = findViewById(R.id.button8);
		mButtons[8] = findViewById(R.id.button9);
		mButtons[9] = findViewById(R.id.button10);
		mButtons[10] = findViewById(R.id.button11);
		mButtons[11] = findViewById(R.id.button12);

		for (View b : mButtons) {
			b.setOnClickListener(this);
			registerForContextMenu(b);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();

		// The grid is rebuilt each time the screen becomes visible, so it reflects the current
		// tasks.
		reloadButtons();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mLoaderThread != null && mLoaderThread.isAlive()) {
			// The loader thread stops at its next task once interrupted, and the updates it has
			// already queued are dropped below, so cleared buttons stay cleared.
			mLoaderThread.interrupt();
		}
		// Drops every pending Updater, including the final one that hides buttons.
		mHander.removeCallbacksAndMessages(null);
		for (View b : mButtons) {// release memory allocated to bitmap
			// With no title, icon or intent the button shows nothing, and clearing the tag
			// afterwards makes taps on it do nothing until the next reload.
			setButtonAppearance(b, null, null, null, true);
			b.setTag(null);
		}
	}

	@Override
	public void onClick(View v) {

		// Only buttons filled by the loader have a tag; a tap on an empty or cleared button is
		// ignored.
		for (View b : mButtons) {
			if (b == v) {

				Object tag = b.getTag();

				if (tag == null)
					return;
				else {

					RecentButton tB = (RecentButton) tag;

					try {
						// If the stored intent cannot be started, the app is switched to by the
						// package and class of its component instead.
						startActivity(tB._intent);
					} catch (Exception e) {
						String pkg = tB._intent.getComponent().getPackageName();
						String cls = tB._intent.getComponent().getClassName();
						Utils.switchToApp(this, pkg, cls);
					}

					finish();
				}

			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		Object tag = v.getTag();
		if (tag != null) {
			RecentButton b = (RecentButton) tag;
			Intent it = b._intent;
			MenuItem itm;

			// Every item is given the same intent object, the button's own launch intent, so each
			// putExtra below also writes the button id into that intent.
			menu.setHeaderTitle(b._txtTitle.getText());
			
			if (b._isRunning) {
				itm = menu.add(CTXMENU_SWITCH);
			} else {
				itm = menu.add(CTXMENU_LAUNCH);
			}
			itm.setIntent(it);

			// Ending tasks is offered only for apps marked running when the grid was loaded.
			if (b._isRunning) {
				itm = menu.add(CTXMENU_KILL);
				// pass Id of the calling button to the intent
				it.putExtra("buttonId", v.getId());
				
				itm.setIntent(it);
				
				itm = menu.add(CTXMENU_KILL_ALL_BUT_THIS);
				it.putExtra("buttonId", v.getId());
				itm.setIntent(it);
			}
			ComponentName cm = it.getComponent();
			IgnoredTaskDataCollection igs = Prefs.getAllIgnoredTasks(this);

			// Offers adding or removing depending on whether this package and class are already in
			// the stored ignore list.
			if (!igs.containsPackage(cm.getPackageName(), cm.getClassName())) {
				itm = menu.add(CTXMENU_IGNORE);
			} else {
				itm = menu.add(CTXMENU_REMOVE_IGNORE);
			}
			
			it.putExtra("buttonId", v.getId());

			itm.setIntent(it);

			itm = menu.add(CTXMENU_INFO);
			itm.setIntent(it);

			// Uninstall is offered only for packages that are not system apps.
			if (!Utils.isSystemApp(getPackageManager(), it.getComponent()
					.getPackageName())) {
				itm = menu.add(CTXMENU_UNINSTALL);
				itm.setIntent(it);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// Each handler resolves the package from the button's intent attached to the item and
		// identifies the action by the item's title.
		Intent recent = item.getIntent();

		String mnuText = item.getTitle().toString();

		if (mnuText.equals(CTXMENU_SWITCH)
				|| mnuText.equals(CTXMENU_LAUNCH)) {			

			startActivity(recent);
			finish();

		} else if (mnuText.equals(CTXMENU_INFO)) {

			PackageManager pm = getPackageManager();
			ResolveInfo resolveInfo = pm.resolveActivity(recent, 0);
			String pkgName = resolveInfo.activityInfo.packageName;

			Intent appInfoIntent = new Intent();

			// Opens the settings screen for installed app details, passing the package name as an
			// extra.
			appInfoIntent.setClassName("com.android.settings",
					"com.android.settings.InstalledAppDetails");
			appInfoIntent.putExtra("com.android.settings.ApplicationPkgName",
					pkgName);

			appInfoIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

			startActivityForResult(appInfoIntent, 1);
			finish();

		} else if (mnuText.equals(CTXMENU_KILL)) {

			try {
			PackageManager pm = getPackageManager();
			ResolveInfo resolveInfo = pm.resolveActivity(recent, 0);
			String pkgName = resolveInfo.activityInfo.packageName;

			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

			// After ending the package, the button is found through the id stored in the intent (0
			// if none was stored), marked not running, and the grid is reloaded.
			am.restartPackage(pkgName);

			// Retrieve button that calls this
			int buttonId = recent.getIntExtra("buttonId", 0);
			View button = findViewById(buttonId);
			RecentButton rb = (RecentButton) button.getTag();
			// set its running state to false and reload buttons
			rb._isRunning = false;
			button.setTag(rb);
			reloadButtons();

			ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mem);
			// availMem is in bytes, so dividing by 1024 twice gives whole megabytes, for example
			// 157286400 becomes 150.
			long freeMem = mem.availMem / 1024 / 1024;
			String sFreeMem = Long.toString(Math.round(freeMem));

			Toast.makeText(
					this,
					getString(R.string.ended) + " " + "1" + " "
							+ getString(R.string.app) + "."
							+ getString(R.string.mem_free) + ": " + sFreeMem
							+ "MB", Toast.LENGTH_LONG).show();

			// don't finish()
			} catch (Exception e) {
			//ignored
			}
			

		} else if (mnuText.equals(CTXMENU_UNINSTALL)) {

			PackageManager pm = getPackageManager();
			ResolveInfo resolveInfo = pm.resolveActivity(recent, 0);
			String pkgName = resolveInfo.activityInfo.packageName;
			Utils.uninstallPackage(this, pkgName);
			finish();

		} else if (mnuText.equals(CTXMENU_KILL_ALL_BUT_THIS)) {

			PackageManager pm = getPackageManager();
			ResolveInfo resolveInfo = pm.resolveActivity(recent, 0);
			String pkgName = resolveInfo.activityInfo.packageName;
			// After ending the other apps this grid closes and then asks for the recent apps
			// screen to be shown again.
			Utils.exitAllBut(this, pkgName);
			finish();

			Utils.showRecentApps(this, true);

		} else if (mnuText.equals(CTXMENU_IGNORE)) {

			PackageManager pm = getPackageManager();
			ResolveInfo resolveInfo = pm.resolveActivity(recent, 0);
			String pkgName = resolveInfo.activityInfo.packageName;
			IgnoredTaskData ig = new IgnoredTaskData();
			ig.packageName = pkgName;
			// The ignore entry records both the package and the resolved activity's class name.
			ig.className = resolveInfo.activityInfo.name;

			Prefs.addIgnoredTasks(this, ig);

		} else if (mnuText.equals(CTXMENU_REMOVE_IGNORE)) {

			PackageManager pm = getPackageManager();
			ResolveInfo resolveInfo = pm.resolveActivity(recent, 0);
			String pkgName = resolveInfo.activityInfo.packageName;
			Prefs.removeIgnoredTask(this, pkgName, resolveInfo.activityInfo.name);
		} else
			return false;

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(R.string.task_man).setIcon(R.drawable.ic_endalls);
		menu.add(R.string.app_man).setIcon(R.drawable.ic_apps);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		CharSequence sel = item.getTitle();
		// Options items are told apart by their titles; any other item is still reported as
		// handled.
		if (sel.equals(getString(R.string.task_man))) {

			Utils.showTaskManager(this);
			finish();
		} else if (sel.equals(getString(R.string.app_man))) {

			Utils.showAllApps(this);
			finish();
		}

		return true;

	}

	private void reloadButtons() {
		// A new thread is made on every call, and mLoaderThread then refers only to the newest
		// one.
		mLoaderThread = new Thread() {
			@Override
			public void run() {
				int maxDisplay = Prefs.MAX_RECENTS;
				// Asks for twice as many tasks as buttons, since some are skipped (home,
				// unresolvable, or with no label or icon); with 12 buttons it requests 24.
				int maxGet = maxDisplay * 2;
				PackageManager pm = getPackageManager();
				ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

				List<ActivityManager.RecentTaskInfo> recentTasks = am
						.getRecentTasks(maxGet, 0);

				List<ActivityManager.RunningAppProcessInfo> runningTasks = am
						.getRunningAppProcesses();
				
				// Collects every package named by any running process, without duplicates; an app
				// counts as running when its package is in this list.
				ArrayList<String> runningPkgs = new ArrayList<String>();
				for (ActivityManager.RunningAppProcessInfo ti : runningTasks) {
					
					try {
						
						if (ti.pkgList != null) {
							int len = ti.pkgList.length;
							for (int i = 0; i < len; i++) {
								if (!runningPkgs.contains(ti.pkgList[i]))
									runningPkgs.add(ti.pkgList[i]);
							}
						}
						
					}
					catch(Exception e) {
						
					}
					
				}

				int button = 0;
				int numTasks = recentTasks.size();
				int displayCount = 0;
				// for each task
				for (int i = 0; i < numTasks && button < maxDisplay && !isInterrupted(); ++i) {
					ActivityManager.RecentTaskInfo info = recentTasks.get(i);

					// complex way to make an Intent -- see if there is a
					// better way
					Intent intent = new Intent(info.baseIntent);
					// The task's original activity, when present, takes the place of the base
					// intent's component.
					if (info.origActivity != null) {
						intent.setComponent(info.origActivity);
					}
					ComponentName cn = intent.getComponent();
					
					// skip the home activity
					if (Utils.isHome(FixedGridRecentApps.this, cn.getPackageName(), cn.getClassName(), true))
						continue;

					// Clears FLAG_ACTIVITY_RESET_TASK_IF_NEEDED and adds FLAG_ACTIVITY_NEW_TASK,
					// keeping every other flag of the base intent.
					intent.setFlags((intent.getFlags() & ~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
					if (resolveInfo != null) {
						final ActivityInfo activityInfo = resolveInfo.activityInfo;
						final String pkg = activityInfo.packageName;
						String title = activityInfo.loadLabel(pm).toString();
						Drawable icon = activityInfo.loadIcon(pm);

						boolean isRunning = runningPkgs.contains(pkg);
						// Only tasks with a non-empty label and an icon take a button, and
						// displayCount and button go up together, so displayCount equals the
						// number of buttons filled.
						if (title != null && title.length() > 0 && icon != null) {
							
							displayCount++;
															
							final View b = mButtons[button];
							// Views are changed only through posted Updaters, never directly from
							// this thread.
							mHander.post(new Updater(b, title, icon, intent, displayCount,
									button, false, isRunning));
							++button;
						}
					}
				}

				// Make the remaining buttons invisible
				mHander.post(new Updater(null, null, null, null, displayCount, button, true,
						false));

			}
		};
		// Runs the loader at the highest thread priority.
		mLoaderThread.setPriority(Thread.MAX_PRIORITY);
		mLoaderThread.start();
	}

	private void setButtonAppearance(View theButton, String theTitle,
			Drawable icon, Intent intent, boolean isRunning) {
		RecentButton tB = null;
		Object tag = theButton.getTag();

		if (tag != null) {
			tB = (RecentButton) tag;
		}

		if (tB == null) {
			tB = new RecentButton(theButton, isRunning);
		}
		// A reused tag takes the running state of the app it now shows.
		tB._isRunning = isRunning;
		// _isRunning is set before these calls because setIcon and setTitle read it to choose
		// opacity and typeface.
		tB.setIcon(icon);
		tB.setTitle(theTitle);
		tB._intent = intent;

		theButton.setTag(tB);
	}

	/**
	 * Either fills one button and makes it visible, or, when finished is set, hides the buttons
	 * from _lastPos to the end and shows the empty text only if nothing was displayed.
	 */
	private class Updater implements Runnable {
		View _button;
		String _title;
		Drawable _icon;
		Intent _intent;
		boolean _isRunning;
		boolean _finished;
		int _lastPos;
		int _size;

		// put b, text, icon, intent to display it on screen
		public Updater(View b, String title, Drawable icon, Intent intent,
				int size, int lastPos, boolean finished, boolean isRunningTask) {
			_button = b;
			_title = title;
			_icon = icon;
			_isRunning = isRunningTask;
			_intent = intent;
			_finished = finished;
			_lastPos = lastPos;
			_size = size;
		}

		@Override
		public void run() {
			if (_button != null) {
				setButtonAppearance(_button, _title, _icon, _intent, _isRunning);
				_button.setVisibility(View.VISIBLE);
			}

			if (_finished) { // if finished hide the remaining buttons and show the
								// empty text when there are no recent apps, otherwise hide it
				int maxDisplay = Prefs.MAX_RECENTS;
				while (_lastPos < maxDisplay) {
					mButtons[_lastPos].setVisibility(View.INVISIBLE);
					_lastPos++;
				}

				findViewById(R.id.txtEmptyText).setVisibility(_size == 0 ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * Finds the label and icon views inside a grid button once, and keeps the intent and running
	 * state that the click and context-menu handlers read.
	 */
	private class RecentButton {
		TextView _txtTitle;
		ImageView _imgIcon;
		public Intent _intent;
		boolean _isRunning;

		public RecentButton(View theButton, boolean isRunningTask) {
			_txtTitle = (TextView) theButton.findViewById(R.id.label);
			_imgIcon = (ImageView) theButton.findViewById(R.id.icon);
			_isRunning = isRunningTask;
		}

		public void setTitle(String title) {
			_txtTitle.setText(title);
			// Running apps get a bold title and other apps a normal one.
			if (_isRunning)
				_txtTitle.setTypeface(null, Typeface.BOLD);
			else
				_txtTitle.setTypeface(null, Typeface.NORMAL);
		}

		public void setIcon(Drawable drawable) {
			_imgIcon.setImageDrawable(drawable);
			// A non-running app's icon is faded, and a running app's icon is shown in full.
			if (!_isRunning)
				_imgIcon.setAlpha(75);
			else
				_imgIcon.setAlpha(255);

		}

	}

}
