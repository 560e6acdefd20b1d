/*
 * Shows the device's recent tasks as a list, with each row giving an app's label, icon, and
 * package name with version, all taken from the task's base intent by the inner adapter. Tapping a
 * row switches to that task and closes this screen. A long press opens a context menu whose three
 * entries switch to the task, end its package, or ask the system to uninstall it. The chosen entry
 * is found by comparing its title with the three title fields.
 */
package com.pelnevio.smartbar;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

public class RecentApps extends BaseListActivity {

	/**
	 * These texts are what the menu shows and also what the selection handler compares against, so
	 * changing one text changes both sides.
	 */
	String CTXMENU_SWITCH = "Switch to application";
	String CTXMENU_KILL = "End task";
	String CTXMENU_INFO = "Uninstall";
	IconicAdapter mAdapter;

	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		setContentView(R.layout.recentapps);
		refreshListView();
		registerForContextMenu(getListView());
	}

	/**
	 * Builds a new adapter on each call, asking for at most Prefs.MAX_RECENTS tasks with no filter
	 * flags. That adapter is then the only source for row clicks and menu lookups.
	 */
	void refreshListView() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RecentTaskInfo> recents = am.getRecentTasks(
				Prefs.MAX_RECENTS, 0);

		mAdapter = new IconicAdapter(this, R.layout.recentrow, recents);
		setListAdapter(mAdapter);
	}

	/**
	 * Finishing after the switch keeps this list from staying behind the app the user picked.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ActivityManager.RecentTaskInfo task = mAdapter.getItem(position);
		Utils.switchToApp(this, task);
		finish();
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(CTXMENU_SWITCH);
		menu.add(CTXMENU_KILL);
		menu.add(CTXMENU_INFO);
	}

	public boolean onContextItemSelected(MenuItem item) {

		// The row position comes from the long-pressed item's menu info. It has that type because
		// only the list view was registered for context menus in onCreate.
		int rowIndex = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		ActivityManager.RecentTaskInfo recent = mAdapter.getItem(rowIndex);
		PackageManager pm = getPackageManager();
		// The recent task's base intent is resolved once and shared by the uninstall and kill
		// branches, which both read its package name; a task that no longer resolves gets neither.
		ResolveInfo resolveInfo = pm.resolveActivity(recent.baseIntent, 0);
		String mnuText = item.getTitle().toString();
		if (mnuText == CTXMENU_SWITCH) {// switch
			ActivityManager.RecentTaskInfo task = mAdapter.getItem(rowIndex);
			Utils.switchToApp(this, task);
			finish();
		} else if (mnuText == CTXMENU_INFO && resolveInfo != null) {// uninstall
			Uri packageURI = Uri.parse("package:"
					+ resolveInfo.activityInfo.packageName);
			Intent appInfoIntent = new Intent(Intent.ACTION_DELETE, packageURI);
			// Excluding the uninstall screen from recents keeps it out of the task list this
			// activity reads next time.
			appInfoIntent
					.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(appInfoIntent);
		} else if (mnuText == CTXMENU_KILL && resolveInfo != null) {// kill
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			am.restartPackage(resolveInfo.activityInfo.packageName);
		}
		return false;
	}

	/**
	 * Keeps its own reference to the task list, so getView reads the same entries that getItem
	 * returns to the activity.
	 */
	class IconicAdapter extends ArrayAdapter<ActivityManager.RecentTaskInfo> {

		List<ActivityManager.RecentTaskInfo> _list;
		Activity _ctx;
		PackageManager _pm;
		int _layout;

		IconicAdapter(Activity context, int layout,
				List<ActivityManager.RecentTaskInfo> list) {
			super(context, layout, list);
			_ctx = context;
			_list = list;
			_pm = _ctx.getPackageManager();
			_layout = layout;

		}

		/**
		 * Resolves the task again on every call, so the label and icon reflect the package's state
		 * when the row is drawn.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ActivityManager.RecentTaskInfo recent = _list.get(position);
			ResolveInfo resolveInfo = _pm.resolveActivity(recent.baseIntent, 0);
			// A task whose app was uninstalled or disabled no longer resolves; its row shows the
			// package of the base intent and the default icon.
			String packageName = resolveInfo != null ? resolveInfo.activityInfo.packageName
					: recent.baseIntent.getComponent().getPackageName();
			// Stays empty when the package lookup fails, so the row then shows the bare package
			// name.
			String version = "";

			try {
				PackageInfo pi = _pm.getPackageInfo(packageName, 0);
				version = " (v" + pi.versionName + ")";
			} catch (PackageManager.NameNotFoundException e) {
			}

			String name = resolveInfo != null ? (String) resolveInfo.loadLabel(_pm) : packageName;
			String packageInfo = packageName + version;
			Drawable icon = resolveInfo != null ? resolveInfo.loadIcon(_pm) : _pm.getDefaultActivityIcon();
			ViewWrapper wrapper = null;

			// A new row is inflated only when no recycled view is passed in. The ViewWrapper
			// stored in its tag is read back on later calls that reuse that view.
			if (row == null) {
				LayoutInflater inflater = _ctx.getLayoutInflater();
				row = inflater.inflate(_layout, null);
				wrapper = new ViewWrapper(row);
				row.setTag(wrapper);
			} else {
				wrapper = (ViewWrapper) row.getTag();
			}

			wrapper.nameTextView.setText(name);
			wrapper.iconImageView.setImageDrawable(icon);
			wrapper.pckgNameTextView.setText(packageInfo);
			return (row);

		}

	}
}
