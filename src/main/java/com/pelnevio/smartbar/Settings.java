/*
 * Presents a settings form that loads the stored preferences into check boxes, spinners and
 * labels, and writes the form back when the user confirms. onCreate fills the controls from a
 * PreferenceData loaded by Prefs, and the listener methods keep spinner, label and shortcut state
 * in step as the user edits. save copies every control into the shared data field, then runs the
 * writes on a worker thread that posts SavingHandler steps to handler, ending by either closing
 * the screen or copying the database as a backup. The progressDlg and data fields are shared
 * between the UI thread, the worker thread and the dialog callbacks.
 */
package com.pelnevio.smartbar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Show all systems settings
 */
public class Settings extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Label of the last spinner entry, which means "launch a chosen app". onCreate replaces it
	 * with the localized R.string.others before any spinner is built, and onItemSelected and
	 * onCheckedChanged compare selections against it.
	 */
	private static String SELECT_APP = "Other app...";

	/**
	 * Request code used when starting SelectFavoristApps; onActivityResult does not handle results
	 * sent back under it.
	 */
	public static int RESULT_CODE = 100;

	CheckBox chkQuickExit;
	CheckBox chkQuickSwitch;
	CheckBox chkGridView;
	CheckBox chkEndAllButThis;
	CheckBox chkEndAll;
	CheckBox chkRecentApps;
	CheckBox chkFavouristApps;
	CheckBox chkAppManager;
	CheckBox chkTaskManager;
	CheckBox chkCam;
	CheckBox chkSearch;
	CheckBox chkAutoStart;
	CheckBox chkMainMenu;
	CheckBox chkActive;
	CheckBox chkGoHome;
	CheckBox chkDoSearch;
	CheckBox chkBack;
	CheckBox chkQuickSettings;
	CheckBox chkConfirmBeforeEndTasks;
	CheckBox chkHideStatusBarIcons;
	
	Button btnSelectApp;
	Button btnSelectStatusScs;
	Button btnShortcutStyle;
	Button btnLanguage;

	Spinner cboCameraButtonActions;
	Spinner cboSearchButtonActions;
	Spinner cboIconClickActions;
	Spinner cboClickActions;

	/**
	 * Show the label of the first stored camera or search button shortcut; each is visible only
	 * while its button is enabled and its spinner is on SELECT_APP.
	 */
	TextView txtSelCamSc;
	TextView txtSelSearchSc;

	/**
	 * Loaded in onCreate and refilled from the controls by save and by the favourite-apps button,
	 * so the values the worker thread writes are the ones set on this object.
	 */
	PreferenceData data = null;

	/**
	 * Shared by save, the app reset and SavingHandler; each new save or reset replaces the
	 * reference that later dismiss calls act on.
	 */
	private ProgressDialog progressDlg;

	/**
	 * Passed to ApplicationLoader along with handler; its only job is to close the reset progress
	 * dialog.
	 */
	private Runnable initAppResults = new Runnable() {
		public void run() {
			progressDlg.dismiss();
		}
	};
	/**
	 * Created with the activity, so runnables posted to it from the save thread run on the UI
	 * thread where the dialog may be touched.
	 */
	Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.settings);
		// Must run before the spinner arrays below are built, since their last entry and later
		// equality checks use this text.
		SELECT_APP = getString(R.string.others);

		btnLanguage = (Button) findViewById(R.id.btnLanguage);
		btnLanguage.setOnClickListener(this);

		chkActive = (CheckBox) findViewById(R.id.chkActive);

		chkMainMenu = (CheckBox) findViewById(R.id.chkMainMenu);
		chkQuickExit = (CheckBox) findViewById(R.id.chkQuickExit);
		chkEndAllButThis = (CheckBox) findViewById(R.id.chkEndAllButThis);
		chkEndAll = (CheckBox) findViewById(R.id.chkEndAll);
		chkQuickSwitch = (CheckBox) findViewById(R.id.chkQuickSwitch);
		chkRecentApps = (CheckBox) findViewById(R.id.chkRecentApps);
		chkFavouristApps = (CheckBox) findViewById(R.id.chkFavouristApps);
		chkAppManager = (CheckBox) findViewById(R.id.chkAppManager);
		chkTaskManager = (CheckBox) findViewById(R.id.chkTaskManager);
		chkGoHome = (CheckBox) findViewById(R.id.chkGoHome);
		chkDoSearch = (CheckBox) findViewById(R.id.chkDoSearch);
		chkBack = (CheckBox) findViewById(R.id.chkBack);
		chkQuickSettings = (CheckBox) findViewById(R.id.chkQuickSettings);

		btnSelectStatusScs = (Button) findViewById(R.id.btnSelectStatusScs);
		btnSelectStatusScs.setOnClickListener(this);

		cboCameraButtonActions = (Spinner) findViewById(R.id.cboCameraButtonActions);
		cboSearchButtonActions = (Spinner) findViewById(R.id.cboSearchButtonActions);

		Button btnOk = (Button) findViewById(R.id.btnOK);
		btnOk.setOnClickListener(this);

		btnSelectApp = (Button) findViewById(R.id.btnSelectApps);
		btnSelectApp.setOnClickListener(this);

		btnShortcutStyle = (Button) findViewById(R.id.btnEditShortcutColor);
		btnShortcutStyle.setOnClickListener(this);

		Button btnBackup = (Button) findViewById(R.id.btnBackup);
		btnBackup.setOnClickListener(this);

		Button btnRestore = (Button) findViewById(R.id.btnRestore);
		btnRestore.setOnClickListener(this);

		Button btnRefresh = (Button) findViewById(R.id.btnResetApps);
		btnRefresh.setOnClickListener(this);

		chkGridView = (CheckBox) findViewById(R.id.chkShowAsGrid);
		chkGridView.setOnCheckedChangeListener(this);

		chkCam = (CheckBox) findViewById(R.id.chkEnableCameraButton);
		chkSearch = (CheckBox) findViewById(R.id.chkEnableSearchButton);
		chkAutoStart = (CheckBox) findViewById(R.id.chkAutoStart);
		chkConfirmBeforeEndTasks = (CheckBox) findViewById(R.id.chkConfirmBeforeEndTasks);
		chkHideStatusBarIcons = (CheckBox) findViewById(R.id.chkHideStatusBarIcons);

		txtSelCamSc = (TextView) findViewById(R.id.txtSelCamShortcut);
		txtSelCamSc.setOnClickListener(this);

		txtSelSearchSc = (TextView) findViewById(R.id.txtSelSearchShortcut);
		txtSelSearchSc.setOnClickListener(this);

		// Everything below reads from this object, so a restore or language change takes effect by
		// restarting the activity and reaching this line again.
		data = Prefs.loadSettings(this, true);

		chkActive.setChecked(data.isActive);

		// notificationActions is a comma-joined list of mode codes; each box is checked when its
		// code occurs in that string.
		chkMainMenu.setChecked(data.notificationActions.contains(SettingActionData.MODE_SHOW_CONTEXT_MENU));
		chkQuickExit.setChecked(data.notificationActions.contains(SettingActionData.MODE_EXIT));
		chkEndAllButThis.setChecked(data.notificationActions.contains(SettingActionData.MODE_EXIT_ALL_BUT_THIS));
		chkEndAll.setChecked(data.notificationActions.contains(SettingActionData.MODE_EXIT_ALL));
		chkQuickSwitch.setChecked(data.notificationActions.contains(SettingActionData.MODE_MINIMIZE));
		chkRecentApps.setChecked(data.notificationActions.contains(SettingActionData.MODE_RECENT_APPS));
		chkFavouristApps.setChecked(data.notificationActions.contains(SettingActionData.MODE_SHOW_ACTIVITY));
		chkAppManager.setChecked(data.notificationActions.contains(SettingActionData.MODE_SHOW_ALL_APPS));
		chkTaskManager.setChecked(data.notificationActions.contains(SettingActionData.MODE_TASK_MAN));
		chkGoHome.setChecked(data.notificationActions.contains(SettingActionData.MODE_HOME));
		chkDoSearch.setChecked(data.notificationActions.contains(SettingActionData.MODE_SEARCH));
		chkBack.setChecked(data.notificationActions.contains(SettingActionData.MODE_BACK));
		chkQuickSettings.setChecked(data.notificationActions.contains(SettingActionData.MODE_SWITCHERS));

		cboCameraButtonActions.setVisibility(data.enableCameraButton ? View.VISIBLE : View.GONE);
		// Each spinner holds the translated text of every action code, followed by SELECT_APP as
		// one extra last entry; for n codes the array has n + 1 slots and SELECT_APP sits at index
		// n.
		String[] defs = SettingActionData.CAMERA_ACTIONS;
		int len = defs.length;
		String[] tmp = new String[len + 1];
		String d;
		for (int i = 0; i < len; i++) {
			d = defs[i];
			tmp[i] = SettingActionData.TranslatedAction.setAction(this, d).text;
		}

		tmp[len] = SELECT_APP;

		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tmp);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		cboCameraButtonActions.setAdapter(aa);
		
		ButtonShortcutDataCollection camShortcuts = Prefs.getButtonShortcuts(this, true);
		// With no stored camera shortcut the spinner shows the saved action; the listener is
		// attached before the selection is set. With shortcuts, the spinner is put on SELECT_APP
		// first and the listener attached afterwards, and the label shows the first shortcut.
		if (camShortcuts.size() == 0) {
			cboCameraButtonActions.setOnItemSelectedListener(this);
			cboCameraButtonActions.setSelection(aa.getPosition(SettingActionData.TranslatedAction.setAction(this, data.cameraButtonAction).text));
		} else {
			cboCameraButtonActions.setSelection(aa.getPosition(SELECT_APP), false);
			txtSelCamSc.setVisibility(data.enableCameraButton ? View.VISIBLE : View.GONE);
			
			txtSelCamSc.setText(camShortcuts.get(0).label);
			
			cboCameraButtonActions.setOnItemSelectedListener(this);
		}

		// Same layout as the camera spinner, built from SEARCH_ACTIONS and the search button
		// shortcuts.
		cboSearchButtonActions.setVisibility(data.enableSearchButton ? View.VISIBLE : View.GONE);
		defs = SettingActionData.SEARCH_ACTIONS;
		len = defs.length;
		tmp = new String[len + 1];
		for (int i = 0; i < len; i++) {
			d = defs[i];
			tmp[i] = SettingActionData.TranslatedAction.setAction(this, d).text;
		}

		tmp[len] = SELECT_APP;

		aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tmp);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		cboSearchButtonActions.setAdapter(aa);
		
		ButtonShortcutDataCollection searchShortcuts = Prefs.getButtonShortcuts(this, false);
		if (searchShortcuts.size() == 0) {
			cboSearchButtonActions.setOnItemSelectedListener(this);
			cboSearchButtonActions.setSelection(aa.getPosition(SettingActionData.TranslatedAction.setAction(this, data.searchButtonAction).text));
		} else {
			cboSearchButtonActions.setSelection(aa.getPosition(SELECT_APP), false);
			int visible = data.enableSearchButton ? View.VISIBLE : View.GONE;
			txtSelSearchSc.setVisibility(visible);
			txtSelSearchSc.setText(searchShortcuts.get(0).label);
			
			cboSearchButtonActions.setOnItemSelectedListener(this);
		}

		chkGridView.setChecked(data.showFavouristAppsAsGridView);
		chkAutoStart.setChecked(data.enableAutoStart);
		chkConfirmBeforeEndTasks.setChecked(data.confirmBeforeEndTasks);
		chkHideStatusBarIcons.setChecked(data.hideStatusBarIcons);

		// The camera listener is attached before setChecked, so a saved true value runs
		// onCheckedChanged and re-applies the spinner and label visibility; the search box is set
		// before its listener, so only the visibility set above applies.
		chkCam.setOnCheckedChangeListener(this);
		chkCam.setChecked(data.enableCameraButton);

		chkSearch.setChecked(data.enableSearchButton);
		chkSearch.setOnCheckedChangeListener(this);

	}

	@Override
	public void onClick(View button) {
		int id = button.getId();
		// The chosen language id is stored under "selectedLanguage" in "smartbar_prefs", then this
		// activity is finished and started again so the form is rebuilt.
		if (id == R.id.btnLanguage) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			CharSequence[] texts = Languages.LANGUAGE_NAMES;
			SharedPreferences prefs = getSharedPreferences("smartbar_prefs", MODE_PRIVATE);
			String currentLangId = prefs.getString("selectedLanguage", Languages.DEFAULT_LANG_ID.toString());
			// Gives the radio index preselected in the dialog for the currently stored language,
			// falling back to DEFAULT_LANG_ID when none is stored.
			int selIndex = Languages.indexOfId(currentLangId);
			dlg.setSingleChoiceItems(texts, selIndex, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {

					String selId = Languages.getLanguageId(which).toString();
					SharedPreferences prefs = getSharedPreferences("smartbar_prefs", MODE_PRIVATE);
					prefs.edit().putString("selectedLanguage", selId).commit();
					
					d.dismiss();
					
					finish();
					Intent it = new Intent(Settings.this, Settings.class);
					startActivity(it);

				}
			});

			dlg.show();
			return;
		}

		if (id == R.id.btnOK) {

			// Saves and, once the last step reports done, opens QuickExit and finishes this
			// activity.
			save(true);

		} else if (id == R.id.btnSelectApps) {

			// Copies the form into data without writing it, so the values survive while the
			// favourite-apps screen is open; unlike save, the spinner texts are kept as shown
			// rather than turned into action codes, and hideStatusBarIcons is not copied.
			boolean camEnabled = chkCam.isChecked();
			boolean searchEnabled = chkSearch.isChecked();
			boolean bootEnabled = chkAutoStart.isChecked();
			boolean isActive = chkActive.isChecked();
			data.isActive = isActive;

			String checkedActions = "";

			if (chkMainMenu.isChecked()) {
				checkedActions = checkedActions + "," + SettingActionData.MODE_SHOW_CONTEXT_MENU;
			}

			if (chkQuickExit.isChecked()) {
				checkedActions = checkedActions + "," + SettingActionData.MODE_EXIT;
			}

			if (chkEndAllButThis.isChecked()) {
				checkedActions = checkedActions + "," + SettingActionData.MODE_EXIT_ALL_BUT_THIS;
			}

			if (chkEndAll.isChecked()) {
				checkedActions = checkedActions + "," + SettingActionData.MODE_EXIT_ALL;
			}

			if (chkQuickSwitch.isChecked()) {
				checkedActions = checkedActions + "," + SettingActionData.MODE_MINIMIZE;
			}

			if (chkRecentApps.isChecked()) {
				checkedActions = checkedActions + "," + SettingActionData.MODE_RECENT_APPS;
			}

			if (chkFavouristApps.isChecked()) {
				checkedActions = checkedActions + "," + SettingActionData.MODE_SHOW_ACTIVITY;
			}

			if (chkAppManager.isChecked()) {
				checkedActions = checkedActions + "," + SettingActionData.MODE_SHOW_ALL_APPS;
			}

			if (chkTaskManager.isChecked()) {
				checkedActions = checkedActions + "," + SettingActionData.MODE_TASK_MAN;
			}

			if (chkGoHome.isChecked()) {
				checkedActions = checkedActions + "," + SettingActionData.MODE_HOME;
			}

			if (chkDoSearch.isChecked()) {
				checkedActions = checkedActions + "," + SettingActionData.MODE_SEARCH;
			}

			if (chkBack.isChecked()) {
				checkedActions = checkedActions + "," + SettingActionData.MODE_BACK;
			}

			if (chkQuickSettings.isChecked()) {
				checkedActions = checkedActions + "," + SettingActionData.MODE_SWITCHERS;
			}

			// Each checked box appends "," plus its code, so the string starts with a comma;
			// removing the first one turns ",A,B" into "A,B". With nothing checked the string
			// stays empty.
			if (checkedActions != "") {
				checkedActions = checkedActions.replaceFirst(",", "");
			}

			data.notificationActions = checkedActions;

			data.showFavouristAppsAsGridView = chkGridView.isChecked();
			data.enableAutoStart = bootEnabled;
			data.enableCameraButton = camEnabled;
			data.enableSearchButton = searchEnabled;
			data.cameraButtonAction = cboCameraButtonActions.getSelectedItem().toString();
			data.searchButtonAction = cboSearchButtonActions.getSelectedItem().toString();
			data.confirmBeforeEndTasks = chkConfirmBeforeEndTasks.isChecked();

			Intent it = new Intent(this, SelectFavoristApps.class);
			startActivityForResult(it, RESULT_CODE);

		} else if (id == R.id.btnBackup) {

			Utils.createConfirmDialog(this, "Backup", "This will backup your settings to SDcard (path: backups/smartbar/settings)\nAll previous backups will be overwrited. Do you want to continue?",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Settings context = Settings.this;

							// Settings are saved, without closing the activity, before the
							// database is copied (by SavingHandler's last step), so the backup
							// includes the current form state.
							context.save(false);
						}
					}, null).show();
			return;

		} else if (id == R.id.btnRestore) {

			Utils.createConfirmDialog(this, "Restore", "All current settings will be overwrited. Do you want to continue?",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Settings context = Settings.this;

							// The restored settings become visible only after the restart below
							// reruns onCreate.
							Prefs.restoreDatabase(context);

							context.finish();

							Intent it = new Intent(Settings.this, Settings.class);
							context.startActivity(it);
						}
					}, null).show();
			return;

		} else if (id == R.id.btnResetApps) {

			Utils.createConfirmDialog(this, getString(R.string.refresh), getString(R.string.refresh_msg),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Settings context = Settings.this;

							// The dialog cannot be cancelled by the user; it is closed when the
							// loader hands initAppResults to handler.
							progressDlg = ProgressDialog.show(context, "", getString(R.string.please_wait), true, false);

							ApplicationLoader loader = new ApplicationLoader(Settings.this, null, handler, initAppResults, true, true);
							loader.start();
						}
					}, null).show();
			return;
		} else if (id == R.id.btnSelectStatusScs) {

			Intent it = new Intent(this, SelectApps.class);
			it.putExtra("shortcutType", SelectApps.TYPE_STATUS_SHORTCUT);
			startActivity(it);
		} else if (id == R.id.txtSelCamShortcut || id == R.id.txtSelSearchShortcut) {
			Intent it = new Intent(this, SelectApps.class);
			if (id == R.id.txtSelCamShortcut) {
				it.putExtra("shortcutType", SelectApps.TYPE_CAM_SHORTCUT);
			} else {
				it.putExtra("shortcutType", SelectApps.TYPE_SEARCH_SHORTCUT);
			}
			startActivityForResult(it, SelectApps.RESULT_SELECTED_CHANGED);
		} else if (id == R.id.btnEditShortcutColor) {
			Intent it = new Intent(this, StatusBarShortcutColors.class);
			startActivity(it);
		}
	}

	/**
	 * Collects every control into data and writes it on a background thread. Progress messages are
	 * posted to handler so the dialog is updated on the UI thread. When finishAfterSave is true,
	 * the "done" step opens QuickExit and closes this activity; otherwise (the backup) it copies
	 * the database to the backup file.
	 */
	private void save(boolean finishAfterSave) {

		// Copied to a final local so the worker thread and every SavingHandler it creates see the
		// same mode.
		final boolean finish = finishAfterSave;
		progressDlg = ProgressDialog.show(Settings.this, getString(R.string.please_wait), "", true, true);

		boolean camEnabled = chkCam.isChecked();
		boolean searchEnabled = chkSearch.isChecked();
		boolean bootEnabled = chkAutoStart.isChecked();
		final boolean isActive = chkActive.isChecked();

		// Guards against a missing preference object so the form can still be saved into a fresh
		// one.
		if (data == null) {
			data = new PreferenceData();
		}

		data.isActive = isActive;

		String checkedActions = "";

		if (chkMainMenu.isChecked()) {
			checkedActions = checkedActions + "," + SettingActionData.MODE_SHOW_CONTEXT_MENU;
		}

		if (chkQuickExit.isChecked()) {
			checkedActions = checkedActions + "," + SettingActionData.MODE_EXIT;
		}

		if (chkEndAllButThis.isChecked()) {
			checkedActions = checkedActions + "," + SettingActionData.MODE_EXIT_ALL_BUT_THIS;
		}

		if (chkEndAll.isChecked()) {
			checkedActions = checkedActions + "," + SettingActionData.MODE_EXIT_ALL;
		}

		if (chkQuickSwitch.isChecked()) {
			checkedActions = checkedActions + "," + SettingActionData.MODE_MINIMIZE;
		}

		if (chkRecentApps.isChecked()) {
			checkedActions = checkedActions + "," + SettingActionData.MODE_RECENT_APPS;
		}

		if (chkFavouristApps.isChecked()) {
			checkedActions = checkedActions + "," + SettingActionData.MODE_SHOW_ACTIVITY;
		}

		if (chkAppManager.isChecked()) {
			checkedActions = checkedActions + "," + SettingActionData.MODE_SHOW_ALL_APPS;
		}

		if (chkTaskManager.isChecked()) {
			checkedActions = checkedActions + "," + SettingActionData.MODE_TASK_MAN;
		}

		if (chkGoHome.isChecked()) {
			checkedActions = checkedActions + "," + SettingActionData.MODE_HOME;
		}

		if (chkDoSearch.isChecked()) {
			checkedActions = checkedActions + "," + SettingActionData.MODE_SEARCH;
		}

		if (chkBack.isChecked()) {
			checkedActions = checkedActions + "," + SettingActionData.MODE_BACK;
		}

		if (chkQuickSettings.isChecked()) {
			checkedActions = checkedActions + "," + SettingActionData.MODE_SWITCHERS;
		}

		if (checkedActions != "") {
			checkedActions = checkedActions.replaceFirst(",", "");
		}

		data.notificationActions = checkedActions;

		data.showFavouristAppsAsGridView = chkGridView.isChecked();
		data.enableAutoStart = bootEnabled;
		data.enableCameraButton = camEnabled;
		data.enableSearchButton = searchEnabled;
		data.cameraButtonAction = cboCameraButtonActions.getSelectedItem().toString();
		// The spinner holds translated text, so it is mapped back to its action code from the
		// list; when no code matches, as for SELECT_APP, the displayed text is stored as is.
		SettingActionData.TranslatedAction ta = SettingActionData.TranslatedAction.getActionFromCodes(this, data.cameraButtonAction, SettingActionData.CAMERA_ACTIONS);
		if (ta != null) {
			data.cameraButtonAction = ta.code;
		}

		data.searchButtonAction = cboSearchButtonActions.getSelectedItem().toString();
		ta = SettingActionData.TranslatedAction.getActionFromCodes(this, data.searchButtonAction, SettingActionData.SEARCH_ACTIONS);
		if (ta != null) {
			data.searchButtonAction = ta.code;
		}

		data.confirmBeforeEndTasks = chkConfirmBeforeEndTasks.isChecked();
		data.hideStatusBarIcons = chkHideStatusBarIcons.isChecked();

		// Runs the writes off the UI thread; each step first posts a progress message, and the
		// final "done" message is what SavingHandler acts on, so it must stay last.
		Thread thread = new Thread() {
			public void run() {

				// Thread.interrupted() is static and reads and clears the flag of the running
				// thread, which is unset on a fresh thread, so the body runs once.
				if (!this.interrupted()) {

					Settings act = Settings.this;

					handler.post(new SavingHandler(getString(R.string.saving), finish));

					Prefs.saveSettings(act, data);

					handler.post(new SavingHandler((isActive && data.enableAutoStart ? getString(R.string.enabling) : getString(R.string.disabling)) + " Boot receiver...", finish));
					// A receiver is enabled only when the bar is active and its own option is on;
					// for example, active false with auto start true disables the boot receiver
					// and posts the "disabling" message.
					act.enableDisableReceiver(R.id.chkAutoStart, isActive ? data.enableAutoStart : false);

					handler.post(
							new SavingHandler((isActive && data.enableCameraButton ? getString(R.string.enabling) : getString(R.string.disabling)) + " Camera button receiver...", finish));
					act.enableDisableReceiver(R.id.chkEnableCameraButton, isActive ? data.enableCameraButton : false);

					handler.post(
							new SavingHandler((isActive && data.enableSearchButton ? getString(R.string.enabling) : getString(R.string.disabling)) + " Search button receiver...", finish));
					act.enableDisableReceiver(R.id.chkEnableSearchButton, isActive ? data.enableSearchButton : false);

					handler.post(new SavingHandler(getString(R.string.updating_status_bar_shortcuts), finish));

					Settings context = Settings.this;

					// Rebuilds each stored status bar shortcut so it reflects the settings just
					// saved.
					ArrayList<StatusBarShortcutData> scs = Prefs.getAllStatusBarShortcuts(context);
					for (StatusBarShortcutData sc : scs) {
						Utils.createStatusBarShortcut(context, sc, false);
					}

					handler.post(new SavingHandler(getString(R.string.done), finish));

					// Sets the interrupt flag on this thread just before run returns.
					this.interrupt();
				}
			}
		};
		thread.start();
	}

	/**
	 * Switches one manifest receiver on or off, picked by the check box id that controls it: auto
	 * start maps to BootReceiver, the camera box to CameraButtonClickedReceiver, the search box to
	 * SearchButtonClickedReceiver. Any other id leaves the class name empty.
	 */
	private void enableDisableReceiver(int checkBoxId, boolean enabled) {
		PackageManager pm = this.getPackageManager();
		String packageName = this.getPackageName();

		String receiverClassName = "";
		if (checkBoxId == R.id.chkAutoStart) {
			receiverClassName = BootReceiver.class.getName();
		} else if (checkBoxId == R.id.chkEnableCameraButton) {
			receiverClassName = CameraButtonClickedReceiver.class.getName();
		} else if (checkBoxId == R.id.chkEnableSearchButton) {
			receiverClassName = SearchButtonClickedReceiver.class.getName();
		}

		int componentStatus = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		ComponentName cn = new ComponentName(packageName, receiverClassName);
		// DONT_KILL_APP asks the package manager not to stop this process when the component state
		// changes.
		pm.setComponentEnabledSetting(cn, componentStatus, PackageManager.DONT_KILL_APP);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Handles only picker results where both the request and result codes equal
		// RESULT_SELECTED_CHANGED; other results are ignored.
		if (resultCode == SelectApps.RESULT_SELECTED_CHANGED) {
			if (requestCode == SelectApps.RESULT_SELECTED_CHANGED) {
				// The picker's type decides which label is refreshed, defaulting to the camera one
				// when the extra is absent.
				int shortcutType = intent.getIntExtra("shortcutType", SelectApps.TYPE_CAM_SHORTCUT);
				boolean cam = shortcutType == SelectApps.TYPE_CAM_SHORTCUT;
				ButtonShortcutDataCollection btns = Prefs.getButtonShortcuts(this, cam);
				int count = btns.size();

				int txtRes = cam ? R.id.txtSelCamShortcut : R.id.txtSelSearchShortcut;

				TextView txtSel = ((TextView) findViewById(txtRes));
				// An empty collection hides the label and clears its text; otherwise the first
				// shortcut's label is shown.
				txtSel.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
				txtSel.setText(count > 0 ? btns.get(0).label : "");
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {

		// Called for both button spinners, including the selection set during onCreate.
		int id = parent.getId();
		Object sel = parent.getSelectedItem();
		if (sel.equals(SELECT_APP) && (id == R.id.cboCameraButtonActions || id == R.id.cboSearchButtonActions)) {

			// "other app" chosen: let the user pick the app to launch
			Intent it = new Intent(this, SelectApps.class);
			if (id == R.id.cboCameraButtonActions) {
				it.putExtra("shortcutType", SelectApps.TYPE_CAM_SHORTCUT);
			} else {
				it.putExtra("shortcutType", SelectApps.TYPE_SEARCH_SHORTCUT);
			}
			// Only the label for the spinner that changed is made visible.
			(id == R.id.cboCameraButtonActions ? txtSelCamSc : txtSelSearchSc).setVisibility(View.VISIBLE);
			startActivityForResult(it, SelectApps.RESULT_SELECTED_CHANGED);

		} else {
			// Any real action replaces a custom app, so the stored shortcuts of that button are
			// removed: the camera ones for the camera spinner, the search ones for any other
			// spinner.
			Prefs.removeAllButtonShortcuts(this, id == R.id.cboCameraButtonActions);
			if (id == R.id.cboCameraButtonActions)
				txtSelCamSc.setVisibility(View.GONE);

			if (id == R.id.cboSearchButtonActions)
				txtSelSearchSc.setVisibility(View.GONE);
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onCheckedChanged(CompoundButton chk, boolean val) {
		int id = chk.getId();

		// The grid box label names the current mode, so it is swapped on each change.
		if (id == R.id.chkShowAsGrid) {
			if (val) {
				chkGridView.setText(R.string.show_favorite_apps_as_gridview);
			} else {
				chkGridView.setText(R.string.show_favorite_apps_as_listview);
			}
		} else if (id == R.id.chkEnableCameraButton) {
			// Hiding or showing a button's spinner also updates its shortcut label, which is
			// visible only when the button is enabled and the spinner sits on SELECT_APP; before a
			// selection exists the label is left alone.
			cboCameraButtonActions.setVisibility(val ? View.VISIBLE : View.GONE);
			Object selItem = cboCameraButtonActions.getSelectedItem();
			if (selItem != null)
				txtSelCamSc.setVisibility(val && selItem.toString().equals(SELECT_APP) ? View.VISIBLE : View.GONE);
		} else if (id == R.id.chkEnableSearchButton) {
			cboSearchButtonActions.setVisibility(val ? View.VISIBLE : View.GONE);
			Object selItem = cboSearchButtonActions.getSelectedItem();
			if (selItem != null)
				txtSelSearchSc.setVisibility(val && selItem.toString().equals(SELECT_APP) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Runnable posted to handler by the save thread for each progress step; it updates the shared
	 * dialog and finishes the save when its message is the done string.
	 */
	private class SavingHandler implements Runnable {
		String _message;
		boolean _finish;

		public SavingHandler(String message, boolean finishAfterSave) {
			_message = message;
			_finish = finishAfterSave;
		}

		public void run() {
			progressDlg.setMessage(_message);
			// The last step is recognised by comparing the text with R.string.done, so no earlier
			// step may use that same text.
			if (_message.equals(getString(R.string.done))) {
				if (_finish) {
					Settings ctx = Settings.this;
					Intent it = new Intent(Settings.this, QuickExit.class);
					startActivity(it);

					// The dialog is dismissed before finishing so it is not left attached to a
					// closing activity.
					progressDlg.dismiss();

					ctx.finish();
				} else {
					progressDlg.dismiss();

					// Backup path: the database is copied only after every write step has run, so
					// the backup holds the settings just saved.
					Prefs.backupDatabase(Settings.this);
				}
			}
		}
	}
}
