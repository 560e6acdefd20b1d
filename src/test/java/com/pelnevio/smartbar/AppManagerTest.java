/*
 * Robolectric tests that drive the app-manager screens against a shadow package manager filled by
 * install. In most tests, load first runs the ApplicationLoader into the database. Helpers stand
 * in for a long press (ctx), a context or options menu choice (pick, option) and confirmation of
 * the latest alert dialog (yes). The tests then check the started intents, toasts, stored prefs
 * and backup directory the screens leave behind. Package broadcasts are replayed through
 * PackageChangedReceiver and then through the service it starts. pick and yes idle the main looper
 * so posted work has run before the asserts.
 */
package com.pelnevio.smartbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The application manager: AllApps, its context menu, BatchUninstaller, Restore, ViewActivities, DisabledComponents, package changes. */
@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

	/**
	 * C, M and N are the cell texts of the three apps that three() installs: label, " v" and the
	 * version, which install builds as "1." plus the app's data size.
	 */
	static final String NT = "com.example.notes", C = "Clock v1.200", M = "Mail v1.3000", N = "Notes v1.10";

	static List<String> l(String... s) {
		return Arrays.asList(s);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static ShadowPackageManager spm() {
		return shadowOf(app().getPackageManager());
	}

	/**
	 * setup takes the activity through create, start and resume and makes it visible, so its views
	 * and adapters exist before the test touches them.
	 */
	static <T extends Activity> T start(Class<T> c) {
		return Robolectric.buildActivity(c).setup().get();
	}

	/**
	 * Runs the tasks queued on the paused main looper; without this, posted UI work and delivered
	 * broadcasts would not have run when the asserts look.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An installed app, its APK copy dated time, size bytes of data. */
	static void install(String pkg, String label, boolean system, long time, int size) throws Exception {
		ApplicationInfo ai = Phone.installApp(pkg, label, "1." + size, system);
		File apk = new File(app().getCacheDir(), pkg + ".apk");
		// Each app gets its own APK copy whose modification time is the given instant, and its
		// source paths point at that copy.
		Files.copy(Phone.APK.toPath(), apk.toPath());
		apk.setLastModified(time);
		ai.sourceDir = ai.publicSourceDir = apk.getPath();
		new File(ai.dataDir).mkdirs();
		// The data file's byte count equals size, so the apps differ in size: Mail 3000, Clock
		// 200, Notes 10.
		Files.write(new File(ai.dataDir, "d").toPath(), new byte[size]);
	}

	@Test
	public void loaderHandsTheAppsToTheCallersListOnce() throws Exception {
		three();
		install("com.example.lib", "Lib", false, 1000000000L, 1);
		// With its only activity removed, Lib becomes a package without a launchable activity.
		spm().removeActivity(new ComponentName("com.example.lib", "com.example.lib.Main"));
		// an app without activity that the list already holds is not added again
		ArrayList<AppData> out = new ArrayList<>();
		// Lib is pre-seeded in the caller's list; the sorted names below must still contain it
		// only once.
		AppData lib = new AppData();
		lib.name = "com.example.lib";
		out.add(lib);
		boolean[] done = { false };
		// Here the loader gets the caller's list, whereas load() passes null and true. The lambda
		// flags completion, and Phone.waitFor waits for that flag.
		new ApplicationLoader(app(), out, new Handler(Looper.getMainLooper()), () -> done[0] = true, false).start();
		Phone.waitFor(() -> done[0]);
		List<String> names = new ArrayList<>();
		for (AppData a : out)
			names.add(a.name);
		names.sort(null);
		// SmartBar's own package is installed as well, so it appears among the names.
		assertEquals(l("com.example.clock", "com.example.lib", "com.example.mail", NT, "com.pelnevio.smartbar"), names);
	}

	/** Loads the installed apps into the database as Main's first start does. */
	static void load() {
		// A one-element array lets the lambda set the flag, because a local captured by a lambda
		// must be effectively final.
		boolean[] done = { false };
		new ApplicationLoader(app(), null, new Handler(Looper.getMainLooper()), () -> done[0] = true, true).start();
		Phone.waitFor(() -> done[0]);
	}

	/** The names the list or grid shows, SmartBar's own entry left out. */
	static List<String> cells(AdapterView<?> v) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < v.getAdapter().getCount(); i++) {
			// Builds each row view through the adapter, as the list would, and reads lblName.
			// Labels starting with SmartBar are skipped so the expectations only name the test
			// apps.
			String s = ((TextView) v.getAdapter().getView(i, null, v).findViewById(R.id.lblName)).getText().toString();
			if (!s.startsWith("SmartBar"))
				out.add(s);
		}
		return out;
	}

	static int row(AdapterView<?> v, String label) {
		for (int i = 0; i < v.getAdapter().getCount(); i++)
			if (((AppData) v.getAdapter().getItem(i)).label.equals(label))
				return i;
		// If no row has the label, the test fails with the label as the message.
		throw new AssertionError(label);
	}

	/** The context menu the activity builds for a row, as a long press would build it. */
	static ContextMenuBuilder ctx(Activity a, AdapterView<?> v, String label) {
		ContextMenuBuilder m = new ContextMenuBuilder(a);
		// Only the row position is filled in; the target view is null and the id is 0.
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, row(v, label), 0);
		m.setCurrentMenuInfo(info);
		a.onCreateContextMenu(m, v, info);
		return m;
	}

	static List<String> titles(Menu m) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < m.size(); i++)
			out.add(m.getItem(i).getTitle().toString());
		return out;
	}

	static void pick(Activity a, Menu m, String title) {
		// The item is found by title, so a missing title gives index -1 and getItem throws,
		// failing the test.
		MenuItem item = m.getItem(titles(m).indexOf(title));
		a.onContextItemSelected(item);
		idle();
	}

	static MenuItem option(Activity a, Menu m, int id) {
		// The options menu is built only on the first call, so later calls select from the same
		// items.
		if (m.size() == 0)
			a.onCreateOptionsMenu(m);
		MenuItem item = m.findItem(id);
		// When the activity did not add that item, null is returned and nothing is selected, which
		// lets a test check that an item is absent.
		if (item != null)
			a.onOptionsItemSelected(item);
		return item;
	}

	static void yes() {
		// Clicks the positive button of the latest alert dialog, then idles so the work posted by
		// the confirmation runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static String waitForResult() {
		// A backup finishes off the main thread, so the test waits until the latest dialog is
		// titled "Backup result" before reading its message.
		Phone.waitFor(() -> "Backup result".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static Intent next() {
		// Pops the most recently started activity intent, returning null once none remain.
		return shadowOf(app()).getNextStartedActivity();
	}

	static List<String> backups() {
		// list() gives null when the backup directory does not exist yet, which counts as no
		// backups.
		String[] n = dir().list();
		List<String> out = new ArrayList<>(l(n == null ? new String[0] : n));
		// SmartBar's own backup is removed so the result lists only the test apps; it is still
		// counted in the "Backup n/n" totals.
		out.remove("smartbar_v1.0.apk");
		// Sorted because a directory listing has no set order.
		out.sort(null);
		return out;
	}

	static AppData data(String pkg) {
		return Prefs.getAppData(app(), pkg);
	}

	static void three() throws Exception {
		// The dates and sizes give each sort a distinct order: by date Notes, Clock, Mail; by size
		// Mail, Clock, Notes. Clock is the only system app.
		install(NT, "Notes", false, 3000000000L, 10);
		install("com.example.mail", "Mail", false, 1000000000L, 3000);
		install("com.example.clock", "Clock", true, 2000000000L, 200);
	}

	@Test
	public void allAppsListsLaunchesAndBacksUp() throws Exception {
		three();
		install("com.example.lib", "Lib", false, 1000000000L, 1);
		spm().removeActivity(new ComponentName("com.example.lib", "com.example.lib.Main"));
		install("com.example.gone", "Gone", false, 1000000000L, 1);
		load();
		// Gone is stored as a disabled component, so AllApps leaves it out, while Lib stays listed
		// even though it cannot be launched.
		Prefs.addDisabledComponent(app(), new DisabledComponentData(data("com.example.gone")));
		AllApps a = start(AllApps.class);
		assertEquals(l(C, "Lib v1.1", M, N), cells(a.mGridView));

		a.mGridView.performItemClick(null, row(a.mGridView, "Lib"), 0);
		// Lib has no activity to start, so a toast is shown and no intent is started.
		assertEquals(app().getString(R.string.msg_unlaunchable_app), ShadowToast.getTextOfLatestToast());
		assertNull(next());
		a.mGridView.performItemClick(null, row(a.mGridView, "Notes"), 0);
		assertEquals(NT + ".Main", next().getComponent().getClassName());
		// Launching an app also finishes AllApps.
		assertTrue(a.isFinishing());

		a = start(AllApps.class);
		Menu m = new MenuBuilder(a);
		assertNull(option(a, m, AllApps.MNU_DISABLED_COMPS)); // no root here
		option(a, m, AllApps.MNU_RESTORE);
		assertEquals(Restore.class.getName(), next().getComponent().getClassName());
		option(a, m, AllApps.MNU_BUNINSTALLER);
		assertEquals(BatchUninstaller.class.getName(), next().getComponent().getClassName());

		// Backing up user apps goes through a confirmation dialog and then reports its count in a
		// result dialog.
		option(a, m, AllApps.MNU_BACKUP_USERAPPS);
		yes();
		assertEquals("Backup 4/4 apps", waitForResult()); // Lib, Mail, Notes and SmartBar: not Clock
		// Backup file names are the lower-cased label, "_v", the version name and ".apk".
		assertEquals(l("lib_v1.1.apk", "mail_v1.3000.apk", "notes_v1.10.apk"), backups());
		option(a, m, AllApps.MNU_BACKUP_ALL);
		yes();
		// Backing up all apps adds the system Clock, giving 5.
		assertEquals("Backup 5/5 apps", waitForResult());
		assertTrue(backups().contains("clock_v1.200.apk"));
	}

	@Test
	public void sortItemsFlipDirectionOnEachUse() throws Exception {
		three();
		load();
		AllApps a = start(AllApps.class);
		Menu m = new MenuBuilder(a);
		// Each use of a sort item reverses the direction of that sort. Name gives N, M, C first
		// and then C, M, N. Date gives newest first (Notes 3000000000, Clock 2000000000, Mail
		// 1000000000) and then oldest first. Size gives largest first (Mail 3000, Clock 200, Notes
		// 10) and then smallest first.
		option(a, m, AllApps.MNU_SORTNAME);
		assertEquals(l(N, M, C), cells(a.mGridView));
		option(a, m, AllApps.MNU_SORTNAME);
		assertEquals(l(C, M, N), cells(a.mGridView));
		option(a, m, AllApps.MNU_SORTDATE);
		assertEquals(l(N, C, M), cells(a.mGridView));
		option(a, m, AllApps.MNU_SORTDATE);
		assertEquals(l(M, C, N), cells(a.mGridView));
		option(a, m, AllApps.MNU_SORTSIZE);
		assertEquals(l(M, C, N), cells(a.mGridView));
		option(a, m, AllApps.MNU_SORTSIZE);
		assertEquals(l(N, C, M), cells(a.mGridView));
	}

	@Test
	public void contextMenuStartsWhatItsItemsName() throws Exception {
		three();
		load();
		AllApps a = start(AllApps.class);
		Menu m = ctx(a, a.mGridView, "Notes");
		// The exact item order is checked, not just membership, so adding or moving a menu item
		// changes this list.
		assertEquals(l("Launch", "Pin to status bar", "Add to favorites", "App details", "Uninstall",
				"Reinstall", "Share", "Backup to SD card", "Create home shortcut", "Activities", "Receivers", "Services",
				"Search Market"), titles(m));
		pick(a, m, "App details");
		// App details passes the package name in the com.android.settings.ApplicationPkgName
		// extra.
		assertEquals(NT, next().getStringExtra("com.android.settings.ApplicationPkgName"));
		pick(a, m, "Uninstall");
		Intent it = next();
		assertEquals(Intent.ACTION_DELETE, it.getAction());
		assertEquals("package:" + NT, it.getDataString());
		// Reinstall first writes the backup that its install intent then points at.
		pick(a, m, "Reinstall");
		assertEquals(l("notes_v1.10.apk"), backups());
		assertEquals(Intent.ACTION_DELETE, next().getAction()); // started after the install intent
		assertTrue(next().getData().getPath().endsWith(Utils.BACKUP_DIR + "/notes_v1.10.apk"));
		pick(a, m, "Share");
		it = next();
		assertEquals(Intent.ACTION_CHOOSER, it.getAction());
		Uri shared = it.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
		// Share offers a copy in the backup folder's .tmp directory, named after the backup with
		// ".jpg" appended.
		assertTrue(shared.getPath().endsWith("backups/smartbar/.tmp/notes_v1.10.apk.jpg"));
		pick(a, m, "Create home shortcut");
		// A home shortcut is requested by broadcast, so the last broadcast sent is inspected; it
		// carries the name, the launch intent and an icon bitmap.
		it = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", it.getAction());
		assertEquals("Notes", it.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals(NT + ".Main", it.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT, Intent.class).getComponent().getClassName());
		assertNotNull(it.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON, android.graphics.Bitmap.class));
		String[] views = { "Activities", "Receivers", "Services" };
		for (int i = 0; i < 3; i++) {
			pick(a, m, views[i]);
			it = next();
			assertEquals(ViewActivities.class.getName(), it.getComponent().getClassName());
			// The type extra is 1, 2 and 4 for activities, receivers and services, one bit per
			// kind.
			assertEquals(1 << i, it.getIntExtra("type", 0));
		}
		pick(a, m, "Search Market");
		// Search Market opens a market search for the package name.
		assertEquals("market://search?q=pname:" + NT, next().getDataString());
		pick(a, m, "Launch");
		assertEquals(NT + ".Main", next().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void backupToSdReportsAMissingApkOrPackage() throws Exception {
		three();
		load();
		AllApps a = start(AllApps.class);
		String err = app().getString(R.string.backup_error_);
		// Deleting the APK copy makes the copy fail, and the toast appends the error message.
		new File(app().getCacheDir(), NT + ".apk").delete();
		pick(a, ctx(a, a.mGridView, "Notes"), "Backup to SD card");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(err + "failed. Error: "));
		// Once the package itself is gone, the toast names the package instead.
		spm().deletePackage(NT);
		pick(a, ctx(a, a.mGridView, "Notes"), "Backup to SD card");
		assertEquals(err + NT, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contextMenuPinsFavouritesAndSetsButtonsOnlyWhenEnabled() throws Exception {
		three();
		load();
		// The camera button option is switched on in saved settings before the screen opens, so
		// the camera item appears while the search item does not.
		PreferenceData p = Prefs.loadSettings(app());
		p.enableCameraButton = true;
		Prefs.saveSettings(app(), p);
		AllApps a = start(AllApps.class);
		AppData notes = data(NT);
		Menu m = ctx(a, a.mGridView, "Notes");
		assertTrue(titles(m).contains("Set to camera button"));
		assertFalse(titles(m).contains("Set to search button"));
		pick(a, m, "Set to camera button");
		pick(a, m, "Pin to status bar");
		pick(a, m, "Add to favorites");
		assertEquals(NT, Prefs.getButtonShortcuts(app(), true).get(0).packageName);
		// Pinning gives the shortcut a positive row id and posts one notification; unpinning below
		// brings the id back to 0 and removes the notification.
		assertTrue(Prefs.getStatusBarShortcutId(app(), NT, NT + ".Main") > 0);
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		// getFavoristAppId returns the app's id while Notes is a favourite and 0 after it is
		// removed.
		assertEquals(notes._id, Prefs.getFavoristAppId(app(), notes._id, 1));

		m = ctx(a, a.mGridView, "Notes");
		pick(a, m, "Unset from camera button");
		pick(a, m, "Unpin from status bar");
		pick(a, m, "Remove from favorites");
		assertEquals(0, Prefs.getButtonShortcuts(app(), true).size());
		assertEquals(0, Prefs.getStatusBarShortcutId(app(), NT, NT + ".Main"));
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		assertEquals(0, Prefs.getFavoristAppId(app(), notes._id, 1));
		// a system app is neither uninstalled nor reinstalled
		m = ctx(a, a.mGridView, "Clock");
		assertFalse(titles(m).contains("Uninstall") || titles(m).contains("Reinstall"));
	}

	@Test
	public void batchUninstallerChecksUninstallsAndBacksUpUserApps() throws Exception {
		three();
		load();
		// BatchUninstaller lists only user apps, so the system Clock is absent.
		BatchUninstaller b = start(BatchUninstaller.class);
		AdapterView<?> list = b.getListView();
		assertEquals(l("Mail", "Notes"), cells(list));
		TextView all = b.findViewById(R.id.btnCheckAll);
		// runCount serves as the checked mark here: Check all sets it to 1 on every row and
		// Uncheck all sets it back to 0.
		all.performClick();
		assertEquals("Uncheck all", all.getText().toString());
		for (int i = 0; i < list.getCount(); i++)
			assertEquals(1, ((AppData) list.getItemAtPosition(i)).runCount);
		all.performClick();
		assertEquals(0, ((AppData) list.getItemAtPosition(0)).runCount + ((AppData) list.getItemAtPosition(1)).runCount);
		// Mail is toggled once and Notes three times, which leaves both checked.
		list.performItemClick(null, row(list, "Mail"), 0);
		list.performItemClick(null, row(list, "Notes"), 0);
		list.performItemClick(null, row(list, "Notes"), 0);
		list.performItemClick(null, row(list, "Notes"), 0);

		// Uninstall asks first: nothing starts until the dialog is confirmed, and then one delete
		// intent starts per checked app.
		b.findViewById(R.id.btnUninstall).performClick();
		assertNull(next());
		yes();
		List<String> deleted = new ArrayList<>();
		for (Intent it = next(); it != null; it = next())
			deleted.add(it.getAction() + " " + it.getDataString());
		// Sorted so the check does not depend on the order in which the deletes were started.
		deleted.sort(null);
		assertEquals(l("android.intent.action.DELETE package:com.example.mail",
				"android.intent.action.DELETE package:" + NT), deleted);
		b.findViewById(R.id.btnBackup).performClick();
		yes();
		assertEquals("Backup 2/2 apps", waitForResult());
		assertEquals(l("mail_v1.3000.apk", "notes_v1.10.apk"), backups());

		// This menu lacks AllApps' pin, favourite, share and shortcut items.
		assertEquals(l("Launch", "App details", "Uninstall", "Reinstall", "Backup to SD card",
				"Activities", "Receivers", "Services", "Search Market"), titles(ctx(b, list, "Mail")));
		Menu m = new MenuBuilder(b);
		// A single use of each sort is checked here: name descending, size largest first, date
		// newest first.
		option(b, m, BatchUninstaller.MNU_SORTNAME);
		assertEquals(l("Notes", "Mail"), cells(list));
		option(b, m, BatchUninstaller.MNU_SORTSIZE);
		assertEquals(l("Mail", "Notes"), cells(list));
		option(b, m, BatchUninstaller.MNU_SORTDATE);
		assertEquals(l("Notes", "Mail"), cells(list));
		// a removed package that the list leaves out (a system app)
		packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.clock", false);
		// The list keeps its contents and order because Clock was never in it.
		assertEquals(l("Notes", "Mail"), cells(list));
	}

	@Test
	public void viewActivitiesListsLaunchesAndPinsComponents() throws Exception {
		three();
		// Notes gains a second activity with the fixed label Editor and a receiver, so the
		// activities view shows two rows and the receivers view shows one.
		ActivityInfo edit = new ActivityInfo();
		edit.packageName = NT;
		edit.name = NT + ".Edit";
		edit.nonLocalizedLabel = "Editor";
		spm().addOrUpdateActivity(edit);
		spm().addReceiverIfNotPresent(new ComponentName(NT, NT + ".Alarm"));
		load();
		PreferenceData p = Prefs.loadSettings(app());
		// The search button option is enabled so that its item appears in the component menu.
		p.enableSearchButton = true;
		Prefs.saveSettings(app(), p);

		Intent it = new Intent(app(), ViewActivities.class).putExtra(Intent.EXTRA_TEXT, NT);
		ViewActivities v = Robolectric.buildActivity(ViewActivities.class, it).setup().get();
		// The title is the app label followed by "'s" and the kind shown.
		assertEquals("Notes's activities", v.getTitle().toString());
		assertEquals(l("Main", "Editor"), cells(v.getListView()));
		// Row 1 is Editor, and tapping it starts that exact component.
		v.getListView().performItemClick(null, 1, 0);
		assertEquals(NT + ".Edit", next().getComponent().getClassName());

		Menu m = ctx(v, v.getListView(), "Editor");
		// For a single component the menu holds only the pin item and the item for the enabled
		// button.
		assertEquals(l("Pin to status bar", "Set to search button"), titles(m));
		pick(v, m, "Pin to status bar");
		pick(v, m, "Set to search button");
		assertTrue(Prefs.getStatusBarShortcutId(app(), NT, NT + ".Edit") > 0);
		assertEquals(NT + ".Edit", Prefs.getButtonShortcuts(app(), false).get(0).className);
		m = ctx(v, v.getListView(), "Editor");
		pick(v, m, "Unpin from status bar");
		pick(v, m, "Unset from search button");
		assertEquals(0, Prefs.getStatusBarShortcutId(app(), NT, NT + ".Edit"));
		assertEquals(0, Prefs.getButtonShortcuts(app(), false).size());

		// The same package extra is reused, with type switched to receivers.
		v = Robolectric.buildActivity(ViewActivities.class, it.putExtra("type", ViewActivities.TYPE_RECEIVERS)).setup().get();
		assertEquals("Notes's receivers", v.getTitle().toString());
		assertEquals(l("Alarm"), cells(v.getListView()));
		v.getListView().performItemClick(null, 0, 0);
		// A receiver cannot be launched, so a toast is shown and no intent is started.
		assertEquals(app().getString(R.string.launch_none_activity_component_msg), ShadowToast.getTextOfLatestToast());
		assertNull(next());
	}

	@Test
	public void disabledComponentsSortByNameDateAndPackageBothWays() throws Exception {
		three();
		load();
		long t = 1702592000000L; // 15 Dec 2023
		String[] pkgs = { "com.example.clock", "com.example.mail", NT };
		// Disabled dates are offset by whole days from t: Mail at 0, Clock at 10 and Notes at 20,
		// so newest first gives N, C, M.
		long[] days = { 10, 0, 20 };
		for (int i = 0; i < 3; i++)
			Prefs.addDisabledComponent(app(), new DisabledComponentData(data(pkgs[i]), t + days[i] * 86400000L));
		DisabledComponents d = start(DisabledComponents.class);
		// Without a sort choice the grid is in label order.
		assertEquals(l(C, M, N), cells(d.mGridView));
		Menu m = new MenuBuilder(d);
		option(d, m, DisabledComponents.MNU_SORTDATE);
		assertEquals(l(N, C, M), cells(d.mGridView));
		option(d, m, DisabledComponents.MNU_SORTDATE);
		assertEquals(l(M, C, N), cells(d.mGridView));
		// The package sort first gives descending package names (notes, mail, clock) and then
		// ascending ones.
		option(d, m, DisabledComponents.MNU_SORTPACKAGE);
		assertEquals(l(N, M, C), cells(d.mGridView));
		option(d, m, DisabledComponents.MNU_SORTPACKAGE);
		assertEquals(l(C, M, N), cells(d.mGridView));
		// The name sort's first use after other sorts still starts descending.
		option(d, m, DisabledComponents.MNU_SORTNAME);
		assertEquals(l(N, M, C), cells(d.mGridView));
		// hiding them all again keeps them stored
		ComponentEnabler.disableAllComponents(app(), ComponentEnabler.UpdateMode.ADD_OR_REMOVE_COMPONENT);
		assertEquals(3, Prefs.getAllDisabledComponents(app()).size());
		// the hidden components stay out of AllApps
		AllApps a = start(AllApps.class);
		// All three apps are disabled, so only SmartBar's entry remains, and cells() drops it.
		assertEquals(l(), cells(a.mGridView));
	}

	/** Root commands (hide, show) wait on the shell runner: the wait ends when the shell does. */
	@Test
	public void shellRunnerWaitEndsWithTheShell() throws Exception {
		// su is turned off so the script runs in a plain shell.
		ScriptRunner r = new ScriptRunner("sleep 0.5; echo done");
		r.su = false;
		r.exec();
		Thread w = new Thread(r::waitForExecuting);
		w.setDaemon(true);
		w.start();
		// The join gives up after ten seconds, so a wait that never ends fails the assert instead
		// of blocking the run.
		w.join(10000);
		assertFalse(w.isAlive());
		// The output holds echo's line with its trailing newline.
		assertEquals("done\n", r.getOutput(false));
	}

	/** A package broadcast delivered to the manifest receiver, then the service it starts. */
	static void packageBroadcast(String action, String pkg, boolean replacing) {
		// Robolectric registers manifest receivers with their actions only; the manifest's
		// <data android:scheme="package"/> is added here as Android would match it.
		for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers())
			if (w.broadcastReceiver instanceof PackageChangedReceiver && !w.intentFilter.hasDataScheme("package"))
				w.intentFilter.addDataScheme("package");
		// EXTRA_REPLACING tells the receiver whether the add or remove is part of an update.
		app().sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_REPLACING, replacing));
		idle();
		// The receiver hands the work to PackageChangedReceiverService; the test takes that start
		// intent, runs the service itself and waits until the service stops itself.
		Intent svc = shadowOf(app()).getNextStartedService();
		PackageChangedReceiverService s = Robolectric.buildService(PackageChangedReceiverService.class, svc).create()
				.startCommand(0, 1).get();
		Phone.waitFor(() -> shadowOf(s).isStoppedBySelf());
	}

	@Test
	public void packageBroadcastsAddAndRemoveAppsAndUpdateOpenLists() throws Exception {
		three();
		load();
		AllApps a = start(AllApps.class);
		install("com.example.todo", "Todo", false, 1000000000L, 5);
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.todo", false);
		// An app with a launchable activity is stored with type TYPE_APP.
		assertEquals(AppData.TYPE_APP, data("com.example.todo").appType);
		assertTrue(cells(a.mGridView).contains("Todo v1.5"));

		// These three packages have no activity: one has an app-widget update receiver, one an
		// input method service and one neither.
		String[] pkgs = { "com.example.widget", "com.example.keys", "com.example.plain" };
		for (String pkg : pkgs) {
			install(pkg, pkg, false, 1000000000L, 5);
			spm().removeActivity(new ComponentName(pkg, pkg + ".Main"));
		}
		ComponentName w = new ComponentName(pkgs[0], pkgs[0] + ".Provider");
		spm().addReceiverIfNotPresent(w);
		spm().addIntentFilterForReceiver(w, new IntentFilter(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
		ComponentName k = new ComponentName(pkgs[1], pkgs[1] + ".Ime");
		spm().addServiceIfNotPresent(k);
		spm().addIntentFilterForService(k, new IntentFilter("android.view.InputMethod"));
		for (int i = 0; i < 3; i++) {
			packageBroadcast(Intent.ACTION_PACKAGE_ADDED, pkgs[i], false);
			// The expected types are TYPE_WIDGET, TYPE_WIDGET + 1 and TYPE_WIDGET + 2, so those
			// constants must stay consecutive in this order.
			assertEquals(AppData.TYPE_WIDGET + i, data(pkgs[i]).appType);
		}

		AppData notes = data(NT);
		Prefs.addFavoristApp(app(), notes._id, notes.name, notes.className, 1, 1);
		StatusBarShortcutData sc = new StatusBarShortcutData();
		sc.name = notes.name;
		sc.className = notes.className;
		sc.label = notes.label;
		Prefs.saveStatusBarShortcut(app(), sc);
		// a remove that is part of an update keeps the app's favourite and shortcut rows
		packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, NT, true);
		// The app row itself is deleted even when replacing, while the open grid still shows
		// Notes.
		assertNull(data(NT));
		assertEquals(notes._id, Prefs.getFavoristAppId(app(), notes._id, 1));
		assertTrue(cells(a.mGridView).contains(N));
		// A plain removal also clears the favourite, the status-bar shortcut and the grid entry.
		packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, NT, false);
		assertEquals(0, Prefs.getFavoristAppId(app(), notes._id, 1));
		assertEquals(0, Prefs.getStatusBarShortcutId(app(), notes.name, notes.className));
		assertFalse(cells(a.mGridView).contains(N));
	}

	// Restore with its PageController

	static File dir() {
		return new File(Environment.getExternalStorageDirectory(), Utils.BACKUP_DIR);
	}

	/** Backups b01_v1.apk .. bNN_v1.apk, copies of a real APK. */
	static void backupCopies(int n) throws Exception {
		// Two-digit numbers make name order match number order, so each page's contents can be
		// predicted.
		dir().mkdirs();
		for (int i = 1; i <= n; i++)
			Files.copy(Phone.APK.toPath(), new File(dir(), String.format("b%02d_v1.apk", i)).toPath());
	}

	static String text(Restore r, int id) {
		return ((TextView) r.findViewById(id)).getText().toString();
	}

	static void click(Restore r, int id) {
		r.findViewById(id).performClick();
	}

	@Test
	public void restoreListsBackupsInPagesInstallsAndDeletes() throws Exception {
		backupCopies(45);
		Restore r = start(Restore.class);
		ListView list = r.getListView();
		// 45 backups at 20 per page make 3 pages, and the first page shows 20.
		assertEquals("3 pages", text(r, R.id.txtStats));
		assertEquals(20, list.getCount());
		// Delete becomes enabled only after the archives have been read, as the later check on the
		// menu shows.
		Phone.waitFor(() -> r.findViewById(R.id.btnDelete).isEnabled());
		View row = list.getAdapter().getView(0, null, list);
		// Underscores in file names are shown as spaces.
		assertEquals("b01 v1.apk", cells(list).get(0));
		// Every copy is the same APK, so each row shows that archive's package and version.
		assertEquals("com.pelnevio.smartbar v1.0", ((TextView) row.findViewById(R.id.lblPckgName)).getText().toString());
		assertNotNull(((AppData) list.getItemAtPosition(0)).iconDrawable);

		click(r, R.id.btnLast);
		// The last page holds the remaining 5 backups, b41 to b45.
		assertEquals(l("b41 v1.apk", "b42 v1.apk", "b43 v1.apk", "b44 v1.apk", "b45 v1.apk"), cells(list));
		click(r, R.id.btnCheckAll);
		assertEquals("Uncheck all", text(r, R.id.btnCheckAll));
		// Install starts one intent per checked backup, typed as an Android package archive.
		click(r, R.id.btnInstall);
		List<String> installed = new ArrayList<>();
		for (Intent it = next(); it != null; it = next())
			installed.add(new File(it.getData().getPath()).getName() + " " + it.getType());
		installed.sort(null);
		assertEquals(5, installed.size());
		assertEquals("b41_v1.apk application/vnd.android.package-archive", installed.get(0));
		pick(r, ctx(r, list, "b43 v1.apk"), "Install");
		assertTrue(next().getData().getPath().endsWith("/b43_v1.apk"));

		// Changing page resets the check-all button.
		click(r, R.id.btnFirst);
		assertEquals("Check all", text(r, R.id.btnCheckAll));
		assertEquals("b01 v1.apk", cells(list).get(0));
		// Rows 0 and 2 are b01 and b03.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 2, 0);
		// Delete asks first, and the files remain until the dialog is confirmed.
		click(r, R.id.btnDelete);
		assertTrue(new File(dir(), "b01_v1.apk").exists());
		yes();
		assertFalse(new File(dir(), "b01_v1.apk").exists());
		assertFalse(new File(dir(), "b03_v1.apk").exists());
		// 45 copies less the two deleted leaves 43.
		assertEquals(43, dir().list().length);
		assertEquals(l("b02 v1.apk", "b04 v1.apk"), cells(list).subList(0, 2));
		// 43 backups still need 3 pages.
		assertEquals("3 pages", text(r, R.id.txtStats));
		assertEquals(l("Install"), titles(ctx(r, list, "b02 v1.apk"))); // until the archives are read
		Phone.waitFor(() -> r.findViewById(R.id.btnDelete).isEnabled());
		pick(r, ctx(r, list, "b02 v1.apk"), "Delete");
		yes();
		assertFalse(new File(dir(), "b02_v1.apk").exists());
		assertEquals("b04 v1.apk", cells(list).get(0));
	}

	@Test
	public void pageButtonsStayWithinThePages() throws Exception {
		// 41 backups make pages of 20, 20 and 1.
		backupCopies(41);
		Restore r = start(Restore.class);
		ListView list = r.getListView();
		// Prev and First on the first page leave it there.
		click(r, R.id.btnPrev);
		click(r, R.id.btnFirst);
		assertEquals("1", text(r, R.id.txtCustomPage));
		assertFalse(r.findViewById(R.id.btnPrev).isEnabled());
		click(r, R.id.btnNext);
		assertEquals("b21 v1.apk", cells(list).get(0));
		// From page 2, the first Next reaches page 3 and the second has no effect.
		click(r, R.id.btnNext);
		click(r, R.id.btnNext);
		assertEquals("3", text(r, R.id.txtCustomPage));
		assertEquals(l("b41 v1.apk"), cells(list));
		assertFalse(r.findViewById(R.id.btnNext).isEnabled() || r.findViewById(R.id.btnLast).isEnabled());
		click(r, R.id.btnPrev);
		assertEquals(20, list.getCount());
		// The out-of-range pages 0 and 4 and the non-number x leave page 2 showing, as does 2
		// itself.
		for (String p : new String[] { "0", "4", "x", "2" }) {
			((TextView) r.findViewById(R.id.txtCustomPage)).setText(p);
			click(r, R.id.btnGo);
			assertEquals("b21 v1.apk", cells(list).get(0));
		}
		((TextView) r.findViewById(R.id.txtCustomPage)).setText("3");
		click(r, R.id.btnGo);
		assertEquals(1, list.getCount());
		// deleting the last page's only backup goes back to the page before
		Phone.waitFor(() -> r.findViewById(R.id.btnDelete).isEnabled());
		// Deleting b41 empties page 3, so the view falls back to page 2.
		pick(r, ctx(r, list, "b41 v1.apk"), "Delete");
		yes();
		assertEquals(20, list.getCount());
		assertEquals("b21 v1.apk", cells(list).get(0));
	}

	@Test
	public void restoreReadsTheArchivesAfterOneThatIsNot() throws Exception {
		backupCopies(2);
		// A one-byte file is not a readable archive; its name sorts it first, ahead of the two
		// copies.
		Files.write(new File(dir(), "a_v1.apk").toPath(), new byte[] { 1 });
		Restore r = start(Restore.class);
		Phone.waitFor(() -> r.findViewById(R.id.btnDelete).isEnabled());
		// Position 2 is b02, which must still get an icon after the bad file before it.
		assertNotNull(((AppData) r.getListView().getItemAtPosition(2)).iconDrawable);
	}

	@Test
	public void noBackupShowsTheMessage() {
		// With no backups the screen shows a toast and an empty list.
		Restore r = start(Restore.class);
		assertEquals(app().getString(R.string.no_backup_found_msg), ShadowToast.getTextOfLatestToast());
		assertEquals(0, r.getListView().getCount());
	}
}
