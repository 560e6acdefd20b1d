package com.pelnevio.smartbar;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Locale;

public class BaseActivity extends Activity {
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createActivity(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Switches the activity and application resources to the language stored in "smartbar_prefs",
	 * only when it differs from the current locale language.
	 */
	public static void createActivity(Activity context) {
		//Загрузка текущих настроек локальзации
		Resources res = context.getResources();
		//Save the current configuration.
		Configuration cfg = res.getConfiguration();
		Locale currentLocale = cfg.locale;
		// Read the selected language from the preferences
		SharedPreferences mPrefs = context.getSharedPreferences("smartbar_prefs", 0);
		String selLang = mPrefs.getString("selectedLanguage", Languages.DEFAULT_LANG_ID.toString());
		// Define (new = sel) language only if it's changed
		if (!selLang.equals(currentLocale.getLanguage())) {
			//Load and set new configuration
			Locale locale = new Locale(selLang);
			cfg.locale = locale;
			// The application resources are updated too, so strings loaded through the application
			// context use the same language.
			res.updateConfiguration(cfg, res.getDisplayMetrics());
			//Apply the same locale to the application resources
			Resources appRes = context.getApplicationContext().getResources();
			cfg = appRes.getConfiguration();
			cfg.locale = locale;
			appRes.updateConfiguration(cfg, appRes.getDisplayMetrics());			
		}		
	}	

}
