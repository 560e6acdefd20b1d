/*
 * Passes each broadcast it receives on to BootReceiverService by pointing the same intent at that
 * service. It adds the current result code as the "result" extra before starting the service.
 */
package com.pelnevio.smartbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		intent.setClass(context, BootReceiverService.class);
		intent.putExtra("result", getResultCode());
		BootReceiverService.beginStartingService(context, intent);
	}

}
