/*
 * Reads and sets the device's APN switch through a TYPE_APN SwitcherData and keeps a copy of that
 * state in Prefs, which can drift from the device. The fix methods copy the device state into
 * Prefs, and canFixDbState tells callers when that copy is both possible and needed.
 */
package com.pelnevio.smartbar;

import android.content.Context;

public class APNController {
	public static boolean getDeviceAPNState(Context ctx)
	{
		SwitcherData sw = new SwitcherData();
		sw.type = SwitcherData.Types.TYPE_APN;
		// Any nonzero status counts as on.
		return sw.getCurrentStatus(ctx) != 0L;
	}
	
	public static boolean getDbAPNState(Context ctx)
	{
		return Prefs.getAPNState(ctx);
	}

	public static void setAPNState(Context ctx, boolean on) {
		SwitcherData sw = new SwitcherData();
		sw.type = SwitcherData.Types.TYPE_APN;
		sw.setStatus(ctx, on);
		// The device is set first and the stored flag second, so both hold the same value after
		// the call.
		Prefs.setAPNState(ctx, on);
	}
	
	public static void fixWrongDbValue(Context ctx)
	{
		// Wifi and airplane mode hide the real APN state, so switch them off first
		SwitcherData sw = new SwitcherData();
		sw.type = SwitcherData.Types.TYPE_WIFI;
		boolean bWifiOn = sw.getCurrentStatus(ctx) != 0L;
		if (bWifiOn) // switch off WIFI now to correct APN state
		{
			sw.setStatus(ctx, false);			
		}
		
		sw.type = SwitcherData.Types.TYPE_AIRPLANE;
		boolean bAirPlaneOn = sw.getCurrentStatus(ctx) != 0L;
		if (bAirPlaneOn) // switch off airplane mode now to correct APN state
		{
			sw.setStatus(ctx, false);			
		}

		// Wifi and airplane mode are not switched back on afterwards.
		boolean state = getDeviceAPNState(ctx);
		Prefs.setAPNState(ctx, state);
	}	
	
	public static void forceFixWrongDbValue(Context ctx)
	{
		boolean state = getDeviceAPNState(ctx);
		Prefs.setAPNState(ctx, state);		
	}
	
	public static boolean isWifiOn(Context ctx) {
		SwitcherData sw = new SwitcherData();
		sw.type = SwitcherData.Types.TYPE_WIFI;
		return sw.getCurrentStatus(ctx) != 0L;
	}
	
	public static boolean isAirplaneModeOn(Context ctx) {
		SwitcherData sw = new SwitcherData();
		sw.type = SwitcherData.Types.TYPE_AIRPLANE;
		return sw.getCurrentStatus(ctx) != 0L;
	}
	
	public static boolean canFixDbState(Context ctx)
	{
		if (isWifiOn(ctx))
			return false;
		if (isAirplaneModeOn(ctx))
			return false;
		// True only when both radios are off and the two flags differ, for example stored on while
		// the device reports off.
		return getDbAPNState(ctx) != getDeviceAPNState(ctx);		
	}	
}
