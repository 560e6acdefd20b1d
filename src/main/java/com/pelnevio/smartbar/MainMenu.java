/*
 * Shows the stored setting actions as an editable tap menu: tapping runs an action, and a
 * long-press context menu moves, hides or restores entries, or opens the task manager. Actions are
 * loaded through Prefs, sorted by display position, and a fixed settings entry is appended last,
 * which onCreateContextMenu relies on. On first use with no stored applications, an
 * ApplicationLoader runs behind a progress dialog with the screen orientation locked, and
 * initAppResults, posted through handler, unlocks it and rebuilds the list. Each context edit
 * writes through Prefs and then calls refreshListView, so the display always reflects the stored
 * order.
 */
package com.pelnevio.smartbar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MainMenu extends BaseListActivity implements AdapterView.OnItemClickListener {
	/**
	 * Context menu titles are loaded in onCreate; onContextItemSelected identifies the chosen item
	 * by comparing its title text with these strings.
	 */
	String CTXMENU_UP;
	String CTXMENU_DOWN;
	String CTXMENU_REMOVE;
	String CTXMENU_SETUP_FAVS;
	String CTXMENU_RESTORE;
	String CTXMENU_TASKMAN;
	private IconicAdapter _adapter;
	/**
	 * Settings from the last refresh; item clicks read confirmBeforeEndTasks from it, and the
	 * restore option uses its _id.
	 */
	private PreferenceData _pref;

	/** ProgressDialog displays during Loader app's metadata */
	private ProgressDialog progressDlg;

	/** This Runnable displays on the main thread after the loader finishes */
	private Runnable initAppResults = new Runnable() {
		@Override
		public void run() {
			// Returns rotation to the sensor once loading is done, undoing the lock set in
			// onCreate.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

			progressDlg.dismiss();
			refreshListView();
		}
	};

	/**
	 * Bound to the UI thread that creates the activity, so the loader's callback can touch the
	 * dialog and the list.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		CTXMENU_UP = getString(R.string.move_up);
		CTXMENU_DOWN = getString(R.string.move_down);
		CTXMENU_REMOVE = getString(R.string.hide_this_item);
		CTXMENU_SETUP_FAVS = getString(R.string.select_favorite_apps);
		CTXMENU_RESTORE = getString(R.string.reset_to_default);
		CTXMENU_TASKMAN = getString(R.string.task_man);

		Window w = getWindow();
		w.requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mainmenu);

		// load installed applications when none are stored yet, locking the orientation meanwhile
		int count = Prefs.countApplications(this);
		if (count == 0) {
			// Locks the current orientation so that a rotation does not recreate the activity
			// while the loader and its dialog are running.
			Configuration config = getResources().getConfiguration();
			int orientation = (config.orientation == Configuration.ORIENTATION_LANDSCAPE) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			setRequestedOrientation(orientation);

			progressDlg = ProgressDialog.show(this, getString(R.string.please_wait),
					getString(R.string.init_mmsg), true, false);
			ApplicationLoader loader = new ApplicationLoader(this, null, handler,
					initAppResults, true);
			loader.start();
		}

		ListView lv = getListView();
		// Registering the list is what lets a long press reach onCreateContextMenu.
		registerForContextMenu(lv);
		lv.setOnItemClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Rebuilding on each start shows changes made in other screens.
		refreshListView();
	}

	private void refreshListView() {
		_pref = Prefs.loadSettings(this, false, true);

		// Sort setting action by display position
		ArrayList<SettingActionData> sas = _pref.settingActions;

		// Ascending by displayPosition; the stable sort keeps loaded order for ties.
		Collections.sort(sas, new Comparator<SettingActionData>() {
			@Override
			public final int compare(SettingActionData a, SettingActionData b) {
				int aP = a.displayPosition;
				int bP = b.displayPosition;
				return aP > bP ? 1 : (aP == bP ? 0 : -1);
			}
		});

		// Appended after sorting, so it is always the last row; the context menu treats the last
		// row as this entry.
		SettingActionData staticAction = new SettingActionData();
		staticAction._id = -1;
		staticAction.actionName = "Settings";
		staticAction.title = getString(R.string.smartbar_settings);
		staticAction.icon = R.drawable.ic_settings;
		staticAction.displayPosition = 100;
		sas.add(staticAction);

		// The adapter wraps sas directly, so adapter positions equal list positions, including the
		// appended entry.
		_adapter = new IconicAdapter(this, R.layout.mainmenu_item, sas);
		setListAdapter(_adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Dispatches on actionName. Every branch except search finishes the activity straight
		// away; search finishes only from its cancel or dismiss callback.
		SettingActionData sa = _adapter.getItem(position);
		String actName = sa.actionName;
		if (actName.equals(SettingActionData.MODE_HOME)) {
			Intent homeIntent = Utils.getHomeIntent(true);
			startActivity(homeIntent);
			this.finish();
		}
		else if (actName.equals(SettingActionData.MODE_EXIT)) {
			// Kiem tra dieu kien confirm neu Exit
			if (_pref.confirmBeforeEndTasks) {
				AppData app = Utils.getCurrentRunningAppData(this, true);
				// With no current app, or when it is the home screen, the menu closes without a
				// dialog.
				if (app != null && !Utils.isHome(this, app.name, app.className, true))
					Utils.createConfirmDialog(
							this,
							app.label,
							app.getIconDrawable(),
							getString(R.string.exit_single_app_msg) + app.label + "?",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Utils.exitCurrentApp(MainMenu.this);
									MainMenu.this.finish();
								}
							}, null).show();
				else
					finish();
			}
			else {
				Utils.exitCurrentApp(this);
				this.finish();
			}
		}
		else if (actName.equals(SettingActionData.MODE_MINIMIZE)) {
			Utils.bringSecondAppToFront(this);
			finish();
		}
		else if (actName.equals(SettingActionData.MODE_EXIT_ALL_BUT_THIS)) {
			// Kiem tra dieu kien confirm neu Exit all but this
			if (_pref.confirmBeforeEndTasks) {
				AppData app = Utils.getCurrentRunningAppData(this, true);
				String title;
				// Without a current app, the dialog title and icon fall back to the action name
				// and a fixed drawable.
				if (app == null)
					title = actName;
				else
					title = app.label;
				String mess = getString(R.string.exit_all_apps_but_this_msg);
				Utils.createConfirmDialog(
						this,
						title,
						app == null ? getResources().getDrawable(R.drawable.ic_endallbutthis)
								: app.iconDrawable, mess, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Utils.exitAllButCurrentApp(MainMenu.this);
								MainMenu.this.finish();
							}
						}, null).show();
			}
			else {
				Utils.exitAllButCurrentApp(this);
				finish();
			}
		}
		else if (actName.equals(SettingActionData.MODE_EXIT_ALL)) {
			if (_pref.confirmBeforeEndTasks) {
				Utils.createConfirmDialog(this, actName, getString(R.string.exit_all_apps_msg),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Utils.exitAllRunningApps(MainMenu.this);
								MainMenu.this.finish();
							}
						}, null).show();
			}
			else {
				Utils.exitAllRunningApps(this);
				this.finish();
			}
		}
		else if (actName.equals(SettingActionData.MODE_RECENT_APPS)) {
			Utils.showRecentApps(this, true);
			finish();
		}
		else if (actName.equals(SettingActionData.MODE_SHOW_ACTIVITY)
				|| actName.equals(SettingActionData.MODE_SHOW_ACTIVITY_OLD)) {
			Utils.showFavouristApps(this);
			finish();
		}
		else if (actName.equals(SettingActionData.MODE_SHOW_ALL_APPS)) {
			Utils.showAllApps(this);
			finish();
		}
		else if (actName.equals(SettingActionData.MODE_TASK_MAN)) {
			Utils.showTaskManager(this);
			finish();
		}
		else if (actName.equals(SettingActionData.MODE_SEARCH)) {
			// The activity stays open until the search UI is cancelled or dismissed.
			Utils.doSearch(this, new SearchManager.OnCancelListener() {
				@Override
				public void onCancel() {
					finish();
				}
			}, new SearchManager.OnDismissListener() {
				@Override
				public void onDismiss() {
					finish();
				}
			});
		}
		else if (actName.equals(SettingActionData.MODE_SWITCHERS)) {
			Intent it = new Intent(this, AllSettings.class);
			startActivity(it);
			this.finish();
		}
		else if (actName.equals("Settings")) {
			// Matches the literal name given to the appended entry in refreshListView.
			Intent it = new Intent(this, Settings.class);
			startActivity(it);
			this.finish();
		}
	}

	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, View v,
			android.view.ContextMenu.ContextMenuInfo menuInfo) {
		// Uses the adapter position of the pressed row; the stored actions are the rows before the
		// final settings row.
		int index = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;

		// The last item (the static Settings entry) gets no move/remove options
		int last = _adapter.getCount() - 1;
		// Worked case: 5 stored actions plus settings gives 6 rows and last = 5. Row 0 gets down
		// but not up, row 4 gets up but not down, and row 5 gets only restore.
		if (index < last) {
			SettingActionData s = _adapter.getItem(index);
			String selectedAction = s.actionName;
			// Khong menu Task Manager neu kieu menu khong phai la Exit
			if (selectedAction.equals(SettingActionData.MODE_EXIT)
					|| selectedAction.equals(SettingActionData.MODE_EXIT_ALL)
					|| selectedAction.equals(SettingActionData.MODE_EXIT_ALL_BUT_THIS))
				menu.add(CTXMENU_TASKMAN);

			// Kieu dong dau ko co chuc nang up!
			if (index > 0)
				menu.add(CTXMENU_UP);
			// Kieu dong cuoi cung ko co down
			if (index < last - 1)
				menu.add(CTXMENU_DOWN);

			// Every stored row can be hidden; only the settings row lacks this option.
			menu.add(CTXMENU_REMOVE);
		}

		// Restore is offered on every row, including the settings row.
		menu.add(CTXMENU_RESTORE);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Reads the position from the menu info rather than from a field, since the list may have
		// been rebuilt since the long press.
		AdapterView.AdapterContextMenuInfo minfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int rowIndex = minfo.position;
		SettingActionData data = _adapter.getItem(rowIndex);
		String selName = item.getTitle().toString();
		if (selName.equals(CTXMENU_UP)) {
			// Prefs stores the new position, and the refresh reloads and re-sorts, so the row
			// moves on screen only through storage.
			Prefs.moveUpSettingAction(this, data);
			refreshListView();
		}
		else if (selName.equals(CTXMENU_DOWN)) {
			Prefs.moveDownSettingAction(this, data);
			refreshListView();
		}
		else if (selName.equals(CTXMENU_REMOVE)) {
			Prefs.removeSettingAction(this, data);
			refreshListView();
		}
		else if (selName.equals(CTXMENU_RESTORE)) {
			// Resets the actions of the settings record loaded last, then reloads.
			Prefs.resetDefaultSettingActions(this, _pref._id);
			refreshListView();
		}
		else if (selName.equals(CTXMENU_TASKMAN)) {
			Intent it = new Intent(this, TaskManager.class);
			startActivity(it);
			this.finish();
		}
		// Returns false in every case, including when an item was handled.
		return false;
	}

	/**
	 * Builds rows from mainmenu_item and reuses recycled rows through the Wrapper kept in their
	 * tags.
	 */
	class IconicAdapter extends ArrayAdapter<SettingActionData> {
		Activity _ctx;
		ArrayList<SettingActionData> _list;
		int _layout;
		Resources _res;

		IconicAdapter(Activity context, int layoutResource, ArrayList<SettingActionData> list) {
			super(context, layoutResource, list);
			_ctx = context;
			_list = list;
			_layout = layoutResource;
			_res = _ctx.getResources();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			Wrapper wrapper = null;
			SettingActionData sa = _list.get(position);

			if (row == null) {
				LayoutInflater inflater = _ctx.getLayoutInflater();
				row = inflater.inflate(_layout, null);

				wrapper = new Wrapper(row);
				row.setTag(wrapper);
			}
			else {
				wrapper = (Wrapper) row.getTag();
			}

			String transTitle = sa.getTranslatedTitle(_ctx);
			// When the translated title comes back as "Unknow", the stored title is used instead.
			if (transTitle.equals("Unknow"))
				transTitle = sa.title;

			wrapper.nameTextView.setText(transTitle);

			// An icon of 0 means no drawable, so a recycled row drops the previous icon.
			if (sa.icon != 0) {
				Drawable d = _res.getDrawable(sa.icon);
				d = Utils.createIconThumbnail(d, _res);
				wrapper.nameTextView.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
			} else
				wrapper.nameTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			return (row);
		}
	}

	/**
	 * Caches the label view of a row so that recycled rows need no new lookup.
	 */
	private class Wrapper {
		public TextView nameTextView;

		public Wrapper(View parent) {
			if (nameTextView == null)
				nameTextView = (TextView) parent.findViewById(R.id.lblItem);
		}
	}
}
