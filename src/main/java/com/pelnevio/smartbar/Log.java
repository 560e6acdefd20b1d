/*
 * Sends info, error and warning messages to the Android log under one fixed tag, only while
 * DEBUG_MODE is set.
 */
package com.pelnevio.smartbar;

public class Log {
	private static String TAG = "com.pelnevio.smartbar";
	private static boolean DEBUG_MODE = true;
	
	public static void writeInfo(String msg){
		if (DEBUG_MODE)
			android.util.Log.i(TAG, msg);
	}
	
	public static void writeError(String msg){
		if (DEBUG_MODE)
			android.util.Log.e(TAG, msg);
	}
	
	public static void writeWarning(String msg){
		if (DEBUG_MODE)
			android.util.Log.w(TAG, msg);
	}
}
