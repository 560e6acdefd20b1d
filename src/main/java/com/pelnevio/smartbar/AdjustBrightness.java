/*
 * Screen that lets the user set display brightness with a slider or hand it to automatic mode,
 * applying each change at once through the TYPE_BRIGHTNESS SwitcherData from Prefs. The slider
 * holds brightness minus SwitcherData.MIN_BRIGHTNESS, and checking the auto box disables it.
 */
package com.pelnevio.smartbar;

import android.os.Bundle;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

public class AdjustBrightness extends BaseActivity implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
	private SwitcherData mSwitcher;
	private SeekBar mSeekBar;
	private CheckBox mChkAuto;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        Window w = getWindow();		        
        w.requestFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.adjustbrightness);
		
		w.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_brightness);
		
		mSwitcher = Prefs.getSwitcherDataByType(this, SwitcherData.Types.TYPE_BRIGHTNESS);
		if (mSwitcher == null) {
			finish();
			return;
		}
		
		mSeekBar = (SeekBar)findViewById(R.id.slider);
		mChkAuto = (CheckBox)findViewById(R.id.chkAuto);
		
		mChkAuto.setEnabled(SwitcherData.supportAutoBrightness(this));
		// The listener is attached before setChecked, so a stored auto mode runs onCheckedChanged
		// and disables the slider, which is why mSeekBar must already be assigned.
		mChkAuto.setOnCheckedChangeListener(this);
		mChkAuto.setChecked(mSwitcher.isAutoBrightnessMode(this));
		
		int currentVal = (int)mSwitcher.getCurrentStatus(this);
		
		// slider covers brightness 20..255
		mSeekBar.setMax(235);
		mSeekBar.setProgress(currentVal - SwitcherData.MIN_BRIGHTNESS);		
		// Registered after setProgress, so loading the current value does not write it back; with
		// the range above, a reading of 100 gives progress 80.
		mSeekBar.setOnSeekBarChangeListener(this);
	}
	

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (!mChkAuto.isChecked())		
			mSwitcher.setBrightness(this, progress + SwitcherData.MIN_BRIGHTNESS);		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onCheckedChanged(CompoundButton chk, boolean value) {
		
		mSeekBar.setEnabled(!value);
		
		mSwitcher.setBrightnessMode(this, value);
		
		// Leaving auto mode reapplies the slider's value, because nothing was written while the
		// box was checked.
		if (!value) {
			int progress = mSeekBar.getProgress();
			mSwitcher.setBrightness(this, progress + SwitcherData.MIN_BRIGHTNESS);
		}
	}
}
