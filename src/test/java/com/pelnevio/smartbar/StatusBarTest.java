/*
 * Checks the notifications the app posts: QuickExit's action shortcuts, the shortcuts posted again
 * by the boot service, and an app pinned through SelectApps. Each test seeds Prefs, drives the
 * component under Robolectric, then reads the posted notifications from the shadow notification
 * manager. It inflates their RemoteViews to check titles, colors and icons, and reads the saved
 * PendingIntent. Background work is awaited with Phone.waitFor until a notification appears or the
 * activity finishes.
 */
package com.pelnevio.smartbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The status bar shortcuts QuickExit posts, the boot service, pinned apps. */
@RunWith(RobolectricTestRunner.class)
public class StatusBarTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = app.getSystemService(NotificationManager.class);
	/**
	 * Each test gets a new instance, so these come from that test's application; the shadow
	 * records every notify and cancel made through nm.
	 */
	private final ShadowNotificationManager notes = shadowOf(nm);

	/** The notification's custom view as the status bar would show it. */
	private static View shown(Notification n) {
		Application app = RuntimeEnvironment.getApplication();
		// apply() inflates the RemoteViews into real views, so the test reads the text, colors and
		// drawables the layout would show.
		return n.contentView.apply(app, new FrameLayout(app));
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Loads the installed apps into the Applications table as the app's own loader does. */
	private static void loadApps() {
		AtomicBoolean done = new AtomicBoolean();
		// Here the loader runs on its own thread through start(); the callback sets the flag and
		// the test polls until it is set.
		new ApplicationLoader(RuntimeEnvironment.getApplication(), new ArrayList<AppData>(),
				new Handler(Looper.getMainLooper()), () -> done.set(true), true).start();
		Phone.waitFor(done::get);
	}

	@Test
	public void quickExitPostsOneShortcutPerChosenAction() {
		PreferenceData p = Prefs.loadSettings(app);
		// Each code gets the slot MAIN_NOTIFICATION_UNIQUE_ID plus its list position: exit at +0,
		// home at +2, back at +3. The unknown second code leaves +1 empty.
		p.notificationActions = "Quick exit,No such action,Go home,Go back";
		p.hideStatusBarIcons = true;
		Prefs.saveSettings(app, p);
		Prefs.getSharedPreferences(app).edit().putInt("scTextColor", Color.RED).commit();
		// A notification already in slot +1 must be cleared when QuickExit posts its shortcuts
		// again.
		nm.notify(QuickExit.MAIN_NOTIFICATION_UNIQUE_ID + 1, new Notification());
		// the thirteenth slot, which Settings fills when every action is ticked
		nm.notify(QuickExit.MAIN_NOTIFICATION_UNIQUE_ID + 12, new Notification());

		QuickExit qe = Robolectric.buildActivity(QuickExit.class).setup().get();
		Phone.waitFor(qe::isFinishing);

		// Only exit, home and back remain; both earlier notifications are gone.
		assertEquals(3, notes.size());
		Notification exit = notes.getNotification(QuickExit.MAIN_NOTIFICATION_UNIQUE_ID);
		assertEquals(app.getString(R.string.quick_exit), exit.tickerText.toString());
		// With hideStatusBarIcons set, the icon field is -1.
		assertEquals(-1, exit.icon);
		assertTrue((exit.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		View v = shown(exit);
		assertEquals(app.getString(R.string.quick_exit), text(v, R.id.txtTitle));
		assertEquals(app.getString(R.string.click_here_to_exit_current_app), text(v, R.id.txtText));
		// The stored scTextColor colors the title, while the detail text is black.
		assertEquals(Color.RED, ((TextView) v.findViewById(R.id.txtTitle)).getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView) v.findViewById(R.id.txtText)).getCurrentTextColor());
		assertEquals(R.drawable.ic_menu_close_clear_cancel,
				shadowOf(((ImageView) v.findViewById(R.id.imgIcon)).getDrawable()).getCreatedFromResId());
		// The content intent reopens QuickExit with the action code as its intent action and an
		// "action" extra.
		Intent it = shadowOf(exit.contentIntent).getSavedIntent();
		assertEquals(QuickExit.class.getName(), it.getComponent().getClassName());
		assertEquals(SettingActionData.MODE_EXIT, it.getAction());
		assertTrue(it.hasExtra("action"));
		// the unknown action's slot is left empty and the stale notification in it is gone
		assertNull(notes.getNotification(QuickExit.MAIN_NOTIFICATION_UNIQUE_ID + 1));
		Notification home = notes.getNotification(QuickExit.MAIN_NOTIFICATION_UNIQUE_ID + 2);
		assertEquals(app.getString(R.string.go_home), text(shown(home), R.id.txtTitle));
		View back = shown(notes.getNotification(QuickExit.MAIN_NOTIFICATION_UNIQUE_ID + 3));
		assertEquals("Go back", text(back, R.id.txtTitle));
		assertEquals("Click here to go back", text(back, R.id.txtText));

		// With the app inactive, QuickExit clears every shortcut and is already finishing once
		// setup returns.
		p.isActive = false;
		Prefs.saveSettings(app, p);
		qe = Robolectric.buildActivity(QuickExit.class).setup().get();
		assertEquals(0, notes.size());
		assertTrue(qe.isFinishing());
	}

	@Test
	public void bootStartsQuickExitRepostsShortcutsAndReadsApn() {
		Phone.installApp("com.example.notes", "Notes", "2.1", false);
		loadApps();
		StatusBarShortcutData sc = new StatusBarShortcutData();
		sc.name = "com.example.notes";
		sc.className = "com.example.notes.Main";
		sc.label = "Notes";
		// The icon id is copied from the loaded app data so the shortcut can show the app's icon.
		sc.iconResourceId = Prefs.getAppData(app, sc.name).iconResourceId;
		sc.notificationId = 20;
		Prefs.saveStatusBarShortcut(app, sc);
		Prefs.setAPNState(app, true);
		// Mobile data is reported as disconnected, so after boot the stored APN state should
		// follow the device and read false.
		shadowOf(app.getSystemService(TelephonyManager.class)).setDataState(TelephonyManager.DATA_DISCONNECTED);

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling delivers the broadcast, and the receiver must start BootReceiverService.
		// Robolectric only records started services, so the test creates the service and runs its
		// start command by hand.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(BootReceiverService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(BootReceiverService.class, service).create().startCommand(0, 1);
		// Notification 20 appearing shows that the service has posted the stored shortcut again.
		Phone.waitFor(() -> notes.getNotification(20) != null);

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(QuickExit.class.getName(), started.getComponent().getClassName());
		// QuickExit is started from a non-activity context, which Android requires to carry
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals("Notes", text(shown(notes.getNotification(20)), R.id.txtTitle));
		assertFalse(Prefs.getAPNState(app));

		// without the reset the stored APN state is restored, not overwritten by the device's
		Prefs.setAPNState(app, true);
		Prefs.getSharedPreferences(app).edit().putBoolean("resetApnAtBoot", false).commit();
		// cancelAll lets the second run be seen when notification 20 comes back.
		nm.cancelAll();
		Robolectric.buildService(BootReceiverService.class, service).create().startCommand(0, 2);
		Phone.waitFor(() -> notes.getNotification(20) != null);
		assertTrue(Prefs.getAPNState(app));
	}

	@Test
	public void pinningAnAppPostsItsShortcutAndUnpinningRemovesIt() {
		Phone.installApp("com.example.notes", "Notes", "2.1", false);
		loadApps();
		SelectApps sel = Robolectric.buildActivity(SelectApps.class,
				new Intent(app, SelectApps.class).putExtra("shortcutType", 0)).setup().get();
		ListView list = sel.getListView();
		int row = 0;
		// The row is found through the adapter's AppData labels, so no layout pass is needed
		// before clicking.
		while (!"Notes".equals(((AppData) list.getAdapter().getItem(row)).label))
			row++;
		shadowOf(list).performItemClick(row);

		int id = Prefs.getStatusBarShortcutId(app, "com.example.notes", "com.example.notes.Main");
		// The id must be above MAIN_NOTIFICATION_UNIQUE_ID plus the number of defined actions, so
		// it cannot share a slot with an action shortcut.
		assertTrue(id > SettingActionData.DEFINED_ACTIONS.length + QuickExit.MAIN_NOTIFICATION_UNIQUE_ID);
		Notification n = notes.getNotification(id);
		assertNotNull(n);
		assertEquals("Notes", n.tickerText.toString());
		View v = shown(n);
		assertEquals("Notes", text(v, R.id.txtTitle));
		assertNotNull(((ImageView) v.findViewById(R.id.imgIcon)).getDrawable());
		Intent it = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("com.example.notes.Main", it.getComponent().getClassName());

		// A second click on the same row unpins it: the notification is cancelled and no shortcut
		// stays stored.
		shadowOf(list).performItemClick(row);
		assertNull(notes.getNotification(id));
		assertEquals(0, Prefs.getAllStatusBarShortcuts(app).size());
	}
}
