/*
 * Runs once per process start and prepares app-wide settings before any screen reads them. It sets
 * Languages.DEFAULT_LANG_ID from the device locale, then opens the private smartbar_prefs file.
 * There it writes a default for each listed key that has no stored value, so later reads find
 * every key present while stored user choices are never overwritten.
 */
package com.pelnevio.smartbar;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class SmartBarApplication extends Application {

	private SharedPreferences mSharedPrefs;

	public static final String SHARED_PREFS_NAME = "smartbar_prefs";

	// Shared prefs modes
	public static final int PREFS_MODE = Context.MODE_PRIVATE;

	public static final String RESET_APN_AT_BOOT = "resetApnAtBoot";
	public static final String SELECTED_LANG = "selectedLanguage";
	public static final String HIDDEN_COMPONENT_PASSWORD = "hiddenComponentsPassword";
	public static final String ENABLE_WARNINGS = "enableWarnings";
	public static final String ENABLE_TIPS = "enableTips";
	public static final String SC_BG_COLOR = "scBgColor";
	public static final String SC_TEXT_COLOR = "scTextColor";
	public static final String SC_DTEXT_COLOR = "scDTextColor";

	public static String DEFAULT_HIDDEN_COMPONENT_PASSWORD = "smartbar";

	public void onCreate() {
		super.onCreate();				
				
		// A device language listed in Languages.LANGUAGE_IDS is used as is; any other falls back
		// to ENGLISH_LANG_ID.
		String cLang = getDeviceCurrentLocale(this).getLanguage();
		Languages.DEFAULT_LANG_ID = cLang;
		
		boolean isExitst = false;
		
		for (CharSequence lang : Languages.LANGUAGE_IDS)
			if (lang.equals(cLang)) {
				isExitst = true;
				break;
			}
		
		if (!isExitst)
			Languages.DEFAULT_LANG_ID = Languages.ENGLISH_LANG_ID;	

		mSharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, PREFS_MODE);
		SharedPreferences.Editor editor = mSharedPrefs.edit();
		
		if (!mSharedPrefs.contains(RESET_APN_AT_BOOT))
			editor.putBoolean(RESET_APN_AT_BOOT, true);
		
		// The language is stored only on the first run; a later locale change updates
		// DEFAULT_LANG_ID but not this key.
		if (!mSharedPrefs.contains(SELECTED_LANG))
			editor.putString(SELECTED_LANG, Languages.DEFAULT_LANG_ID.toString());
		
		if (!mSharedPrefs.contains(HIDDEN_COMPONENT_PASSWORD))
			editor.putString(HIDDEN_COMPONENT_PASSWORD, DEFAULT_HIDDEN_COMPONENT_PASSWORD);
		
		if (!mSharedPrefs.contains(ENABLE_WARNINGS))
			editor.putBoolean(ENABLE_WARNINGS, true);
		
		if (!mSharedPrefs.contains(ENABLE_TIPS))
			editor.putBoolean(ENABLE_TIPS, true);
		
		if (!mSharedPrefs.contains(SC_TEXT_COLOR))
			editor.putInt(SC_TEXT_COLOR, getResources().getColor(R.color.black));
		
		if (!mSharedPrefs.contains(SC_DTEXT_COLOR))
			editor.putInt(SC_DTEXT_COLOR, getResources().getColor(R.color.black));
		
		if (!mSharedPrefs.contains(SC_BG_COLOR))
			editor.putInt(SC_BG_COLOR, getResources().getColor(R.color.white));
		
		// Commit changes
		editor.commit();
	}

	
	/**
	 * Get device current locale
	 * 
	 * @return current locale
	 */
	public static Locale getDeviceCurrentLocale(Context context)
	{
		// Returns the process default locale, which Android derives from the device's language
		// setting.
		return Locale.getDefault();
	}
	
}
