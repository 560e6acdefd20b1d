/*
 * Screen with one slider per audio stream (ringer, notification, voice call, alarm, media) that
 * sets each stream's volume through AudioManager as its slider moves. Each slider runs from 0 to
 * its stream's maximum and starts at the current volume. A checkbox, stored in the system setting
 * notifications_use_ring_volume, links notification volume to the ringer: while it is checked, the
 * notification slider is disabled and follows the ringer slider.
 */
package com.pelnevio.smartbar;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

public class AdjustVolume extends BaseActivity implements
		SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * System setting key, where 1 means notification volume follows the ringer.
	 */
	private static final String NOTIFICATIONS_USE_RING_VOLUME = "notifications_use_ring_volume";
	SwitcherData mSwitcher;
	private CheckBox chkSameAsRinger;
	private SeekBar sldRinger;
	private SeekBar sldNotification;
	private SeekBar sldVoiceCall;
	private SeekBar sldAlarm;
	private SeekBar sldMedia;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Window w = getWindow();		        
        w.requestFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.adjustvolume);
		
		w.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_volume);

		// A null result closes the screen.
		mSwitcher = Prefs.getSwitcherDataByType(this, SwitcherData.Types.TYPE_VOLUME);
		if (mSwitcher == null) {
			finish();
			return;
		}

		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		chkSameAsRinger = (CheckBox) findViewById(R.id.chkSameAsRinger);

		sldRinger = (SeekBar) findViewById(R.id.sldRinger);
		sldRinger.setMax(am.getStreamMaxVolume(AudioManager.STREAM_RING));
		sldRinger.setProgress(am.getStreamVolume(AudioManager.STREAM_RING));
		// Listeners are attached after setProgress, so filling in the current volumes does not
		// write them back or play a sound.
		sldRinger.setOnSeekBarChangeListener(this);

		sldNotification = (SeekBar) findViewById(R.id.sldNotification);
		sldNotification.setMax(am
				.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
		sldNotification.setProgress(am
				.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		sldNotification.setOnSeekBarChangeListener(this);

		sldVoiceCall = (SeekBar) findViewById(R.id.sldVoiceCall);
		sldVoiceCall
				.setMax(am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
		sldVoiceCall.setProgress(am
				.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		sldVoiceCall.setOnSeekBarChangeListener(this);

		sldAlarm = (SeekBar) findViewById(R.id.sldAlarm);
		sldAlarm.setMax(am.getStreamMaxVolume(AudioManager.STREAM_ALARM));
		sldAlarm.setProgress(am.getStreamVolume(AudioManager.STREAM_ALARM));
		sldAlarm.setOnSeekBarChangeListener(this);

		sldMedia = (SeekBar) findViewById(R.id.sldMedia);
		sldMedia.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		sldMedia.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));
		sldMedia.setOnSeekBarChangeListener(this);

		chkSameAsRinger.setOnCheckedChangeListener(this);
		// A missing or unreadable setting counts as 0, which leaves the notification slider
		// independent.
		int samevalue = 0;
		try {
			samevalue = android.provider.Settings.System.getInt(
					getContentResolver(),
					NOTIFICATIONS_USE_RING_VOLUME);
		} catch (Exception e) {
			samevalue = 0;
		}
		// The checkbox listener is already set, so checking the box here also runs
		// onCheckedChanged, which copies the ringer level to the notification slider.
		chkSameAsRinger.setChecked(samevalue != 0);
		sldNotification.setEnabled(samevalue == 0);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		switch (seekBar.getId()) {
		case R.id.sldRinger:
			// FLAG_PLAY_SOUND plays a sound at the new level on each change.
			am.setStreamVolume(AudioManager.STREAM_RING, progress,
					AudioManager.FLAG_PLAY_SOUND);
			if (chkSameAsRinger.isChecked()) {
				// set the same for notification
				sldNotification.setProgress(progress);
			}
			break;
		case R.id.sldNotification:
			int val = progress;
			// While the streams are linked, any move of the notification slider is overridden by
			// the ringer level and the slider is put back, so the two streams stay equal. A ringer
			// move to 5 sets the notification volume to 5 through this case.
			if (chkSameAsRinger.isChecked()) {
				val = sldRinger.getProgress();
				sldNotification.setProgress(val);
			}
			am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, val,
					AudioManager.FLAG_PLAY_SOUND);
			break;
		case R.id.sldVoiceCall:
			am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, progress,
					AudioManager.FLAG_PLAY_SOUND);
			break;
		case R.id.sldMedia:
			am.setStreamVolume(AudioManager.STREAM_MUSIC, progress,
					AudioManager.FLAG_PLAY_SOUND);
			break;
		case R.id.sldAlarm:
			am.setStreamVolume(AudioManager.STREAM_ALARM, progress,
					AudioManager.FLAG_PLAY_SOUND);
			break;
		default:
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecking only frees the slider, and the notification volume keeps its level until the
		// slider is moved.
		sldNotification.setEnabled(!isChecked);
		android.provider.Settings.System.putInt(getContentResolver(),
				NOTIFICATIONS_USE_RING_VOLUME, isChecked ? 1 : 0);
		// When the value differs, this fires onProgressChanged for the notification slider, which
		// sets that stream's volume.
		if (isChecked)
			sldNotification.setProgress(sldRinger.getProgress());
	}
}
