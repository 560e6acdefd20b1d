/*
 * A settings screen for the shortcut colors stored in shared preferences under scTextColor,
 * scDTextColor and scBgColor. onCreate wires the buttons to onClick. onClick reads the three
 * current colors and opens a ColorPickerDialog seeded with the matching one, and the dialog's
 * listener writes the picked color back. The Default button writes black text on white in one
 * commit. The background button is hidden, so the scBgColor picker branch is reached only if that
 * button is made visible again.
 */
package com.pelnevio.smartbar;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class StatusBarShortcutColors extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.statusbar_colors);
		
		((Button)findViewById(R.id.btnTextColor)).setOnClickListener(this);
		((Button)findViewById(R.id.btnDetailTextColor)).setOnClickListener(this);
		
		((Button)findViewById(R.id.btnBackgroundColor)).setVisibility(View.GONE);
		((Button)findViewById(R.id.btnDefault)).setOnClickListener(this);
		
	}

	public void onClick(View v) {
		int id = v.getId();
		SharedPreferences sPrefs = Prefs.getSharedPreferences(this);
		// The application stores black text on white at first start, and the Default button
		// stores the same colors; the resource ids here only serve a key that is missing.
		int cTColor = sPrefs.getInt("scTextColor", R.color.black);
		int cDTColor = sPrefs.getInt("scDTextColor", R.color.black);
		int cBgColor = sPrefs.getInt("scBgColor", R.color.white);
		if (id == R.id.btnTextColor) {
			// The listener runs later, when the dialog reports a color, so it fetches the
			// preferences again instead of reusing sPrefs. commit writes synchronously before
			// returning.
			ColorPickerDialog cp = new ColorPickerDialog(this, new ColorPickerDialog.OnColorChangedListener() {
				
				public void colorChanged(int color) {
					SharedPreferences sPrefs = Prefs.getSharedPreferences(StatusBarShortcutColors.this);
					sPrefs.edit().putInt("scTextColor", color).commit();
				}
			}, cTColor);
			cp.show();
		} else if (id == R.id.btnDetailTextColor) {
			ColorPickerDialog cp = new ColorPickerDialog(this, new ColorPickerDialog.OnColorChangedListener() {
				
				public void colorChanged(int color) {
					SharedPreferences sPrefs = Prefs.getSharedPreferences(StatusBarShortcutColors.this);
					sPrefs.edit().putInt("scDTextColor", color).commit();
				}
			}, cDTColor);
			cp.show();
		} else if (id == R.id.btnBackgroundColor) {
			ColorPickerDialog cp = new ColorPickerDialog(this, new ColorPickerDialog.OnColorChangedListener() {
				
				public void colorChanged(int color) {
					SharedPreferences sPrefs = Prefs.getSharedPreferences(StatusBarShortcutColors.this);
					sPrefs.edit().putInt("scBgColor", color).commit();
				}
			}, cBgColor);
			cp.show();
		} else if (id == R.id.btnDefault) {
			SharedPreferences.Editor edt = sPrefs.edit();
			// getColor turns the resource ids into actual color values, so these are the ints a
			// picker is later seeded with.
			edt.putInt("scBgColor", getResources().getColor(R.color.white));
			edt.putInt("scDTextColor", getResources().getColor(R.color.black));
			edt.putInt("scTextColor", getResources().getColor(R.color.black));
			// All three keys go out in a single commit, so a reader never sees a half-reset set.
			edt.commit();
			
			Toast.makeText(this, R.string.done, Toast.LENGTH_SHORT).show();
		}
	}

}
