/*
 * Shows a tap menu built from the stored setting actions and runs the chosen one, usually closing
 * the activity afterwards. Six modes (exit, exit all but this, home, minimize, search and back)
 * are dropped from the stored list, the rest are sorted by display position, and three fixed
 * entries for settings, help and donate are appended at the end. When no applications are stored
 * yet, an ApplicationLoader runs behind a progress dialog and posts initAppResults through
 * handler, which rebuilds the list. The list is also rebuilt in every onStart, and _pref keeps the
 * settings from the last rebuild so that onItemClick can read confirmBeforeEndTasks.
 */
package com.pelnevio.smartbar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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

public class Main extends BaseListActivity implements AdapterView.OnItemClickListener {
	/**
	 * Replaced on every refresh; onItemClick reads items from it, so a tapped position maps to the
	 * row that is actually shown.
	 */
	private IconicAdapter _adapter;
	private PreferenceData _pref;

	/** ProgressDialog displays during Loader app's metadata */
	private ProgressDialog progressDlg;

	/** This Runnable displays on the main thread after the loader finishes */
	private Runnable initAppResults = new Runnable() {
		@Override
		public void run() {
			// progressDlg is only set when onCreate started a load, so a run without loading skips
			// the dismiss.
			if (progressDlg != null)
				progressDlg.dismiss();
			refreshListView();
		}
	};

	/**
	 * Created on the thread that builds the activity, so runnables posted to it by the loader run
	 * on the UI thread, where dismissing the dialog and setting the adapter are allowed.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Window w = getWindow();
		// Window features must be requested before setContentView, so this order cannot be
		// swapped.
		w.requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mainmenu);

		// load installed applications when none are stored yet
		int count = Prefs.countApplications(this);
		// Zero stored applications is the only case that starts the loader; otherwise the list is
		// built from settings straight away in onStart.
		if (count == 0) {
			progressDlg = ProgressDialog.show(this, getString(R.string.please_wait),
					getString(R.string.init_mmsg), true, false);
			ApplicationLoader loader = new ApplicationLoader(this, null, handler,
					initAppResults, true);
			loader.start();
		}

		ListView lv = getListView();
		lv.setOnItemClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Rebuilding here picks up changes made in other screens each time this menu becomes
		// visible again.
		refreshListView();
	}

	private void refreshListView() {
		_pref = Prefs.loadSettings(this, false, true);

		// filter
		ArrayList<SettingActionData> sas = _pref.settingActions;
		int count = sas.size();
		// Walking backwards means that a removal only shifts entries that have already been
		// checked.
		for (int i = count - 1; i >= 0; i--) {
			SettingActionData action = sas.get(i);
			if (action.actionName.equals(SettingActionData.MODE_EXIT)
					|| action.actionName.equals(SettingActionData.MODE_EXIT_ALL_BUT_THIS)
					|| action.actionName.equals(SettingActionData.MODE_HOME)
					|| action.actionName.equals(SettingActionData.MODE_MINIMIZE)
					|| action.actionName.equals(SettingActionData.MODE_SEARCH)
					|| action.actionName.equals(SettingActionData.MODE_BACK))
				sas.remove(action);
		}

		// Sort setting action by display position
		Collections.sort(sas, new Comparator<SettingActionData>() {
			@Override
			public final int compare(SettingActionData a, SettingActionData b) {
				int aP = a.displayPosition;
				int bP = b.displayPosition;
				// Ascending order by displayPosition, for example 3, 1, 2 becomes 1, 2, 3;
				// Collections.sort is stable, so entries with equal positions keep their loaded
				// order.
				return aP > bP ? 1 : (aP == bP ? 0 : -1);
			}
		});

		// The fixed entries are added after sorting, so they always follow the stored actions in
		// the order settings, help, donate, whatever their positions. onItemClick recognises them
		// by their action names.
		SettingActionData staticAction = new SettingActionData();
		staticAction._id = -1;
		staticAction.actionName = "Settings";
		staticAction.title = getString(R.string.smartbar_settings);
		staticAction.icon = R.drawable.ic_settings;
		staticAction.displayPosition = 100;
		sas.add(staticAction);

		SettingActionData staticAction1 = new SettingActionData();
		staticAction1._id = -2;
		staticAction1.actionName = "Help";
		staticAction1.title = getString(R.string.help_about);
		staticAction1.icon = R.drawable.ic_help;
		staticAction1.displayPosition = 101;
		sas.add(staticAction1);

		SettingActionData staticAction2 = new SettingActionData();
		staticAction2._id = -3;
		staticAction2.actionName = "Donate";
		staticAction2.title = getString(R.string.donate);
		staticAction2.icon = R.drawable.ic_donate;
		staticAction2.displayPosition = 102;
		sas.add(staticAction2);

		// The adapter wraps sas itself, so the displayed order is the sorted list with the fixed
		// entries at the end.
		_adapter = new IconicAdapter(this, R.layout.mainmenu_item, sas);
		setListAdapter(_adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Dispatches on actionName alone. Every branch except donate and search finishes the
		// activity right away. Search waits for its own callbacks before finishing.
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
				// When the current app is unknown or is the home screen, there is nothing to
				// confirm, so the menu just closes.
				AppData app = Utils.getCurrentRunningAppData(this, true);
				if (app != null && !Utils.isHome(this, app.name, app.className, true))
					Utils.createConfirmDialog(
							this,
							app.label,
							app.getIconDrawable(),
							getString(R.string.confirm_before_end_task_) + " " + app.label + "?",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// The app is only ended when the listener passed to the
									// confirm dialog fires; the other listener is null.
									Utils.exitCurrentApp(Main.this);
									Main.this.finish();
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
				// With no current app, the dialog falls back to the action name as its title and a
				// fixed icon.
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
								Utils.exitAllButCurrentApp(Main.this);
								Main.this.finish();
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
								Utils.exitAllRunningApps(Main.this);
								Main.this.finish();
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
			// Finishing is left to the cancel and dismiss callbacks, so the activity stays alive
			// while the search UI is open.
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
			Intent it = new Intent(this, Settings.class);
			startActivity(it);
			this.finish();
		}
		else if (actName.equals("Help")) {
			Intent it = new Intent(this, About.class);
			startActivity(it);
			this.finish();
		}
		else if (actName.equals("Donate")) {
			// Opens a web page in a viewer app without finishing, so the menu is still there on
			// return.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("http://www.appmaker.example/android/smartbar/help.htm"));
			startActivity(i);
		}
	}

	/**
	 * No context menu entries are added here, and onContextItemSelected handles nothing.
	 */
	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, View v,
			android.view.ContextMenu.ContextMenuInfo menuInfo) {
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return false;
	}

	/**
	 * Inflates mainmenu_item rows and reuses recycled rows through the Wrapper stored in each
	 * row's tag.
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

			// A new row gets its Wrapper as its tag so that later reuse skips the view lookup.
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
			// "Unknow" is what getTranslatedTitle is checked against; in that case the stored
			// title is shown instead.
			if (transTitle.equals("Unknow"))
				transTitle = sa.title;

			wrapper.nameTextView.setText(transTitle);

			// An icon of 0 means no drawable, so a recycled row drops the icon of its previous
			// item.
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
	 * Holds the label view of one row, found once when the row is inflated.
	 */
	private class Wrapper {
		public TextView nameTextView;

		public Wrapper(View parent) {
			if (nameTextView == null)
				nameTextView = (TextView) parent.findViewById(R.id.lblItem);
		}
	}
}
