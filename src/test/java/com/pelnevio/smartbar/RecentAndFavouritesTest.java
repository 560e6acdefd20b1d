/*
 * Robolectric tests drive the recent-task grid and list and the favourites list and grid against a
 * fake phone that phone() builds before each test: three installed apps plus a home app, Notes
 * running, and 500 MB of free memory. recents() feeds the shadow ActivityManager's recent tasks,
 * and favourites() stores three favourites through Prefs. After either, the tests lay windows out
 * at 480 by 800 so views exist to click. Helpers open real context menus, select options by title,
 * read every adapter row and simulate long-press drags, and results are checked through started
 * intents, the package last ended, toasts and what Prefs reloads.
 */
package com.pelnevio.smartbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecentAndFavouritesTest {

	/**
	 * GONE is never installed, so a task for it has no app behind it.
	 */
	private static final String NOTES = "com.example.notes", MAIL = "com.example.mail", CAMERA = "com.example.camera",
			HOME = "com.example.home", GONE = "com.example.gone";
	/**
	 * Both fields are set again before each test by phone().
	 */
	private Context ctx;
	private ActivityManager am;

	/** Phone: Notes, Mail, system Camera and a home app; Notes runs; memory 500 MB free. */
	@Before
	public void phone() {
		ctx = RuntimeEnvironment.getApplication();
		am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		Phone.installApp(NOTES, "Notes", "2.1", false);
		Phone.installApp(MAIL, "Mail", "3.4", false);
		Phone.installApp(CAMERA, "Camera", "1.0", true);
		Phone.installHome(HOME);
		// Notes gets the only running process; the grid test expects its label bold and Mail's
		// plain.
		shadowOf(am).setProcesses(Arrays.asList(new ActivityManager.RunningAppProcessInfo(NOTES, 4201, new String[] { NOTES })));
		ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
		// 500 × 1024 × 1024 = 524,288,000 bytes, which the end-task toasts report as 500 MB.
		mem.availMem = 500L * 1024 * 1024;
		shadowOf(am).setMemoryInfo(mem);
	}

	private void recents(String... pkgs) {
		List<ActivityManager.RecentTaskInfo> list = new ArrayList<ActivityManager.RecentTaskInfo>();
		for (String pkg : pkgs) {
			ActivityManager.RecentTaskInfo t = new ActivityManager.RecentTaskInfo();
			// Each task's base intent names the package and a .Main class, the component later
			// expected when that task is launched.
			t.baseIntent = new Intent(Intent.ACTION_MAIN).setClassName(pkg, pkg + ".Main");
			list.add(t);
		}
		// The list keeps the order given, which becomes the order of the grid buttons and list
		// rows, e.g. HOME, NOTES, MAIL, CAMERA gives Notes, Mail, Camera once home is skipped.
		shadowOf(am).setRecentTasks(list);
	}

	/** Stores Notes, Camera and Mail as favourites in this order (a second apart). */
	private void favourites() {
		Prefs.loadSettings(ctx);
		ArrayList<AppData> apps = new ArrayList<AppData>();
		for (String r : new String[] { NOTES + " Notes 2.1", CAMERA + " Camera 1.0", MAIL + " Mail 3.4" }) {
			AppData a = new AppData();
			// Each record splits on spaces into package, label and version, e.g.
			// "com.example.notes Notes 2.1" gives name com.example.notes, label Notes and version
			// 2.1.
			String[] f = r.split(" ");
			a.name = f[0];
			a.className = f[0] + ".Main";
			a.label = f[1];
			a.version = f[2];
			apps.add(a);
		}
		Prefs.updateApplications(ctx, apps);
		for (AppData a : apps) {
			// indexOf plus one numbers the favourites 1, 2 and 3 in list order.
			Prefs.addFavoristApp(ctx, apps.indexOf(a) + 1, a.name, a.className, 1, 1);
			// Advancing the shadow clock a second after each add gives every favourite a distinct
			// time; the No sort view later shows them in this Notes, Camera, Mail order.
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		}
	}

	private static List<String> storedFavourites(Context ctx) {
		List<String> out = new ArrayList<String>();
		// Reading through Prefs lets assertions see what a screen has written to storage, not what
		// it holds on screen.
		for (FavoristAppData f : Prefs.loadSettings(ctx, true).favoristApps)
			out.add(f.label);
		return out;
	}

	private static <T extends Activity> T start(Class<T> cls) {
		// The activity is built with an explicit intent for its own class and laid out at once, so
		// list and grid children exist for clicks.
		T a = Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
		layout(a);
		return a;
	}

	private static void layout(Activity a) {
		View decor = a.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
	}

	private static List<String> cells(AdapterView<?> list, int id) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		return out;
	}

	/** Opens the real context menu of a view and clicks the item with this title; returns all titles. */
	private static List<String> contextMenu(View v, String click) {
		// Robolectric shows the context menu as an AlertDialog whose list items are the MenuItems,
		// so the titles are read from that list's adapter.
		assertTrue(v.showContextMenu());
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < d.getListView().getAdapter().getCount(); i++)
			titles.add(((MenuItem) d.getListView().getAdapter().getItem(i)).getTitle().toString());
		// Titles are collected before the click, so the returned list is the menu as it was shown.
		shadowOf(d).clickOnItem(titles.indexOf(click));
		return titles;
	}

	/** Builds the activity's options menu and selects the item with this title. */
	private static MenuItem option(Activity a, RoboMenu menu, String title) {
		// The menu is built only on first use, so reusing one RoboMenu keeps titles that earlier
		// selections changed, such as Reorder becoming Done.
		if (menu.size() == 0)
			a.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				a.onOptionsItemSelected(menu.getItem(i));
				return menu.getItem(i);
			}
		throw new AssertionError("no item " + title);
	}

	private static void awaitGrid(FixedGridRecentApps g) {
		// The grid loads its tasks on the thread held in its private mLoaderThread field; polling
		// until that thread ends lets the tests read the labels after loading.
		Phone.waitFor(() -> !((Thread) ReflectionHelpers.getField(g, "mLoaderThread")).isAlive());
	}

	private static TextView label(Activity a, int button) {
		return (TextView) a.findViewById(button).findViewById(R.id.label);
	}

	@Test
	public void recentGridShowsTasksAndSwitchesOnClick() {
		// HOME is listed first but skipped, so the three remaining tasks fill buttons 1 to 3 and
		// button 4 stays invisible.
		recents(HOME, NOTES, MAIL, CAMERA);
		FixedGridRecentApps g = start(FixedGridRecentApps.class);
		awaitGrid(g);
		assertEquals("Notes", label(g, R.id.button1).getText().toString());
		assertEquals(Typeface.BOLD, label(g, R.id.button1).getTypeface().getStyle());
		assertEquals("Mail", label(g, R.id.button2).getText().toString());
		// A label with no typeface set counts as not bold.
		assertTrue(label(g, R.id.button2).getTypeface() == null || !label(g, R.id.button2).getTypeface().isBold());
		assertEquals("Camera", label(g, R.id.button3).getText().toString());
		assertEquals(View.INVISIBLE, g.findViewById(R.id.button4).getVisibility());
		assertEquals(View.GONE, g.findViewById(R.id.txtEmptyText).getVisibility());

		g.findViewById(R.id.button1).performClick();
		assertEquals(new ComponentName(NOTES, NOTES + ".Main"), shadowOf(g).getNextStartedActivity().getComponent());
		assertTrue(g.isFinishing());
	}

	@Test
	public void recentGridSkipsHomeAndShowsEmptyText() {
		recents(HOME);
		FixedGridRecentApps g = start(FixedGridRecentApps.class);
		awaitGrid(g);
		assertEquals(View.VISIBLE, g.findViewById(R.id.txtEmptyText).getVisibility());
		assertEquals(View.INVISIBLE, g.findViewById(R.id.button1).getVisibility());
	}

	@Test
	public void recentGridContextAndOptionsMenus() {
		recents(NOTES, MAIL, CAMERA);
		FixedGridRecentApps g = start(FixedGridRecentApps.class);
		awaitGrid(g);
		View notes = g.findViewById(R.id.button1), mail = g.findViewById(R.id.button2);
		// Mail is an installed non-system app, so its menu offers Uninstall; once Mail is ignored,
		// its menu offers Remove from ignore list.
		assertEquals(Arrays.asList("Launch", "Add to ignore list", "App details", "Uninstall"), contextMenu(mail, "Add to ignore list"));
		assertTrue(Prefs.getAllIgnoredTasks(ctx).containsPackage(MAIL));
		contextMenu(mail, "Remove from ignore list");
		assertFalse(Prefs.getAllIgnoredTasks(ctx).containsPackage(MAIL));
		// an entry for another class of Camera leaves its Main unignored
		IgnoredTaskData other = new IgnoredTaskData();
		other.packageName = CAMERA;
		other.className = CAMERA + ".Settings";
		Prefs.addIgnoredTasks(ctx, other);
		// Camera was installed as a system app, and its menu lacks Uninstall.
		List<String> camera = contextMenu(g.findViewById(R.id.button3), "App details");
		assertFalse(camera.contains("Uninstall"));
		assertTrue(camera.contains("Add to ignore list"));
		// App details starts an intent carrying the package in the
		// com.android.settings.ApplicationPkgName extra.
		assertEquals(CAMERA, shadowOf(g).getNextStartedActivity().getStringExtra("com.android.settings.ApplicationPkgName"));

		ActivityManager.RunningTaskInfo t1 = new ActivityManager.RunningTaskInfo(), t2 = new ActivityManager.RunningTaskInfo();
		t1.baseActivity = new ComponentName(NOTES, NOTES + ".Main");
		t2.baseActivity = new ComponentName(MAIL, MAIL + ".Main");
		// With two running tasks, ending all but Notes ends Mail, shows a toast and reopens the
		// grid.
		shadowOf(am).setTasks(Arrays.asList(t1, t2));
		contextMenu(notes, "End all tasks but this");
		// getBackgroundPackage returns the package last passed to killBackgroundProcesses.
		assertEquals(MAIL, shadowOf(am).getBackgroundPackage());
		assertEquals("Ended: 1 app. Free memory: 500 MB.", ShadowToast.getTextOfLatestToast());
		assertEquals(FixedGridRecentApps.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());

		contextMenu(notes, "End task");
		// After End task the loader thread is awaited again before the next menu is opened.
		awaitGrid(g);
		assertEquals(NOTES, shadowOf(am).getBackgroundPackage());
		assertEquals("Ended 1 app.Free memory: 500MB", ShadowToast.getTextOfLatestToast());

		contextMenu(mail, "Uninstall");
		Intent uninstall = shadowOf(g).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:" + MAIL, uninstall.getDataString());

		contextMenu(mail, "Launch");
		assertEquals(new ComponentName(MAIL, MAIL + ".Main"), shadowOf(g).getNextStartedActivity().getComponent());

		RoboMenu menu = new RoboMenu(g);
		// The same menu object serves both selections, so it is built only on the first call.
		option(g, menu, "Task Manager");
		assertEquals(TaskManager.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());
		option(g, menu, "Application Manager");
		assertEquals(AllApps.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void recentListSwitchesEndsAndUninstalls() {
		// the last task's app is gone: its row shows the package, and ending it does nothing
		recents(NOTES, MAIL, GONE);
		RecentApps r = start(RecentApps.class);
		// A task whose package is not installed shows the package itself as both name and package
		// text, while installed apps show "package (vversion)".
		assertEquals(Arrays.asList("Notes", "Mail", GONE), cells(r.getListView(), R.id.lblName));
		assertEquals(Arrays.asList(NOTES + " (v2.1)", MAIL + " (v3.4)", GONE), cells(r.getListView(), R.id.lblPckgName));
		contextMenu(r.getListView().getChildAt(2), "End task");
		// Ending the missing app's task ends nothing, so no package is recorded.
		assertNull(shadowOf(am).getBackgroundPackage());

		contextMenu(r.getListView().getChildAt(1), "End task");
		assertEquals(MAIL, shadowOf(am).getBackgroundPackage());
		contextMenu(r.getListView().getChildAt(1), "Uninstall");
		Intent uninstall = shadowOf(r).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:" + MAIL, uninstall.getDataString());
		contextMenu(r.getListView().getChildAt(0), "Switch to application");
		assertEquals(new ComponentName(NOTES, NOTES + ".Main"), shadowOf(r).getNextStartedActivity().getComponent());

		RecentApps r2 = start(RecentApps.class);
		// A plain item click on row 1 launches Mail and finishes the list.
		r2.getListView().performItemClick(r2.getListView().getChildAt(1), 1, 1);
		assertEquals(new ComponentName(MAIL, MAIL + ".Main"), shadowOf(r2).getNextStartedActivity().getComponent());
		assertTrue(r2.isFinishing());
	}

	/** What PackageChangedReceiverService tells the open lists after an uninstall. */
	private void packageRemoved(String pkg) {
		// The broadcast carries the change type and package as extras; idling the main looper runs
		// the receivers before the caller checks the lists.
		ctx.sendBroadcast(new Intent("com.pelnevio.mrhoibq.smartbar.action.PACKAGE_CHANGED").setType("text/*")
				.putExtra("what", Intent.ACTION_PACKAGE_REMOVED).putExtra("package", pkg));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void favouritesLaunchDropUninstalledAndRemove() {
		favourites();
		FavouristApps f = start(FavouristApps.class);
		// The list shows labels in stored order, and the package row joins package and version
		// with " v".
		assertEquals(Arrays.asList("Notes", "Camera", "Mail"), cells(f.getListView(), R.id.lblName));
		assertEquals(NOTES + " v2.1", cells(f.getListView(), R.id.lblPckgName).get(0));

		// Camera is removed from the package manager but stays a favourite, so the click below
		// meets an app that no longer exists.
		shadowOf(ctx.getPackageManager()).removePackage(CAMERA);
		shadowOf(ctx.getPackageManager()).setApplicationIcon(CAMERA, null);
		f.getListView().performItemClick(f.getListView().getChildAt(1), 1, 1);
		// Clicking it drops Camera from both the list and storage and leaves the screen open
		// instead of launching anything.
		assertEquals(Arrays.asList("Notes", "Mail"), cells(f.getListView(), R.id.lblName));
		assertEquals(Arrays.asList("Notes", "Mail"), storedFavourites(ctx));
		assertFalse(f.isFinishing());

		// Laying out again rebuilds the list's children after the row was removed, so
		// getChildAt(1) is Mail.
		layout(f);
		contextMenu(f.getListView().getChildAt(1), "Remove from favorites");
		assertEquals(Arrays.asList("Notes"), cells(f.getListView(), R.id.lblName));
		assertEquals(Arrays.asList("Notes"), storedFavourites(ctx));
		// an uninstall of an app that is no longer a favourite leaves the list as it is
		packageRemoved(MAIL);
		assertEquals(Arrays.asList("Notes"), cells(f.getListView(), R.id.lblName));

		// A click on an installed favourite launches its .Main component and finishes the list.
		f.getListView().performItemClick(f.getListView().getChildAt(0), 0, 0);
		assertEquals(new ComponentName(NOTES, NOTES + ".Main"), shadowOf(f).getNextStartedActivity().getComponent());
		assertTrue(f.isFinishing());
	}

	@Test
	public void favouritesSortCycleAndGridSwitch() {
		favourites();
		FavouristApps f = start(FavouristApps.class);
		RoboMenu menu = new RoboMenu(f);
		// One menu item cycles its title: choosing Name Asc sorts A to Z and the title becomes
		// Name Desc, then No sort, then Name Asc again, all under MNU_SORTNAME.
		option(f, menu, "Name Asc");
		assertEquals(Arrays.asList("Camera", "Mail", "Notes"), cells(f.getListView(), R.id.lblName));
		option(f, menu, "Name Desc");
		assertEquals(Arrays.asList("Notes", "Mail", "Camera"), cells(f.getListView(), R.id.lblName));
		option(f, menu, "No sort");
		// No sort returns to the stored order, Notes, Camera, Mail.
		assertEquals(Arrays.asList("Notes", "Camera", "Mail"), cells(f.getListView(), R.id.lblName));
		assertEquals("Name Asc", menu.findItem(FavouristApps.MNU_SORTNAME).getTitle().toString());

		option(f, menu, "Grid view");
		Intent grid = shadowOf(f).getNextStartedActivity();
		assertEquals(GridFavouristApps.class.getName(), grid.getComponent().getClassName());
		GridFavouristApps g = Robolectric.buildActivity(GridFavouristApps.class, grid).setup().get();
		AdapterView<?> cells = g.findViewById(R.id.grid);
		// Grid cells join label and version with " v" in one text view.
		assertEquals(Arrays.asList("Notes v2.1", "Camera v1.0", "Mail v3.4"), cells(cells, R.id.lblName));
		option(g, new RoboMenu(g), "List view");
		assertEquals(FavouristApps.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());

		// filtering keeps the package keys with the entries
		FavoristAppDataCollection favs = Prefs.loadSettings(ctx, true).favoristApps;
		// Only Camera is marked as a widget, so filtering by that type leaves it alone at index 0,
		// and Notes is no longer found by package.
		favs.get(1).appType = AppData.TYPE_WIDGET;
		favs.filter(AppData.TYPE_WIDGET);
		assertEquals(0, favs.indexOfPackage(CAMERA));
		assertFalse(favs.containsAppWithPackage(NOTES));
	}

	private static void touch(Activity a, int action, View cell, long down) {
		// Touches land on the centre of the cell in window coordinates, and every event of one
		// gesture shares the same down time.
		int[] at = new int[2];
		cell.getLocationInWindow(at);
		a.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
				at[0] + cell.getWidth() / 2, at[1] + cell.getHeight() / 2, 0));
	}

	/** Long-presses one cell and releases it over another, as a finger does in reorder mode. */
	private static void drag(GridFavouristApps g, int from, int to) {
		layout(g);
		AdapterView<?> grid = g.findViewById(R.id.grid);
		View src = grid.getChildAt(from), dst = grid.getChildAt(to);
		long down = SystemClock.uptimeMillis();
		touch(g, MotionEvent.ACTION_DOWN, src, down);
		// Idling past the long-press timeout lets the long press fire, which starts the drag
		// before the finger moves.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		touch(g, MotionEvent.ACTION_MOVE, dst, down);
		touch(g, MotionEvent.ACTION_UP, dst, down);
		// Idling after the release lets work posted by the drop run before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void gridReorderMovesCellsAndStoresPositions() {
		favourites();
		GridFavouristApps g = start(GridFavouristApps.class);
		AdapterView<?> grid = g.findViewById(R.id.grid);
		// the grid sits below the window's origin
		((View) grid.getParent()).setPadding(0, 90, 0, 0);
		RoboMenu menu = new RoboMenu(g);
		MenuItem reorder = option(g, menu, "Reorder");
		// Selecting Reorder turns its title into Done, and the same item ends the mode later.
		assertEquals("Done", reorder.getTitle().toString());

		drag(g, 0, 2);
		// Dragging cell 0 onto cell 2 takes Notes out and puts it last, shifting Camera and Mail
		// up, and the new order is stored at once.
		assertEquals(Arrays.asList("Camera v1.0", "Mail v3.4", "Notes v2.1"), cells(grid, R.id.lblName));
		assertEquals(Arrays.asList("Camera", "Mail", "Notes"), storedFavourites(ctx));
		drag(g, 2, 0);
		// Dragging it back from 2 to 0 restores the first order in both the grid and storage.
		assertEquals(Arrays.asList("Notes v2.1", "Camera v1.0", "Mail v3.4"), cells(grid, R.id.lblName));
		assertEquals(Arrays.asList("Notes", "Camera", "Mail"), storedFavourites(ctx));

		option(g, menu, "Done");
		// A removal of a package that is not a favourite leaves the grid as it is, so position 2
		// still launches Mail.
		packageRemoved("com.example.other");
		layout(g);
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		assertEquals(new ComponentName(MAIL, MAIL + ".Main"), shadowOf(g).getNextStartedActivity().getComponent());
	}
}
