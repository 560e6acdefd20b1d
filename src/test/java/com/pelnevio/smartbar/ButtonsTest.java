/*
 * Checks that a camera button press and a long press on search each start either a stored shortcut
 * app or the configured action. Each test enables its receiver, stores shortcuts through Prefs,
 * writes the settings, then simulates the press and asserts on the activity that results. A camera
 * press travels as an ordered broadcast to a receiver that starts CameraButtonReceiverService,
 * which the test then runs by hand. A search long press resolves to SearchButtonClickedReceiver,
 * an activity that finishes during setup. Within a test, each check builds on the state the one
 * before left behind.
 */
package com.pelnevio.smartbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ButtonsTest {

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Each test calls this for its receiver before the first press.
	 */
	private static void enable(Class<?> cls) {
		app().getPackageManager().setComponentEnabledSetting(new ComponentName(app(), cls),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}

	/**
	 * The shortcut's class is pkg + ".Main", which is the launcher activity Phone.installApp
	 * registers, so "com.example.camera" starts com.example.camera/com.example.camera.Main; cam
	 * decides which button the shortcut belongs to.
	 */
	private static void storeButtonApp(String pkg, boolean cam) {
		Phone.installApp(pkg, pkg, "1.0", false);
		ButtonShortcutData sc = new ButtonShortcutData();
		sc.packageName = pkg;
		sc.className = pkg + ".Main";
		sc.label = pkg;
		sc.cameraButton = cam;
		Prefs.addButtonShortcuts(app(), sc);
	}

	/**
	 * Loads, changes and saves the whole settings object, so fields not set here keep their stored
	 * values.
	 */
	private static void setSettings(boolean active, String camAction, String searchAction) {
		PreferenceData d = Prefs.loadSettings(app());
		d.isActive = active;
		d.cameraButtonAction = camAction;
		d.searchButtonAction = searchAction;
		Prefs.saveSettings(app(), d);
	}

	/** Presses the camera button: ordered broadcast, then the service it starts; returns the activity started. */
	private static Intent pressCamera() {
		app().sendOrderedBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON), null);
		// Idling the main looper delivers the queued broadcast to the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		Intent svc = shadowOf(app()).getNextStartedService();
		assertEquals(CameraButtonReceiverService.class.getName(), svc.getComponent().getClassName());
		// Robolectric does not run a started service by itself, so it is built from the captured
		// intent and given one start command with startId 1.
		CameraButtonReceiverService service = Robolectric.buildService(CameraButtonReceiverService.class, svc)
				.create().startCommand(0, 1).get();
		// The press counts as handled once the service stops itself; only then is the started
		// activity read, which is null when none was started.
		Phone.waitFor(() -> shadowOf(service).isStoppedBySelf());
		return shadowOf(app()).getNextStartedActivity();
	}

	@Test
	public void cameraButtonLaunchesTheAppOrTheAction() {
		enable(CameraButtonClickedReceiver.class);
		storeButtonApp("com.example.camera", true);
		assertEquals(new ComponentName("com.example.camera", "com.example.camera.Main"), pressCamera().getComponent());

		// Clearing with true, the flag storeButtonApp passes for camera shortcuts, removes the
		// camera shortcut, so the MODE_TASK_MAN camera action applies and opens TaskManager.
		Prefs.removeAllButtonShortcuts(app(), true);
		setSettings(true, SettingActionData.MODE_TASK_MAN, SettingActionData.MODE_RECENT_APPS);
		assertEquals(TaskManager.class.getName(), pressCamera().getComponent().getClassName());

		storeButtonApp("com.example.camera", true);
		// With isActive off nothing starts, even though a camera shortcut is stored again.
		setSettings(false, SettingActionData.MODE_TASK_MAN, SettingActionData.MODE_RECENT_APPS);
		assertNull(pressCamera());
	}

	private static Intent longPressSearch() {
		// The long-press intent is matched as an implicit activity intent with CATEGORY_DEFAULT,
		// and its first match must be the app's receiver before it is started explicitly.
		Intent it = new Intent(Intent.ACTION_SEARCH_LONG_PRESS).addCategory(Intent.CATEGORY_DEFAULT);
		List<ResolveInfo> ri = app().getPackageManager().queryIntentActivities(it, 0);
		assertEquals(SearchButtonClickedReceiver.class.getName(), ri.get(0).activityInfo.name);
		it.setClassName(app(), ri.get(0).activityInfo.name);
		Activity a = Robolectric.buildActivity(SearchButtonClickedReceiver.class, it).setup().get();
		// The receiver activity finishes within setup, and what it started is read from its own
		// shadow.
		assertTrue(a.isFinishing());
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void searchLongPressLaunchesTheAppOrTheAction() {
		enable(SearchButtonClickedReceiver.class);
		// Of the two stored shortcuts, the search press must pick the notes one, stored with cam
		// false, and pass over the camera one.
		storeButtonApp("com.example.notes", false);
		storeButtonApp("com.example.camera", true);
		assertEquals(new ComponentName("com.example.notes", "com.example.notes.Main"), longPressSearch().getComponent());

		// Removing with false drops the search shortcut, so the MODE_SHOW_ALL_APPS search action
		// opens AllApps.
		Prefs.removeAllButtonShortcuts(app(), false);
		setSettings(true, SettingActionData.MODE_EXIT, SettingActionData.MODE_SHOW_ALL_APPS);
		assertEquals(AllApps.class.getName(), longPressSearch().getComponent().getClassName());

		setSettings(false, SettingActionData.MODE_EXIT, SettingActionData.MODE_SHOW_ALL_APPS);
		assertNull(longPressSearch());
	}
}
