/*
 * Shows the running apps, processes or services in a checkable list and lets the user end the
 * checked rows, end every row that is not ignored, add rows to an ignore list, switch to an app or
 * open its details screen. refreshList builds rows through getRunningApps and fetchAppData, sorts
 * them by mLastSort and wraps them in a new CheckableAdapter. It then starts a thread that fills
 * in each row's memory use from "ps" output through ProcessInfo and posts redraws to the UI
 * thread. A row's runCount works as its check flag (1 checked, 0 not), and installedTime holds its
 * memory in MB, or -1 while unknown. The options menu sets mFilter and mLastSort, and
 * mIgnoredTasks is reloaded from Prefs on every refresh.
 */
package com.pelnevio.smartbar;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TaskManager extends BaseListActivity implements View.OnClickListener {

	/**
	 * Replaced on every refreshList; the button, menu and list handlers always act on the current
	 * one.
	 */
	private CheckableAdapter mAdapter;
	private TextView txtMemInfo;
	private Button btnKill, btnKillAll, btnCheckAll, btnRefresh, btnIgnore;
	private IgnoredTaskDataCollection mIgnoredTasks;
	/**
	 * Upper bound passed to getRunningTasks and getRunningServices.
	 */
	private static final int MAX_TASKS = 100;

	/**
	 * Latest memory-loading thread; onDestroy interrupts it if it is still alive.
	 */
	private Thread mLoadMemSize;

	/**
	 * Item ids of the options menu, matched by value in onOptionsItemSelected.
	 */
	private static final int MNU_APPS = 3;
	private static final int MNU_PROCESSES = 4;
	private static final int MNU_SERVICES = 5;

	private static final int MNU_APP_MAN = 2;

	private static final int MNU_NAME = 6;
	private static final int MNU_SIZE = 7;
	private static final int MNU_NAME_DESC = 8;
	private static final int MNU_SIZE_DESC = 9;

	/**
	 * 0 lists task apps plus launchable process packages, 1 lists every process package, 2 lists
	 * services; any other value gives an empty list.
	 */
	private int mFilter = 0;

	/**
	 * Sort field name followed by " Asc" or " Desc", such as "label Asc"; null until the first
	 * refresh sets the default.
	 */
	private String mLastSort = null;

	/**
	 * Built during field setup on the UI thread, so runnables posted from the loader thread run on
	 * the UI thread.
	 */
	Handler mHandler = new Handler();

	/**
	 * Posted once per app by the memory loader so each new value shows as soon as it is read.
	 */
	Runnable mViewUpdater = new Runnable() {

		public void run() {

			mAdapter.notifyDataSetChanged();

		}

	};

	/**
	 * onContextItemSelected matches the chosen item by its title, so these must be filled in
	 * onCreate before any menu is built and must differ from one another.
	 */
	String CTXMENU_SWITCH;
	String CTXMENU_KILL;
	String CTXMENU_KILL_ALL_BUT_THIS;
	String CTXMENU_INFO;
	String CTXMENU_IGNORE;
	String CTXMENU_REMOVE_IGNORE;

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.taskman);

		CTXMENU_SWITCH = getString(R.string.launch);
		CTXMENU_KILL = getString(R.string.end_task);
		CTXMENU_KILL_ALL_BUT_THIS = getString(R.string.end_all_tasks_but_this);
		CTXMENU_INFO = getString(R.string.app_detail);
		CTXMENU_IGNORE = getString(R.string.add_to_ignore_list);
		CTXMENU_REMOVE_IGNORE = getString(R.string.remove_from_ignore_list);

		txtMemInfo = (TextView) findViewById(R.id.txtMemInfo);
		btnKill = (Button) findViewById(R.id.btnKill);
		btnKill.setOnClickListener(this);
		btnKillAll = (Button) findViewById(R.id.btnKillAll);
		btnKillAll.setOnClickListener(this);
		btnCheckAll = (Button) findViewById(R.id.btnCheckAll);
		btnCheckAll.setOnClickListener(this);
		btnRefresh = (Button) findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(this);
		btnIgnore = (Button) findViewById(R.id.btnIgnore);
		btnIgnore.setOnClickListener(this);

		ListView lv = getListView();

		registerForContextMenu(lv);
	}

	@Override
	public void onStart() {
		super.onStart();

		refreshList(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mLoadMemSize != null && mLoadMemSize.isAlive()) {

			try {

				mLoadMemSize.interrupt();

			} catch (Exception ex) {

			}
		}

	}

	/**
	 * Draws a row as checked when its runCount is not 0; lookups by package name go through _list,
	 * which add and remove keep in the same order as the adapter.
	 */
	public class CheckableAdapter extends ArrayAdapter<AppData> {

		Activity _ctx;

		private int _layout;

		private AppDataCollection _list;

		public CheckableAdapter(Activity context, int layout,
				AppDataCollection list) {

			super(context, layout, list);

			_ctx = context;

			_layout = layout;

			// A copy with its own name lists, as the ArrayAdapter keeps list itself; add and
			// remove update both.
			_list = new AppDataCollection();
			_list.setList(list);

		}

		@Override
		public void add(AppData object) {

			super.add(object);

			_list.add(object);
		}

		@Override
		public void remove(AppData object) {

			super.remove(object);

			_list.remove(object);
		}

		/**
		 * A package that has no row is ignored; the caller has to call notifyDataSetChanged to
		 * redraw.
		 */
		public void setChecked(String pkgName, boolean val) {

			int pos = _list.indexOfPackage(pkgName);

			if (pos >= 0) {

				AppData app = getItem(pos);

				app.runCount = val ? 1 : 0;
			}
		}

		public boolean containsPackage(String pkgName) {

			return _list.containsAppWithPackage(pkgName);
		}

		/**
		 * Goes through remove so both the adapter and _list lose the row.
		 */
		public void removePackage(String pkgName) {

			int pos = _list.indexOfPackage(pkgName);

			if (pos >= 0) {

				AppData app = _list.get(pos);

				remove(app);
			}
		}

		/**
		 * Builds the status line from memory and ignore state: 12 MB on an ignored package gives
		 * the mem_use text plus ": 12MB - " and the ignored text, while -1 MB on an ignored
		 * package gives only the ignored text, and on a package that is not ignored, an empty
		 * line.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;

			// Reads by position from _list, which relies on its order matching the adapter's.
			AppData app = _list.get(position);
			String text = app.label;
			String pkg = app.name;
			String version = app.version;
			Drawable icon = app.iconDrawable;
			long mem = app.installedTime;
			String status = "";

			if (mem >= 0)
				status = getString(R.string.mem_use) + ": " + mem + "MB";

			if (mIgnoredTasks.containsPackage(pkg)) {

				status += mem >= 0 ? " - " + getString(R.string.ignored)
						: getString(R.string.ignored);
			}

			Wrapper wrp;

			// A recycled row already carries its Wrapper as its tag, so inflation and view lookups
			// run only for new rows.
			if (row == null) {

				LayoutInflater inflater = _ctx.getLayoutInflater();

				row = inflater.inflate(_layout, null);

				wrp = new Wrapper(row);

				row.setTag(wrp);

			} else {

				wrp = (Wrapper) row.getTag();
			}

			wrp.setText(text, pkg, version, status);

			wrp.setIcon(icon);

			wrp.setChecked(app.runCount != 0);

			return row;
		}

	}

	/**
	 * Keeps one row's child views so findViewById runs once per inflated row.
	 */
	private class Wrapper {

		TextView txt;
		TextView pkg;
		TextView status;
		ImageView icon, chk;

		public Wrapper(View r) {

			txt = (TextView) r.findViewById(R.id.text);
			pkg = (TextView) r.findViewById(R.id.pkgName);
			icon = (ImageView) r.findViewById(R.id.icon);
			chk = (ImageView) r.findViewById(R.id.imgChk);
			status = (TextView) r.findViewById(R.id.status);
		}

		public void setText(String text, String packageName, String version,
				String status) {
			this.txt.setText(text);
			// Shown as the package name, then " v" and the version name.
			this.pkg.setText(packageName + " v" + version);
			this.status.setText(status);
		}

		public void setIcon(Drawable icon) {

			this.icon.setImageDrawable(icon);
		}

		public void setChecked(boolean checked) {

			this.chk
					.setImageResource(checked ? R.drawable.ic_checked
							: R.drawable.ic_unchecked);
		}
	}

	private void refreshList(boolean refreshPS) {

		// Reloaded here so ignore changes saved through Prefs show on the rebuilt rows.
		mIgnoredTasks = Prefs.getAllIgnoredTasks(this);

		AppDataCollection list = getRunningApps(refreshPS);

		if (mLastSort == null)
			mLastSort = "label Asc";

		// The field name is what is left after removing a space plus the asc or desc string; the
		// order is ascending only when the asc string occurs in mLastSort.
		String sortField = mLastSort.replace(" " + getString(R.string.asc), "")
				.replace(" " + getString(R.string.desc), "");
		boolean asc = mLastSort.contains(getString(R.string.asc));
		list.sort(sortField, asc);

		// The list is sorted before it is wrapped, so the adapter shows it in that order.
		mAdapter = new CheckableAdapter(this, R.layout.taskman_row, list);
		super.setListAdapter(mAdapter);

		// With refreshPS true, each lookup through pInfo runs "ps" again instead of reusing the
		// rows read before.
		final ProcessInfo pInfo = new ProcessInfo(refreshPS);

		if (refreshPS) {

			// The thread walks a copy of the rows taken here, as ending tasks or a refresh on the UI
			// thread removes rows or replaces mAdapter while it runs.
			final AppData[] apps = list.toArray(new AppData[list.size()]);

			// Fills in memory usage in the background and refreshes the list after each app
			mLoadMemSize = new Thread() {

				@Override
				public void run() {

					try {

						// Rows with a positive _id carry a process id from the process or service
						// listing and are matched on the ps PID column; task rows have _id 0 and
						// are matched by package name on the NAME column.
						int size = apps.length;
						for (int i = 0; i < size; i++) {

							AppData app = apps[i];

							if (app._id > 0)
								app.installedTime = pInfo
										.getProcessUsageMemory(app._id);
							else
								app.installedTime = pInfo
										.getProcessUsageMemory(app.name);

							mHandler.post(mViewUpdater);
						}

					} catch (Exception ex) {

					}
				}
			};
			mLoadMemSize.start();
		}
	}

	@Override
	public void onClick(View button) {

		switch (button.getId()) {

		// Chooses the action by comparing the button caption, then flips the caption; Check all
		// leaves ignored packages unchecked.
		case R.id.btnCheckAll:

			Button btn = (Button) button;
			CharSequence title = btn.getText();

			if (title.equals(getString(R.string.check_all))) {

				int count = mAdapter.getCount();
				for (int i = 0; i < count; i++) {
					AppData app = mAdapter.getItem(i);
					if (!mIgnoredTasks.containsPackage(app.name))
						app.runCount = 1;
				}
				btn.setText(getString(R.string.uncheck_all));

			} else if (title.equals(getString(R.string.uncheck_all))) {

				int count = mAdapter.getCount();
				for (int i = 0; i < count; i++) {
					AppData app = mAdapter.getItem(i);
					app.runCount = 0;
				}
				btn.setText(getString(R.string.check_all));
			}

			mAdapter.notifyDataSetChanged();

			break;

		// Walks from the last row to the first because killApp removes each ended row from the
		// adapter, and counting down keeps the remaining lower indexes valid.
		case R.id.btnKill:

			String thisPackage = getPackageName();

			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

			CheckableAdapter cloned = mAdapter;
			int count = cloned.getCount();
			int ended = 0;
			boolean containsThisApp = false;
			for (int i = count - 1; i >= 0; i--) {
				if (i < 0)
					continue;
				AppData app = cloned.getItem(i);
				if (app.runCount == 1) {

					killApp(am, app);
					ended++;

					// killApp never ends this activity's own package, but a checked row for it is
					// still counted and decides whether the screen closes.
					if (app.name.equals(thisPackage)) {

						containsThisApp = true;
					}
				}
			}

			// Updates the free-memory label after the kills.
			RetrieveMemoryInfo();

			// For one ended app the toast reads the ended text, ": 1 app. ", the free-memory text,
			// ": " and the free MB followed by "MB.".
			if (containsThisApp && !mIgnoredTasks.containsPackage(thisPackage)) {

				Toast.makeText(
						this,
						getString(R.string.ended)
								+ ": "
								+ ended
								+ (ended != 1 ? " apps" : " app")
								+ ". "
								+ getString(R.string.mem_free)
								+ ": "
								+ Utils.retrieveFreeMemoryInMB(this) + "MB.",
						Toast.LENGTH_LONG).show();

				finish();
			}

			break;

		// Ends every row that is not ignored, checked or not, again from last to first; the
		// activity closes unless its own package is ignored.
		case R.id.btnKillAll:

			am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

			count = mAdapter.getCount();
			ended = 0;

			for (int i = count - 1; i >= 0; i--) {

				if (i >= 0) {

					AppData app = mAdapter.getItem(i);

					if (!mIgnoredTasks.containsPackage(app.name)) {
						killApp(am, app);
						ended++;
					}
				}
			}

			RetrieveMemoryInfo();

			if (!mIgnoredTasks.containsPackage(getPackageName())) {

				Toast.makeText(
						this,
						getString(R.string.ended)
								+ ": "
								+ ended
								+ (ended != 1 ? " apps" : " app")
								+ ". "
								+ getString(R.string.mem_free)
								+ ": "
								+ Utils.retrieveFreeMemoryInMB(this) + "MB.",
						Toast.LENGTH_LONG).show();

				finish();
			}

			break;

		case R.id.btnRefresh:

			refreshList(true);

			break;

		// Saves each checked row that is not yet ignored to Prefs, then rebuilds the list so the
		// reloaded ignore set shows on the rows.
		case R.id.btnIgnore:

			count = mAdapter.getCount();

			for (int i = 0; i < count; i++) {

				if (i < 0)
					continue;

				AppData app = mAdapter.getItem(i);

				if (app.runCount == 1 && !mIgnoredTasks.containsPackage(app.name)) {

					IgnoredTaskData ig = new IgnoredTaskData();

					ig.packageName = app.name;
					ig.className = app.className;

					Prefs.addIgnoredTasks(this, ig);
				}
			}

			refreshList(true);

			break;
		}

	}

	/**
	 * Toggles the row's check flag between 1 and 0 and redraws.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		AppData app = mAdapter.getItem(position);

		boolean isChecked = app.runCount != 0;

		if (isChecked)

			app.runCount = 0;
		else

			app.runCount = 1;

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Ends every package except this one, then drops its row; if restartPackage throws, the error
	 * is printed and the row stays. A null am, as passed from the context menu, is looked up here.
	 */
	private void killApp(ActivityManager am, AppData app) {

		try {

			if (!getPackageName().equals(app.name)) {

				if (am == null)
					am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

				am.restartPackage(app.name);

				mAdapter.remove(app);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Launch is offered only for rows carrying a class name, and exactly one of the ignore or
	 * remove-ignore items is added, based on the current ignore set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		int rowIndex = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;

		AppData app = mAdapter.getItem(rowIndex);

		menu.setHeaderTitle(app.label);

		if (app.className != "")

			menu.add(CTXMENU_SWITCH);

		menu.add(CTXMENU_KILL);

		menu.add(CTXMENU_KILL_ALL_BUT_THIS);

		menu.add(CTXMENU_INFO);

		if (!mIgnoredTasks.containsPackage(app.name))
			menu.add(CTXMENU_IGNORE);
		else
			menu.add(CTXMENU_REMOVE_IGNORE);
	}

	/**
	 * Finds the row from the menu info position and dispatches on the item's title text.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int rowIndex = ((AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo()).position;

		AppData fav = mAdapter.getItem(rowIndex);

		String mnuText = item.getTitle().toString();

		if (mnuText.equals(CTXMENU_SWITCH)) {

			Utils.switchToApp(this, fav.name, fav.className);

			finish();

		} else if (mnuText.equals(CTXMENU_IGNORE)) {

			IgnoredTaskData ig = new IgnoredTaskData();

			ig.packageName = fav.name;
			ig.className = fav.className;

			Prefs.addIgnoredTasks(this, ig);

			// The ignore set is updated both in Prefs and in memory, so a redraw is enough without
			// a full refresh.
			mIgnoredTasks.add(ig);

			mAdapter.notifyDataSetChanged();

		} else if (mnuText.equals(CTXMENU_REMOVE_IGNORE)) {

			Prefs.removeIgnoredTask(this, fav.name, null);

			mIgnoredTasks.removePackage(fav.name);

			mAdapter.notifyDataSetChanged();

		} else if (mnuText.equals(CTXMENU_KILL)) {

			// The row for this activity's own package closes the screen instead of being ended.
			if (!this.getPackageName().equals(fav.name)) {

				killApp(null, fav);

				RetrieveMemoryInfo();

			} else {

				finish();

			}

		} else if (mnuText.equals(CTXMENU_KILL_ALL_BUT_THIS)) {

			// Ends every row that is neither ignored nor the chosen one; the screen then closes
			// unless the chosen row is this app or this app is ignored.
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

			int count = mAdapter.getCount();

			for (int i = count - 1; i >= 0; i--) {

				if (i < 0)
					continue;

				AppData app = mAdapter.getItem(i);

				if (!mIgnoredTasks.containsPackage(app.name)
						&& !app.name.equals(fav.name))
					killApp(am, app);
			}

			RetrieveMemoryInfo();

			String thisPackage = getPackageName();

			if (!fav.name.equals(thisPackage)
					&& !mIgnoredTasks.containsPackage(thisPackage))

				finish();

		} else if (mnuText.equals(CTXMENU_INFO)) {

			// Opens the system Settings app details screen by explicit class name, passing the
			// package as an extra, then closes this screen.
			Intent appInfoIntent = new Intent();
			appInfoIntent.setClassName("com.android.settings",
					"com.android.settings.InstalledAppDetails");
			appInfoIntent.putExtra(
					"com.android.settings.ApplicationPkgName", fav.name);

			appInfoIntent
					.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

			startActivity(appInfoIntent);

			this.finish();
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		populateMenu(menu);

		return super.onCreateOptionsMenu(menu);
	}

	private void populateMenu(Menu menu) {

		SubMenu sm1 = menu.addSubMenu(getString(R.string.filter));

		sm1.setIcon(android.R.drawable.ic_menu_search);

		sm1.add(0, MNU_APPS, 0, getString(R.string.applications));

		sm1.add(0, MNU_PROCESSES, 1, getString(R.string.processes));

		sm1.add(0, MNU_SERVICES, 2, getString(R.string.services));

		SubMenu sm2 = menu.addSubMenu(getString(R.string.sort));

		sm2.setIcon(android.R.drawable.ic_menu_sort_alphabetically);

		sm2.add(0, MNU_NAME, 0,
				getString(R.string.name) + " " + getString(R.string.asc));

		sm2.add(0, MNU_NAME_DESC, 0,
				getString(R.string.name) + " " + getString(R.string.desc));

		sm2.add(0, MNU_SIZE, 1,
				getString(R.string.size) + " " + getString(R.string.asc));

		sm2.add(0, MNU_SIZE_DESC, 1,
				getString(R.string.size) + " " + getString(R.string.desc));

		menu.add(0, MNU_APP_MAN, 0, R.string.app_man).setIcon(
				R.drawable.ic_apps);
	}

	/**
	 * Filter items set mFilter and sort items set mLastSort, each followed by a full refresh;
	 * "label" sorts by name and "installedTime" sorts by the memory MB stored there.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		if (id == MNU_APPS) {

			mFilter = 0;
			refreshList(true);

		} else if (id == MNU_PROCESSES) {

			mFilter = 1;
			refreshList(true);

		} else if (id == MNU_SERVICES) {

			mFilter = 2;
			refreshList(true);

		} else if (id == MNU_NAME) {

			mLastSort = "label Asc";
			refreshList(true);

		} else if (id == MNU_NAME_DESC) {

			mLastSort = "label Desc";
			refreshList(true);

		} else if (id == MNU_SIZE) {

			mLastSort = "installedTime Asc";
			refreshList(true);

		} else if (id == MNU_SIZE_DESC) {

			mLastSort = "installedTime Desc";
			refreshList(true);

		} else if (id == MNU_APP_MAN) {

			Utils.showAllApps(this);
		}

		return true;
	}

	/**
	 * availMem is in bytes and is turned into MB by integer division: 262144000 bytes becomes
	 * 256000 KB and then 250 MB.
	 */
	private void RetrieveMemoryInfo() {

		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mem);

		long freeMem = mem.availMem;

		String sFreeMem = Long.toString(Math.round(freeMem / 1024 / 1024));

		txtMemInfo.setText(getString(R.string.available_mem) + ": " + sFreeMem
				+ "MB");
	}

	/**
	 * Rows come from one system listing chosen by mFilter, and each package appears at most once,
	 * because the first row found for a package wins.
	 */
	private AppDataCollection getRunningApps(boolean refreshPS) {

		RetrieveMemoryInfo();

		AppDataCollection list;
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		PackageManager pm = getPackageManager();
		ProcessInfo procInfo = new ProcessInfo(refreshPS);
		AppData app;

		list = new AppDataCollection();

		// Task entries come first with their base activity class; process packages not already
		// listed are added only when they have a launcher activity, using the first match's class
		// and the process id.
		if (mFilter == 0) {

			List<ActivityManager.RunningTaskInfo> rnTasks = am
					.getRunningTasks(MAX_TASKS);
			if (rnTasks != null) {
				for (ActivityManager.RunningTaskInfo t : rnTasks) {

					ComponentName cn = t.baseActivity;

					// A task that reports no base activity is passed over.
					if (cn == null)
						continue;

					String pkg = cn.getPackageName();

					if (!list.containsAppWithPackage(pkg)) {

						try {
							app = fetchAppData(pm, pkg, cn.getClassName(),
									procInfo, 0);

							list.add(app);
						} catch (Exception ex) {}
					}
				}
			}

			List<ActivityManager.RunningAppProcessInfo> rnProcs = am
					.getRunningAppProcesses();

			if (rnProcs != null) {

				for (ActivityManager.RunningAppProcessInfo p : rnProcs) {

					for (String pkg : p.pkgList) {

						if (!list.containsAppWithPackage(pkg)) {

							try {

								Intent mainIntent = new Intent(Intent.ACTION_MAIN);
								mainIntent.setPackage(pkg);
								mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
								List<ResolveInfo> ris = pm
										.queryIntentActivities(mainIntent, 0);

								// In this filter, packages with no launcher activity are left out.
								if (ris.size() > 0) {
									String clsName = ris.get(0).activityInfo.name;

									app = fetchAppData(pm, pkg, clsName, procInfo,
											p.pid);
									app.appType = 1;
									list.add(app);
								}

							} catch (Exception e) {

								Log.writeError(getString(R.string.error) + ": "
										+ e.getMessage());
							}
						}
					}
				}
			}

			mFilter = 0;

		} else if (mFilter == 1) {

			List<ActivityManager.RunningAppProcessInfo> rnProcs = am
					.getRunningAppProcesses();

			if (rnProcs != null) {

				for (ActivityManager.RunningAppProcessInfo p : rnProcs) {

					for (String pkg : p.pkgList) {

						if (!list.containsAppWithPackage(pkg)) {

							try {

								// Lists every process package with an empty class name and the
								// process id.
								app = fetchAppData(pm, pkg, "", procInfo, p.pid);
								app.appType = 1;
								list.add(app);

							} catch (Exception e) {

								Log.writeError(getString(R.string.error) + ": "
										+ e.getMessage());
							}
						}
					}
				}
			}

			mFilter = 1;

		} else if (mFilter == 2) {

			// Keeps the first service found per package, with that service's class and process id.
			List<ActivityManager.RunningServiceInfo> rnServices = am
					.getRunningServices(MAX_TASKS);

			if (rnServices != null) {

				for (ActivityManager.RunningServiceInfo t : rnServices) {

					ComponentName cn = t.service;

					String pkg = cn.getPackageName();

					if (!list.containsAppWithPackage(pkg)) {

						try {

							app = fetchAppData(pm, pkg, cn.getClassName(),
									procInfo, t.pid);

							app.appType = 2;
							list.add(app);
						} catch (Exception ex) {

						}
					}
				}
			}

			mFilter = 2;
		}

		procInfo.clearCache();

		return list;

	}

	/**
	 * getPackageInfo throws NameNotFoundException for packages that are not installed, and each
	 * caller catches it and skips that package. The pid goes to _id and is 0 for task rows.
	 */
	private AppData fetchAppData(PackageManager pm, String pkgName,
			String className, ProcessInfo procInfo, int pid)
			throws PackageManager.NameNotFoundException {

		AppData app = new AppData();
		app.name = pkgName;
		app.className = className;
		PackageInfo pi = pm.getPackageInfo(pkgName, 0);
		ApplicationInfo ai = pi.applicationInfo;
		app.label = pm.getApplicationLabel(ai).toString();
		app.iconDrawable = pm.getApplicationIcon(ai);
		app.iconResourceId = ai.icon;
		app.version = pi.versionName;
		app._id = pid;

		return app;
	}

	/**
	 * Reads "ps" output split on whitespace, taking PID from column 1, RSS from column 4 and NAME
	 * from column 8. RSS is divided by 1024 for MB, so 20480 becomes 20.
	 */
	public class ProcessInfo {

		private ArrayList<String[]> ROWS = null;
		private int RSS_COL_INDEX = 4;
		private int NAME_COL_INDEX = 8;
		private int PID_COL_INDEX = 1;

		private boolean _refresh;

		public ProcessInfo(boolean refreshPS) {

			_refresh = refreshPS;
		}

		/**
		 * Returns -1 when no NAME column equals the name exactly, when ps could not run, or when
		 * parsing fails.
		 */
		public long getProcessUsageMemory(String name) {

			long l = -1;

			try {

				retrieveRows();

				for (String[] row : ROWS) {

					if (row[NAME_COL_INDEX].equals(name)) {

						l = Long.parseLong(row[RSS_COL_INDEX]) / 1024;
						break;

					}
				}

			} catch (Exception ex) {

				ex.printStackTrace();
			}

			return l;
		}

		/**
		 * The pid is compared as text against the PID column.
		 */
		public long getProcessUsageMemory(int pid) {

			long l = -1;

			try {

				retrieveRows();

				for (String[] row : ROWS) {

					if (row[PID_COL_INDEX].equals(pid + "")) {

						l = Long.parseLong(row[RSS_COL_INDEX]) / 1024;
						break;

					}
				}

			} catch (Exception ex) {

				ex.printStackTrace();
			}

			return l;
		}

		public void clearCache() {
			ROWS = null;
		}

		// Reads the output of "ps", skipping its header line
		@SuppressWarnings("deprecation")
		private void retrieveRows() {

			// Reads again when nothing is cached or refresh is set, so with refresh on, every
			// lookup starts a new "ps".
			if (ROWS == null || _refresh) {
				ROWS = new ArrayList<String[]>();
				String line;
				DataInputStream istrm;
				Process p = null;

				try {
					p = Runtime.getRuntime().exec("ps");
				} catch (IOException e) {
					e.printStackTrace();
					// ROWS stays an empty list, so the lookups that follow return -1.
					return;
				}

				istrm = new DataInputStream(p.getInputStream());
				int i = 0;
				String[] cols;
				while (true) {
					try {

						if ((line = istrm.readLine()) == null)
							break;

						cols = line.split("[\\s]+");
						// i counts lines read, so only the first line, the header, is skipped.
						if (i != 0 && i > 0) ROWS.add(cols);
						i++;
					} catch (IOException e) {
						break;
					}
				}
				try {
					istrm.close();
				} catch (IOException e) {
				}
				p.destroy();
			}
		}
	}

}
