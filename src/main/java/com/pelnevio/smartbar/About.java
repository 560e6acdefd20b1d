/*
 * Shows the app's name with its version on the about layout and, when the help button is pressed,
 * opens the help page through a view intent.
 */
package com.pelnevio.smartbar;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * The Help & About screen: the app's name and version, and a button to the help page.
 */
public class About extends BaseActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		// If looking up the app's own package fails, the error is logged and the label shows
		// nothing after the "v".
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.writeError(e.getMessage());
		}
		((TextView) findViewById(R.id.txtAbout)).setText(getString(R.string.app_name) + " v" + version);
		((Button) findViewById(R.id.btnHelp)).setOnClickListener(this);
	}

	public void onClick(View v) {
		// An ACTION_VIEW intent with an http address hands the page to whichever installed
		// activity handles viewing such addresses.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("http://www.appmaker.example/android/smartbar/help.htm"));
		startActivity(i);
	}
}
