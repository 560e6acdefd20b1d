/*
 * Lists the activities, broadcast receivers or services declared by one installed package, picked
 * by intent extras, and lets the user act on each entry. onCreate reads the package name and
 * component type and loads the package's AppData for the window icon and title. refreshListView
 * then asks the PackageManager for that package's components and wraps each one in an AppData row
 * shown by IconicAdapter. A tap launches a row only for activities. The long-press menu is built
 * per row in onCreateContextMenu and handled in onContextItemSelected, while enabling and
 * disabling go through disable, which hands the work to ComponentEnabler behind a progress dialog.
 */
package com.pelnevio.smartbar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class ViewActivities extends BaseListActivity {
	/**
	 * Menu titles are loaded from resources in onCreate. onContextItemSelected tells items apart
	 * only by comparing their title text with these, so each must hold distinct text.
	 */
	private static String MNU_PIN_STATUS;
	private static String MNU_UNPIN_STATUS;
	private static String MNU_PIN_CAM;
	private static String MNU_UNPIN_CAM;
	private static String MNU_PIN_SEARCH;
	private static String MNU_UNPIN_SEARCH;
	private static String MNU_DISABLE;
	private static String MNU_ENABLE;

	/**
	 * These values are passed straight as the flags of getPackageInfo in refreshListView. There 1,
	 * 2 and 4 are the package manager's flags for filling the activities, receivers and services
	 * arrays.
	 */
	public static final int TYPE_ACTIVITIES = 1;
	public static final int TYPE_RECEIVERS = 2;
	public static final int TYPE_SERVICES = 4;

	private IconicAdapter mAdapter;
	private AppData mApp;
	private String mPackageName;
	/**
	 * Holds one of the TYPE_ constants. Any other value matches no branch in refreshListView and
	 * gives an empty list.
	 */
	private int mType;

	@Override
	public void onCreate(Bundle instance) {
		super.onCreate(instance);
		Window theWindow = this.getWindow();
		theWindow.requestFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.favouristapps);
		MNU_PIN_STATUS = getString(R.string.pin_to_status_bar);
		MNU_UNPIN_STATUS = getString(R.string.unpin_from_status_bar);
		MNU_PIN_CAM = getString(R.string.set_to_cam_btn);
		MNU_UNPIN_CAM = getString(R.string.unset_from_cam_btn);
		MNU_PIN_SEARCH = getString(R.string.set_to_search_btn);
		MNU_UNPIN_SEARCH = getString(R.string.unset_from_search_btn);
		MNU_DISABLE = getString(R.string.disable);
		MNU_ENABLE = getString(R.string.enable);
		// Load data
		mPackageName = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		mType = getIntent().getIntExtra("type", TYPE_ACTIVITIES);
		mApp = Prefs.getAppData(this, mPackageName);

		theWindow.setFeatureDrawable(Window.FEATURE_LEFT_ICON, mApp.iconDrawable);
		String tit = "activities";
		if (mType == TYPE_RECEIVERS) {
			tit = "receivers";
		} else if (mType == TYPE_SERVICES) {
			tit = "services";
		}
		// For example, an app labelled Mail listed with TYPE_RECEIVERS gets the title "Mail's
		// receivers".
		setTitle("" + mApp.label + "'s " + tit);

		refreshListView();
		registerForContextMenu(getListView());
	}

	void refreshListView() {
		String pkg = mPackageName;
		PackageManager pm = getPackageManager();
		Resources res = getResources();
		Intent it = new Intent();
		it.setPackage(pkg);

		AppDataCollection apps = new AppDataCollection();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(pkg, mType);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// For an unknown package the method returns before any adapter is set, so mAdapter keeps
		// whatever value it had before.
		if (pi == null) {
			return;
		}
		if (mType == TYPE_ACTIVITIES || mType == TYPE_RECEIVERS) {
			ActivityInfo[] ais;
			if (mType == TYPE_ACTIVITIES) {
				ais = pi.activities;
			} else {
				ais = pi.receivers;
			}
			if (ais != null && ais.length > 0) {
				for (ActivityInfo ai : ais) {
					AppData app = new AppData();
					// Each row copies the parent app's id and type. Rows differ only in className,
					// label and icon.
					app._id = mApp._id;
					app.appType = mApp.appType;
					app.name = pkg;
					app.className = ai.name;
					// If the activity icon lookup fails for any reason, the icon comes from the
					// component's own info instead.
					try {
						app.setIcon(pm.getActivityIcon(new ComponentName(app.name, app.className)), res);
					} catch (Exception ex) {
						app.setIcon(ai.loadIcon(pm), res);
					}
					CharSequence lab;
					// A label resource is loaded through the package manager. Otherwise the
					// literal label from the component entry is used.
					if (ai.labelRes != 0) {
						lab = ai.loadLabel(pm);
					} else {
						lab = ai.nonLocalizedLabel;
					}
					// With no label, the class name minus the package prefix is used: package a.b
					// with class a.b.ui.Main gives ui.Main. replace removes every occurrence, not
					// only a leading one.
					if (lab == null || lab.length() == 0) {
						lab = app.className.replace("" + app.name + ".", "");
					}
					app.label = lab.toString();
					// A component without its own icon resource takes the app's icon id.
					app.iconResourceId = ai.icon != 0 ? ai.icon : mApp.iconResourceId;
					apps.add(app);
				}
			}
		} else if (mType == TYPE_SERVICES) {
			// Uses the same per-component mapping as the branch above, read from the service
			// entries.
			ServiceInfo[] ais = pi.services;
			if (ais != null && ais.length > 0) {
				for (ServiceInfo ai : ais) {
					AppData app = new AppData();
					app._id = mApp._id;
					app.appType = mApp.appType;
					app.name = pkg;
					app.className = ai.name;
					try {
						app.setIcon(pm.getActivityIcon(new ComponentName(app.name, app.className)), res);
					} catch (Exception ex) {
						app.setIcon(ai.loadIcon(pm), res);
					}
					CharSequence lab;
					if (ai.labelRes != 0) {
						lab = ai.loadLabel(pm);
					} else {
						lab = ai.nonLocalizedLabel;
					}
					if (lab == null || lab.length() == 0) {
						lab = app.className.replace("" + app.name + ".", "");
					}
					app.label = lab.toString();
					app.iconResourceId = ai.icon != 0 ? ai.icon : mApp.iconResourceId;
					apps.add(app);
				}
			}
		}
		// The adapter is built anew on every call rather than updated in place.
		mAdapter = new IconicAdapter(this, R.layout.recentrow, apps);
		setListAdapter(mAdapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Only activities can be started from a tap. Receivers and services just show a message.
		if (mType == TYPE_ACTIVITIES) {
			try {
				AppData app = mAdapter.getItem(position);
				Intent it = Utils.getShortcutIntent(this, app.name, app.className);
				Context pContext;
				// The launch goes through a context of the target package when one can be created,
				// and through this activity otherwise.
				try {
					pContext = createPackageContext(app.name, 0);
				} catch (Exception ex) {
					pContext = this;
				}
				pContext.startActivity(it);
			} catch (SecurityException se) {
				Toast.makeText(this, getString(R.string.launch_unlaunchable_activity_msg), Toast.LENGTH_LONG).show();
			} catch (Exception ex) {
				Toast.makeText(this, getString(R.string.launch_unlaunchable_activity_msg), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.launch_none_activity_component_msg), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int rowIndex = info.position;
		// The position of the long-pressed row indexes the adapter built by refreshListView.
		AppData act = mAdapter.getItem(rowIndex);
		menu.setHeaderTitle(act.label);
		boolean pinned;
		if (mType == TYPE_ACTIVITIES) {
			// A stored id of 0 means no status-bar shortcut exists for this component, so pinning
			// is offered. Any other id offers unpinning.
			int createdId = Prefs.getStatusBarShortcutId(this, act.name, act.className);
			if (createdId == 0) {
				menu.add(MNU_PIN_STATUS);
			} else {
				menu.add(MNU_UNPIN_STATUS);
			}

			// CAM button
			ButtonShortcutDataCollection btns = Prefs.getButtonShortcuts(this, true);
			pinned = false;
			// Only the first stored camera-button shortcut is compared. The component counts as
			// pinned when both its package and its class match.
			if (btns != null && btns.size() > 0) {
				ButtonShortcutData sc = btns.get(0);
				if (sc.packageName.equals(act.name) && sc.className.equals(act.className)) {
					pinned = true;
				}
			}
			PreferenceData settings = Prefs.loadSettings(this, false);
			// While the camera button is off in settings, neither pin nor unpin is offered,
			// whatever the stored state.
			if (!pinned) {
				if (settings.enableCameraButton) {
					menu.add(MNU_PIN_CAM);
				}
			} else {
				if (settings.enableCameraButton) {
					menu.add(MNU_UNPIN_CAM);
				}
			}

			// Search button
			btns = Prefs.getButtonShortcuts(this, false);
			pinned = false;
			if (btns != null && btns.size() > 0) {
				ButtonShortcutData sc = btns.get(0);
				if (sc.packageName.equals(act.name) && sc.className.equals(act.className)) {
					pinned = true;
				}
			}
			if (!pinned) {
				if (settings.enableSearchButton) {
					menu.add(MNU_PIN_SEARCH);
				}
			} else {
				if (settings.enableSearchButton) {
					menu.add(MNU_UNPIN_SEARCH);
				}
			}
		}
		// Enable and disable appear only with root. The one shown follows the component's current
		// state in the package manager.
		if (Utils.hasRootPermission()) {
			if (isComponentEnabled(act.className)) {
				menu.add(MNU_DISABLE);
			} else {
				menu.add(MNU_ENABLE);
			}
		}
	}

	private boolean isComponentEnabled(String className) {
		ComponentName cn = new ComponentName(mApp.name, className);
		// The default state counts as enabled, as does every state other than explicitly disabled.
		return getPackageManager().getComponentEnabledSetting(cn) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int rowIndex = info.position;
		final AppData fav = mAdapter.getItem(rowIndex);
		String mnuText = item.getTitle().toString();

		// The clicked title is compared with the strings loaded in onCreate to pick the action.
		if (mnuText.equals(MNU_PIN_STATUS)) {
			StatusBarShortcutData shortcut = new StatusBarShortcutData();
			shortcut.name = fav.name;
			shortcut.className = fav.className;
			shortcut.iconResourceId = fav.iconResourceId;
			shortcut.label = fav.label;
			Utils.createStatusBarShortcut(this, shortcut, true);
		} else if (mnuText.equals(MNU_UNPIN_STATUS)) {
			Utils.removeStatusBarShortcut(this, fav.name, fav.className);
		} else if (mnuText.equals(MNU_PIN_CAM)) {
			ButtonShortcutData sc = new ButtonShortcutData();
			sc.label = fav.label;
			sc.packageName = fav.name;
			sc.className = fav.className;
			sc.cameraButton = true;
			// Stored camera-button shortcuts are cleared first, then this component is added as
			// the new one.
			Prefs.removeAllButtonShortcuts(this, sc.cameraButton);
			Prefs.addButtonShortcuts(this, sc);
		} else if (mnuText.equals(MNU_UNPIN_CAM)) {
			Prefs.removeAllButtonShortcuts(this, true);
		} else if (mnuText.equals(MNU_PIN_SEARCH)) {
			ButtonShortcutData sc = new ButtonShortcutData();
			sc.label = fav.label;
			sc.packageName = fav.name;
			sc.className = fav.className;
			sc.cameraButton = false;
			Prefs.removeAllButtonShortcuts(this, sc.cameraButton);
			Prefs.addButtonShortcuts(this, sc);
		} else if (mnuText.equals(MNU_UNPIN_SEARCH)) {
			Prefs.removeAllButtonShortcuts(this, false);
		} else if (mnuText.equals(MNU_DISABLE)) {
			// System packages need confirmation before they are disabled. The dialog names the
			// parent app and runs the same disable from its click listener.
			if (Utils.isSystemApp(getPackageManager(), fav.name)) {
				Utils.createConfirmDialog(this, getString(R.string.disable) + " " + getString(R.string.system_component),
						mApp.label + getString(R.string._is_system_app) + ".\n" + getString(R.string.confirm_disable_system_component), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								disable(fav, true);
							}

						}, null).show();
			} else {
				disable(fav, true);
			}
		} else if (mnuText.equals(MNU_ENABLE)) {
			disable(fav, false);
		}
		// Returning false lets normal menu processing continue after this handler.
		return false;
	}

	private void disable(final AppData fav, final boolean disable) {
		// oldState holds the requested action, not the component's earlier state. A disable
		// request sets it to true, and success means the reported enabled flag differs from it.
		final boolean oldState = disable;
		String sAct_onGoing;
		if (disable) {
			sAct_onGoing = getString(R.string.disabling);
		} else {
			sAct_onGoing = getString(R.string.enabling);
		}
		String sAct_done;
		if (disable) {
			sAct_done = getString(R.string.disabled);
		} else {
			sAct_done = getString(R.string.enabled);
		}
		final DisabledComponentData data = new DisabledComponentData(fav);

		// The progress dialog is indeterminate and cannot be cancelled. It is handed to
		// ComponentEnabler along with the component data.
		ComponentEnabler disabler = new ComponentEnabler(this, data, ComponentEnabler.UpdateMode.ADD_OR_REMOVE_COMPONENT, ProgressDialog.show(this, "", sAct_onGoing + " " + data.label, true, false));
		final String s = sAct_done;
		disabler.setOnComponentEnabledCompletedListener(new ComponentEnabler.OnComponentEnabledCompletedListener() {
			@Override
			public void onComponentEnabledCompleted(String pkgName, String className, boolean enabled) {
				// Example: a disable that reports enabled=false differs from oldState true, so the
				// disabled toast shows. A report of enabled=true would show the error instead.
				if (enabled != oldState) {
					Toast.makeText(ViewActivities.this, s, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ViewActivities.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
				}
			}
		});
		if (disable) {
			disabler.disable();
		} else {
			disabler.enable();
		}
	}

	/**
	 * Binds each AppData to a row of the given layout, reusing recycled rows and their cached
	 * Wrapper.
	 */
	class IconicAdapter extends ArrayAdapter<AppData> {
		Activity _ctx = null;
		PackageManager _pm = null;
		int _layout = -1;

		IconicAdapter(Activity context, int layout, List<AppData> list) {
			super(context, layout, list);
			_ctx = context;
			_pm = _ctx.getPackageManager();
			_layout = layout;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			Wrapper wrapper = null;
			AppData fav = getItem(position);
			String name = fav.label;
			String packageInfo = "Class: " + fav.className;

			// A new row is inflated and its views are cached in a Wrapper stored as the tag. A
			// recycled row reads that tag back, so it relies on having been created here.
			if (row == null) {
				LayoutInflater inflater = _ctx.getLayoutInflater();
				row = inflater.inflate(_layout, null);
				wrapper = new Wrapper(row);
				row.setTag(wrapper);
			} else {
				wrapper = (Wrapper) row.getTag();
			}

			wrapper.nameTextView.setText(name);
			wrapper.pckgNameTextView.setText(packageInfo);
			wrapper.iconImageView.setImageDrawable(fav.iconDrawable);

			return (row);
		}
	}

	/**
	 * Holds a row's label, icon and class-name views so getView can skip repeated findViewById
	 * calls.
	 */
	private class Wrapper {
		public TextView nameTextView;
		public ImageView iconImageView;
		public TextView pckgNameTextView = null;

		public Wrapper(View parent) {
			if (nameTextView == null) {
				nameTextView = (TextView) parent.findViewById(R.id.lblName);
			}

			if (iconImageView == null) {
				iconImageView = (ImageView) parent.findViewById(R.id.imgIcon);
			}

			// findViewById gives null when the layout has no lblPckgName, which leaves the field
			// null.
			if (pckgNameTextView == null) {
				try {
					pckgNameTextView = (TextView) parent.findViewById(R.id.lblPckgName);
				} catch (Exception ex) { // for those layout xml is not contains
											// label for displaying component
											// name
				}
			}
		}
	}
}
