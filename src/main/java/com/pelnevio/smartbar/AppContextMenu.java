/*
 * Builds and handles the long-press menu for one app entry. create fills a ContextMenu with
 * text-only items chosen from the app's type, its status-bar, favourite and hardware-button pin
 * state, whether it is a system app, and root access. handleClick later matches the clicked item's
 * title against the same label fields to pick the action. The constructor overwrites those static
 * labels with localized strings, so an instance must exist before a menu is built for the titles
 * to match. Most actions go through Prefs and Utils. Hiding or showing an app goes through
 * ComponentEnabler and reports back through the component-enabled listener. Backing up all apps
 * runs on a worker thread that reports progress through the shared handler and progress dialog.
 */
package com.pelnevio.smartbar;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.ArrayList;

public class AppContextMenu {
	/**
	 * Titles double as action identifiers: handleClick compares item titles against these fields,
	 * so create and handleClick must see the same values.
	 */
	public static String CTXMENU_SWITCH = "Launch";
	public static String CTXMENU_PIN = "Pin to Status bar";
	private static String CTXMENU_UNPIN = "Unpin from Status bar";
	public static String CTXMENU_ADD_FAV = "Add to favorite";
	private static String CTXMENU_REMOVE_FAV = "Remove from favorite";
	public static String CTXMENU_INFO = "App detail...";
	public static String CTXMENU_UNINSTALL = "Uninstall";
	public static String CTXMENU_REINSTALL = "Reinstall";
	public static String CTXMENU_SHARE = "Share...";
	public static String CTXMENU_BACKUP = "Backup to SD";
	public static String CTXMENU_BACKUP_ALL = "Backup all apps to SD";
	public static String CTXMENU_HOME_SHORTCUT = "Create home shortcut";
	public static String CTXMENU_VIEW_ACTIVITIES = "Activities";
	public static String CTXMENU_VIEW_RECEIVERS = "Receivers";
	public static String CTXMENU_VIEW_SERVICES = "Services";
	public static String CTXMENU_DISABLE_APP = "Hide app";
	public static String CTXMENU_ENABLE_APP = "Show app";
	public static String MNU_PIN_CAM = "Set to Camera button";
	public static String MNU_UNPIN_CAM = "Remove from Camera button";
	public static String MNU_PIN_SEARCH = "Set to Search button";
	public static String MNU_UNPIN_SEARCH = "Remove from Search button";
	public static String MNU_SEARCH_MARKET = "Search Market";

	/**
	 * Supplies strings, the PackageManager and dialogs, and is finished after a launch or a
	 * launcher restart.
	 */
	private Activity _activity;
	/**
	 * Holds the app passed to handleClick when its details or uninstall screen is started; it is
	 * public and is not read inside this class.
	 */
	public AppData _selectedApp;
	/**
	 * Only enableCameraButton and enableSearchButton are read here, to decide whether the
	 * button-pin items appear.
	 */
	private PreferenceData _prefData;

	private OnFavouristAppRemoveListener _favRemoveListener;

	public void setOnFavouristAppRemoveListener(
			OnFavouristAppRemoveListener listener) {
		this._favRemoveListener = listener;
	}

	public interface OnFavouristAppRemoveListener {
		void OnFavouristAppRemoved(AppData app);
	}

	/**
	 * Called only after the favourite entry has been removed through Prefs in handleClick.
	 */
	private void raiseOnFavouristAppRemoved(AppData app) {
		if (_favRemoveListener != null) {
			_favRemoveListener.OnFavouristAppRemoved(app);
		}
	}

	/**
	 * Every static label is replaced with the activity's localized string. Because the fields are
	 * static, this affects all instances, and the most recently constructed instance's strings are
	 * the ones in force.
	 */
	public AppContextMenu(Activity activity, PreferenceData pref) {
		_activity = activity;
		AppContextMenu.CTXMENU_SWITCH = _activity.getString(R.string.launch);
		AppContextMenu.CTXMENU_PIN = _activity
				.getString(R.string.pin_to_status_bar);
		AppContextMenu.CTXMENU_UNPIN = _activity
				.getString(R.string.unpin_from_status_bar);
		AppContextMenu.CTXMENU_ADD_FAV = _activity
				.getString(R.string.add_to_favorite);
		AppContextMenu.CTXMENU_REMOVE_FAV = _activity
				.getString(R.string.remove_from_favorite);
		AppContextMenu.CTXMENU_INFO = _activity.getString(R.string.app_detail);
		AppContextMenu.CTXMENU_UNINSTALL = _activity
				.getString(R.string.uninstall);
		AppContextMenu.CTXMENU_REINSTALL = _activity
				.getString(R.string.reinstall);
		AppContextMenu.CTXMENU_SHARE = _activity.getString(R.string.share);
		AppContextMenu.CTXMENU_BACKUP = _activity
				.getString(R.string.backup_to_sd);
		AppContextMenu.CTXMENU_BACKUP_ALL = _activity
				.getString(R.string.backup_all_apps_to_sd);
		AppContextMenu.CTXMENU_HOME_SHORTCUT = _activity
				.getString(R.string.create_home_shortcut);
		AppContextMenu.CTXMENU_VIEW_ACTIVITIES = _activity
				.getString(R.string.activities);
		AppContextMenu.CTXMENU_VIEW_RECEIVERS = _activity
				.getString(R.string.receivers);
		AppContextMenu.CTXMENU_VIEW_SERVICES = _activity
				.getString(R.string.services);
		AppContextMenu.CTXMENU_DISABLE_APP = _activity
				.getString(R.string.hide_app);
		AppContextMenu.CTXMENU_ENABLE_APP = _activity
				.getString(R.string.show_app);
		AppContextMenu.MNU_PIN_CAM = _activity
				.getString(R.string.set_to_cam_btn);
		AppContextMenu.MNU_UNPIN_CAM = _activity
				.getString(R.string.unset_from_cam_btn);
		AppContextMenu.MNU_PIN_SEARCH = _activity
				.getString(R.string.set_to_search_btn);
		AppContextMenu.MNU_UNPIN_SEARCH = _activity
				.getString(R.string.unset_from_search_btn);
		AppContextMenu.MNU_SEARCH_MARKET = _activity
				.getString(R.string.search_market);
		// A null pref falls back to loading settings through Prefs.loadSettings.
		if (pref == null) {
			_prefData = Prefs.loadSettings(activity, false);
		} else {
			_prefData = pref;
		}

	}

	/**
	 * Null until set; raiseOnComponentEnabledChanged skips the call while it is null.
	 */
	OnComponentEnabledChangeListener _onComponentEnabledChangeListener = null;

	public interface OnComponentEnabledChangeListener {
		void OnComponentEnabledChanged(String pkgName, String className,
				boolean enabled);
	}

	public void setOnComponentEnabledChangeListener(
			OnComponentEnabledChangeListener listener) {
		_onComponentEnabledChangeListener = listener;
	}

	/**
	 * Reports the app's package (app.name), its className and the new enabled state.
	 */
	private void raiseOnComponentEnabledChanged(AppData app, boolean enabled) {
		if (_onComponentEnabledChangeListener != null) {
			_onComponentEnabledChangeListener.OnComponentEnabledChanged(
					app.name, app.className, enabled);
		}
	}

	/**
	 * Adds a single item with the given title; the app argument is not used.
	 */
	public void createMenu(ContextMenu menu, AppData app, String mnu) {
		menu.add(mnu);
	}

	/**
	 * Convenience form that passes one empty string as the exclusion list.
	 */
	public void create(ContextMenu menu, AppData app) {
		create(menu, app, "");
	}

	/**
	 * Each section is skipped when its add-label appears in exclude. Exclusion is by label text,
	 * so callers must pass the current static values. Excluding an add-label also hides its remove
	 * counterpart; for example, excluding CTXMENU_PIN drops both Pin and Unpin. Items are added in
	 * a fixed order: launch, pin, favourite, info, uninstall and reinstall, share, backup, home
	 * shortcut, camera and search buttons, component lists, hide or show, and market search.
	 */
	public void create(ContextMenu menu, AppData app, String... exclude) {
		// Copied into a list so contains can be used for each section.
		ArrayList<String> exs = new ArrayList<String>();
		for (String ex : exclude) {
			exs.add(ex);
		}
		menu.setHeaderTitle(app.label);
		// Computed once; a system app gets neither Uninstall nor Reinstall.
		boolean isSystemApp = Utils.isSystemApp(_activity.getPackageManager(),
				app.name);
		if (!exs.contains(CTXMENU_SWITCH)) {
			if (app.appType == AppData.TYPE_APP)
				menu.add(CTXMENU_SWITCH);
		}
		if (!exs.contains(CTXMENU_PIN)) {
			// A stored shortcut id of 0 means the app is not pinned, so Pin is offered; any other
			// id offers Unpin. Both items are limited to TYPE_APP.
			int createdId = Prefs.getStatusBarShortcutId(_activity, app.name,
					app.className);
			if (createdId == 0) {
				if (app.appType == AppData.TYPE_APP)
					menu.add(CTXMENU_PIN);
			} else {
				if (app.appType == AppData.TYPE_APP)
					menu.add(CTXMENU_UNPIN);
			}
		}
		if (!exs.contains(CTXMENU_ADD_FAV)) {
			// The favourite lookup is keyed by the database _id. Any id of 0 or below counts as
			// not a favourite.
			int favId = Prefs.getFavoristAppId(_activity, app._id, 1);
			if (favId <= 0) {
				if (app.appType == AppData.TYPE_APP)
					menu.add(CTXMENU_ADD_FAV);
			} else {
				if (app.appType == AppData.TYPE_APP)
					menu.add(CTXMENU_REMOVE_FAV);
			}
		}
		if (!exs.contains(CTXMENU_INFO)) {
			menu.add(CTXMENU_INFO);
		}
		if (!exs.contains(CTXMENU_UNINSTALL) && !isSystemApp) {
			menu.add(CTXMENU_UNINSTALL);
		}
		if (!exs.contains(CTXMENU_REINSTALL) && !isSystemApp) {
			menu.add(CTXMENU_REINSTALL);
		}
		if (!exs.contains(CTXMENU_SHARE)) {
			menu.add(CTXMENU_SHARE);
		}
		if (!exs.contains(CTXMENU_BACKUP)) {
			menu.add(CTXMENU_BACKUP);
		}
		if (!exs.contains(CTXMENU_HOME_SHORTCUT) && app.appType == AppData.TYPE_APP) {
			menu.add(CTXMENU_HOME_SHORTCUT);
		}
		if (!exs.contains(MNU_PIN_CAM)) {
			boolean pinned = false;
			// Only the first stored camera-button shortcut is compared. A match on both package
			// and class means this app is the assigned one. Either item appears only while
			// enableCameraButton is on.
			ButtonShortcutDataCollection btns = Prefs.getButtonShortcuts(
					_activity, true);
			if (btns != null && btns.size() > 0) {
				ButtonShortcutData sc = btns.get(0);
				if (sc.packageName.equals(app.name)
						&& sc.className.equals(app.className)) {
					pinned = true;
				}
			}
			if (!pinned) {
				if (_prefData.enableCameraButton) {
					menu.add(MNU_PIN_CAM);
				}
			} else {
				if (_prefData.enableCameraButton) {
					menu.add(MNU_UNPIN_CAM);
				}
			}
		}
		if (!exs.contains(MNU_PIN_SEARCH)) {
			boolean pinned = false;
			// Same check for the search button; false selects the search-button shortcuts, gated
			// by enableSearchButton.
			ButtonShortcutDataCollection btns = Prefs.getButtonShortcuts(
					_activity, false);
			if (btns != null && btns.size() > 0) {
				ButtonShortcutData sc = btns.get(0);
				if (sc.packageName.equals(app.name)
						&& sc.className.equals(app.className)) {
					pinned = true;
				}
			}
			if (!pinned) {
				if (_prefData.enableSearchButton) {
					menu.add(MNU_PIN_SEARCH);
				}
			} else {
				if (_prefData.enableSearchButton) {
					menu.add(MNU_UNPIN_SEARCH);
				}
			}
		}

		if (!exs.contains(CTXMENU_VIEW_ACTIVITIES)) {
			menu.add(CTXMENU_VIEW_ACTIVITIES);
		}
		if (!exs.contains(CTXMENU_VIEW_RECEIVERS)) {
			menu.add(CTXMENU_VIEW_RECEIVERS);
		}
		if (!exs.contains(CTXMENU_VIEW_SERVICES)) {
			menu.add(CTXMENU_VIEW_SERVICES);
		}

		// Hide and show require root and are never offered for this app's own package. The label
		// follows the current enabled state and is shown only for TYPE_APP.
		if (!exs.contains(CTXMENU_DISABLE_APP) && Utils.hasRootPermission()
				&& !app.name.equals(_activity.getPackageName())) {
			if (app.appType == AppData.TYPE_APP) {
				if (isComponentEnabled(app))
					menu.add(CTXMENU_DISABLE_APP);
				else
					menu.add(CTXMENU_ENABLE_APP);
			}
		}
		if (!exs.contains(MNU_SEARCH_MARKET)) {
			menu.add(MNU_SEARCH_MARKET);
		}

	}

	/**
	 * Any state other than COMPONENT_ENABLED_STATE_DISABLED, including the default state, counts
	 * as enabled.
	 */
	private boolean isComponentEnabled(AppData app) {

		PackageManager pm = _activity.getPackageManager();

		ComponentName cn = new ComponentName(app.name, app.className);

		return pm.getComponentEnabledSetting(cn) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

	}

	/**
	 * Loaded on the first confirmed backup-all and reused after that.
	 */
	private AppDataCollection _allApps;

	/**
	 * Does nothing if the package can no longer be resolved. Otherwise the item title is compared
	 * with each label in turn; the first match wins, and a title matching no label is ignored.
	 */
	public void handleClick(final AppData fav, MenuItem item) {
		if (checkPackage(_activity.getPackageManager(), fav.name)) {
			String mnuText = item.getTitle().toString();

			if (mnuText.equals(CTXMENU_SWITCH)) {
				// IME, widget and unknown entries are not launched; they get a message instead.
				if (fav.appType == AppData.TYPE_IME
						|| fav.appType == AppData.TYPE_WIDGET
						|| fav.appType == AppData.TYPE_UNKNOW) {
					Toast.makeText(_activity,
							_activity.getString(R.string.launch_unlaunchable_app_msg),
							Toast.LENGTH_LONG).show();
				} else
					try {
						Utils.switchToApp(_activity, fav.name, fav.className);
						// After a successful switch the host activity is closed. On an exception
						// it stays open and the exception message is shown in a toast.
						_activity.finish();
					} catch (Exception ex) {
						ex.printStackTrace();
						Toast.makeText(
								_activity,
								_activity.getString(R.string.error) + ": "
										+ ex.getMessage(), Toast.LENGTH_LONG)
								.show();
					}
			} else if (mnuText.equals(CTXMENU_INFO)) {
				_selectedApp = fav;
				Intent appInfoIntent = new Intent();
				// Opens the system settings app-details screen by explicit class, with the package
				// name as an extra. Request code 1 is the code the host receives in its result
				// callback.
				appInfoIntent.setClassName("com.android.settings",
						"com.android.settings.InstalledAppDetails");
				appInfoIntent.putExtra("com.android.settings.ApplicationPkgName",
						fav.name);
				appInfoIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				_activity.startActivityForResult(appInfoIntent, 1);
			} else if (mnuText.equals(CTXMENU_UNINSTALL)) {
				_selectedApp = fav;
				Utils.uninstallPackage(_activity, fav.name);
			} else if (mnuText.equals(CTXMENU_REINSTALL)) {
				// The backup runs first, and the flow stops with a toast if it throws. The file
				// path from getAppBackupFilePath is then handed to installPackage, and after that
				// the system uninstall screen is started for the package.
				String newFile = Utils.getAppBackupFilePath(fav);
				// reinstall cannot be done if backup failed!!!
				try {
					Utils.backupApp(_activity, fav);
				} catch (Exception e) {
					Toast.makeText(
							_activity,
							_activity.getString(R.string.backup_error_)
									+ e.getMessage(), Toast.LENGTH_LONG)
							.show();
					return;
				}
				Utils.installPackage(_activity, newFile);
				Uri packageURI = Uri.parse("package:" + fav.name);
				Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,
						packageURI);
				_activity.startActivity(uninstallIntent);
			} else if (mnuText.equals(CTXMENU_ADD_FAV)) {
				// Stores the favourite under its _id, package and class; create looks it up again
				// by _id.
				Prefs.addFavoristApp(_activity, fav._id, fav.name,
						fav.className, 1, 1);
			} else if (mnuText.equals(CTXMENU_REMOVE_FAV)) {
				Prefs.removeFavoristApp(_activity, fav.name, fav.className,
						1);
				raiseOnFavouristAppRemoved(fav);
			} else if (mnuText.equals(CTXMENU_PIN)) {
				// Copies package, class, icon resource and label into the shortcut record that
				// Utils turns into a status-bar shortcut.
				StatusBarShortcutData shortcut = new StatusBarShortcutData();
				shortcut.name = fav.name;
				shortcut.className = fav.className;
				shortcut.iconResourceId = fav.iconResourceId;
				shortcut.label = fav.label;
				Utils.createStatusBarShortcut(_activity, shortcut, true);
			} else if (mnuText.equals(CTXMENU_UNPIN)) {
				Utils.removeStatusBarShortcut(_activity, fav.name, fav.className);
			} else if (mnuText.equals(CTXMENU_SHARE)) {
				Utils.shareApp(_activity, fav);
			} else if (mnuText.equals(CTXMENU_HOME_SHORTCUT)) {
				// Builds an explicit launch intent with NEW_TASK and CLEAR_TOP, then wraps it in
				// the launcher INSTALL_SHORTCUT broadcast. The icon is the decoded blob, which is
				// null when the app has no icon bytes.
				Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
				shortcutIntent.setClassName(fav.name, fav.className);
				shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				Intent intent = new Intent(
						"com.android.launcher.action.INSTALL_SHORTCUT");
				intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
				intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, fav.label);
				intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, fav.getIconBitmap());
				_activity.sendBroadcast(intent);
			} else if (mnuText.equals(CTXMENU_BACKUP)) {
				try {
					Utils.backupApp(_activity, fav);
					Toast.makeText(_activity,
							_activity.getString(R.string.backup_success),
							Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(
							_activity,
							_activity.getString(R.string.backup_error_)
									+ e.getMessage(), Toast.LENGTH_LONG)
							.show();
				}
			} else if (mnuText.equals(CTXMENU_BACKUP_ALL)) {
				// After confirmation, loads the app list once, shows an indeterminate, cancelable
				// progress dialog and backs up each app off the UI thread.
				Utils.createConfirmDialog(_activity,
						_activity.getString(R.string.confirm_backup_all_apps_title),
						_activity.getString(R.string.confirm_backup_all_apps_content),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (_allApps == null) {
									_allApps = Prefs
											.getAllApplications(_activity);
								}
								progressDlg = ProgressDialog
										.show(_activity,
												_activity.getString(R.string.please_wait),
												"",
												true, true);
								// The worker never touches views directly. Each app's progress
								// text is posted to the handler before that app is backed up, and
								// the final done message makes BackupHandler dismiss the dialog.
								// The first exception ends the loop, so later apps are not backed
								// up.
								Thread thread = new Thread() {
									@Override
									public void run() {
										try {
											for (AppData app : _allApps) {
												handler.post(new BackupHandler(
														app.label + " v"
																+ app.version
																+ " (pkg: "
																+ app.name
																+ ")"));
												Utils.backupApp(_activity, app);
											}
											handler.post(new BackupHandler(_activity.getString(R.string.done)));
										} catch (final Exception e) {
											// UI work must run on the main thread
											handler.post(new Runnable() {
												@Override
												public void run() {
													progressDlg.dismiss();
													Toast.makeText(
															_activity,
															_activity.getString(R.string.backup_error_)
																	+ e.getMessage(),
															Toast.LENGTH_LONG).show();
												}
											});
										}
									}
								};
								thread.start();
							}

						}, null).show();
			} else if (mnuText.equals(MNU_PIN_CAM)) {
				// All existing camera-button shortcuts are removed before the new one is added, so
				// at most one is stored. That is why create inspects only the first entry.
				ButtonShortcutData sc = new ButtonShortcutData();
				sc.label = fav.label;
				sc.packageName = fav.name;
				sc.className = fav.className;
				sc.cameraButton = true;
				Prefs.removeAllButtonShortcuts(_activity, sc.cameraButton);
				Prefs.addButtonShortcuts(_activity, sc);
			} else if (mnuText.equals(MNU_UNPIN_CAM)) {
				Prefs.removeAllButtonShortcuts(_activity, true);
			} else if (mnuText.equals(MNU_PIN_SEARCH)) {
				ButtonShortcutData sc = new ButtonShortcutData();
				sc.label = fav.label;
				sc.packageName = fav.name;
				sc.className = fav.className;
				sc.cameraButton = false;
				Prefs.removeAllButtonShortcuts(_activity, sc.cameraButton);
				Prefs.addButtonShortcuts(_activity, sc);
			} else if (mnuText.equals(MNU_UNPIN_SEARCH)) {
				Prefs.removeAllButtonShortcuts(_activity, false);
			} else if (mnuText.equals(CTXMENU_VIEW_ACTIVITIES)) {
				// The same ViewActivities screen serves three lists, selected by the "type" extra,
				// with the package name passed in EXTRA_TEXT.
				Intent it = new Intent(_activity, ViewActivities.class);
				it.putExtra(Intent.EXTRA_TEXT, fav.name);
				it.putExtra("type", ViewActivities.TYPE_ACTIVITIES);
				_activity.startActivity(it);
			} else if (mnuText.equals(CTXMENU_VIEW_RECEIVERS)) {
				Intent it = new Intent(_activity, ViewActivities.class);
				it.putExtra(Intent.EXTRA_TEXT, fav.name);
				it.putExtra("type", ViewActivities.TYPE_RECEIVERS);
				_activity.startActivity(it);
			} else if (mnuText.equals(CTXMENU_VIEW_SERVICES)) {
				Intent it = new Intent(_activity, ViewActivities.class);
				it.putExtra(Intent.EXTRA_TEXT, fav.name);
				it.putExtra("type", ViewActivities.TYPE_SERVICES);
				_activity.startActivity(it);
			} else if (mnuText.equals(CTXMENU_DISABLE_APP)) {
				// A system app needs an extra confirmation before it is disabled; other apps are
				// disabled at once. The cancel button has no listener.
				if (Utils.isSystemApp(_activity.getPackageManager(), fav.name)) {
					Utils.createConfirmDialog(
							_activity,
							_activity.getString(R.string.disable)
									+ " "
									+ _activity.getString(R.string.system_app),
							fav.label + _activity.getString(R.string._is_system_app)
									+ "\n"
									+ _activity.getString(R.string.confirm_disable_system_app),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									disable(fav, true);
								}

							}, null).show();
				} else
					disable(fav, true);
			} else if (mnuText.equals(CTXMENU_ENABLE_APP)) {
				disable(fav, false);
			} else if (mnuText.equals(MNU_SEARCH_MARKET)) {
				// Opens a market search for the exact package name.
				Uri marketUri = Uri.parse("market://search?q=pname:" + fav.name);
				Intent marketIntent = new Intent(Intent.ACTION_VIEW)
						.setData(marketUri);
				_activity.startActivity(marketIntent);
			}
		}
	}

	/**
	 * A true oldState disables the component and a false one enables it. The flag names the state
	 * before the change. A non-cancelable progress dialog is handed to ComponentEnabler with the
	 * in-progress text.
	 */
	private void disable(final AppData fav, final boolean oldState) {
		String sAct_onGoing;
		if (oldState) {
			sAct_onGoing = _activity.getString(R.string.disabling);
		} else {
			sAct_onGoing = _activity.getString(R.string.enabling);
		}
		String sAct_done;
		if (oldState) {
			sAct_done = _activity.getString(R.string.disabled);
		} else {
			sAct_done = _activity.getString(R.string.enabled);
		}

		// Copied into a final local so the anonymous completion callback can use it.
		final String s = sAct_done;
		DisabledComponentData data = new DisabledComponentData(fav);
		ComponentEnabler enabler = new ComponentEnabler(_activity, data,
				ComponentEnabler.UpdateMode.ADD_OR_REMOVE_COMPONENT,
				ProgressDialog.show(_activity, "", sAct_onGoing + " "
						+ data.label + "...", true, false));
		enabler.setOnComponentEnabledCompletedListener(new ComponentEnabler.OnComponentEnabledCompletedListener() {

			@Override
			public void onComponentEnabledCompleted(String pkgName,
					String className, boolean enabled) {
				// A result equal to oldState means nothing changed. For example, disabling passes
				// oldState true; if the callback reports enabled true, an error toast is shown.
				// Otherwise the listener is notified and a launcher restart is offered.
				if (enabled == oldState) {
					Toast.makeText(_activity,
							_activity.getString(R.string.error), Toast.LENGTH_SHORT)
							.show();
				} else {
					raiseOnComponentEnabledChanged(fav, enabled);
					Utils.createConfirmDialog(
							_activity,
							_activity.getString(enabled ? R.string.enable : R.string.disable) + "\n"
									+ _activity.getString(R.string.app),
							_activity.getString(R.string.later),
							_activity.getString(R.string.restart_launcher),
							s
									+ ". "
									+ _activity.getString(R.string.confirm_restart_launcher_after_app_disabled),
							null, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Restarts the launcher package, opens the home screen and
									// closes the host activity.
									KillHomeApp();
									_activity
											.startActivity(Utils
													.getHomeIntent(true));
									_activity.finish();
								}

							}).show();
				}
			}
		});
		// The listener is attached before the operation starts, so it is in place when the enabler
		// reports.
		if (oldState)
			enabler.disable();
		else
			enabler.enable();
	}

	/**
	 * Resolves the activity that handles the home intent and restarts its package through
	 * ActivityManager.
	 */
	private void KillHomeApp() {
		PackageManager pm = _activity.getPackageManager();
		Intent it = Utils.getHomeIntent(true);
		ResolveInfo homeInfo = pm.resolveActivity(it, 0);

		ActivityInfo ai = homeInfo.activityInfo;

		if (ai != null) {
			ActivityManager am = (ActivityManager) _activity
					.getSystemService(Context.ACTIVITY_SERVICE);
			am.restartPackage(ai.packageName);
		}
	}

	/**
	 * A package counts as installed when its icon can be loaded; NameNotFoundException means it is
	 * gone.
	 */
	private boolean checkPackage(PackageManager pm, String name) {
		boolean result = false;
		try {
			pm.getApplicationIcon(name);
			result = true;
		} catch (PackageManager.NameNotFoundException e) {
			result = false;
		}
		return result;
	}

	/**
	 * Created during construction, so it is bound to the constructing thread's looper. The backup
	 * worker's posts rely on that being the UI thread.
	 */
	Handler handler = new Handler();

	/**
	 * Sets the progress text. A message equal to the localized done string is the marker posted
	 * after the loop, and it dismisses the dialog.
	 */
	private class BackupHandler implements Runnable {
		String _message;

		public BackupHandler(String message) {
			this._message = message;
		}

		@Override
		public void run() {
			progressDlg.setMessage(_message);
			if(_message.equals( _activity.getString(R.string.done)))
				progressDlg.dismiss();
		}

	}

	/**
	 * Created in the backup-all confirmation callback and used by runnables posted from the worker
	 * thread; it is only touched on the handler's thread.
	 */
	private ProgressDialog progressDlg;
}
