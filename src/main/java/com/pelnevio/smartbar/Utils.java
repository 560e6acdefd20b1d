package com.pelnevio.smartbar;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

public class Utils {

	private static int sIconWidth = -1;
	private static int sIconHeight = -1;
	private static final Rect sOldBounds = new Rect();
	private static Canvas sCanvas = new Canvas();

	public static final String SYSTEM_DIALOG_REASON_KEY = "reason";
	public static final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
	public static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

	public static String BACKUP_DIR = "backups/smartbar/apps";

	/**
	 * This method allows the caller to easily build a confirmation dialog. All
	 * it needs to do is to handle the click event on either Yes button or No
	 * button.
	 * @param context application context.
	 * @param title title of this dialog.
	 * @param msg message to prompt user a confirmation.
	 * @param yesButtonClickListener a OnClickListener to handle click event on
	 * Yes button.
	 * @param noButtonClickListener a OnClickListener to handle click event on
	 * No button.
	 * @return an AlertDialog.Builder object.
	 */
	public static AlertDialog.Builder createConfirmDialog(Context context
			, String title, String msg
			, DialogInterface.OnClickListener yesButtonClickListener
			, DialogInterface.OnClickListener noButtonClickListener) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setTitle(title);
		dlg.setMessage(msg);
		dlg.setPositiveButton(context.getString(R.string.yes)
				, yesButtonClickListener);
		dlg.setNeutralButton(context.getString(R.string.no)
				, noButtonClickListener);
		dlg.setCancelable(false);
		return dlg;
	}

	public static AlertDialog.Builder createInfoDialog(Context context
			, String title, String msg) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setTitle(title);
		dlg.setMessage(msg);
		dlg.setPositiveButton(context.getString(R.string.ok), null);
		dlg.setCancelable(true);
		return dlg;
	}

	/**
	 * This method allows the caller to easily build a confirmation dialog. All
	 * it needs to do is to handle the click event on either Yes button or No
	 * button.
	 * @param context application context.
	 * @param title title of this dialog.
	 * @param positiveButton the string to display on yes (positive) button.
	 * @param negativeButton the string to display on no (negative) button.
	 * @param msg message to prompt user a confirmation.
	 * @param yesButtonClickListener a OnClickListener to handle click event on
	 * Yes button.
	 * @param noButtonClickListener a OnClickListener to handle click event on
	 * No button.
	 * @return an AlertDialog.Builder object.
	 */
	public static AlertDialog.Builder createConfirmDialog(Context context
			, String title, String positiveButton, String negativeButton
			, String msg
			, DialogInterface.OnClickListener yesButtonClickListener
			, DialogInterface.OnClickListener noButtonClickListener) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setTitle(title);
		dlg.setMessage(msg);
		dlg.setPositiveButton(positiveButton, yesButtonClickListener);
		dlg.setNeutralButton(negativeButton, noButtonClickListener);
		dlg.setCancelable(false);
		return dlg;
	}

	/**
	 * This method allows the caller to easily build a confirmation dialog. All
	 * it needs to do is to handle the click event on either Yes button or No
	 * button.
	 * @param context application context.
	 * @param title title of this dialog.
	 * @param icon icon to display on the message area.
	 * @param msg message to prompt user a confirmation.
	 * @param yesButtonClickListener a OnClickListener to handle click event on
	 * Yes button.
	 * @param noButtonClickListener a OnClickListener to handle click event on
	 * No button.
	 * @return an AlertDialog.Builder object.
	 */
	public static AlertDialog.Builder createConfirmDialog(Context context
			, String title, Drawable icon, String msg
			, DialogInterface.OnClickListener yesButtonClickListener
			, DialogInterface.OnClickListener noButtonClickListener) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setTitle(title);
		dlg.setIcon(icon);
		dlg.setMessage(msg);
		dlg.setPositiveButton(context.getString(R.string.yes)
				, yesButtonClickListener);
		dlg.setNeutralButton(context.getString(R.string.no)
				, noButtonClickListener);
		dlg.setCancelable(false);
		return dlg;
	}

	/**
	 * This method exits the first running (non-home) application among the top
	 * running tasks.
	 * @param context application context.
	 */
	public static void exitCurrentApp(Context context) {
		ActivityManager am = (ActivityManager)
		context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks =
			am.getRunningTasks(3);

		int size = tasks.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				ActivityManager.RunningTaskInfo task = tasks.get(i);
				ComponentName cmpn = task.baseActivity;
				// A task that reports no base activity is passed over.
				if (cmpn == null)
					continue;
				String pckgName = cmpn.getPackageName();

				// Only the first three running tasks are looked at; this app and the default Home
				// are skipped so that neither is closed.
				if (!pckgName.equalsIgnoreCase(context.getPackageName())
							&& !isHome(
									context
									, pckgName
									, cmpn.getClassName(), true)) {
					// On SDK 8 and later with an su binary present, the process is killed through
					// a root shell; otherwise the older restartPackage call is used.
					if (getSDKVersionNumber() >= 8 && hasRootPermission()) {
						int id = tasks.get(i).id;
						Log.writeWarning("id=" + id);

						ScriptRunner scr = new ScriptRunner();
						scr.su = true;

						// getPackagePID returns 0 when no process is found; then there is nothing
						// to kill, and "kill 0" would signal the shell's own process group.
						int pid = getPackagePID(am, pckgName);
						if (pid > 0) {
							scr.exec("kill " + pid);
							scr.waitForExecuting();
						}
					} else {
						am.restartPackage(pckgName);
					}
					break;
				}
			} // end for
		}
	}

	/**
	 * This method get PID of a package running in device
	 * @param am activity manager
	 * @param packageName package name of process running in device
	 * @return PID of process, return 0 if process's pid not found
	 */
	private static int getPackagePID(ActivityManager am, String packageName) {
		List<ActivityManager.RunningAppProcessInfo> procs =
			am.getRunningAppProcesses();

		for (ActivityManager.RunningAppProcessInfo p : procs) {
			// A process can host several packages, so every name in its package list is compared;
			// the first matching process wins.
			if (p.pkgList != null && p.pkgList.length > 0) {
				for (String pkg : p.pkgList) {
					if (pkg.equals(packageName)) {
						return p.pid;
					}
				}
			}
		} // end for

		return 0;
	}

	/**
	 * Shared buffer size for asset and file copies.
	 */
	private static final int COPY_BUFFER_SIZE = 512;

	public static boolean copyAssetFileToTmpDir(Context context, String filename) {
		AssetManager am = context.getAssets();
		InputStream is = null;
		FileOutputStream output = null;
		try {
			is = am.open(filename);
			// Copies into this app's private files directory at a fixed path; the read loop stops
			// at end of stream.
			File tmpDir = new File("/data/data/com.pelnevio.smartbar/files");
			tmpDir.mkdirs();

			output = new FileOutputStream(
					new File(tmpDir, filename));
			byte[] buffer = new byte[COPY_BUFFER_SIZE];
			int bytes = 0;
			while ((bytes = is.read(buffer)) > 0)
				output.write(buffer, 0, bytes);
			output.close();

			is.close();
			return true;
		} catch (Exception e){
			e.printStackTrace();
			try {
				if (is != null) is.close();
				if (output != null) output.close();
			} catch (IOException ex) {
				// do NOTHING
			}
		}
		return false;
	}

	/**
	 * This method gets currently running-foreground app.
	 * @param context the Context instance.
	 * @param includeDefaultHome if true will includes default Home application
	 * in result; otherwise still ignores it.
	 * @return an AppData object.
	 */
	public static AppData getCurrentRunningAppData(Context context, boolean includeDefaultHome) {
		AppData app = null;
		ActivityManager.RunningTaskInfo info = getCurrentRunningTask(context, includeDefaultHome);
		if (info != null) {
			ComponentName cmpn = info.baseActivity;
			app = Prefs.getAppData(context, cmpn.getPackageName());
			if (app == null) {
				app = new AppData();
				app.name = cmpn.getPackageName();
				app.className = cmpn.getClassName();
			}
		}

		return app;
	}

	/**
	 * This method exits all running apps and then switches to default Home.
	 * @param context application context
	 */
	public static void exitAllRunningApps(Context context) {
		exitAllBut(context, null);

		Intent homeIntent = getHomeIntent(true);
		context.startActivity(homeIntent);
	}

	/**
	 * This method exits all running apps excepts current running one.
	 * @param context application context
	 */
	public static void exitAllButCurrentApp(Context context) {
		AppData currentApp = getCurrentRunningAppData(context, true);
		exitAllBut(context, currentApp != null ? currentApp.name : null);
	}

	/**
	 * This method exits all running apps except itself, default Home, the
	 * given package and the ignored tasks.
	 * @param context application context
	 * @param excludePkgName package name of an app to keep running.
	 */
	public static void exitAllBut(Context context, String excludePkgName) {
		IgnoredTaskDataCollection ignores = Prefs.getAllIgnoredTasks(context);

		ActivityManager am = (ActivityManager) context.getSystemService(
				Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(100);

		Intent homeIntent = getHomeIntent(true);
		ResolveInfo homeInfo = context.getPackageManager().resolveActivity(
				homeIntent, 0);
		String homePkg;
		// When no default Home resolves, an empty package name is used so that the comparisons
		// below still work and match nothing.
		if (homeInfo != null)
			homePkg = homeInfo.activityInfo.packageName;
		else
			homePkg = "";

		int count = tasks.size();
		int ended = 0;
		HashSet<String> endedPkgs = new HashSet<String>();
		if (count > 0) {

			for (int i = 0; i < count; i++) {
				RunningTaskInfo task = tasks.get(i);
				ComponentName cmpn = task.baseActivity;
				if (cmpn == null)
					continue;
				String pckgName = cmpn.getPackageName();

				// Running tasks are checked first and then every running process; a package in both
				// lists is ended and counted once.
				if (!pckgName.equals(context.getPackageName())
						&& !pckgName.equals(homePkg)
						&& !pckgName.equals(excludePkgName)
						&& !ignores.containsPackage(pckgName)
						&& endedPkgs.add(pckgName)) {
					am.restartPackage(pckgName);
					ended += 1;
				}
			}
		}

		List<RunningAppProcessInfo> appProcs = am.getRunningAppProcesses();
		if (appProcs != null) {
			for (RunningAppProcessInfo pi : appProcs) {
				for (String pkg : pi.pkgList) {
					if (!pkg.equals(context.getPackageName())
							&& !pkg.equals(homePkg)
							&& !pkg.equals(excludePkgName)
							&& !ignores.containsPackage(pkg)
							&& endedPkgs.add(pkg)) {
						am.restartPackage(pkg);
						ended += 1;
					}
				}
			}
		}

		MemoryInfo mem = new MemoryInfo();
		am.getMemoryInfo(mem);
		// availMem is in bytes; two integer divisions by 1024 give whole megabytes, rounded down;
		// e.g. 157286400 bytes gives "150".
		long freeMem = mem.availMem;
		long lFreeMem = freeMem / 1024 / 1024;
		String sFreeMem = Long.toString(Math.round(lFreeMem));

		Toast.makeText(
				context
				, context.getString(R.string.ended) + ": "
				  + ended
				  + (ended != 1 ? (" " + context.getString(R.string.apps))
						  : (" " + context.getString(R.string.app)))
				  + ". "
				  + context.getString(R.string.mem_free) + ": "
				  + sFreeMem + " MB."
				, Toast.LENGTH_LONG).show();
	}

	public static String retrieveFreeMemoryInMB(Context context) {
		MemoryInfo mem = new MemoryInfo();
		ActivityManager am = (ActivityManager) context.getSystemService(
				Context.ACTIVITY_SERVICE);
		am.getMemoryInfo(mem);
		long freeMem = mem.availMem;
		// Integer division already truncates to whole megabytes, so Math.round leaves the value
		// unchanged.
		long lFreeMem = freeMem / 1024 / 1024;
		String sFreeMem = Long.toString(Math.round(lFreeMem));

		return sFreeMem;
	}

	/**
	 * This method switches to the 2nd recent created app.
	 * @param context application context
	 */
	public static void bringSecondAppToFront(Context context) {
		String smartBarPkg = context.getPackageName();
		String currentPkg = getCurrentPackage(context);
		ActivityManager am = (ActivityManager) context.getSystemService(
				Context.ACTIVITY_SERVICE);
		List<ActivityManager.RecentTaskInfo> recents =
			am.getRecentTasks(5, 0);

		int size = recents.size();
		if (size > 0) {

			for (int i = 0; i < size; i++) {
				ActivityManager.RecentTaskInfo info = recents.get(i);
				// The task's original launch intent is copied; origActivity, when present,
				// replaces the component because it names the activity actually started.
				Intent intent = new Intent(info.baseIntent);
				if (info.origActivity != null) {
					intent.setComponent(info.origActivity);
				}

				String pkg = intent.getComponent().getPackageName();
				if (pkg.equals(smartBarPkg))
					continue;

				boolean isHome = isHome(
						context
						, pkg
						, intent.getComponent().getClassName(), true);

				// Skips this app, the default Home and the app currently in front, so the first
				// other recent app is brought up; if none of the five recent tasks qualifies,
				// nothing happens.
				if (!isHome) {
					if (!pkg.equals(currentPkg)) {
						switchToApp(context, info);
						break;
					}
				}
			}
		}
	}

	/**
	 * This method tries to bring the app running behind the current running to
	 * front. If it cannot found one, in fact which is on the top it,
	 * it will switch to Home instead.
	 * @param context the Context instance.
	 * @param currentPkg the package name of currently running app.
	 */
	public static void switchToAppRunningBehind(Context context, String currentPkg) {
		ActivityManager am = (ActivityManager) context.getSystemService(
		Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runnings = am.getRunningTasks(3);
		String smartBarPkg = context.getPackageName();

		int size = runnings.size();
		if (size > 0) {

			for (int i = 0; i < size; i++) {
				ActivityManager.RunningTaskInfo info = runnings.get(i);
				ComponentName cmn = info.topActivity;
				// topActivity can be null, in which case the task's base activity is used for the
				// switch.
				if (cmn == null)
					cmn = info.baseActivity;
				Intent intent = new Intent();
				intent.setComponent(cmn);

				String pkg = cmn.getPackageName();
				if (pkg.equals(smartBarPkg))
					continue;

				// The first running task that is neither this app nor currentPkg is brought to
				// front; Home is started only when all three tasks were skipped.
				if (!pkg.equals(currentPkg)) {
					switchToApp(context, pkg, cmn.getClassName());
					return;
				}
			}
		}

		// switch to default Home
		Intent it = getHomeIntent(true);
		context.startActivity(it);
	}

	/**
	 * This method gets currently running application except itself.
	 * @param context the Context instance.
	 * @param includeDefaultHome if true will includes default Home application
	 * in result; otherwise still ignores it.
	 * @return an RunningTaskInfo instance or null if nothing.
	 */
	public static RunningTaskInfo getCurrentRunningTask(Context context, boolean includeDefaultHome) {
		String smartBarPkg = context.getPackageName();
		ActivityManager am = (ActivityManager) context.getSystemService(
		Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> recents =
			am.getRunningTasks(4);

		int size = recents.size();
		if (size > 0) {

			for (int i = 0; i < size; i++) {
				ActivityManager.RunningTaskInfo info = recents.get(i);
				Intent intent = new Intent();
				if (info.baseActivity != null) {
					intent.setComponent(info.baseActivity);
				} else {
					// A task that reports no base activity is passed over.
					continue;
				}

				String pkg = intent.getComponent().getPackageName();
				if (pkg.equals(smartBarPkg))
					continue;

				if (!includeDefaultHome) {
					boolean isHome = isHome(
							context
							, pkg
							, intent.getComponent().getClassName(), true);

					if (isHome)
						continue;
				}

				return info;
			}
		}

		return null;
	}

	/**
	 * This method gets currently running to app to the front. Ignore Home
	 * application and itself.
	 * @param context the Context instance.
	 * @return an RecentTaskInfo instance or null if there's no any app running.
	 */
	public static RecentTaskInfo getCurrentTask(Context context) {
		String smartBarPkg = context.getPackageName();
		ActivityManager am = (ActivityManager) context.getSystemService(
		Context.ACTIVITY_SERVICE);
		List<ActivityManager.RecentTaskInfo> recents =
			am.getRecentTasks(3, 0);

		int size = recents.size();
		if (size > 0) {

			for (int i = 0; i < size; i++) {
				ActivityManager.RecentTaskInfo info = recents.get(i);
				Intent intent = new Intent(info.baseIntent);
				if (info.origActivity != null) {
					intent.setComponent(info.origActivity);
				}

				String pkg = intent.getComponent().getPackageName();
				if (pkg.equals(smartBarPkg))
					continue;

				boolean isHome = isHome(
						context
						, pkg
						, intent.getComponent().getClassName(), true);

				if (!isHome) {
					return info;
				}
			}
		}

		return null;
	}

	public static String getCurrentPackage(Context context) {
		String smartBarPkg = context.getPackageName();
		ActivityManager am = (ActivityManager) context.getSystemService(
		Context.ACTIVITY_SERVICE);
		List<ActivityManager.RecentTaskInfo> recents =
			am.getRecentTasks(4, 0);

		int size = recents.size();
		if (size > 0) {

			for (int i = 0; i < size; i++) {
				ActivityManager.RecentTaskInfo info = recents.get(i);
				Intent intent = new Intent(info.baseIntent);
				if (info.origActivity != null) {
					intent.setComponent(info.origActivity);
				}

				String pkg = intent.getComponent().getPackageName();
				if (pkg.equals(smartBarPkg))
					continue;

				boolean isHome = isHome(
						context
						, pkg
						, intent.getComponent().getClassName(), true);

				if (!isHome) {
					return pkg;
				}
			}
		}

		return null;
	}

	/**
	 * This method switches to the first non-Home app from the 3rd recent
	 * created app on.
	 * @param context application context
	 */
	public static void bringSecondAppToFrontFromSearchButton(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(
		Context.ACTIVITY_SERVICE);
		List<ActivityManager.RecentTaskInfo> recents =
			am.getRecentTasks(4, 0);

		int size = recents.size();
		if (size > 2) {

			// Starts at index 2, skipping the two newest recent tasks; with fewer than three
			// recents nothing happens.
			for (int i = 2; i < size; i++) {
				ActivityManager.RecentTaskInfo info = recents.get(i);
				Intent intent = new Intent(info.baseIntent);
				if (info.origActivity != null) {
					intent.setComponent(info.origActivity);
				}

				boolean isHome = isHome(
						context
						, intent.getComponent().getPackageName()
						, intent.getComponent().getClassName(), true);

				if (!isHome) {
					switchToApp(context, info);
					break;
				}
			}
		}
	}

	public static void switchToApp(Context context, RecentTaskInfo task) {
		Intent intent = new Intent(task.baseIntent);
		if (task.origActivity != null) {
			intent.setComponent(task.origActivity);
		}

		// NEW_TASK is required to start an activity from a non-activity context;
		// RESET_TASK_IF_NEEDED is cleared so the task resumes where the user left it instead of
		// being reset.
		intent.setFlags((intent.getFlags() & ~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                | Intent.FLAG_ACTIVITY_NEW_TASK);

		String pkg = intent.getComponent().getPackageName();
		String cls = intent.getComponent().getClassName();
		switchToApp(context, pkg, cls);
	}

	/**
	 * @param context the Context.
	 * @param packageName a String specifies the app's package name.
	 * @param className a String specifies the app's startup class name.
	 */
	public static void switchToApp(Context context, String packageName, String className) {
		// Three attempts are made in turn: the exact launcher activity, then the package's own
		// launch intent, then the class name stored in Prefs; the last one is not guarded and can
		// throw.
		try {
			Intent it = getActivityIntent(context, packageName, className);
			context.startActivity(it);
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				Intent it = context.getPackageManager().getLaunchIntentForPackage(packageName);
				it.setFlags((it.getFlags() & ~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) | Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(it);
			} catch (Exception ex2) {
				ex2.printStackTrace();
				AppData app = Prefs.getAppData(context, packageName);
				if (app != null) {
					Intent it = getActivityIntent(context, app.name, app.className);
					context.startActivity(it);
				}
			}
		}
	}

	/**
	 * This method returns an Intent which will launch a specific Activity
	 * @param context application context
	 * @param packageName package's name belong to
	 * @param className the activity's class name
	 * @return an Intent object
	 */
	public static Intent getActivityIntent(Context context
			, String packageName
			, String className) {

		String s;
		// A class name starting with "." is relative to the package; e.g. package "a.b" and
		// ".Main" give "a.b.Main".
		if (className.startsWith(".")) {
			s = packageName + className;
		} else {
			s = className;
		}
		Intent it = new Intent(Intent.ACTION_MAIN);
		it.addCategory(Intent.CATEGORY_LAUNCHER);
		it.setClassName(packageName, s);

		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return it;
	}

	public static void launchApp(Activity context, String packageName) {
		Intent it = context.getPackageManager()
			.getLaunchIntentForPackage(packageName);

		if (it != null)
			context.startActivity(it);
	}

	/**
	 * This method shows a Recent Apps activity.
	 * @param context application context.
	 * @param isGridViewMode determines which type of Recent Apps will be
	 * displayed. true - Grid Apps; otherwise false.
	 */
	public static void showRecentApps(Context context, boolean isGridViewMode) {
		Intent recentIntent = getRecentAppsIntent(context, isGridViewMode);
		context.startActivity(recentIntent);
	}

	/**
	 * This method shows a Recent Apps activity.
	 * @param context application context.
	 * @param isGridViewMode determines which type of Recent Apps will be
	 * displayed. true - Grid Apps; otherwise false.
	 * @param flags flags to launch RecentApps activity.
	 */
	public static void showRecentApps(Context context, boolean isGridViewMode, int flags) {
		Intent recentIntent = getRecentAppsIntent(context, isGridViewMode);
		recentIntent.setFlags(recentIntent.getFlags() | flags);
		context.startActivity(recentIntent);
	}

	/**
	 * This method returns an Intent for recent app's activity.
	 * @param context application context.
	 * @param isGridViewMode determines which type of Recent Apps will be
	 * displayed. true - Grid Apps; otherwise false.
	 * @return an Intent for recent app's activity.
	 */
	public static Intent getRecentAppsIntent(Context context, boolean isGridViewMode) {
		Intent recentIntent;
		if (isGridViewMode) {
			recentIntent = new Intent(context, FixedGridRecentApps.class);
		} else {
			recentIntent = new Intent(context, RecentApps.class);
		}
		return recentIntent;
	}

	/**
	 * This method shows the AllApps activity.
	 * @param context application context.
	 */
	public static void showAllApps(Context context) {
		Intent it = new Intent(context, AllApps.class);
		context.startActivity(it);
	}

	/**
	 * This method shows the AllApps activity.
	 * @param context application context.
	 * @param flags flags to launch AllApps activity
	 */
	public static void showAllApps(Context context, int flags) {
		Intent it = new Intent(context, AllApps.class);
		it.setFlags(flags);
		context.startActivity(it);
	}

	/**
	 * This method shows the Task Manager
	 * @param context application context
	 */
	public static void showTaskManager(Context context) {
		Intent it = new Intent(context, TaskManager.class);
		context.startActivity(it);
	}

	/**
	 * This method shows favourist apps.
	 * @param context application context
	 */
	public static void showFavouristApps(Context context) {
		Intent it = getFavouristAppsIntent(context);
		if (it != null)
			context.startActivity(it);
	}

	/**
	 * This method shows favourist apps.
	 * @param context application context
	 * @param flags flags to launch FavouristApps activity
	 */
	public static void showFavouristApps(Context context, int flags) {
		Intent it = getFavouristAppsIntent(context);
		// getFavouristAppsIntent never returns null, so the later null check has no effect.
		it.setFlags(it.getFlags() | flags);
		if (it != null)
			context.startActivity(it);
	}

	/**
	 * This method returns an Intent which used for launching Favourist Apps
	 * Activity.
	 * @param context the Context instance.
	 * @return an Intent object.
	 */
	public static Intent getFavouristAppsIntent(Context context) {
		PreferenceData p = Prefs.loadSettings(context, false);
		Intent it;
		if (p.showFavouristAppsAsGridView)
			it = new Intent(context, GridFavouristApps.class);
		else
			it = new Intent(context, FavouristApps.class);
		it.setPackage(context.getPackageName());
		return it;
	}

	/**
	 * This method returns an Intent which used for launching Favourist Apps
	 * Activity.
	 * @param context the Context instance.
	 * @param gridViewMode if true will returns Intent for Grid Favourist Apps
	 * Activity; otherwise returns Intent for Favourist Apps.
	 * @return an Intent object.
	 */
	public static Intent getFavouristAppsIntent(Context context, boolean gridViewMode) {
		Intent it;
		if (gridViewMode)
			it = new Intent(context, GridFavouristApps.class);
		else
			it = new Intent(context, FavouristApps.class);
		it.setPackage(context.getPackageName());
		return it;
	}

	/**
	 * This method returns all installed activities
	 * @param context application's context.
	 * @return list of all installed activities in device
	 */
	public static ArrayList<ActivityInfo> getAllInstalledActivities(Activity context) {
		ArrayList<ActivityInfo> acts = new ArrayList<ActivityInfo>();

		List<PackageInfo> pckgs =
			context.getPackageManager()
			.getInstalledPackages(
					PackageManager.GET_ACTIVITIES);
		for (PackageInfo pi : pckgs) {
			// packages without any activity have no array
			if (pi.activities == null)
				continue;
			for (ActivityInfo ai : pi.activities) {
				acts.add(ai);
			}
		}

		return acts;
	}

	public static void sendCloseSystemWindows(Context context,
			String reason) {
		Intent intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		if (reason != null) {
			intent.putExtra(SYSTEM_DIALOG_REASON_KEY, reason);
		}
		context.sendBroadcast(intent);
	}

	/**
	 * This method returns an Intent which satisfies a combination of a
	 * package name and a class name.
	 * @param context the Context instance.
	 * @param packageName a String specifies the app's package name.
	 * @param className a String specifies the app's startup class name.
	 * @return the launcher Intent of the combination if it resolves to an
	 * activity; otherwise a plain Intent for the given class.
	 */
	public static Intent getShortcutIntent(Context context
			, String packageName, String className) {
		PackageManager pm = context.getPackageManager();
		Intent appIntent = getActivityIntent(context, packageName, className);
		List<ResolveInfo> ris = pm.queryIntentActivities(appIntent, 0);

		Intent it;
		// When nothing resolves as a launcher activity, a plain explicit intent is returned; it
		// can still fail to start if the class does not exist.
		if (ris.size() == 0) {
			it = new Intent();
			it.setClassName(packageName, className);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else {
			it = appIntent;
		}
		return it;
	}



	/**
	 * This method handles Camera button click for application.
	 * @param context application context
	 */
	public static void handleCameraButtonClick(Context context) {
		PreferenceData pref = Prefs.loadSettings(context);
		if (pref.isActive) {
			ButtonShortcutDataCollection camScs = Prefs.getButtonShortcuts(context, true);
			// A configured shortcut takes priority; only the first one is used, and without one
			// the configured action is launched. Nothing happens while the app is not active.
			if (camScs.size() > 0) {
				// one shortcut
				ButtonShortcutData sc = camScs.get(0);
				Intent it = getShortcutIntent(context, sc.packageName, sc.className);
				context.startActivity(it);
			} else {
				// action
				String action = pref.cameraButtonAction;
				SettingActionData act = Prefs.getSettingActionData(context, action);
				context.startActivity(act.getIntent(context));
			}
		}
	}

	/**
	 * This method handles Search button click for application.
	 * @param context application context
	 */
	public static void handleSearchButtonClick(Context context) {
		PreferenceData pref = Prefs.loadSettings(context);
		if (pref.isActive) {
			ButtonShortcutDataCollection sScs = Prefs.getButtonShortcuts(context, false);
			if (sScs.size() > 0) {
				// one shortcut
				ButtonShortcutData sc = sScs.get(0);
				Intent it = getShortcutIntent(context, sc.packageName, sc.className);
				context.startActivity(it);
			} else {
				// action
				String action = pref.searchButtonAction;
				SettingActionData act = Prefs.getSettingActionData(context, action);
				context.startActivity(act.getIntent(context));
			}
		}
	}

	public static Intent getHomeIntent(boolean defaultHomeOnly) {
		Intent it = new Intent(Intent.ACTION_MAIN);
		it.addCategory(Intent.CATEGORY_HOME);
		if (defaultHomeOnly) {
			it.addCategory(Intent.CATEGORY_DEFAULT);
		}
		return it;
	}

	/**
	 * Check if specified activity is Android Home Activity.
	 * @param context the Context instance
	 * @param packageName package name of activity.
	 * @param className class name of activity.
	 * @return true if it is; otherwise false.
	 */
	public static boolean isHome(Context context
			, String packageName, String className, boolean defaultHomeOnly) {
		Intent it = new Intent(Intent.ACTION_MAIN);
		it.addCategory(Intent.CATEGORY_HOME);
		if (defaultHomeOnly) {
			it.addCategory(Intent.CATEGORY_DEFAULT);
		}

		ResolveInfo homeInfo = context.getPackageManager().resolveActivity(it, 0);

		// Both package and class must match the resolved Home activity; another activity of the
		// Home package does not count. When the default Home cannot be resolved, the result is
		// false.
		boolean isHome = homeInfo != null
				&& homeInfo.activityInfo.packageName.equals(packageName)
				&& homeInfo.activityInfo.name.equals(className);
		return isHome;
	}

	@SuppressWarnings("deprecation")
	public static void createStatusBarShortcut(Context context
			, StatusBarShortcutData shortcut, boolean saveDb) {
		NotificationManager nm = (NotificationManager) context
			.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification nof = null;
		try {
			nof = new Notification();
			nof.tickerText = shortcut.label;

			Intent it = getShortcutIntent(context, shortcut.name, shortcut.className);
			PendingIntent pi = PendingIntent.getActivity(context, 0, it, 0);

			Calendar c = Calendar.getInstance();
			// The year is set to 3000 so the notification's time sorts after ordinary
			// notifications and the shortcut stays at the top of the list.
			c.set(3000, c.get(Calendar.MONTH), c.get(Calendar.DATE)
					, c.get(Calendar.HOUR_OF_DAY)
					, c.get(Calendar.MINUTE)
					, c.get(Calendar.SECOND));
					nof.when = c.getTimeInMillis();
			// Ongoing and no-clear flags keep the shortcut in the status bar when the user clears
			// notifications; it is removed only through removeStatusBarShortcut.
			nof.flags = Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_NO_CLEAR;


				RemoteViews rm = new RemoteViews(context.getPackageName()
				, R.layout.customnotification);

				AppData app = Prefs.getAppData(context, shortcut.name, shortcut.className);
				if (app == null)
					app = Prefs.getAppData(context, shortcut.name);

				if (app != null) {
					// When the stored icon differs from the shortcut's icon resource, the icon is
					// loaded from the target package's own resources, because the id is only valid
					// in that package.
					if (app.iconResourceId != shortcut.iconResourceId) {
						Context pCtx = context.createPackageContext(
								shortcut.name,
								0);

						app.setIcon(pCtx.getResources().getDrawable(
								shortcut.iconResourceId)
								, context.getResources());
					}
				} else {
					// Without stored app data there is no icon to show, so no notification is
					// posted and nothing is saved.
					return;
				}

				rm.setImageViewBitmap(R.id.imgIcon, app.getIconBitmap());
				rm.setTextViewText(R.id.txtTitle, shortcut.label);

				rm.setTextViewText(R.id.txtText
						, context.getString(R.string.click_here_to_launch_)
						  + shortcut.label);

				SharedPreferences sPrefs =
					Prefs.getSharedPreferences(context);
				// R.color.black is used as the "not set" marker; only a stored color that differs
				// from it is applied to the text.
				int tcolor =
					sPrefs.getInt("scTextColor"
							, R.color.black);
				if (tcolor != R.color.black)
					rm.setTextColor(R.id.txtTitle, tcolor);
				int dtcolor = sPrefs.getInt("scDTextColor"
						, R.color.black);
				if (dtcolor != R.color.black)
					rm.setTextColor(R.id.txtText, dtcolor);

				nof.icon = -1;
				nof.contentView = rm;
				nof.contentIntent = pi;

				// A non-positive id means the shortcut has never been posted; a fresh id is taken
				// so that re-posting an existing shortcut replaces its notification instead of
				// adding a new one.
				if (shortcut.notificationId <= 0)
					shortcut.notificationId = Prefs
						.getNewStatusBarShortcutId(context);

				nm.notify(shortcut.notificationId, nof);

				if (saveDb) {
					Prefs.saveStatusBarShortcut(context, shortcut);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	}

	public static void removeStatusBarShortcut(Context context
			, String packageName, String activityClassName) {
		// The id returned by Prefs is the notification to cancel; removal from storage happens
		// first so both stay in step.
		int nofId =
			Prefs.removeStatusBarShortcut(context, packageName, activityClassName);

		NotificationManager nm = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);
		nm.cancel(nofId);
	}

	static Drawable createIconThumbnail(Drawable icon, Resources resources) {

		// The icon size is read once from the platform dimension and cached for the life of the
		// process; -1 marks "not yet read".
		if (sIconWidth == -1) {
			sIconHeight = sIconWidth =
				(int) resources.getDimension(android.R.dimen.app_icon_size);
		}

		int width = sIconWidth - 8;
		int height = sIconHeight - 8;

		int iconWidth = icon.getIntrinsicWidth();
		int iconHeight = icon.getIntrinsicHeight();

		// A PaintDrawable is given the target size as its intrinsic size, but the icon width and
		// height were already read above, so this does not change the sizing decision below.
		if (icon instanceof PaintDrawable) {
			PaintDrawable painter = (PaintDrawable) icon;
			painter.setIntrinsicWidth(width);
			painter.setIntrinsicHeight(height);
		}

		if (width > 0 && height > 0) {
			if (width < iconWidth || height < iconHeight) {
				// Keeps the aspect ratio while shrinking: a 96x48 icon into a 40x40 target gives
				// ratio 2.0, so height becomes 20 and the image is drawn at 40x20.
				final float ratio = (float) iconWidth / iconHeight;

				if (iconWidth > iconHeight) {
					height = (int) (width / ratio);
				} else if (iconHeight > iconWidth) {
					width = (int) (height * ratio);
				}

				final Bitmap.Config c = icon.getOpacity() != PixelFormat.OPAQUE ?
				Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
				// The bitmap is the full icon size while the drawn area is 8 px smaller and
				// centred, leaving a 4 px margin; e.g. a 48 px icon size gives a 40 px target
				// drawn at offset 4.
				final Bitmap thumb = Bitmap.createBitmap(sIconWidth, sIconHeight, c);
				final Canvas canvas = sCanvas;
				canvas.setBitmap(thumb);
				// Copy the old bounds to restore them later
				// If we were to do oldBounds = icon.getBounds(),
				// the call to setBounds() that follows would
				// change the same instance and we would lose the
				// old bounds
				sOldBounds.set(icon.getBounds());
				// Centring offsets use the full bitmap size; e.g. sIconWidth 48 and width 40 gives
				// x = 4.
				final int x = (sIconWidth - width) / 2;
				final int y = (sIconHeight - height) / 2;
				icon.setBounds(x, y, x + width, y + height);
				icon.draw(canvas);
				icon.setBounds(sOldBounds);
				icon = new FastBitmapDrawable(thumb);
			} else if (iconWidth < width && iconHeight < height) {
				final Bitmap.Config c = Bitmap.Config.ARGB_8888;
				final Bitmap thumb = Bitmap.createBitmap(sIconWidth, sIconHeight, c);
				final Canvas canvas = sCanvas;
				canvas.setBitmap(thumb);
				sOldBounds.set(icon.getBounds());
				// A small icon is centred in the full bitmap, as in the shrink branch.
				final int x = (sIconWidth - iconWidth) / 2;
				final int y = (sIconHeight - iconHeight) / 2;
				icon.setBounds(x, y, x + iconWidth, y + iconHeight);
				icon.draw(canvas);
				icon.setBounds(sOldBounds);
				icon = new FastBitmapDrawable(thumb);
			}
		}

		return icon;
	}

	static Bitmap createIconThumbnailBitmap(Drawable icon, Resources resources) {

		if (sIconWidth == -1) {
			sIconHeight = sIconWidth =
				(int) resources.getDimension(android.R.dimen.app_icon_size);
		}

		int width = sIconWidth - 8;
		int height = sIconHeight - 8;

		int iconWidth = icon.getIntrinsicWidth();
		int iconHeight = icon.getIntrinsicHeight();

		if (icon instanceof PaintDrawable) {
			PaintDrawable painter = (PaintDrawable) icon;
			painter.setIntrinsicWidth(width);
			painter.setIntrinsicHeight(height);
		}

		Bitmap thumb = null;
		if (width > 0 && height > 0) {
			if (width < iconWidth || height < iconHeight) {
				final float ratio = (float) iconWidth / iconHeight;

				if (iconWidth > iconHeight) {
					height = (int) (width / ratio);
				} else if (iconHeight > iconWidth) {
					width = (int) (height * ratio);
				}

				final Bitmap.Config c = icon.getOpacity() != PixelFormat.OPAQUE ?
				Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
				thumb = Bitmap.createBitmap(sIconWidth, sIconHeight, c);
				final Canvas canvas = sCanvas;
				canvas.setBitmap(thumb);
				// As in createIconThumbnail, the icon's bounds are restored after drawing.
				sOldBounds.set(icon.getBounds());
				final int x = (sIconWidth - width) / 2;
				final int y = (sIconHeight - height) / 2;
				icon.setBounds(x, y, x + width, y + height);
				icon.draw(canvas);
				icon.setBounds(sOldBounds);
			} else if (iconWidth < width && iconHeight < height) {
				final Bitmap.Config c = Bitmap.Config.ARGB_8888;
				thumb = Bitmap.createBitmap(sIconWidth, sIconHeight, c);
				final Canvas canvas = sCanvas;
				canvas.setBitmap(thumb);
				sOldBounds.set(icon.getBounds());
				final int x = (sIconWidth - iconWidth) / 2;
				final int y = (sIconHeight - iconHeight) / 2;
				icon.setBounds(x, y, x + iconWidth, y + iconHeight);
				icon.draw(canvas);
				icon.setBounds(sOldBounds);
			}
		}

		// Returns null when no scaling or centring was needed, or when the target size is not
		// positive; callers must then use the original icon themselves.
		return thumb;
	}

	/**
	 * Gets size of an android app.
	 * @param ai an ApplicationInfo object of the app.
	 * @return long value of app's size (in bytes) or 0 if the app is not
	 * found.
	 */
	public static long getAppSize(ApplicationInfo ai) {
		long size = 0;
		if (ai != null) {
			File apkFile = new File(ai.sourceDir);
			size = getDirSize(apkFile);

			File dataAndCacheDir = new File(ai.dataDir);
			size += getDirSize(dataAndCacheDir);

			File resourceDir = new File(ai.publicSourceDir);
			// The public resource path usually equals the APK path; it is counted only when
			// different so the same file is not counted twice.
			if (!resourceDir.getPath().equals(apkFile.getPath())) {
				size += getDirSize(resourceDir);
			}
		}
		return size;
	}


	private static long getDirSize(File dir) {
		if (dir == null) {
			return 0;
		} else if (!dir.isDirectory()) {
			return dir.length();
		} else {
			// The directory entry's own length is added to its contents; unreadable directories
			// return null from listFiles and add nothing more.
			long size = dir.length();
			File[] childs = dir.listFiles();
			if (childs != null) {
				for (File child : childs) {
					size += getDirSize(child);
				}
			}
			return size;
		}
	}

	public static String copy(File oldFile, File newFile) {
		String status;
		FileInputStream input = null;
		FileOutputStream output = null;
		try {
			input = new FileInputStream(oldFile);
			output = new FileOutputStream(newFile);
			byte[] buffer = new byte[COPY_BUFFER_SIZE];
			int bytes = 0;
			// Copies in 512-byte chunks. The result is a status text, not an exception; the
			// streams are closed also when an error occurs part way through.
			while ((bytes = input.read(buffer)) > 0)
				output.write(buffer, 0, bytes);

			output.close();
			input.close();
			status = "successful";
		} catch (Exception ex) {
			status = "failed. " + "Error: " + ex.getMessage();
			try {
				if (input != null) input.close();
				if (output != null) output.close();
			} catch (IOException e) {
				// do NOTHING
			}
		}

		return status;
	}



	/**
	 * Backups apk of an app to sdcard (sdcard root dir/BACKUP_DIR/)
	 * @param context
	 * @param app
	 */
	public static void backupApp(Context context, AppData app) {
		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai = null;
		try {
			// When the package is not found the backup fails with the lookup's message.
			ai = pm.getApplicationInfo(app.name, 0);
		} catch (NameNotFoundException e) {
			throw new RuntimeException(e.getMessage());
		}

		File apk = new File(ai.sourceDir);

		File sdcard = Environment.getExternalStorageDirectory();
		String backupDirString = BACKUP_DIR;
		File backupDir = new File(sdcard, backupDirString);
		if (!backupDir.exists()) {
			backupDir.mkdirs();
		}

		String newFile = getAppBackupFileName(app);
		File backupFile = new File(backupDir, newFile);
		// The timestamp is set before the copy creates the file, so it has no effect on a file
		// that does not yet exist.
		backupFile.setLastModified(Calendar.getInstance().getTimeInMillis());

		String status = copy(apk, backupFile);
		if (!status.equals("successful")) {
			throw new RuntimeException(status);
		}
	}

	public static String getAppBackupFilePath(AppData app) {
		File sdcard = Environment.getExternalStorageDirectory();
		String newFile =
			app.label + "_v"
			  + app.version + ".apk";
		newFile = makeValidFileName(newFile);

		return sdcard.getAbsolutePath() + "/" + BACKUP_DIR
			 + "/" + newFile;
	}

	public static String getAppBackupFileName(AppData app) {
		String newFile =
			 app.label + "_v"
			  + app.version + ".apk";
		return makeValidFileName(newFile);
	}

	/**
	 * Returns file name that does not contain any invalid chars.
	 * @param source a String specifies the source file name.
	 * @return a String specifies a name which does not contain any invalid
	 * char.
	 */
	public static String makeValidFileName(String source) {
		// The name is lower-cased and shell or path characters become "_", commas become "."; e.g.
		// "My App, Pro_v1.0.apk" gives "my_app._pro_v1.0.apk".
		return source.toLowerCase()
			.replace('!', '_')
			.replace('@', '_')
			.replace('#', '_')
			.replace('$', '_')
			.replace('%', '_')
			.replace('^', '_')
			.replace('&', '_')
			.replace('*', '_')
			.replace('<', '_')
			.replace('>', '_')
			.replace('/', '_')
			.replace('\\', '_')
			.replace(':', '_')
			.replace('{', '_')
			.replace('}', '_')
			.replace('?', '_')
			.replace('!', '_')
			.replace(',', '.')
			.replace('`', '_')
			.replace('"', '_')
			.replace('\'', '_')
			.replace('|', '_')
			.replace(' ', '_');
	}

	public static boolean isSystemApp(ApplicationInfo ai) {
		// Only preinstalled apps that have not been updated count as system apps; an updated
		// system app is treated as a user app.
		return (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0
		&& (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0;
	}

	public static boolean isSystemApp(PackageManager pm, String pkgName) {
		try {
			PackageInfo pi = pm.getPackageInfo(pkgName, 0);
			ApplicationInfo ai = pi.applicationInfo;
			return isSystemApp(ai);
		} catch (NameNotFoundException ex) {
			return false;
		}
	}

	public static boolean shareApp(Context context, AppData app) {
		boolean success;

		try {
			PackageInfo pi =
				context.getPackageManager().getPackageInfo(app.name, 0);
			File apk = new File(pi.applicationInfo.sourceDir);

			File sdcard = Environment.getExternalStorageDirectory();
			String backupDirString = "backups/smartbar/.tmp";
			File tempDir = new File(sdcard, backupDirString);
			if (!tempDir.exists()) {
				tempDir.mkdirs();
			} else {
				// The temporary share directory is emptied before each share so only the latest
				// file is kept there.
				File[] t = tempDir.listFiles();
				if (t != null) {
					for (File f : t) {
						try {
							f.delete();
						} catch (Exception ex) {
							// do NOTHING
						}
					}
				}
			}

			String fileName =
				app.label + "_v"
				  + app.version + ".apk";
			// The ".jpg" suffix and the image/jpeg type let the APK be offered to apps that accept
			// images.
			fileName += ".jpg"; // fake it as a image
			fileName = makeValidFileName(fileName);

			File tempFile = new File(tempDir, fileName);
			String status = copy(apk, tempFile); // saves apk as jpg file in backups/smartbar/.tmp dir
			if (!status.equals("successful")) {
				Toast.makeText(context, "Share " + status, Toast.LENGTH_LONG).show();
				return false;
			}

			tempFile = new File(tempDir, fileName);
			tempFile.setLastModified(Calendar.getInstance().getTimeInMillis());
			// deleteOnExit runs only on normal VM exit; the copy is normally removed by the next
			// share instead.
			tempFile.deleteOnExit();

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tempFile));
			try {
				context.startActivity(Intent.createChooser(intent,
						context.getString(R.string.share) + "..."));
				success = true;
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(context,
						context.getString(R.string.err_not_found_share_activity),
						Toast.LENGTH_LONG).show();
				success = false;
			}
		} catch (NameNotFoundException ex) {
			Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
			success = false;
		}

		return success;
	}

    /**
     * This method invokes search dialog for current foreground app.
     * @param context the Context instance.
     * @param onCancel the OnCancelListener responds to cancel search action.
     * @param onDismiss the OnDismissListener responds when search UI is
     * dismissed.
     */
    public static void doSearch(Context context, SearchManager.OnCancelListener onCancel
    		, SearchManager.OnDismissListener onDismiss)
    {
                AppData app =
			getCurrentRunningAppData(context, true);
		SearchManager sm = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);

		if (app != null) {
            ComponentName cn = new ComponentName(app.name, app.className);
            sm.startSearch(null, false, cn, null, false);
            sm.setOnCancelListener(onCancel);
            sm.setOnDismissListener(onDismiss);
		} else {
            // Without a current app the search is started against this package and Utils, with
            // global search enabled.
            ComponentName cn = new ComponentName(Utils.class.getPackage().getName(), Utils.class.getName());
            sm.startSearch(null, false, cn, null, true);
            sm.setOnCancelListener(onCancel);
		    sm.setOnDismissListener(onDismiss);
		}
    }

    /**
     * This method installs a package (.apk) with given path.
     * @param context the Context instance.
     * @param apkPath a String specifies path to package to be installed.
     */
    public static void installPackage(Context context, String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(
		Uri.fromFile(new File(apkPath)),
		"application/vnd.android.package-archive");
		context.startActivity(intent);
    }

    public static void uninstallPackage(Context context, String pkg) {
    	Uri packageURI = Uri.parse("package:" + pkg);
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(uninstallIntent);
    }

    /**
     * This method check if current device is rooted or not.
     * @return true if the device in which application is running is rooted;
     * otherwise returns false.
     */
    public static boolean hasRootPermission() {
    	// Root is assumed whenever an su binary exists in either standard location; this does not
    	// check that it can be run.
    	File f = new File("/system/bin/su");
    	File f2 = new File("/system/xbin/su");
    	return f.exists() || f2.exists();
    }

    public static String[] readAssetFile(Context context, String assestFileName) {
    	try {
			InputStream is = context.getAssets().open(assestFileName);
			// available() is taken as the whole file size and a single read is assumed to fill the
			// buffer; lines are split on CRLF only, so LF-only files come back as one line.
			int size = is.available();

			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			return new String(buffer).split("\r\n");
		} catch (Exception ex) {
			return new String[0];
		}
	}


    public static String[] readTextFile(File file) {
    	try {
    		ArrayList<String> lines = new ArrayList<String>();
    		BufferedReader input =  new BufferedReader(new FileReader(file));
    		try {
    			String line = null; //not declared within while loop
    			while (( line = input.readLine()) != null){
    				lines.add(line);
    			}
    			String[] ret = new String[lines.size()];
    			return lines.toArray(ret);
    		} finally {
    			input.close();
    		}
    	} catch (IOException ex) {
    		ex.printStackTrace();
    		// Returns null on read errors, unlike readAssetFile, which returns an empty array.
    		return null;
    	}
    }

    /**
     * Creates a file that contains a string.
     * @param content a String to be written to file
     * @param file full path to file be created.
     * @return the written file, or null if writing failed.
     */
    public static File createTextFile(final String content, final File file) {
        try
        {
        	File tmpDir = file.getParentFile();
        	// Parent folders are created first; a file with no parent path makes getParentFile
        	// return null and the method returns null.
        	tmpDir.mkdirs();

            Writer output = new BufferedWriter(new FileWriter(file));
            try {
                output.write(content);
            } finally {
                output.close();
            }
            return file;
        } catch(Exception e) {
        	return null;
        }
    }


    /**
     * This method disables again (as root) every recorded disabled component
     * that is currently enabled.
     * @param context the Context instance.
     */
    public static void logout(Context context) {
    	AppDataCollection comps = Prefs.getAllDisabledComponents(context);
    	// One "pm disable" line is built per component that is currently enabled; all run in a
    	// single root shell call.
    	String cmd = "";
    	for (AppData app : comps) {
    		DisabledComponentData comp = (DisabledComponentData) app;
			if (ComponentEnabler.isEnabled(context, comp.name, comp.className)) {
				cmd += "pm disable " + comp.name
					+ "/" + comp.className + "\n";
			}
		}

    	ScriptRunner runner = new ScriptRunner();
    	runner.su = true;
    	runner.exec(cmd);
    	runner.waitForExecuting();

    	// The stored temporary-enabled state is cleared for all components after the shell
    	// finishes.
    	Prefs.massUpdateComponentTemporaryEnabled(context, false);
    }

    /**
	 * Returns the SDK version number of the device.
	 * @return Build.VERSION.SDK as a number, or 0 if it cannot be parsed.
	 */
    public static int getSDKVersionNumber() {
        int version_sdk = 0;
		try {
			// Build.VERSION.SDK is a string; a value that does not parse gives 0, which callers
			// treat as an old platform.
			version_sdk = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			// do NOTHING
		}
        return version_sdk;
    }




}
