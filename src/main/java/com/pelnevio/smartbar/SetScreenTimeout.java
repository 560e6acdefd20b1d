/*
 * Edits the screen timeout held by the TYPE_TIMEOUT switcher, in seconds or minutes, with an off
 * checkbox. onCreate loads the current value in milliseconds, where a negative value means off,
 * and splits it into a magnitude and a unit. onClick reverses that conversion, stores the result
 * through setTimeout and broadcasts REFRESH. If no switcher of that type exists, the activity
 * closes at once.
 */
package com.pelnevio.smartbar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

public class SetScreenTimeout extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	private SwitcherData mSwitcher;

	private Spinner cboUnit;
	private EditText txtTimeout;
	private CheckBox chkOff;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Window win = getWindow();
		win.requestFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.setscreentimeout);
		win.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_volume);

		// 11 = screen timeout switcher type
		mSwitcher = Prefs.getSwitcherDataByType(this, SwitcherData.Types.TYPE_TIMEOUT);

		if (mSwitcher == null) {
			finish();
			return;
		}

		cboUnit = (Spinner)findViewById(R.id.cboUnit);
		
		ArrayList<String> items = new ArrayList<String>();
		items.add(getString(R.string.second));
		items.add(getString(R.string.minute));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cboUnit.setAdapter(adapter);
		
		txtTimeout = (EditText)findViewById(R.id.txtTimeout);
		long cVal = mSwitcher.getCurrentStatus(this);
		// Minutes are preferred, and a value under one minute is shown in seconds instead: 120000
		// ms gives 2 minutes (selection 1), while 30000 ms gives 0 minutes and so shows 30 seconds
		// (selection 0).
		long val = cVal / 1000 / 60;
		int selId = 1;
		
		if (Math.abs(val) < 1) {
			val = cVal / 1000;
			selId = 0;
		}
		
		chkOff = (CheckBox)findViewById(R.id.chkOff);
		chkOff.setOnCheckedChangeListener(this);
		// The sign carries the off state, so -120000 ms shows the box checked and "2" minutes;
		// checking the box fires onCheckedChanged, which disables both inputs.
		chkOff.setChecked(val < 0);
					
		txtTimeout.setText(String.valueOf(Math.abs(val)));
		cboUnit.setSelection(selId);
						
		Button btnOk = (Button)findViewById(R.id.btnOk);
		btnOk.setOnClickListener(this);

		Button btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			txtTimeout.setEnabled(false);
			cboUnit.setEnabled(false);
		} else {
			txtTimeout.setEnabled(true);
			cboUnit.setEnabled(true);			
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCancel:
			finish();
			break;
		case R.id.btnOk:
			int c = chkOff.isChecked() ? -1 : 1;			
			int selId = cboUnit.getSelectedItemPosition();
			// An empty or non-numeric entry is not saved; the screen stays open.
			long val;
			try {
				val = Long.parseLong(txtTimeout.getText().toString());
			} catch (NumberFormatException e) {
				break;
			}
			long rVal;
			
			// Converts back to milliseconds and applies the sign: "2" minutes with off checked
			// gives 2*1000*60*-1 = -120000.
			if (selId == 0)
				rVal = val * 1000;
			else
				rVal = val * 1000 * 60;
			
			rVal *= c;			
			mSwitcher.setTimeout(this, rVal);
			Intent result = new Intent("com.pelnevio.smartbar.action.REFRESH");				
			sendBroadcast(result);
			finish();			
			break;
		}		
	}
}
