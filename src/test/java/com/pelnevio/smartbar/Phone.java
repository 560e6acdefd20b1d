package com.pelnevio.smartbar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * The phone's part in tests and in the start class: installed apps, and waiting for the app's
 * worker threads to hand their results to the main thread.
 */
public class Phone {

	/** The APK file that installed apps point at: the resources the build packages. */
	public static final File APK = new File("target/smartbar.ap_").getAbsoluteFile();

	/** Installs an app with its icon and a launcher activity NAME.Main into the package manager. */
	public static ApplicationInfo installApp(String pkg, String label, String version, boolean system) {
		Application app = RuntimeEnvironment.getApplication();
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = pkg;
		ai.nonLocalizedLabel = label;
		ai.sourceDir = APK.getPath();
		ai.publicSourceDir = APK.getPath();
		ai.dataDir = new File(app.getCacheDir(), pkg).getPath();
		ai.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		ai.enabled = true;
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionName = version;
		pi.applicationInfo = ai;
		shadowOf(app.getPackageManager()).installPackage(pi);
		shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(0xff2e7d32));
		ComponentName cn = new ComponentName(pkg, pkg + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, filter);
		return ai;
	}

	/** Installs a system app whose activity NAME.Main is the home screen. */
	public static void installHome(String pkg) {
		installApp(pkg, "Home", "1.0", true);
		IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addIntentFilterForActivity(new ComponentName(pkg, pkg + ".Main"), home);
	}

	/** Runs the main looper until the condition holds, as worker threads post back to it. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
