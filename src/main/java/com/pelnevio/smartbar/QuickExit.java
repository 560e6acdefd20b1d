/*
 * Activity with two modes, chosen by whether the launching intent carries an "action" extra.
 * Without one, it cancels the shortcut notifications posted before; if the feature is on in the
 * preferences, it then posts one ongoing notification per configured action from a background
 * thread, and otherwise it just finishes. With one, doAction matches the intent's action string
 * against the known modes, acts at once or after a confirm dialog, and finishes once the work is
 * done or the dialog is answered. Both paths read the preferences loaded at the start of onCreate.
 */
package com.pelnevio.smartbar;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.widget.RemoteViews;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;

// runs the action passed in the intent, or creates the status bar shortcuts when started without one
public class QuickExit extends BaseActivity {
    /**
     * Base notification id; the shortcut for entry i of the configured list uses this plus i, and
     * onCreate cancels ids in the same range.
     */
    public static final int MAIN_NOTIFICATION_UNIQUE_ID = 0x01;
    /**
     * Loaded in onCreate before either path runs; doAction and the notification thread both read
     * it.
     */
    PreferenceData mPrefData = null;

    /**
     * Assigned only in the no-action branch of onCreate, which is also the only caller of
     * showNotification, so the posting thread always finds it set.
     */
    NotificationManager mNotificationManager = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.main);
	mPrefData = Prefs.loadSettings(this);

	Bundle extras = getIntent().getExtras();
	// No "action" extra means shortcut setup; otherwise the intent's action string, not the
	// extra's value, picks the mode.
	if (extras == null || !extras.containsKey("action")) {
	    mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    // Cancel any status bar notifications we may have up from before
	    for (int i = 0; i < SettingActionData.DEFINED_ACTIONS.length; i++) {
		mNotificationManager.cancel(MAIN_NOTIFICATION_UNIQUE_ID + i);
	    }
	    // When the feature is off, the cancel loop above has already removed the shortcuts, so
	    // there is nothing left to do but finish.
	    if (mPrefData.isActive) {
		showNotification(mPrefData);
	    } else {
		finish();
	    }
	} else {
	    String action = getIntent().getAction();
	    doAction(action);

	}
    }

    void doAction(String action) {
	if (action.equals(SettingActionData.MODE_EXIT))
	{

	    // With confirmation on, the dialog names the app on top; if there is none, or it is the
	    // home screen, nothing is ended and the activity closes.
	    if (mPrefData.confirmBeforeEndTasks) {
		AppData app = Utils.getCurrentRunningAppData(this, true);
		if (app == null || Utils.isHome(this, app.name, app.className, true)) {
		    finish();
		} else {
		    Utils.createConfirmDialog(this, app.label, app.getIconDrawable(),
			    getString(R.string.confirm_before_end_task_) + app.label + "?",

			    new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
				    Utils.exitCurrentApp(QuickExit.this);
				    finish();
				}
			    }, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
				    finish();
				}
			    }).show();
		}

	    } else {
		Utils.exitCurrentApp(this);
		this.getIntent().removeExtra("action");
		finish();
	    }
	} else if (action.equals(SettingActionData.MODE_MINIMIZE)) {
	    // Minimize brings the second task to the front rather than ending anything.
	    Utils.bringSecondAppToFront(this);
	    finish();

	} else if (action.equals(SettingActionData.MODE_EXIT_ALL_BUT_THIS)) {
	    if (mPrefData.confirmBeforeEndTasks) {
		AppData app = Utils.getCurrentRunningAppData(this, true);
		String title;
		if (app == null) {
		    // With no app found, the raw action string becomes the dialog title and a fixed icon
		    // is used in place of the app's.
		    title = action;
		} else {
		    title = app.label;
		}
		String mess = this.getString(R.string.exit_all_apps_but_this_msg);
		Utils.createConfirmDialog(this, title, app == null ? this.getResources().getDrawable(
			R.drawable.ic_endallbutthis) : app.iconDrawable, mess,

			new DialogInterface.OnClickListener() {

			    public void onClick(DialogInterface dialog, int which) {
				Utils.exitAllButCurrentApp(QuickExit.this);
				finish();
			    }
			}, new DialogInterface.OnClickListener() {

			    public void onClick(DialogInterface dialog, int which) {

				finish();
			    }
			}).show();
	    } else {
		Utils.exitAllButCurrentApp(this);
		this.getIntent().removeExtra("action");
		finish();
	    }
	} else if (action.equals(SettingActionData.MODE_EXIT_ALL)) {
	    if (mPrefData.confirmBeforeEndTasks) {

		// This dialog has no app to name, so it gets the action as its title and no icon.
		Utils.createConfirmDialog(this, action, this.getString(R.string.exit_all_apps_msg),
			new DialogInterface.OnClickListener() {

			    public void onClick(DialogInterface dialog, int which) {
				Utils.exitAllRunningApps(QuickExit.this);
				finish();
			    }
			}, new DialogInterface.OnClickListener() {

			    public void onClick(DialogInterface dialog, int which) {

				finish();
			    }
			}).show();
	    } else {
		Utils.exitAllRunningApps(this);
		finish();

	    }
	}

	else if (action.equals(SettingActionData.MODE_SEARCH)) {
	    // The activity stays open while the search UI is shown and finishes on either cancel or
	    // dismiss.
	    Utils.doSearch(this, new SearchManager.OnCancelListener() {

		public void onCancel() {
		    finish();

		}
	    }, new SearchManager.OnDismissListener() {

		public void onDismiss() {
		    finish();

		}
	    });
	}

	else if (action.equals(SettingActionData.MODE_BACK)) {

	    // Back mode targets the task currently on top; if none is found, it skips straight to
	    // finish.
	    ActivityManager.RunningTaskInfo ti = Utils.getCurrentRunningTask(this, true);

	    if (ti != null) {

		Object activityManager = null;
		Class<?> activityManagerNative = null;
		Class<?> activityManagerIface = null;

		// gets the ActivityManager service
		try {
		    activityManagerNative = Class.forName("android.app.ActivityManagerNative");
		    activityManagerIface = Class.forName("android.app.IActivityManager");

		} catch (ClassNotFoundException e) {
		    e.printStackTrace();
		}
		Method getDefault = null;
		try {
		    // On a platform without the hidden classes or methods nothing is looked up, and the
		    // activity only finishes.
		    if (activityManagerNative != null)
			getDefault = activityManagerNative.getMethod("getDefault");
		} catch (SecurityException e) {
		    e.printStackTrace();
		} catch (NoSuchMethodException e) {
		    e.printStackTrace();
		}
		try {
		    if (getDefault != null)
			activityManager = getDefault.invoke(null);
		} catch (IllegalArgumentException e) {
		    e.printStackTrace();
		} catch (IllegalAccessException e) {
		    e.printStackTrace();
		} catch (InvocationTargetException e) {
		    e.printStackTrace();
		}

		if (activityManager != null && activityManagerIface != null) {
		    // moves the running task to the back by its id, through the hidden
		    // IActivityManager.moveTaskToBack method (it needs REORDER_TASKS); a component
		    // carries no activity token, so moveActivityTaskToBack cannot serve another app
		    try {
			Log.writeInfo("current task: " + ti.topActivity.getClassName());
			Method moveTaskToBack = activityManagerIface.getMethod("moveTaskToBack", Integer.TYPE);

			// The task id from the running-task info picks which task is moved; any reflection
			// failure is only printed, and the activity still finishes below.
			moveTaskToBack.invoke(activityManager, ti.id);

		    } catch (SecurityException e) {
			e.printStackTrace();
		    } catch (NoSuchMethodException e) {
			e.printStackTrace();
		    } catch (IllegalArgumentException e) {
			e.printStackTrace();
		    } catch (IllegalAccessException e) {
			e.printStackTrace();
		    } catch (InvocationTargetException e) {
			e.printStackTrace();
		    }
		}
	    }

	    finish();

	}
    }

    private void showNotification(final PreferenceData pref) {
	// Indeterminate and not cancelable, so the user waits until every shortcut has been posted.
	final ProgressDialog dlg = ProgressDialog.show(QuickExit.this, "",
		getString(R.string.creating_statusbar_shortcuts_msg), true, false);
	new Thread() {
	    public void run() {
		final Context context = QuickExit.this;
		// The configured list is comma-separated; for "a,,b", entry 1 is empty and skipped, so "a"
		// gets id 1 and "b" gets id 3, because i still advances.
		String[] actions = pref.notificationActions.split(",");

		for (int i = 0; i < actions.length; i++) {
		    String s = actions[i];
		    if (s != null && !s.equals("")) {
			SettingActionData actInfo = Prefs.getSettingActionData(context, s);
			// Keys with no matching action data are skipped and produce no notification.
			if (actInfo != null) {
			    String title = actInfo.getTranslatedTitle(context);
			    String detailText = actInfo.getTranslatedDetailText(context);
			    int icon = actInfo.icon;
			    Intent it = actInfo.getIntent(context);

			    // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this intent's
			    // extras instead of keeping the old ones.
			    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, it,
				    PendingIntent.FLAG_UPDATE_CURRENT);

			    Notification nof = new Notification();

			    nof.tickerText = title;
			    // Together these flags keep the shortcut out of "clear all" and place it among
			    // ongoing notifications.
			    nof.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
			    RemoteViews rm = new RemoteViews(context.getPackageName(), R.layout.customnotification);
			    rm.setImageViewResource(R.id.imgIcon, icon);
			    rm.setTextViewText(R.id.txtTitle, title);
			    rm.setTextViewText(R.id.txtText, detailText);

			    SharedPreferences sPrefs = Prefs.getSharedPreferences(QuickExit.this);

			    // The resource id R.color.black doubles as the "not set" default; only a stored
			    // color that differs from it is applied, and otherwise the layout's own text color
			    // stays.
			    int tcolor = sPrefs.getInt("scTextColor", R.color.black);
			    if (tcolor != R.color.black) {
				rm.setTextColor(R.id.txtTitle, tcolor);
			    }
			    int dtcolor = sPrefs.getInt("scDTextColor", R.color.black);
			    if (dtcolor != R.color.black) {
				rm.setTextColor(R.id.txtText, dtcolor);
			    }

			    Calendar c = Calendar.getInstance();
			    // Keeps the current month, day and time but moves the year to 2999, giving the
			    // notification a far-future timestamp.
			    c.set(2999, c.get(Calendar.MONTH), c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY), c
				    .get(Calendar.MINUTE), c.get(Calendar.SECOND));
			    nof.when = c.getTimeInMillis();
			    // With status bar icons hidden, the icon field gets -1 in place of the action's
			    // icon, while the expanded view still shows the icon through the RemoteViews.
			    nof.icon = mPrefData.hideStatusBarIcons ? -1 : icon;

			    nof.contentView = rm;
			    nof.contentIntent = contentIntent;

			    mNotificationManager.notify(MAIN_NOTIFICATION_UNIQUE_ID + i, nof);
			}
		    }
		}
		// The progress dialog closes and the activity finishes only after the loop has posted
		// every shortcut.
		dlg.dismiss();
		finish();

	    };
	}.start();

    }
}
