/*
 * Drives the Settings screen and the pickers it opens (SelectApps, SelectFavoristApps,
 * StatusBarShortcutColors) under Robolectric. It checks what the widgets show and what ends up in
 * Prefs, the component enable states and the notification manager. Each test seeds state through
 * Prefs and the static helpers, builds the activity with setup(), acts on its views, then idles
 * the main looper or polls with Phone.waitFor, since some results appear only after posted work
 * has run. The list helpers measure and lay out the window by hand so that ListView rows exist as
 * children that can be found by label and clicked.
 */
package com.pelnevio.smartbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Installs apps (package, label pairs) and loads them into the database as the app does. */
	private static void loadApps(String... pkgLabel) {
		// Arguments come in package/label pairs, so i steps by two; an odd count would read past
		// the end and throw. With no arguments only the loader runs, which
		// othersEntryPicksOneAppPerButton uses to reload after adding an activity.
		for (int i = 0; i < pkgLabel.length; i += 2)
			Phone.installApp(pkgLabel[i], pkgLabel[i + 1], "1.0", false);
		// run() rather than start() keeps the load on the test thread, so the table is filled when
		// this returns; the empty lambda is the completion callback.
		new ApplicationLoader(app(), null, new Handler(Looper.getMainLooper()), () -> { }, true).run();
	}

	private static int state(Class<?> cls) {
		// Returns the PackageManager enabled-state constant of this app's component, for example
		// COMPONENT_ENABLED_STATE_ENABLED once Settings has switched a receiver on.
		return app().getPackageManager().getComponentEnabledSetting(new ComponentName(app(), cls));
	}

	private static void idle() {
		// Runs the messages already queued on the main looper, so work the activity posted, such
		// as a spinner's selection callback, has run before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static String tr(String code) {
		// Maps an action code to the text the spinners show for it, so selection checks compare
		// against the same translated string.
		return SettingActionData.TranslatedAction.setAction(app(), code).text;
	}

	@Test
	public void settingsShowsAndSavesEveryControl() {
		loadApps("com.example.notes", "Notes", "com.example.mail", "Mail");
		PreferenceData d = Prefs.loadSettings(app());
		// Two notification actions are stored as a comma-separated list; their check boxes must
		// come up ticked and End all unticked.
		d.notificationActions = SettingActionData.MODE_EXIT + "," + SettingActionData.MODE_TASK_MAN;
		d.enableCameraButton = true;
		d.cameraButtonAction = SettingActionData.MODE_TASK_MAN;
		d.enableSearchButton = true;
		Prefs.saveSettings(app(), d);
		// A search-button shortcut (cameraButton false) for Notes; the screen should show its
		// label and leave the search spinner on the 'others' entry.
		ButtonShortcutData bs = new ButtonShortcutData();
		bs.packageName = "com.example.notes";
		bs.className = "com.example.notes.Main";
		bs.label = "Notes";
		bs.cameraButton = false;
		Prefs.addButtonShortcuts(app(), bs);
		StatusBarShortcutData sc = new StatusBarShortcutData();
		sc.name = "com.example.mail";
		sc.className = "com.example.mail.Main";
		sc.label = "Mail";
		// Notification id 40 must be posted once the settings are saved.
		sc.notificationId = 40;
		Prefs.saveStatusBarShortcut(app(), sc);

		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		idle();
		assertTrue(((CheckBox) s.findViewById(R.id.chkQuickExit)).isChecked());
		assertTrue(((CheckBox) s.findViewById(R.id.chkTaskManager)).isChecked());
		assertFalse(((CheckBox) s.findViewById(R.id.chkEndAll)).isChecked());
		Spinner cam = s.findViewById(R.id.cboCameraButtonActions);
		Spinner search = s.findViewById(R.id.cboSearchButtonActions);
		// The camera spinner holds every camera action plus one extra entry, the 'others' item
		// used to pick an app.
		assertEquals(SettingActionData.CAMERA_ACTIONS.length + 1, cam.getCount());
		assertEquals(tr(SettingActionData.MODE_TASK_MAN), cam.getSelectedItem());
		assertEquals(s.getString(R.string.others), search.getSelectedItem());
		TextView txtSearch = s.findViewById(R.id.txtSelSearchShortcut);
		assertEquals("Notes", txtSearch.getText().toString());
		assertEquals(View.VISIBLE, txtSearch.getVisibility());
		// Restoring the saved selections into the spinners must not start any activity.
		assertNull(shadowOf(s).getNextStartedActivity());

		((CheckBox) s.findViewById(R.id.chkEndAll)).setChecked(true);
		// Position 1 is expected to be saved as MODE_EXIT, which is checked after OK.
		cam.setSelection(1);
		idle();
		s.findViewById(R.id.btnOK).performClick();
		// Saving completes only after posted work, so the test polls until the activity is
		// finishing before reading preferences.
		Phone.waitFor(() -> s.isFinishing());
		assertEquals(QuickExit.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		PreferenceData saved = Prefs.loadSettings(app());
		// The saved list does not follow click order: MODE_EXIT_ALL, ticked last, sits between the
		// other two codes.
		assertEquals(SettingActionData.MODE_EXIT + "," + SettingActionData.MODE_EXIT_ALL + "," + SettingActionData.MODE_TASK_MAN,
				saved.notificationActions);
		assertEquals(SettingActionData.MODE_EXIT, saved.cameraButtonAction);
		// With the app active and both buttons enabled, all three receivers are switched on.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(BootReceiver.class));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(CameraButtonClickedReceiver.class));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(SearchButtonClickedReceiver.class));
		assertNotNull(notifications().getNotification(40));

		// Inactive: all three receivers are switched off whatever their own boxes say.
		Settings s2 = Robolectric.buildActivity(Settings.class).setup().get();
		((CheckBox) s2.findViewById(R.id.chkActive)).setChecked(false);
		s2.findViewById(R.id.btnOK).performClick();
		Phone.waitFor(() -> s2.isFinishing());
		assertFalse(Prefs.loadSettings(app()).isActive);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(BootReceiver.class));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(CameraButtonClickedReceiver.class));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(SearchButtonClickedReceiver.class));
	}

	private static Settings settings() {
		return Robolectric.buildActivity(Settings.class).setup().get();
	}

	private static void confirm() {
		// Presses the positive button of the newest alert dialog, then drains the main looper so
		// the confirmed action's posted work runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static ListView laidOutList(Activity a) {
		View decor = a.getWindow().getDecorView();
		// A 480x2000 layout makes the ListView create child views for its rows; without a layout
		// pass getChildAt returns null. The large height keeps every row of these short lists on
		// screen.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 2000);
		return a.findViewById(android.R.id.list);
	}

	/** Clicks the list row whose name shows label; returns its position. */
	private static int click(Activity a, String label) {
		ListView l = laidOutList(a);
		int pos = row(l, label);
		// The position is passed as both position and id.
		l.performItemClick(l.getChildAt(pos), pos, pos);
		return pos;
	}

	private static int row(ListView l, String label) {
		// Only laid-out children are searched, so the label must be on screen; a missing label
		// fails with that label as the message.
		for (int i = 0; i < l.getChildCount(); i++)
			if (((TextView) l.getChildAt(i).findViewById(R.id.lblName)).getText().toString().equals(label))
				return i;
		throw new AssertionError(label);
	}

	/** The drawable resource that a row's star shows (0 when none). */
	private static int star(Activity a, String label) {
		ListView l = laidOutList(a);
		ImageView img = l.getChildAt(row(l, label)).findViewById(R.id.imgStar);
		// getCreatedFromResId tells which drawable resource the image got, so ic_checked,
		// ic_unchecked and ic_favs can be told apart; a row with no drawable gives 0.
		return img.getDrawable() == null ? 0 : shadowOf(img.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void languageIsStoredAndSettingsRestartsInIt() {
		Settings s = settings();
		s.findViewById(R.id.btnLanguage).performClick();
		ShadowAlertDialog dlg = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Item 2 of the language list must be French; picking it stores "fr", finishes Settings
		// and starts it again.
		assertEquals("French", dlg.getItems()[2]);
		dlg.clickOnItem(2);
		assertEquals("fr", Prefs.getSharedPreferences(app()).getString("selectedLanguage", null));
		assertTrue(s.isFinishing());
		Intent it = shadowOf(s).getNextStartedActivity();
		// A new Settings built from that restart intent must apply the stored language to its
		// configuration.
		Settings again = Robolectric.buildActivity(Settings.class, it).setup().get();
		assertEquals("fr", again.getResources().getConfiguration().locale.getLanguage());
	}

	@Test
	public void backupHoldsTheFormAndRestoreBringsItBack() {
		Settings s = settings();
		((CheckBox) s.findViewById(R.id.chkHideStatusBarIcons)).setChecked(true);
		// Backup asks for confirmation first; the test then waits for the latest dialog to close
		// before checking the toast and the file on external storage.
		s.findViewById(R.id.btnBackup).performClick();
		confirm();
		Phone.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(s.isFinishing());
		assertEquals("Backup successful", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "backups/smartbar/settings/smartbar.bak").isFile());

		PreferenceData d = Prefs.loadSettings(app());
		// Clearing the value after the backup lets the restore be seen when it comes back true.
		d.hideStatusBarIcons = false;
		Prefs.saveSettings(app(), d);
		Settings s2 = settings();
		s2.findViewById(R.id.btnRestore).performClick();
		confirm();
		assertEquals("Restore successful", ShadowToast.getTextOfLatestToast());
		// A successful restore finishes Settings and starts it again, so the form reloads from the
		// restored preferences.
		assertTrue(s2.isFinishing());
		assertEquals(Settings.class.getName(), shadowOf(s2).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Prefs.loadSettings(app()).hideStatusBarIcons);
	}

	@Test
	public void refreshReloadsTheApplications() {
		loadApps("com.example.notes", "Notes", "com.example.mail", "Mail");
		for (String pkg : new String[] { "com.example.mail", "com.example.notes" })
			Prefs.addFavoristApp(app(), Prefs.getAppData(app(), pkg)._id, pkg, pkg + ".Main", 1, 0);
		shadowOf(app().getPackageManager()).deletePackage("com.example.mail");
		Phone.installApp("com.example.maps", "Maps", "1.0", false);
		Settings s = settings();
		s.findViewById(R.id.btnResetApps).performClick();
		confirm();
		// Confirming shows a ProgressDialog, and its closing marks the end of the reload.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		Phone.waitFor(() -> !progress.isShowing());
		AppDataCollection apps = Prefs.getAllApplications(app());
		assertTrue(apps.containsAppWithPackage("com.example.notes"));
		assertTrue(apps.containsAppWithPackage("com.example.maps"));
		assertFalse(apps.containsAppWithPackage("com.example.mail"));
		// The uninstalled favourite is gone, so Maps, which takes its id, is not offered as one.
		assertEquals(0, Prefs.getFavoristAppId(app(), Prefs.getAppData(app(), "com.example.maps")._id, 1));
		// Notes survives the reload and keeps its favourite entry.
		assertTrue(Prefs.getFavoristAppId(app(), Prefs.getAppData(app(), "com.example.notes")._id, 1) > 0);
	}

	@Test
	public void selectAppsPinsAndUnpinsStatusBarShortcuts() {
		loadApps("com.example.notes", "Notes", "com.example.mail", "Mail");
		StatusBarShortcutData sc = new StatusBarShortcutData();
		sc.name = "com.example.mail";
		sc.className = "com.example.mail.Main";
		sc.label = "Mail";
		Prefs.saveStatusBarShortcut(app(), sc);
		// an activity pinned from ViewActivities, which the list does not hold
		sc.className = "com.example.mail.Compose";
		sc.notificationId = 0;
		Prefs.saveStatusBarShortcut(app(), sc);
		Settings s = settings();
		s.findViewById(R.id.btnSelectStatusScs).performClick();
		// SelectApps is built from the intent Settings started, so it gets the same extras as in
		// the app.
		Activity sel = Robolectric.buildActivity(SelectApps.class, shadowOf(s).getNextStartedActivity()).setup().get();
		// Mail is starred because its Main activity has a saved shortcut; Notes has none.
		assertEquals(R.drawable.ic_checked, star(sel, "Mail"));
		assertEquals(R.drawable.ic_unchecked, star(sel, "Notes"));

		// Clicking an unstarred row pins it, storing a shortcut id and posting a notification with
		// that id. Clicking a starred row removes the stored shortcut.
		click(sel, "Notes");
		int id = Prefs.getStatusBarShortcutId(app(), "com.example.notes", "com.example.notes.Main");
		assertTrue(id > 0);
		assertNotNull(notifications().getNotification(id));
		assertEquals(R.drawable.ic_checked, star(sel, "Notes"));
		click(sel, "Mail");
		assertEquals(0, Prefs.getStatusBarShortcutId(app(), "com.example.mail", "com.example.mail.Main"));
		assertEquals(R.drawable.ic_unchecked, star(sel, "Mail"));
	}

	@Test
	public void othersEntryPicksOneAppPerButton() {
		loadApps("com.example.notes", "Notes", "com.example.mail", "Mail");
		// A second launcher activity of the same package
		ComponentName two = new ComponentName("com.example.notes", "com.example.notes.Second");
		// addActivityIfNotPresent returns the ActivityInfo, whose label is set directly. The
		// launcher intent filter makes the second activity its own entry, and loadApps() with no
		// pairs reloads the table to include it.
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(two).nonLocalizedLabel = "Notes Two";
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(two, f);
		loadApps();
		PreferenceData d = Prefs.loadSettings(app());
		d.enableCameraButton = true;
		Prefs.saveSettings(app(), d);

		Settings s = settings();
		Spinner cam = s.findViewById(R.id.cboCameraButtonActions);
		// The last entry is the 'others' item; selecting it makes Settings start SelectApps for a
		// result.
		cam.setSelection(cam.getCount() - 1);
		idle();
		ShadowActivity.IntentForResult pick = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(SelectApps.class.getName(), pick.intent.getComponent().getClassName());
		Activity sel = Robolectric.buildActivity(SelectApps.class, pick.intent).setup().get();
		click(sel, "Notes");
		// Each click moves the camera choice: Notes Two clears Notes and Mail clears Notes Two,
		// leaving one camera shortcut and no search shortcut.
		click(sel, "Notes Two");
		assertEquals(R.drawable.ic_unchecked, star(sel, "Notes"));
		click(sel, "Mail");
		assertEquals(R.drawable.ic_unchecked, star(sel, "Notes Two"));
		ButtonShortcutDataCollection camScs = Prefs.getButtonShortcuts(app(), true);
		assertEquals(1, camScs.size());
		assertEquals("com.example.mail", camScs.get(0).packageName);
		assertEquals(0, Prefs.getButtonShortcuts(app(), false).size());

		assertEquals(SelectApps.RESULT_SELECTED_CHANGED, shadowOf(sel).getResultCode());
		Intent result = shadowOf(sel).getResultIntent();
		// The camera picker reports shortcutType 1 in its result; the search picker below is
		// opened with 2.
		assertEquals(1, result.getIntExtra("shortcutType", -1));
		// Feeding the result back into Settings must put the chosen app's label in the camera text
		// and make it visible.
		shadowOf(s).receiveResult(pick.intent, shadowOf(sel).getResultCode(), result);
		TextView txt = s.findViewById(R.id.txtSelCamShortcut);
		assertEquals("Mail", txt.getText().toString());
		assertEquals(View.VISIBLE, txt.getVisibility());

		// The search button keeps its own single app; a stored activity the list lacks marks no row.
		ButtonShortcutData compose = new ButtonShortcutData();
		compose.packageName = "com.example.mail";
		compose.className = "com.example.mail.Compose";
		compose.cameraButton = false;
		// The Compose entry is stored as a search shortcut; picking Notes then makes Notes the
		// first search shortcut while the camera's Mail stays.
		Prefs.addButtonShortcuts(app(), compose);
		Intent search = new Intent(app(), SelectApps.class).putExtra("shortcutType", 2);
		Activity sel2 = Robolectric.buildActivity(SelectApps.class, search).setup().get();
		click(sel2, "Notes");
		assertEquals("com.example.notes", Prefs.getButtonShortcuts(app(), false).get(0).packageName);
		assertEquals("com.example.mail", Prefs.getButtonShortcuts(app(), true).get(0).packageName);
	}

	@Test
	public void selectFavoristAppsTogglesChecksAllAndPins() {
		loadApps("com.example.notes", "Notes", "com.example.mail", "Mail");
		AppData notes = Prefs.getAppData(app(), "com.example.notes", "com.example.notes.Main");
		// Notes is a favourite beforehand, so its row opens with ic_favs and Mail's row has no
		// star.
		Prefs.addFavoristApp(app(), notes._id, notes.name, notes.className, 1, 1);
		Settings s = settings();
		s.findViewById(R.id.btnSelectApps).performClick();
		SelectFavoristApps fav = Robolectric.buildActivity(SelectFavoristApps.class, shadowOf(s).getNextStartedActivity()).setup().get();
		assertEquals(R.drawable.ic_favs, star(fav, "Notes"));
		assertEquals(0, star(fav, "Mail"));

		click(fav, "Mail");
		assertEquals(R.drawable.ic_favs, star(fav, "Mail"));
		click(fav, "Notes");
		assertEquals(0, star(fav, "Notes"));
		// loadSettings with true includes the favourite list; after the two toggles only Mail
		// remains.
		FavoristAppDataCollection favs = Prefs.loadSettings(app(), true).favoristApps;
		assertEquals(1, favs.size());
		assertEquals("com.example.mail", favs.get(0).packageName);

		// Check all and uncheck all run behind a dialog, so the test waits for it to close.
		// Afterwards every listed app is a favourite, and then none is.
		shadowOf(fav).clickMenuItem(SelectFavoristApps.MNU_ALL);
		Phone.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		int listed = laidOutList(fav).getAdapter().getCount();
		assertEquals(listed, Prefs.loadSettings(app(), true).favoristApps.size());
		assertEquals(R.drawable.ic_favs, star(fav, "Notes"));
		shadowOf(fav).clickMenuItem(SelectFavoristApps.MNU_UNCHECKALL);
		Phone.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, Prefs.loadSettings(app(), true).favoristApps.size());
		assertEquals(0, star(fav, "Mail"));

		ListView l = laidOutList(fav);
		// Opening a row's context menu and choosing item 0 pins the app; on a pinned app the same
		// item reads unpin and removes both the stored id and the notification.
		l.showContextMenuForChild(l.getChildAt(row(l, "Notes")));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		int id = Prefs.getStatusBarShortcutId(app(), "com.example.notes", "com.example.notes.Main");
		assertTrue(id > 0);
		assertNotNull(notifications().getNotification(id));
		l.showContextMenuForChild(l.getChildAt(row(l, "Notes")));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(fav.getString(R.string.unpin_from_status_bar),
				((MenuItem) menu.getListView().getAdapter().getItem(0)).getTitle().toString());
		shadowOf(menu).clickOnItem(0);
		assertEquals(0, Prefs.getStatusBarShortcutId(app(), "com.example.notes", "com.example.notes.Main"));
		assertNull(notifications().getNotification(id));
	}

	@Test
	public void statusBarShortcutColorsArePickedAndReset() {
		// the first start stores black text
		assertEquals(Color.BLACK, Prefs.getSharedPreferences(app()).getInt("scDTextColor", 0));
		// A red title color is stored so the picker can be checked for marking the current color.
		Prefs.getSharedPreferences(app()).edit().putInt("scTextColor", Color.RED).commit();
		Settings s = settings();
		s.findViewById(R.id.btnEditShortcutColor).performClick();
		Activity c = Robolectric.buildActivity(StatusBarShortcutColors.class, shadowOf(s).getNextStartedActivity()).setup().get();
		assertEquals(View.GONE, c.findViewById(R.id.btnBackgroundColor).getVisibility());

		c.findViewById(R.id.btnTextColor).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg instanceof ColorPickerDialog);
		// The dialog's content root holds one container whose swatch children are tagged with
		// their color values and found with findViewWithTag.
		ViewGroup swatches = (ViewGroup) dlg.findViewById(android.R.id.content);
		swatches = (ViewGroup) swatches.getChildAt(0);
		View red = swatches.findViewWithTag(Color.RED);
		// The current color's swatch shows "*"; clicking another swatch saves it and closes the
		// dialog.
		assertEquals("*", ((TextView) red).getText().toString());
		swatches.findViewWithTag(Color.BLUE).performClick();
		assertFalse(dlg.isShowing());
		c.findViewById(R.id.btnDetailTextColor).performClick();
		ViewGroup d2 = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		d2.findViewWithTag(Color.GREEN).performClick();
		SharedPreferences p = Prefs.getSharedPreferences(app());
		assertEquals(Color.BLUE, p.getInt("scTextColor", 0));
		assertEquals(Color.GREEN, p.getInt("scDTextColor", 0));

		// Default resets both text colors to black and the background to white, then shows the
		// done toast.
		c.findViewById(R.id.btnDefault).performClick();
		assertEquals(Color.BLACK, p.getInt("scTextColor", 0));
		assertEquals(Color.BLACK, p.getInt("scDTextColor", 0));
		assertEquals(Color.WHITE, p.getInt("scBgColor", 0));
		assertEquals(c.getString(R.string.done), ShadowToast.getTextOfLatestToast());
	}
}
