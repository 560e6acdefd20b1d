/*
 * Passes the camera-button broadcast on to CameraButtonReceiverService with its result code. It
 * then aborts the broadcast, so for an ordered broadcast no later receiver gets it.
 */
package com.pelnevio.smartbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CameraButtonClickedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		intent.setClass(context, CameraButtonReceiverService.class);
		intent.putExtra("result", getResultCode());
		CameraButtonReceiverService.beginStartingService(context, intent);
		this.abortBroadcast();

	}

}
