/*
 * Hands each package broadcast it receives to PackageChangedReceiverService. It copies the data
 * string, action, replacing flag and current result code into the service intent, so the receiver
 * itself does no package lookups.
 */
package com.pelnevio.smartbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageChangedReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
 	       // Has the form package:<name>; the service strips the prefix before using it.
 	       String pkg = intent.getDataString();
 	       String act = intent.getAction();
 	       boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

 	       Intent svc = new Intent(context, PackageChangedReceiverService.class);
 	       svc.putExtra("result", getResultCode());
 	       svc.putExtra("pkg", pkg);
 	       svc.putExtra("act", act);
 	       svc.putExtra(Intent.EXTRA_REPLACING, replacing);
 	       PackageChangedReceiverService.beginStartingService(context, svc);
 	}
}
