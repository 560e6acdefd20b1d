/*
 * Drives the launcher entry under Robolectric with native graphics, so the window draws into a
 * real bitmap. The launcher activity is looked up through the package manager rather than named in
 * code. It is then started and left to run until the first-start progress dialog closes. Finally
 * the window is measured and laid out at 480 by 800 before its rows are read and it is drawn.
 */
package com.pelnevio.smartbar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: what a phone does when the user taps SmartBar. It installs a few apps, starts the
 * activity that the manifest names MAIN/LAUNCHER, lets the first-start loader finish, prints the
 * rows the screen shows and saves a picture of the window as target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		Phone.installApp("com.example.notes", "Notes", "2.1", false);
		Phone.installApp("com.example.camera", "Camera", "1.0", false);
		Phone.installApp("com.example.mail", "Mail", "3.4", false);

		// setPackage limits the query to this app, since the three example apps installed above
		// also register MAIN/LAUNCHER activities.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		String cls = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0).get(0).activityInfo.name;
		launcher.setClassName(RuntimeEnvironment.getApplication(), cls);
		@SuppressWarnings("unchecked")
		Activity main = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(cls), launcher).setup().get();
		// Passes at once if no dialog was ever shown; otherwise it runs the looper until the
		// loader's dialog is no longer showing.
		Phone.waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

		System.out.println("Apps stored: " + Prefs.countApplications(main));
		ListView list = main.findViewById(android.R.id.list);
		View decor = main.getWindow().getDecorView();
		// The decor view is sized by hand before drawing; 480 by 800 matches the bitmap created
		// below.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView inflates each row anew, so every adapter item is printed, not
			// only the ones on screen.
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("Row " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.lblItem)).getText());
		}
		Bitmap bm = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bm));
		// The relative path resolves against the working directory, and the target directory has
		// to exist or FileOutputStream throws.
		File out = new File("target/launch.png");
		try (FileOutputStream os = new FileOutputStream(out)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("Picture: " + out.getAbsolutePath());
	}
}
