/*
 * Robolectric tests drive the quick-settings grid, the brightness, screen-timeout and volume
 * screens, and the Switcher view against shadowed system settings, Wi-Fi, storage, sensors and
 * audio. Most tests first write Settings.System values through phone(), build an activity, and
 * force a layout with cell() so the GridView has child views to click. They then click or
 * long-click cells and check three things: the stored settings, the icon alpha that bright() reads
 * as on (255) or off (30), and the activity each long click starts. Wi-Fi and APN toggles finish
 * behind a progress dialog, so tests poll with Phone.waitFor until it closes before checking.
 */
package com.pelnevio.smartbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class QuickSettingsTest {
	// positions of the Switchers rows (types 0..11)
	private static final int WIFI = 0, BRIGHTNESS = 3, APN = 5, ROTATE = 7, AIRPLANE = 10, TIMEOUT = 11;

	private static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * Settings.System.getInt without a default throws SettingNotFoundException for a name never
	 * written, which is why the callers declare throws Exception.
	 */
	private static int setting(String name) throws Exception {
		return Settings.System.getInt(resolver(), name);
	}

	/** The phone's display settings as a phone would have them. */
	private static void phone(int brightness, int timeout) {
		// Mode 0 is manual brightness, so the tile and the slider work on the explicit
		// SCREEN_BRIGHTNESS value rather than an automatic one.
		Settings.System.putInt(resolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
		Settings.System.putInt(resolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
		Settings.System.putInt(resolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeout);
		// Rotation and airplane mode start off, which the first test relies on when it expects the
		// Auto-rotate icon dim and a click to turn each of them on.
		Settings.System.putInt(resolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		Settings.System.putInt(resolver(), Settings.System.AIRPLANE_MODE_ON, 0);
	}

	/** Lays the window out so the grid builds its cells, then returns cell pos. */
	private static View cell(Activity a, int pos) {
		// GridView creates its child views only during layout, so without this measure and layout
		// pass getChildAt would find no children and return null.
		View decor = a.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		// getChildAt indexes the visible children, which equals the adapter position only while
		// the grid is scrolled to its first row; the tests never scroll it.
		return ((GridView) a.findViewById(R.id.grid)).getChildAt(pos);
	}

	private static boolean bright(Activity a, int pos) {
		int alpha = ((ImageView) cell(a, pos).findViewById(R.id.icon)).getImageAlpha();
		// Any alpha other than the two state values fails the test here, so the helper also checks
		// that the icon is in one of its two known states.
		assertTrue(alpha == 255 || alpha == 30);
		return alpha == 255;
	}

	private static void click(Activity a, int pos) {
		GridView grid = a.findViewById(R.id.grid);
		// The position is passed as both position and row id, so a click handler reading either
		// one sees the same index.
		grid.performItemClick(cell(a, pos), pos, pos);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String opened(Activity a) {
		// getNextStartedActivity removes the intent it returns, so successive calls read
		// successive starts, and if nothing was started the null result fails the call.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void allSettingsShowsSwitchersTogglesThemAndOpensTheirScreens() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Brightness 100 and a positive timeout are the lit states for those two tiles, while
		// Wi-Fi is switched off below so its tile starts dim.
		phone(100, 60000);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		// With the shadow's 4096-byte blocks, 1000 blocks make 4,096,000 bytes, shown as 3.91M,
		// and 500 free blocks make 1.95M; on the data directory 2,000,000 blocks give 7.63G in
		// total and 1,000,000 give 3.81G free.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 500, 500);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 2000000, 1000000, 1000000);
		Phone.installApp("com.example.notes", "Notes", "1.0", false);

		AllSettings a = Robolectric.buildActivity(AllSettings.class).setup().get();
		GridView grid = a.findViewById(R.id.grid);
		// The returned cell is discarded; the call only forces the layout so the loop below finds
		// the grid's children.
		cell(a, 0);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++)
			names.add(((TextView) grid.getChildAt(i).findViewById(R.id.txtName)).getText().toString());
		assertEquals("[Wi-Fi, GPS, Bluetooth, Brightness, Switch 3G/2G, Mobile data, Auto-sync, Auto-rotate,"
				+ " Lock pattern, Volumes, Airplane mode, Screen timeout]", names.toString());
		assertFalse(bright(a, WIFI));
		assertTrue(bright(a, BRIGHTNESS));
		assertFalse(bright(a, ROTATE));
		assertTrue(bright(a, TIMEOUT));

		assertEquals("Apps:\n2", text(a, R.id.txtApps));
		assertEquals("3.91M\nFree storage: 1.95M", text(a, R.id.txtSdCard));
		assertEquals("7.63G\nFree storage: 3.81G", text(a, R.id.txtInternal));
		Intent bat = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57);
		// Delivery of the broadcast is queued on the main looper, so idling it runs the activity's
		// receiver before the battery text is read.
		app.sendBroadcast(bat);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Battery:\n57%", text(a, R.id.txtBattery));

		// rotate toggles at once
		click(a, ROTATE);
		assertEquals(1, setting(Settings.System.ACCELEROMETER_ROTATION));
		assertTrue(bright(a, ROTATE));
		click(a, AIRPLANE);
		assertEquals(1, setting(Settings.System.AIRPLANE_MODE_ON));
		// The last broadcast sent carries a "state" extra that matches the new airplane setting of
		// 1.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertTrue(sent.get(sent.size() - 1).getBooleanExtra("state", false));
		// wifi toggles on a worker thread behind the progress dialog
		click(a, WIFI);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// waitFor polls until the dialog is no longer showing, so the checks below run only after
		// the toggle's dialog is gone.
		Phone.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(wifi.isWifiEnabled());
		assertTrue(bright(a, WIFI));

		// performLongClick returns true only when a long-click listener consumed the event, so
		// this also checks that the brightness tile handles long presses.
		assertTrue(cell(a, BRIGHTNESS).performLongClick());
		assertEquals(AdjustBrightness.class.getName(), opened(a));
		cell(a, WIFI).performLongClick();
		assertEquals("com.android.settings.wifi.WifiSettings", opened(a));
		a.findViewById(R.id.txtApps).performClick();
		assertEquals(AllApps.class.getName(), opened(a));
		a.findViewById(R.id.txtSdCard).performClick();
		assertEquals("com.android.settings.deviceinfo.Memory", opened(a));
		a.findViewById(R.id.txtBattery).performClick();
		assertEquals("com.android.settings.fuelgauge.PowerUsageSummary", opened(a));
	}

	@Test
	public void apnTileShowsStoredStateAndOptionStoresResetAtBoot() {
		phone(100, 60000);
		AllSettings a = Robolectric.buildActivity(AllSettings.class).setup().get();
		// The APN tile starts dim; after the click its state is read back from Prefs rather than
		// from the system.
		assertFalse(bright(a, APN));
		click(a, APN);
		Phone.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(Prefs.getAPNState(a));
		assertTrue(bright(a, APN));

		a.onOptionsItemSelected(new RoboMenuItem(a).setTitle(R.string.apn_options));
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 is checked before any choice; picking item 0 writes false for resetApnAtBoot, and
		// the read default of true keeps an unwritten key from passing.
		assertEquals(1, dlg.getListView().getCheckedItemPosition());
		shadowOf(dlg).clickOnItem(0);
		assertFalse(a.getSharedPreferences("smartbar_prefs", 0).getBoolean("resetApnAtBoot", true));
	}

	@Test
	public void brightnessTileStepsUpAndWrapsFromTheTopToTheMinimum() throws Exception {
		// Starting at the maximum of 255, the first click wraps to 20, the next climbs to 85, and
		// two more return to 255, so the tile cycles through four values.
		phone(255, 60000);
		AllSettings a = Robolectric.buildActivity(AllSettings.class).setup().get();
		click(a, BRIGHTNESS);
		assertEquals(20, setting(Settings.System.SCREEN_BRIGHTNESS));
		// The activity also sets its own window brightness as a 0..1 fraction, here 20/255, about
		// 0.078.
		assertEquals(20 / 255f, a.getWindow().getAttributes().screenBrightness, 0.001f);
		assertFalse(bright(a, BRIGHTNESS));
		click(a, BRIGHTNESS);
		assertEquals(85, setting(Settings.System.SCREEN_BRIGHTNESS));
		assertTrue(bright(a, BRIGHTNESS));
		click(a, BRIGHTNESS);
		click(a, BRIGHTNESS);
		assertEquals(255, setting(Settings.System.SCREEN_BRIGHTNESS));
	}

	@Test
	public void timeoutTileNegatesTheValueToSwitchOffAndRestoresIt() throws Exception {
		phone(100, 30000);
		AllSettings a = Robolectric.buildActivity(AllSettings.class).setup().get();
		// A negative timeout stands for off: 30000 becomes -30000 and the icon dims, and a second
		// click negates it back.
		click(a, TIMEOUT);
		assertEquals(-30000, setting(Settings.System.SCREEN_OFF_TIMEOUT));
		assertFalse(bright(a, TIMEOUT));
		click(a, TIMEOUT);
		assertEquals(30000, setting(Settings.System.SCREEN_OFF_TIMEOUT));
		assertTrue(bright(a, TIMEOUT));
	}

	@Test
	public void setScreenTimeoutFromItsTileStoresOffValueAndRefreshesTheGrid() throws Exception {
		phone(100, 120000);
		AllSettings a = Robolectric.buildActivity(AllSettings.class).setup().get();
		// The long click starts the setup screen; its intent is reused to build that activity here
		// and again later for the cancel case.
		cell(a, TIMEOUT).performLongClick();
		Intent it = shadowOf(a).getNextStartedActivity();
		SetScreenTimeout s = Robolectric.buildActivity(SetScreenTimeout.class, it).setup().get();
		// 120000 ms is shown as 2 with the unit spinner at position 1, the minute unit.
		assertEquals("2", ((EditText) s.findViewById(R.id.txtTimeout)).getText().toString());
		assertEquals(1, ((Spinner) s.findViewById(R.id.cboUnit)).getSelectedItemPosition());
		CheckBox off = s.findViewById(R.id.chkOff);
		assertFalse(off.isChecked());
		// Checking Off disables the number field, and OK then stores the negated value, -120000.
		off.performClick();
		assertFalse(s.findViewById(R.id.txtTimeout).isEnabled());
		s.findViewById(R.id.btnOk).performClick();
		// Idling lets the grid refresh run before the tile's dim icon is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-120000, setting(Settings.System.SCREEN_OFF_TIMEOUT));
		assertTrue(s.isFinishing());
		assertFalse(bright(a, TIMEOUT));

		s = Robolectric.buildActivity(SetScreenTimeout.class, it).setup().get();
		((EditText) s.findViewById(R.id.txtTimeout)).setText("5");
		// Cancel discards the typed 5, so the setting keeps the -120000 stored above.
		s.findViewById(R.id.btnCancel).performClick();
		assertTrue(s.isFinishing());
		assertEquals(-120000, setting(Settings.System.SCREEN_OFF_TIMEOUT));
	}

	@Test
	public void setScreenTimeoutUsesSecondsUnderAMinute() throws Exception {
		// A negative stored value fills the screen with its absolute value and a checked Off box;
		// 45000 ms is under a minute, so it shows 45 in unit 0, seconds.
		phone(100, -45000);
		SetScreenTimeout s = Robolectric.buildActivity(SetScreenTimeout.class).setup().get();
		assertEquals("45", ((EditText) s.findViewById(R.id.txtTimeout)).getText().toString());
		assertEquals(0, ((Spinner) s.findViewById(R.id.cboUnit)).getSelectedItemPosition());
		assertTrue(((CheckBox) s.findViewById(R.id.chkOff)).isChecked());
		s.findViewById(R.id.btnOk).performClick();
		assertEquals(-45000, setting(Settings.System.SCREEN_OFF_TIMEOUT));

		// Exactly 60000 ms already switches to minutes, showing 1 in unit 1.
		phone(100, 60000);
		s = Robolectric.buildActivity(SetScreenTimeout.class).setup().get();
		assertEquals("1", ((EditText) s.findViewById(R.id.txtTimeout)).getText().toString());
		assertEquals(1, ((Spinner) s.findViewById(R.id.cboUnit)).getSelectedItemPosition());
		// an empty entry is not saved and the screen stays
		((EditText) s.findViewById(R.id.txtTimeout)).setText("");
		s.findViewById(R.id.btnOk).performClick();
		assertFalse(s.isFinishing());
		assertEquals(60000, setting(Settings.System.SCREEN_OFF_TIMEOUT));
	}

	@Test
	public void adjustBrightnessSliderSetsBrightnessAndAutoModeDisablesIt() throws Exception {
		phone(100, 60000);
		AdjustBrightness b = Robolectric.buildActivity(AdjustBrightness.class).setup().get();
		// With no light sensor registered the auto checkbox starts disabled; the sensor added
		// below only affects activities built after it, hence the second build.
		assertFalse(b.findViewById(R.id.chkAuto).isEnabled());

		SensorManager sm = (SensorManager) b.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
		b = Robolectric.buildActivity(AdjustBrightness.class).setup().get();
		SeekBar slider = b.findViewById(R.id.slider);
		// The slider range is offset by 20: a max of 235 matches brightness 255, and brightness
		// 100 shows as progress 80.
		assertEquals(235, slider.getMax());
		assertEquals(80, slider.getProgress());
		slider.setProgress(180);
		// Progress 180 plus the offset of 20 stores 200, and the window gets 200/255.
		assertEquals(200, setting(Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(200 / 255f, b.getWindow().getAttributes().screenBrightness, 0.001f);

		CheckBox auto = b.findViewById(R.id.chkAuto);
		assertTrue(auto.isEnabled());
		auto.performClick();
		// Auto mode disables the slider, writes mode 1 (automatic), and sets the window brightness
		// to -1, which leaves the level to the system.
		assertFalse(slider.isEnabled());
		assertEquals(1, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
		assertEquals(-1f, b.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void adjustVolumeSlidersSetStreamsAndSameAsRingerTiesNotification() {
		AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// the volume screen needs the volume switcher, not the brightness one
		SQLiteDatabase db = Prefs.openOrCreateDatabase(RuntimeEnvironment.getApplication(), true);
		// The row is removed from the Switchers table and the database closed before the activity
		// is built, so the screen reads the changed table.
		db.execSQL("DELETE FROM Switchers WHERE type = 3");
		db.close();
		AdjustVolume v = Robolectric.buildActivity(AdjustVolume.class).setup().get();
		assertFalse(v.isFinishing());
		((SeekBar) v.findViewById(R.id.sldRinger)).setProgress(5);
		((SeekBar) v.findViewById(R.id.sldMedia)).setProgress(9);
		((SeekBar) v.findViewById(R.id.sldAlarm)).setProgress(4);
		((SeekBar) v.findViewById(R.id.sldVoiceCall)).setProgress(3);
		((SeekBar) v.findViewById(R.id.sldNotification)).setProgress(2);
		// Each slider's progress is written straight to its own stream, as checked stream by
		// stream below.
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals(9, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(4, am.getStreamVolume(AudioManager.STREAM_ALARM));
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));

		v.findViewById(R.id.chkSameAsRinger).performClick();
		// Linking notification to the ringer disables its slider and copies the ringer's 5 into
		// the notification stream; a later ringer change to 1 carries through to it as well.
		assertFalse(v.findViewById(R.id.sldNotification).isEnabled());
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		((SeekBar) v.findViewById(R.id.sldRinger)).setProgress(1);
		assertEquals(1, am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
	}

	@Test
	public void switcherShowsDataOnceAndReportsClicks() {
		Context ctx = RuntimeEnvironment.getApplication();
		// Type 0 is the Wi-Fi switcher, as the name and icon checks below confirm.
		SwitcherData d = Prefs.getSwitcherDataByType(ctx, 0);
		Switcher sw = new Switcher(ctx);
		// got holds the change listener's data in slot 0, the long-click data in slot 1 and the
		// reported on state in slot 2.
		final Object[] got = new Object[3];
		sw.setOnChangeListener((sender, data, isOn) -> { got[0] = data; got[2] = isOn; });
		// The cast picks the Switcher overload of setOnLongClickListener rather than the one on
		// View.
		sw.setOnLongClickListener((Switcher.OnLongClickSwitcherListener) (sender, data) -> got[1] = data);
		sw.setSwitcherData(d);
		assertEquals(1, sw.getChildCount());
		assertEquals("Wi-Fi", ((TextView) sw.findViewById(R.id.txtName)).getText().toString());
		assertEquals(R.drawable.ic_wifi,
				shadowOf(((ImageView) sw.findViewById(R.id.imgIcon)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, sw.getVisibility());
		// A click reports the status as it stands rather than flipped: false before
		// setStatus(true) and true after it.
		sw.performClick();
		assertSame(d, got[0]);
		assertEquals(false, got[2]);
		sw.setStatus(true);
		sw.performClick();
		assertEquals(true, got[2]);
		sw.performLongClick();
		assertSame(d, got[1]);

		// Hidden data hides the whole view as GONE, and there is still one child after the second
		// setSwitcherData call.
		d.isVisible = false;
		sw.setSwitcherData(d);
		assertEquals(1, sw.getChildCount());
		assertEquals(View.GONE, sw.getVisibility());

		// as inflated from a layout: no init until setSwitcherData
		sw = new Switcher(ctx, Robolectric.buildAttributeSet().build());
		assertEquals(0, sw.getChildCount());
		final int[] inits = new int[1];
		// The init listener counts inits: two setSwitcherData calls give one init and one child,
		// with the text from type 3, Brightness.
		sw.setOnInitListener(sender -> inits[0]++);
		sw.setSwitcherData(Prefs.getSwitcherDataByType(ctx, 3));
		sw.setSwitcherData(Prefs.getSwitcherDataByType(ctx, 3));
		assertEquals(1, inits[0]);
		assertEquals(1, sw.getChildCount());
		assertEquals("Brightness", ((TextView) sw.findViewById(R.id.txtName)).getText().toString());
	}
}
