/*
 * Tests the main list screen, the MainMenu editor and the Application's start-up defaults. start
 * builds a screen from an explicit intent and waits out the loader dialog. rows reads the lblItem
 * text of every adapter row. click and contextMenu find a row by that text and act on it,
 * returning what was started or whether a menu entry existed. Screens opened one after another
 * share the stored settings, so edits made in MainMenu show up in a fresh Main.
 */
package com.pelnevio.smartbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/** Starts a screen by intent and lets the first-start loader finish. */
	private static <T extends Activity> T start(Class<T> cls) {
		T a = Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
		// The condition also holds when no dialog was ever created, so screens without a loader
		// return at once.
		Phone.waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		return a;
	}

	private static List<String> rows(Activity a) {
		ListView lv = a.findViewById(android.R.id.list);
		ListAdapter ad = lv.getAdapter();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < ad.getCount(); i++)
			out.add(((TextView) ad.getView(i, null, lv).findViewById(R.id.lblItem)).getText().toString());
		return out;
	}

	/** Clicks a row of the screen's list and returns the intent it starts. */
	private static Intent click(Activity a, String row) {
		ListView lv = a.findViewById(android.R.id.list);
		// indexOf gives -1 for an unknown label, which the assert reports with the label as its
		// message.
		int pos = rows(a).indexOf(row);
		assertTrue(row, pos >= 0);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void mainLoadsAppsOnFirstStartAndRowsStartTheirScreens() {
		Phone.installApp("com.example.notes", "Notes", "2.1", false);
		Phone.installApp("com.example.mail", "Mail", "3.4", false);
		Main main = start(Main.class);
		// The latest dialog is still the loader's ProgressDialog, now dismissed, because start
		// only waits for it to stop showing.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		List<String> names = new ArrayList<String>();
		// Stored apps carry package name, label and version as Phone.installApp set them, for
		// example "com.example.notes/Notes/2.1".
		for (AppData app : Prefs.getAllApplications(main))
			names.add(app.name + "/" + app.label + "/" + app.version);
		assertTrue(names.toString(), names.contains("com.example.notes/Notes/2.1"));
		assertTrue(names.toString(), names.contains("com.example.mail/Mail/3.4"));

		assertEquals(Arrays.asList("Show SmartBar main menu", "End all tasks", "Show recent Apps",
				"Show favorite apps", "Application Manager", "Task Manager", "Quick settings",
				"SmartBar settings", "Help & About", "Donate"), rows(main));

		String[][] targets = { { "Show recent Apps", FixedGridRecentApps.class.getName() },
				{ "Show favorite apps", GridFavouristApps.class.getName() },
				{ "Application Manager", AllApps.class.getName() },
				{ "Task Manager", TaskManager.class.getName() },
				{ "Quick settings", AllSettings.class.getName() },
				{ "SmartBar settings", Settings.class.getName() },
				{ "Help & About", About.class.getName() } };
		for (String[] t : targets) {
			// A fresh Main is needed for each row because every click finishes the screen, as
			// asserted just below.
			Main m = start(Main.class);
			assertEquals(t[0], t[1], click(m, t[0]).getComponent().getClassName());
			assertTrue(t[0], m.isFinishing());
		}
		// The first Main has not been clicked yet, so it is still open for the Donate row, which
		// starts a plain ACTION_VIEW intent.
		assertEquals(Intent.ACTION_VIEW, click(main, "Donate").getAction());

		// End all asks first (confirmBeforeEndTasks is on by default), then goes home.
		Main m = start(Main.class);
		// Here click returns no activity; the home intent only comes after the dialog's positive
		// button is pressed and the looper is idled.
		click(m, "End all tasks");
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg.isShowing());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent home = shadowOf(m).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(m.isFinishing());
	}

	/** Long-presses a row of MainMenu and picks an entry of the context menu it opens. */
	private static boolean contextMenu(MainMenu a, String row, String item) {
		ListView lv = a.findViewById(android.R.id.list);
		int pos = rows(a).indexOf(row);
		// A long press needs real child views, so the list is laid out 4000 pixels tall; that way
		// every row is a child and getChildAt(pos) matches the adapter position.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 4000);
		// performLongClick returns true when the long press was handled, here by opening the
		// context menu as an AlertDialog.
		assertTrue(lv.getChildAt(pos).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (items.getAdapter().getItem(i).toString().equals(item)) {
				shadowOf(menu).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return true;
			}
		// When no entry matches, the menu is closed and false is returned, which the tests use to
		// show that an entry is absent.
		menu.dismiss();
		return false;
	}

	@Test
	public void mainMenuMovesHidesAndResetsActions() {
		Phone.installApp("com.example.notes", "Notes", "2.1", false);
		MainMenu mm = start(MainMenu.class);
		List<String> before = rows(mm);
		assertEquals("Show SmartBar main menu", before.get(0));
		assertEquals("Quick exit", before.get(1));
		assertEquals("SmartBar settings", before.get(before.size() - 1));

		assertTrue(contextMenu(mm, "Quick exit", mm.getString(R.string.move_up)));
		assertEquals(Arrays.asList("Quick exit", "Show SmartBar main menu"), rows(mm).subList(0, 2));
		// Moving "Show recent Apps" down swaps it with "Show favorite apps", which leaves the pair
		// at positions 5 and 6.
		assertTrue(contextMenu(mm, "Show recent Apps", mm.getString(R.string.move_down)));
		assertEquals(Arrays.asList("Show favorite apps", "Show recent Apps"), rows(mm).subList(5, 7));
		assertTrue(contextMenu(mm, "Task Manager", mm.getString(R.string.hide_this_item)));
		assertFalse(rows(mm).contains("Task Manager"));
		assertEquals(before.size() - 1, rows(mm).size());
		// Main shows the same stored order.
		assertEquals(Arrays.asList("Show SmartBar main menu", "End all tasks", "Show favorite apps",
				"Show recent Apps", "Application Manager", "Quick settings"), rows(start(Main.class)).subList(0, 6));

		// The first row has no Up, the last action no Down; only exit actions lead to the task manager.
		assertFalse(contextMenu(mm, "Quick exit", mm.getString(R.string.move_up)));
		assertFalse(contextMenu(mm, "Go back", mm.getString(R.string.move_down)));
		assertFalse(contextMenu(mm, "Application Manager", mm.getString(R.string.task_man)));
		// The settings row offers no hide entry.
		assertFalse(contextMenu(mm, "SmartBar settings", mm.getString(R.string.hide_this_item)));

		// Reset restores the default order and brings back the hidden Task Manager row, so the
		// rows again equal those read before any edit.
		assertTrue(contextMenu(mm, "SmartBar settings", mm.getString(R.string.reset_to_default)));
		assertEquals(before, rows(mm));

		// An exit action's context menu offers the task manager, which the screen then starts.
		assertTrue(contextMenu(mm, "End all tasks", mm.getString(R.string.task_man)));
		assertEquals(TaskManager.class.getName(), shadowOf(mm).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void applicationWritesDefaultsOnceAndActivitiesApplyTheStoredLanguage() {
		// The Application has already run onCreate before the test, so the defaults are in place
		// when read below.
		SmartBarApplication app = (SmartBarApplication) RuntimeEnvironment.getApplication();
		SharedPreferences sp = app.getSharedPreferences("smartbar_prefs", 0);
		assertTrue(sp.getBoolean("resetApnAtBoot", false));
		assertTrue(sp.getBoolean("enableWarnings", false));
		assertTrue(sp.getBoolean("enableTips", false));
		assertEquals("smartbar", sp.getString("hiddenComponentsPassword", null));
		assertEquals("en", sp.getString("selectedLanguage", null));

		// A second start keeps what is set and writes only what is missing.
		sp.edit().putBoolean("enableTips", false).putString("selectedLanguage", "fr").remove("enableWarnings").commit();
		app.onCreate();
		// enableTips stays false and selectedLanguage stays "fr", while the removed enableWarnings
		// is written back as true.
		assertFalse(sp.getBoolean("enableTips", true));
		assertTrue(sp.getBoolean("enableWarnings", false));
		assertEquals("fr", sp.getString("selectedLanguage", null));

		// An activity started after "fr" is stored gets French resources, and the application's
		// own resources are switched too.
		About about = Robolectric.buildActivity(About.class).setup().get();
		assertEquals("fr", about.getResources().getConfiguration().locale.getLanguage());
		assertEquals("fr", app.getResources().getConfiguration().locale.getLanguage());

		// The device language is the default when supported, English otherwise.
		Locale device = Locale.getDefault();
		// The default locale is JVM-wide, so finally restores it for the tests that run later.
		try {
			Locale.setDefault(new Locale("vi"));
			// Clearing removes selectedLanguage, so onCreate picks it again from the device
			// locale: "vi" is kept, while German falls back to "en".
			sp.edit().clear().commit();
			app.onCreate();
			assertEquals("vi", sp.getString("selectedLanguage", null));
			Locale.setDefault(Locale.GERMAN);
			sp.edit().clear().commit();
			app.onCreate();
			assertEquals("en", sp.getString("selectedLanguage", null));
		} finally {
			Locale.setDefault(device);
		}
	}
}
