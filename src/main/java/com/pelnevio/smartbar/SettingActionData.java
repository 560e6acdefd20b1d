package com.pelnevio.smartbar;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;

/**
 * Describes one configurable quick action: its action code, its display fields and how it turns
 * into an Intent. The MODE_ strings are the codes compared in getIntent and TranslatedAction.
 * TranslatedAction maps a code to a localized title and detail text, and can look a code back up
 * from that title. getIntent builds the Intent that carries out the action, opening a dedicated
 * screen for some codes and sending the rest to QuickExit.
 */
public class SettingActionData {

	public int icon;
	public int _id = 0;
	public int displayPosition = 0;
	public String actionName;
	public int settingId;
	public String title;
	public String detailText;

	/**
	 * Action codes, matched with equals against actionName; MODE_BACK's code is also used directly
	 * as its displayed title.
	 */
	public static String MODE_EXIT = "Quick exit";
	public static String MODE_MINIMIZE = "Quick switch";
	public static String MODE_RECENT_APPS = "Show recent Apps";
	public static String MODE_EXIT_ALL_BUT_THIS = "End all but this";
	public static String MODE_HOME = "Go home";
	public static String MODE_EXIT_ALL = "End all running apps";
	public static String MODE_SHOW_CONTEXT_MENU = "Show main menu";
	public static String MODE_SHOW_ACTIVITY = "Show favorite apps";
	/**
	 * Older spelling of MODE_SHOW_ACTIVITY. It still translates to the same title, but it is not
	 * in DEFINED_ACTIONS, and getIntent sends it to QuickExit rather than to the favourites grid.
	 */
	public static String MODE_SHOW_ACTIVITY_OLD = "Show favourite apps";
	public static String MODE_SHOW_ALL_APPS = "Application Manager";
	public static String MODE_TASK_MAN = "Task Manager";
	public static String MODE_SEARCH = "Search";
	public static String MODE_BACK = "Go back";
	public static String MODE_SWITCHERS = "Quick settings";

	/**
	 * Both translated getters build a new TranslatedAction on each call, so an unknown actionName
	 * yields the fallback text rather than null.
	 */
	public String getTranslatedTitle(Context context) {
		return TranslatedAction.setAction(context, actionName).text;
	}

	public String getTranslatedDetailText(Context context) {
		return TranslatedAction.setAction(context, actionName).detailText;
	}
	
	/**
	 * The thirteen selectable codes, in the order they are listed.
	 */
	public static String[] DEFINED_ACTIONS = { MODE_SHOW_CONTEXT_MENU, MODE_EXIT, MODE_EXIT_ALL_BUT_THIS,
		MODE_EXIT_ALL, MODE_MINIMIZE, MODE_RECENT_APPS, MODE_SHOW_ACTIVITY, MODE_SHOW_ALL_APPS, MODE_TASK_MAN, MODE_HOME, MODE_SEARCH, MODE_BACK, MODE_SWITCHERS };

	/**
	 * SEARCH_ACTIONS and CAMERA_ACTIONS hold the same ten codes: DEFINED_ACTIONS without Go home,
	 * Search and Go back.
	 */
	public static String[] SEARCH_ACTIONS = { MODE_SHOW_CONTEXT_MENU, MODE_EXIT, MODE_EXIT_ALL_BUT_THIS,
		MODE_EXIT_ALL, MODE_MINIMIZE, MODE_RECENT_APPS, MODE_SHOW_ACTIVITY, MODE_SHOW_ALL_APPS, MODE_TASK_MAN, MODE_SWITCHERS };

	public static String[] CAMERA_ACTIONS = { MODE_SHOW_CONTEXT_MENU, MODE_EXIT, MODE_EXIT_ALL_BUT_THIS,
		MODE_EXIT_ALL, MODE_MINIMIZE, MODE_RECENT_APPS, MODE_SHOW_ACTIVITY, MODE_SHOW_ALL_APPS, MODE_TASK_MAN, MODE_SWITCHERS };

	public Intent getIntent(Context context) {
		
		boolean isActivity = false;
		// The context counts as an activity only when its class directly extends Activity or
		// ListActivity; a deeper subclass or a non-activity context does not count, and the
		// dedicated-screen branches then add FLAG_ACTIVITY_NEW_TASK. actionName must be non-null,
		// since equals is called on it.
		Class<?> superClass = context.getClass().getSuperclass();
		
		if (superClass.equals(Activity.class) || superClass.equals(ListActivity.class))
			isActivity = true;

		// Default intent, kept only for codes with no branch below, such as Quick exit, Quick
		// switch, Search and Go back; it carries the code both as the action extra and as the
		// Intent action.
		Intent it = new Intent(context, QuickExit.class);		

		// Quick action intents always start as a new task
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		it.putExtra("action", actionName);
		it.setAction(actionName);

		if (actionName.equals(SettingActionData.MODE_RECENT_APPS)) {
			// Each branch replaces the default intent, so its NEW_TASK flag and action extra do
			// not carry over.
			it = Utils.getRecentAppsIntent(context, true);

			if (!isActivity)
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			return it;

		} else if (actionName.equals(SettingActionData.MODE_SHOW_ACTIVITY)) {
			it = new Intent(context, GridFavouristApps.class);
			it.setPackage(context.getPackageName());

			if (!isActivity)
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			return it;

		} else if (actionName.equals(SettingActionData.MODE_SHOW_ALL_APPS)) {
			it = new Intent(context, AllApps.class);
			it.setPackage(context.getPackageName());

			if (!isActivity)
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			return it;

		} else if (actionName.equals(SettingActionData.MODE_TASK_MAN)) {
			it = new Intent(context, TaskManager.class);
			it.setPackage(context.getPackageName());

			if (!isActivity)
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			return it;

		} else if (actionName.equals(SettingActionData.MODE_SHOW_CONTEXT_MENU)) {
			it = new Intent(context, MainMenu.class);

			if (!isActivity)
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			return it;

		} else if (actionName.equals(SettingActionData.MODE_SWITCHERS)) {
			it = new Intent(context, AllSettings.class);

			if (!isActivity)
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			return it;

		} else if (actionName.equals(SettingActionData.MODE_HOME)) {
			it = Utils.getHomeIntent(true);

			if (!isActivity)
				it.setFlags(it.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);

			return it;

		} else {
			return it;
		}
	}

	/**
	 * Pairs an action code with its localized title and detail text; instances are created only
	 * through setAction.
	 */
	public static class TranslatedAction {
		private TranslatedAction() {}
		
		public String code;
		public String text;
		public String detailText;

		/**
		 * For Go home, the detail text is the "click here to" string followed by the lowercased Go
		 * home title. Codes without a branch get fixed fallback text, and a null code throws on
		 * equals.
		 */
		public static TranslatedAction setAction(Context context, String code) {
			TranslatedAction act = new TranslatedAction();
			act.code = code;

			if (code.equals(SettingActionData.MODE_EXIT)) {
				act.text = context.getString(R.string.quick_exit);
				act.detailText = context.getString(R.string.click_here_to_exit_current_app);
			} else if (code.equals(SettingActionData.MODE_EXIT_ALL)) {
				act.text = context.getString(R.string.end_all_tasks);
				act.detailText = context.getString(R.string.click_here_to_) + act.text.toLowerCase();
			} else if (code.equals(SettingActionData.MODE_EXIT_ALL_BUT_THIS)) {
				act.text = context.getString(R.string.end_all_tasks_but_current_one);
				act.detailText = context.getString(R.string.click_here_to_) + act.text.toLowerCase();
			} else if (code.equals(SettingActionData.MODE_HOME)) {
				act.text = context.getString(R.string.go_home);
				act.detailText = context.getString(R.string.click_here_to_) + act.text.toLowerCase();
			} else if (code.equals(SettingActionData.MODE_MINIMIZE)) {
				act.text = context.getString(R.string.quick_switch);
				act.detailText = context.getString(R.string.click_here_to_) + act.text.toLowerCase();
			} else if (code.equals(SettingActionData.MODE_RECENT_APPS)) {
				act.text = context.getString(R.string.show_recent_apps);
				act.detailText = context.getString(R.string.click_here_to_) + act.text.toLowerCase();
			} else if (code.equals(SettingActionData.MODE_SEARCH)) {
				act.text = context.getString(R.string.search);
				act.detailText = context.getString(R.string.click_here_to_) + act.text.toLowerCase();

			} else if (code.equals(SettingActionData.MODE_BACK)) {
				act.text = SettingActionData.MODE_BACK;
				act.detailText = context.getString(R.string.click_here_to_) + act.text.toLowerCase();
			} else if (code.equals(SettingActionData.MODE_SHOW_ACTIVITY)) {
				act.text = context.getString(R.string.show_favorite_apps);
				act.detailText = context.getString(R.string.click_here_to_) + act.text.toLowerCase();
			} else if (code.equals(SettingActionData.MODE_SHOW_ACTIVITY_OLD)) {
				act.text = context.getString(R.string.show_favorite_apps);
				act.detailText = context.getString(R.string.click_here_to_) + act.text.toLowerCase();
			} else if (code.equals(SettingActionData.MODE_SHOW_ALL_APPS)) {
				act.text = context.getString(R.string.app_man);
				// For Application Manager and the main menu, the detail text is "click here to"
				// plus the lowercased "launch" string, a space and the title, with the title left
				// in its own case.
				act.detailText = context.getString(R.string.click_here_to_) + context.getString(R.string.launch).toLowerCase() + " " + act.text;
			} else if (code.equals(SettingActionData.MODE_SHOW_CONTEXT_MENU)) {
				act.text = context.getString(R.string.show_smartbar_main_menu);
				act.detailText = context.getString(R.string.click_here_to_) + context.getString(R.string.launch).toLowerCase() + " " + act.text;
			} else if (code.equals(SettingActionData.MODE_SWITCHERS)) {
				act.text = context.getString(R.string.quick_settings);
				act.detailText = context.getString(R.string.click_here_to_) + act.text.toLowerCase();
			} else if (code.equals(SettingActionData.MODE_TASK_MAN)) {
				act.text = context.getString(R.string.task_man);
				act.detailText = context.getString(R.string.click_here_to_) + context.getString(R.string.launch) + " " + act.text;

			} else {
				// Unknow action
				act.text = "Unknow";
				act.detailText = "None";
			}

			return act;
		}

		/**
		 * Reverse lookup from a displayed title to a code. It translates each code in array order
		 * and returns the first whose title exactly equals translatedText, or null when none
		 * match. MODE_SHOW_ACTIVITY and MODE_SHOW_ACTIVITY_OLD share a title, so an array holding
		 * both resolves to whichever comes first.
		 */
		public static TranslatedAction getActionFromCodes(Context context, String translatedText, String[] codes) {
			TranslatedAction act = null;

			for (String code : codes) {
				TranslatedAction tmp = TranslatedAction.setAction(context, code);

				if (tmp.text.equals(translatedText)) { 
					act = tmp;
					break;
				}
			}

			return act;
		}
	}
}
