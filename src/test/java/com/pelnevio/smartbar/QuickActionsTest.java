/*
 * Tests QuickExit's actions, each started with the intent that the action's stored
 * SettingActionData builds. ShadowActivityManager supplies the running tasks, recent tasks,
 * processes and memory the screen reads. getBackgroundPackage reports the last package passed to
 * killBackgroundProcesses, which is how an ended app is seen. A home launcher is installed before
 * every test so that home can be recognised and skipped. start saves confirmBeforeEndTasks before
 * building the screen, so each run sees the flag it was given.
 */
package com.pelnevio.smartbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** QuickExit started with an action, as its status bar shortcut starts it. */
@RunWith(RobolectricTestRunner.class)
public class QuickActionsTest {
	private static final String HOME = "com.example.launcher";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shadows the same ActivityManager the app gets from getSystemService, so the tasks and
	 * processes set here are what QuickExit reads.
	 */
	private final ShadowActivityManager am = shadowOf(app.getSystemService(ActivityManager.class));

	@Before
	public void installHome() {
		Phone.installHome(HOME);
	}

	private static ActivityManager.RunningTaskInfo task(String pkg) {
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		// Base and top activity are both the package's .Main activity.
		t.baseActivity = t.topActivity = new ComponentName(pkg, pkg + ".Main");
		return t;
	}

	private static ActivityManager.RunningAppProcessInfo process(String pkg) {
		return new ActivityManager.RunningAppProcessInfo(pkg, 100, new String[] { pkg });
	}

	/**
	 * Tasks are listed in argument order, with the first being the one in front.
	 */
	private void running(String... pkgs) {
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
		for (String p : pkgs)
			tasks.add(task(p));
		am.setTasks(tasks);
	}

	/** Starts QuickExit the way the action's status bar shortcut does. */
	private QuickExit start(String action, boolean confirm) {
		PreferenceData p = Prefs.loadSettings(app);
		p.confirmBeforeEndTasks = confirm;
		Prefs.saveSettings(app, p);
		Intent it = Prefs.getSettingActionData(app, action).getIntent(app);
		return Robolectric.buildActivity(QuickExit.class, it).setup().get();
	}

	private static void press(int button) {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg.isShowing());
		dlg.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void quickExitEndsTheForegroundAppAfterConfirming() {
		AppData mail = new AppData();
		mail.name = "com.example.mail";
		mail.className = "com.example.mail.Main";
		mail.label = "Mail";
		// Storing mail as an installed app gives it the label "Mail" that the confirmation message
		// uses.
		Prefs.addNewInstalledApp(app, mail);
		// only the app in front ends, not the one behind it
		running(app.getPackageName(), "com.example.mail", "com.example.notes");
		QuickExit qe = start(SettingActionData.MODE_EXIT, true);
		assertNull(am.getBackgroundPackage());
		// The message is the confirm_before_end_task_ string followed by the label and "?", and
		// nothing is ended until OK is pressed.
		assertEquals(app.getString(R.string.confirm_before_end_task_) + "Mail?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		// This app's own task is passed over, so mail, second in the list, is the one ended.
		assertEquals("com.example.mail", am.getBackgroundPackage());
		assertTrue(qe.isFinishing());
	}

	@Test
	public void quickExitSkipsHomeAndNothingRunningAndWithoutConfirmationEndsAtOnce() {
		running(HOME, "com.example.mail");
		QuickExit qe = start(SettingActionData.MODE_EXIT, true);
		// home on top: nothing to ask about
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Mail runs behind home but is not ended.
		assertNull(am.getBackgroundPackage());
		assertTrue(qe.isFinishing());

		running("com.example.mail", HOME);
		// With confirmation off, mail in front is ended at once without a dialog.
		qe = start(SettingActionData.MODE_EXIT, false);
		assertEquals("com.example.mail", am.getBackgroundPackage());
		assertTrue(qe.isFinishing());

		// With no tasks at all there is nothing to ask about, and the screen just closes.
		running();
		qe = start(SettingActionData.MODE_EXIT, true);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(qe.isFinishing());
	}

	@Test
	public void quickSwitchBringsTheAppBehindToFront() {
		List<ActivityManager.RecentTaskInfo> recents = new ArrayList<>();
		for (String p : new String[] { app.getPackageName(), "com.example.mail", HOME, "com.example.notes" }) {
			ActivityManager.RecentTaskInfo r = new ActivityManager.RecentTaskInfo();
			r.baseIntent = new Intent().setClassName(p, p + ".Main");
			recents.add(r);
		}
		// mail is in front; this app and home are passed over
		am.setRecentTasks(recents);
		// MODE_MINIMIZE starts the base activity of the next eligible recent task, notes here, and
		// then closes.
		QuickExit qe = start(SettingActionData.MODE_MINIMIZE, true);
		Intent it = shadowOf(qe).getNextStartedActivity();
		assertEquals("com.example.notes.Main", it.getComponent().getClassName());
		assertTrue(qe.isFinishing());
	}

	@Test
	public void goBackRunsItsBranchAndCloses() {
		running("com.example.mail");
		QuickExit qe = start(SettingActionData.MODE_BACK, false);
		assertTrue(qe.isFinishing());
	}

	@Test
	public void endAllButThisSparesTheKeptHomeAndIgnoredApps() {
		IgnoredTaskData ignored = new IgnoredTaskData();
		ignored.packageName = "com.example.player";
		ignored.className = "com.example.player.Main";
		// The player is stored as an ignored task, so it is not ended although it runs.
		Prefs.addIgnoredTasks(app, ignored);
		running("com.example.mail", "com.example.notes", HOME, "com.example.player");
		// a task's app also has a process, and is ended and counted once
		am.setProcesses(Arrays.asList(process("com.example.camera"), process(app.getPackageName()),
				process("com.example.mail"), process(HOME), process("com.example.player"), process("com.example.notes")));
		ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
		// 157286400 bytes is 150 × 1048576, shown as "150 MB" in the toast.
		mem.availMem = 157286400L;
		am.setMemoryInfo(mem);

		QuickExit qe = start(SettingActionData.MODE_EXIT_ALL_BUT_THIS, false);
		// Two apps are counted, and camera, the only package with a process but no task, is the
		// last one ended.
		assertEquals("com.example.camera", am.getBackgroundPackage());
		assertEquals(app.getString(R.string.ended) + ": 2 " + app.getString(R.string.apps) + ". "
				+ app.getString(R.string.mem_free) + ": 150 MB.", ShadowToast.getTextOfLatestToast());
		assertTrue(qe.isFinishing());
	}

	@Test
	public void endAllAsksThenEndsEveryOtherAppAndGoesHome() {
		running("com.example.mail", HOME);
		am.setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());
		// Nothing is ended while the confirmation dialog is open.
		QuickExit qe = start(SettingActionData.MODE_EXIT_ALL, true);
		assertNull(am.getBackgroundPackage());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("com.example.mail", am.getBackgroundPackage());
		// Only mail is ended, and for a count of 1 the toast uses the singular app string where it
		// used apps for 2.
		assertTrue(ShadowToast.getTextOfLatestToast().contains(": 1 " + app.getString(R.string.app) + "."));
		// After ending the apps, the screen starts the home intent and finishes.
		Intent home = shadowOf(qe).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(qe.isFinishing());
	}
}
