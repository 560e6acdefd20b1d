/*
 * Tests three pieces: the shortcut picker, the SD card image browser and CustomDialog. The
 * shortcut helper starts CreateShortcut with ACTION_CREATE_SHORTCUT and clicks one button. It then
 * checks the returned name, icon resource, target screen and NEW_TASK flag. The browser test
 * writes real files into Robolectric's external storage directory and uses native graphics, so the
 * one real PNG decodes into a thumbnail. The dialog helper hosts CustomDialog in a bare activity
 * and records each listener call, and the last test reads the tips and warnings flags the dialog
 * writes to the app's preferences.
 */
package com.pelnevio.smartbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

	/** Starts CreateShortcut as a launcher does, clicks a button and returns the result. */
	private static Intent shortcut(int button, String screen, String icon) {
		CreateShortcut a = Robolectric.buildActivity(CreateShortcut.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(RuntimeEnvironment.getApplication(), CreateShortcut.class))
				.setup().get();
		Button b = a.findViewById(button);
		b.performClick();
		// A click ends the picker at once with RESULT_OK, and the shortcut's name must equal the
		// clicked button's text.
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent res = shadowOf(a).getResultIntent();
		assertEquals(b.getText().toString(), res.getStringExtra(Intent.EXTRA_SHORTCUT_NAME).toString());
		// The icon comes back as a ShortcutIconResource and is compared by its full resource name
		// in "package:type/name" form.
		Intent.ShortcutIconResource ir = res.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(icon, ir.resourceName);
		Intent target = res.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(screen, target.getComponent().getClassName());
		assertTrue((target.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		return target;
	}

	@Test
	public void createShortcutReturnsAShortcutForEachButton() {
		// Icons from the app's own drawables share this prefix, while platform icons use
		// "android:drawable/".
		String p = "com.pelnevio.smartbar:drawable/";
		shortcut(R.id.btnMain, Main.class.getName(), p + "icon");
		shortcut(R.id.btnFav, GridFavouristApps.class.getName(), p + "ic_favs");
		shortcut(R.id.btnAllApps, AllApps.class.getName(), p + "ic_apps");
		shortcut(R.id.btnUninstaller, BatchUninstaller.class.getName(), "android:drawable/ic_delete");
		shortcut(R.id.btnAppRestore, Restore.class.getName(), "android:drawable/ic_popup_sync");
		shortcut(R.id.btnHiddenApps, DisabledComponents.class.getName(), "android:drawable/ic_lock_lock");
		shortcut(R.id.btnAllSettings, AllSettings.class.getName(), p + "ic_switchers");
		shortcut(R.id.btnRecents, FixedGridRecentApps.class.getName(), p + "ic_recents");
		shortcut(R.id.btnTaskMan, TaskManager.class.getName(), p + "ic_endalls");
		// End-all targets QuickExit and carries MODE_EXIT_ALL both as the intent action and as the
		// "action" extra.
		Intent endAll = shortcut(R.id.btnEndAll, QuickExit.class.getName(), p + "ic_endalls");
		assertEquals(SettingActionData.MODE_EXIT_ALL, endAll.getAction());
		assertEquals(SettingActionData.MODE_EXIT_ALL, endAll.getStringExtra("action"));

		// Without root the hidden-apps button is not shown; the favourites list follows the grid setting.
		CreateShortcut a = Robolectric.buildActivity(CreateShortcut.class).setup().get();
		assertEquals(View.GONE, a.findViewById(R.id.btnHiddenApps).getVisibility());
		// Turning showFavouristAppsAsGridView off makes the favourites button target FavouristApps
		// instead of GridFavouristApps.
		PreferenceData pd = Prefs.loadSettings(a);
		pd.showFavouristAppsAsGridView = false;
		Prefs.saveSettings(a, pd);
		shortcut(R.id.btnFav, FavouristApps.class.getName(), p + "ic_favs");
	}

	private static List<String> rows(Activity a) {
		// This screen's list is read through R.id.list and txtFileName rows, not the ids MainTest
		// uses.
		ListView lv = a.findViewById(R.id.list);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			out.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.txtFileName)).getText().toString());
		return out;
	}

	private static void click(Activity a, String row) {
		ListView lv = a.findViewById(R.id.list);
		int pos = rows(a).indexOf(row);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void selectIconBrowsesTheSdCardAndBroadcastsTheChosenImage() throws Exception {
		File sd = Environment.getExternalStorageDirectory();
		new File(sd, "Pics").mkdirs();
		new File(sd, "alpha").mkdirs();
		for (String f : new String[] { "b.JPG", "notes.txt", "z.bmp", "Pics/sun.png" })
			new File(sd, f).createNewFile();
		// A real image, which the chooser decodes for its thumbnail.
		FileOutputStream out = new FileOutputStream(new File(sd, "a.png"));
		Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		SelectIconFromSdActivity a = Robolectric.buildActivity(SelectIconFromSdActivity.class).setup().get();
		assertEquals(View.GONE, a.findViewById(R.id.btnOk).getVisibility());
		// "[Root]" and "[Up]" come first, then folders, then images, each group sorted ignoring
		// case. So "alpha" comes before "Pics", even though 'P' sorts before 'a' in plain
		// character order. notes.txt is left out and the upper-case b.JPG is kept.
		assertEquals(Arrays.asList("[Root]", "[Up]", "alpha", "Pics", "a.png", "b.JPG", "z.bmp"), rows(a));
		ListView lv = a.findViewById(R.id.list);
		ImageView thumb = lv.getAdapter().getView(4, null, lv).findViewById(R.id.icon);
		// Row 4 is a.png, and its 16-pixel image comes back as a thumbnail 4 pixels wide.
		assertEquals(4, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

		click(a, "Pics");
		assertEquals(Arrays.asList("[Root]", "[Up]", "sun.png"), rows(a));
		click(a, "sun.png");
		// Clicking an image broadcasts it and closes the browser; get(0) is that broadcast because
		// nothing else was sent in this test.
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.pelnevio.VisualShell.action.IMAGE_SELECTED", sent.getAction());
		assertEquals(new File(sd, "Pics/sun.png").getAbsolutePath(), sent.getStringExtra("imagePath"));
		assertTrue(a.isFinishing());

		SelectIconFromSdActivity b = Robolectric.buildActivity(SelectIconFromSdActivity.class).setup().get();
		// Cancel finishes a browser in which nothing was chosen.
		b.findViewById(R.id.btnCancel).performClick();
		assertTrue(b.isFinishing());
	}

	/** Shows a CustomDialog, ticks its box as asked and presses a button; returns what the listener heard. */
	private static List<Boolean> customDialog(boolean warning, boolean tick, int button) {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Boolean> heard = new ArrayList<Boolean>();
		CustomDialog d = new CustomDialog(a, "Careful", "This ends every task.", warning);
		d.setOnButtonClickListener(new CustomDialog.OnButtonClickListener() {
			public void onButtonClick(boolean isOkButton) {
				heard.add(isOkButton);
			}
		});
		d.show();
		assertEquals("Careful", shadowOf(d).getTitle().toString());
		assertEquals("This ends every task.", ((TextView) d.findViewById(R.id.txtMessage)).getText().toString());
		ImageView icon = d.findViewById(android.R.id.icon);
		// The icon is the platform alert drawable for a warning and the info drawable otherwise,
		// checked by the resource id it was created from.
		assertEquals(warning ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info,
				shadowOf(icon.getDrawable()).getCreatedFromResId());
		// Only a warning shows the negative button.
		assertEquals(warning ? View.VISIBLE : View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		((CheckBox) d.findViewById(R.id.chkDisableTips)).setChecked(tick);
		d.getButton(button).performClick();
		// Idling runs any work the click posted before the dialog is checked as closed.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
		return heard;
	}

	@Test
	public void customDialogTurnsTipsOrWarningsOff() {
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("smartbar_prefs", 0);
		// A tip dialog with the box ticked and OK pressed reports true and turns enableTips off,
		// leaving enableWarnings on.
		assertEquals(Arrays.asList(true), customDialog(false, true, AlertDialog.BUTTON_POSITIVE));
		assertFalse(sp.getBoolean("enableTips", true));
		assertTrue(sp.getBoolean("enableWarnings", false));

		// Ticking the box and pressing the negative button reports false and leaves warnings on;
		// the same with OK then turns them off.
		assertEquals(Arrays.asList(false), customDialog(true, true, AlertDialog.BUTTON_NEGATIVE));
		assertTrue(sp.getBoolean("enableWarnings", false));
		customDialog(true, true, AlertDialog.BUTTON_POSITIVE);
		assertFalse(sp.getBoolean("enableWarnings", true));

		// An unticked OK turns tips back on, so the box's state is written both ways, not only
		// when switching off.
		customDialog(false, false, AlertDialog.BUTTON_POSITIVE);
		assertTrue(sp.getBoolean("enableTips", false));
	}
}
