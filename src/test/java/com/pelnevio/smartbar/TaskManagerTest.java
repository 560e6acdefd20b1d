/*
 * Exercises the TaskManager list activity against a faked ActivityManager. The @Before method
 * installs three packages and fakes one task, three processes, one service and 500 MB of free
 * memory. Each test builds TaskManager, waits for its memory-loading thread and lays out the
 * window, then clicks buttons, options items and context menu entries. It checks the rows, the
 * ignore list in Prefs, the package last killed and the intents started. settle is called again
 * after any action that reloads the list, because context menus are opened on laid-out child rows.
 */
package com.pelnevio.smartbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {

	private static final String NOTES = "com.example.notes", MAIL = "com.example.mail", DAEMON = "com.example.daemon";
	private Context ctx;
	private ActivityManager am;

	/** Phone: Notes has a task, Mail and a launcher-less Daemon run as processes, Daemon also as a service. */
	@Before
	public void phone() {
		ctx = RuntimeEnvironment.getApplication();
		am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		Phone.installApp(NOTES, "Notes", "2.1", false);
		Phone.installApp(MAIL, "Mail", "3.4", false);
		Phone.installApp(DAEMON, "Daemon", "1.0", true);
		// Removing Daemon's Main activity leaves it without a launcher entry, so the default list
		// omits it and its menu offers no Launch.
		shadowOf(ctx.getPackageManager()).removeActivity(new ComponentName(DAEMON, DAEMON + ".Main"));
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(NOTES, NOTES + ".Main");
		shadowOf(am).setTasks(Arrays.asList(task));
		// Pids tie processes to services: the Daemon service below uses pid 4102.
		shadowOf(am).setProcesses(Arrays.asList(proc(MAIL, 4101), proc(DAEMON, 4102), proc(NOTES, 4103)));
		ActivityManager.RunningServiceInfo svc = new ActivityManager.RunningServiceInfo();
		svc.service = new ComponentName(DAEMON, DAEMON + ".Sync");
		svc.pid = 4102;
		shadowOf(am).setServices(Arrays.asList(svc));
		ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
		// 500 MB in bytes; both the header and the end-all toast show it as 500MB.
		mem.availMem = 500L * 1024 * 1024;
		shadowOf(am).setMemoryInfo(mem);
	}

	private static ActivityManager.RunningAppProcessInfo proc(String pkg, int pid) {
		return new ActivityManager.RunningAppProcessInfo(pkg, pid, new String[] { pkg });
	}

	private TaskManager start() {
		TaskManager tm = Robolectric.buildActivity(TaskManager.class, new Intent(ctx, TaskManager.class)).setup().get();
		settle(tm);
		return tm;
	}

	/** Waits for the memory loader thread, then lays the window out so the rows are real children. */
	private static void settle(TaskManager tm) {
		// The field is read by reflection, and the wait ends once that thread has finished, before
		// the memory text is checked.
		Phone.waitFor(() -> !((Thread) ReflectionHelpers.getField(tm, "mLoadMemSize")).isAlive());
		View decor = tm.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		// 480x800 is enough for the few rows, so each one becomes a child of the ListView.
		decor.layout(0, 0, 480, 800);
	}

	private static List<String> rows(ListActivity a, int id) {
		List<String> out = new ArrayList<String>();
		ListView list = a.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		return out;
	}

	private static void clickRow(ListActivity a, int pos) {
		ListView list = a.getListView();
		// The view passed is a freshly built row, not the on-screen child, and the position
		// doubles as the id.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
	}

	/** Opens the real context menu of a view and clicks the item with this title; returns all titles. */
	private static List<String> contextMenu(View v, String click) {
		// showContextMenu returns true only when a menu was shown; Robolectric shows it as an
		// AlertDialog whose list items are MenuItems.
		assertTrue(v.showContextMenu());
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < d.getListView().getAdapter().getCount(); i++)
			titles.add(((MenuItem) d.getListView().getAdapter().getItem(i)).getTitle().toString());
		// With a null title the titles are only collected and the menu is dismissed.
		if (click != null)
			shadowOf(d).clickOnItem(titles.indexOf(click));
		else
			d.dismiss();
		return titles;
	}

	@Test
	public void listsRunningAppsAndEndsTheCheckedOne() {
		TaskManager tm = start();
		assertEquals("Available memory: 500MB", ((TextView) tm.findViewById(R.id.txtMemInfo)).getText().toString());
		// Only Mail and Notes are listed, in that order; Daemon has no launcher activity.
		assertEquals(Arrays.asList("Mail", "Notes"), rows(tm, R.id.text));
		assertEquals(Arrays.asList(MAIL + " v3.4", NOTES + " v2.1"), rows(tm, R.id.pkgName));
		assertEquals(Arrays.asList("", ""), rows(tm, R.id.status));

		// Clicking row 1 checks Notes; ending it kills that package in the background and drops
		// its row while the activity stays open.
		clickRow(tm, 1);
		tm.findViewById(R.id.btnKill).performClick();

		assertEquals(NOTES, shadowOf(am).getBackgroundPackage());
		assertEquals(Arrays.asList("Mail"), rows(tm, R.id.text));
		assertFalse(tm.isFinishing());
	}

	@Test
	public void ignoredPackagesAreKeptByCheckAllAndEndAll() {
		IgnoredTaskData ig = new IgnoredTaskData();
		ig.packageName = MAIL;
		Prefs.addIgnoredTasks(ctx, ig);
		TaskManager tm = start();
		// Mail is on the ignore list, so its status reads Ignored.
		assertEquals(Arrays.asList("Ignored", ""), rows(tm, R.id.status));

		// Check all leaves the ignored package out, so only Notes is ended.
		tm.findViewById(R.id.btnCheckAll).performClick();
		tm.findViewById(R.id.btnKill).performClick();
		assertEquals(Arrays.asList("Mail"), rows(tm, R.id.text));

		tm.findViewById(R.id.btnRefresh).performClick();
		settle(tm);
		assertEquals(Arrays.asList("Mail", "Notes"), rows(tm, R.id.text));
		// After a refresh restores both rows, End all also keeps Mail, reports one ended app and
		// finishes the activity.
		tm.findViewById(R.id.btnKillAll).performClick();
		assertEquals(Arrays.asList("Mail"), rows(tm, R.id.text));
		assertEquals(NOTES, shadowOf(am).getBackgroundPackage());
		assertEquals("Ended: 1 app. Free memory: 500MB.", ShadowToast.getTextOfLatestToast());
		assertTrue(tm.isFinishing());
	}

	@Test
	public void ignoreButtonAndContextMenu() {
		TaskManager tm = start();
		clickRow(tm, 1);
		// Ignore adds the checked package and reloads the list, hence the settle.
		tm.findViewById(R.id.btnIgnore).performClick();
		settle(tm);
		assertTrue(Prefs.getAllIgnoredTasks(ctx).containsPackage(NOTES));
		assertEquals(Arrays.asList("", "Ignored"), rows(tm, R.id.status));

		ListView list = tm.getListView();
		// The last item depends on the row: Remove for an ignored package, Add otherwise.
		assertEquals(Arrays.asList("Launch", "End task", "End all tasks but this", "App details", "Remove from ignore list"),
				contextMenu(list.getChildAt(1), "Remove from ignore list"));
		assertFalse(Prefs.getAllIgnoredTasks(ctx).containsPackage(NOTES));
		contextMenu(list.getChildAt(0), "Add to ignore list");
		assertTrue(Prefs.getAllIgnoredTasks(ctx).containsPackage(MAIL));
		assertEquals(Arrays.asList("Ignored", ""), rows(tm, R.id.status));

		contextMenu(list.getChildAt(1), "End task");
		assertEquals(NOTES, shadowOf(am).getBackgroundPackage());
		assertEquals(Arrays.asList("Mail"), rows(tm, R.id.text));

		// Ending a task reloads the rows, so the window is laid out again before the next context
		// menu.
		settle(tm);
		contextMenu(list.getChildAt(0), "Launch");
		Intent launch = shadowOf(tm).getNextStartedActivity();
		assertEquals(new ComponentName(MAIL, MAIL + ".Main"), launch.getComponent());
		assertTrue(tm.isFinishing());

		TaskManager tm2 = start();
		// App details opens the system settings screen by class name, with the package passed as
		// an extra.
		contextMenu(tm2.getListView().getChildAt(1), "App details");
		Intent detail = shadowOf(tm2).getNextStartedActivity();
		assertEquals("com.android.settings.InstalledAppDetails", detail.getComponent().getClassName());
		assertEquals(NOTES, detail.getStringExtra("com.android.settings.ApplicationPkgName"));

		TaskManager tm3 = start();
		// On Mail, End all tasks but this kills Notes and keeps Mail.
		contextMenu(tm3.getListView().getChildAt(0), "End all tasks but this");
		assertEquals(Arrays.asList("Mail"), rows(tm3, R.id.text));
		assertEquals(NOTES, shadowOf(am).getBackgroundPackage());
	}

	@Test
	public void filtersAndSort() {
		TaskManager tm = start();
		// The ids go straight to onOptionsItemSelected without a real menu, and each is followed
		// by settle because the list reloads; after item 8 Notes comes before Mail.
		tm.onOptionsItemSelected(new RoboMenuItem(8));
		settle(tm);
		assertEquals(Arrays.asList("Notes", "Mail"), rows(tm, R.id.text));

		tm.onOptionsItemSelected(new RoboMenuItem(4));
		settle(tm);
		// After item 4 the launcher-less Daemon is listed too, and its menu has no Launch.
		assertEquals(Arrays.asList("Notes", "Mail", "Daemon"), rows(tm, R.id.text));
		List<String> items = contextMenu(tm.getListView().getChildAt(2), null);
		assertFalse(items.contains("Launch"));

		tm.onOptionsItemSelected(new RoboMenuItem(6));
		settle(tm);
		// After item 6 the three rows appear in alphabetical order of label.
		assertEquals(Arrays.asList("Daemon", "Mail", "Notes"), rows(tm, R.id.text));

		tm.onOptionsItemSelected(new RoboMenuItem(5));
		settle(tm);
		// Item 5 leaves only Daemon, shown with its version.
		assertEquals(Arrays.asList("Daemon"), rows(tm, R.id.text));
		assertEquals(Arrays.asList(DAEMON + " v1.0"), rows(tm, R.id.pkgName));
	}
}
