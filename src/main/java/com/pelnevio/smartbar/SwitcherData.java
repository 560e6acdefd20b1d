/*
 * Describes one quick-setting toggle by type, icon, name, position and visibility. It maps the
 * type to a label, a settings screen intent, a read of the current state and a write of a new
 * state. getCurrentStatus and setStatus switch on the Types constants and go through
 * Settings.System or Secure, system services and reflection on platform methods. Many failures are
 * printed and become -1 on reads or are ignored on writes. The brightness and volume writes cast
 * the context to Activity, so those types need an Activity context.
 */
package com.pelnevio.smartbar;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.List;

public class SwitcherData {
	/**
	 * This is both the level a full-brightness step wraps to and the fallback for out-of-range
	 * values in setBrightness.
	 */
	public static final int MIN_BRIGHTNESS = 20;
	
	int _id;
	
	int type = Types.TYPE_WIFI;
	int icon;

	String name;
	int position = 0;
	boolean isVisible = true;
	
	/**
	 * The ids 0 to 11 drive every switch below, so each new type needs a case in each switch and a
	 * distinct value.
	 */
	public static class Types {
		static final int TYPE_WIFI = 0;
		static final int TYPE_GPS = 1;
		static final int TYPE_BLUETOOTH = 2;
		static final int TYPE_BRIGHTNESS = 3;
		static final int TYPE_3G2G = 4;
		static final int TYPE_APN = 5;
		static final int TYPE_SYNC = 6;
		static final int TYPE_ROTATE = 7;
		static final int TYPE_LOCK = 8;
		static final int TYPE_VOLUME = 9;
		static final int TYPE_AIRPLANE = 10;
		static final int TYPE_TIMEOUT = 11;
	}
	
	/**
	 * Every Types constant maps to a string resource, so name is returned only when type holds
	 * some other value.
	 */
	public String getDisplayText(Context context) {
		switch (type) {
			case Types.TYPE_BLUETOOTH: 
				return context.getString(R.string.bluetooth);
			case Types.TYPE_BRIGHTNESS: 
				return context.getString(R.string.brightness);
			case Types.TYPE_3G2G: 
				return context.getString(R.string.switch_3g_2g);
			case Types.TYPE_APN: 
				return context.getString(R.string.mobile_data_network);
			case Types.TYPE_GPS: 
				return context.getString(R.string.gps);
			case Types.TYPE_ROTATE: 
				return context.getString(R.string.auto_rotate);
			case Types.TYPE_SYNC: 
				return context.getString(R.string.auto_sync);
			case Types.TYPE_LOCK: 
				return context.getString(R.string.lock_pattern);
			case Types.TYPE_WIFI: 
				return context.getString(R.string.wifi);
			case Types.TYPE_AIRPLANE:
				return context.getString(R.string.airplane_mode);
			case Types.TYPE_VOLUME:
				return context.getString(R.string.volumes);
			case Types.TYPE_TIMEOUT:
				return context.getString(R.string.screen_timeout);
		}
		return name;
	}
	
	/**
	 * The GPS and lock types share the security screen. Brightness, volume and timeout open this
	 * app's own activities without the exclude-from-recents flag. A type outside Types returns
	 * null.
	 */
	public Intent getIntent(Context context) {
		Intent it = null;
		switch (this.type) {
		case SwitcherData.Types.TYPE_BLUETOOTH: 
			it = Utils.getShortcutIntent(context, "com.android.settings", "com.android.settings.bluetooth.BluetoothSettings");
			it.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			return it;
		case SwitcherData.Types.TYPE_BRIGHTNESS:
			it = new Intent(context, AdjustBrightness.class);
			return it;
		case SwitcherData.Types.TYPE_3G2G:
			it = Utils.getShortcutIntent(context, "com.android.phone", "com.android.phone.Settings");
			it.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			return it;
		case SwitcherData.Types.TYPE_APN:
			it = Utils.getShortcutIntent(context, "com.android.settings", "com.android.settings.ApnSettings");
			it.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			return it;
		case SwitcherData.Types.TYPE_GPS: 
		case SwitcherData.Types.TYPE_LOCK: 
			it = Utils.getShortcutIntent(context, "com.android.settings", "com.android.settings.SecuritySettings");
			it.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			return it;
		case SwitcherData.Types.TYPE_ROTATE: 
			it = Utils.getShortcutIntent(context, "com.android.settings", "com.android.settings.SoundAndDisplaySettings");
			it.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			return it;
		case SwitcherData.Types.TYPE_SYNC: 
			it = Utils.getShortcutIntent(context, "com.android.providers.subscribedfeeds", "com.android.settings.ManageAccountsSettings");
			it.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			return it;
		case SwitcherData.Types.TYPE_WIFI: 
			it = Utils.getShortcutIntent(context, "com.android.settings", "com.android.settings.wifi.WifiSettings");
			it.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			return it;
		case SwitcherData.Types.TYPE_AIRPLANE:
			it = Utils.getShortcutIntent(context, "com.android.settings", "com.android.settings.WirelessSettings");
			it.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			return it;
		case SwitcherData.Types.TYPE_VOLUME:
			it = new Intent(context, AdjustVolume.class);
			return it;
		case SwitcherData.Types.TYPE_TIMEOUT:
			it = new Intent(context, SetScreenTimeout.class);
			return it;
		}
		return it;
	}
	
	/**
	 * Returns 1 or 0 for on or off, and -1 when a read fails. Brightness gives 0 in auto mode,
	 * otherwise the manual level from 0 to 255. Timeout gives the raw value in ms, which is
	 * negative after setStatus turns it off. 3G2G and volume always report 1, and unknown types
	 * report 0.
	 */
	public long getCurrentStatus(Context context) {
		ContentResolver resolver = context.getContentResolver();
		try {
			switch (type) {
				case (Types.TYPE_APN):
					try {
						TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
						int state = tm.getDataState();
						// Any state other than DATA_DISCONNECTED, such as connecting, counts as
						// on.
						return state == TelephonyManager.DATA_DISCONNECTED ? 0 : 1;
						
					} catch (Exception e) {
						e.printStackTrace();
						return -1;
					}
				case (Types.TYPE_BRIGHTNESS):
					boolean isAutoMode = isAutoBrightnessMode(context);
					return (isAutoMode ? 0 : Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
				case (Types.TYPE_WIFI):
					WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					boolean wo = wm.isWifiEnabled();
					return wo ? 1 : 0;
				case (Types.TYPE_GPS):
					try {
						// The method is static, so invoke gets a null receiver and the gps
						// provider name.
						Method isGPSEnabledMethod = Settings.Secure.class.getMethod("isLocationProviderEnabled", new Class[] {ContentResolver.class, String.class});
						boolean on = (Boolean) isGPSEnabledMethod.invoke(null, resolver, "gps");
						
						return on ? 1 : 0;
					} catch (Exception e) {
						e.printStackTrace();
						return -1;
					}
				case (Types.TYPE_ROTATE):
					return Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION);
				case (Types.TYPE_BLUETOOTH):
					return Settings.Secure.getInt(resolver, Settings.Secure.BLUETOOTH_ON);
				case (Types.TYPE_LOCK):
					return Settings.System.getInt(resolver, Settings.System.LOCK_PATTERN_ENABLED);
				case (Types.TYPE_SYNC):
					try {
						Class<?> resolverClazz = Class.forName("android.content.ContentResolver");
						Method getAutoSyncMethod = resolverClazz.getMethod("getMasterSyncAutomatically");
						boolean sync = (Boolean) getAutoSyncMethod.invoke(null);
						return sync ? 1 : 0;
					} catch (Exception e) {
						e.printStackTrace();
						return -1;
					}
				case (Types.TYPE_3G2G):
					return 1;
				case (Types.TYPE_VOLUME):
					return 1;
				case (Types.TYPE_AIRPLANE):
					return (Settings.System.getInt(resolver, Settings.System.AIRPLANE_MODE_ON));
				case (Types.TYPE_TIMEOUT):
					return (Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT));
				
					
			}
			
		} catch (SettingNotFoundException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
		
	}
	
	public void setStatus(Context context, boolean isOn) {
		try {
			ContentResolver resolver = context.getContentResolver();
			switch (type) {
				case (Types.TYPE_APN):
					try {
						// This reflection chain gets the phone binder, wraps it through
						// ITelephony's nested class via asInterface, and calls enable or disable
						// data connectivity. It takes the first public member class as that
						// wrapper.
						Class<?> smClazz = Class.forName("android.os.ServiceManager");
						Method checkServiceMethod = smClazz.getMethod("getService", String.class);
						IBinder binder = (IBinder) checkServiceMethod.invoke(null, "phone");
						
						Class<?> wphoneClazz = Class.forName("com.android.internal.telephony.ITelephony");
						
						Class<?> stubClazz = wphoneClazz.getClasses()[0];
						Method getPhoneInterfaceMethod = stubClazz.getDeclaredMethod("asInterface", IBinder.class);
						
						Object iphone = getPhoneInterfaceMethod.invoke(null, binder);
						
						Method enableAPNMethod = wphoneClazz.getMethod(isOn ? "enableDataConnectivity" : "disableDataConnectivity");
						enableAPNMethod.invoke(iphone);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					break;
				case (Types.TYPE_BRIGHTNESS):
					try {
						int current = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
						// step up by 85, wrapping from full brightness back to the minimum
						int val = current == MIN_BRIGHTNESS ? 0 : current;
						// Worked steps: 20 becomes 0+85 = 85, then 170, then 255. From 200, 285 is
						// capped to 255. From 255, 340 wraps to 20. If the setting is missing,
						// getInt throws and nothing changes.
						val += 85;
						if (current < 255 && val > 255) {
							val = 255;
						} else if (current >= 255 && val > 255) {
							val = MIN_BRIGHTNESS;
						}
						Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, val);
						Activity act = (Activity) context;
						WindowManager.LayoutParams lp = act.getWindow().getAttributes();
						// screenBrightness takes 0 to 1, so the level is divided by 255; for
						// example, 170 gives about 0.67.
						lp.screenBrightness = val / 255.0f;
						act.getWindow().setAttributes(lp);
						
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
				case (Types.TYPE_WIFI):
					WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					wm.setWifiEnabled(isOn);
					
					// A scan is requested only when turning Wi-Fi on.
					if (isOn)
						wm.startScan();
					break;
				case (Types.TYPE_GPS):
					try {
						Intent itS = new Intent();
						// isOn is not used in this branch; the broadcast carries no target state.
						itS.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
						itS.addCategory(Intent.CATEGORY_ALTERNATIVE);
						itS.setData(Uri.parse("custom:3"));
						context.getApplicationContext().sendBroadcast(itS);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case (Types.TYPE_ROTATE):
					Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, isOn ? 1 : 0);
					break;
				case (Types.TYPE_BLUETOOTH):
					try {
						Class<?> btAdapterClazz = Class.forName("android.bluetooth.BluetoothAdapter");
						Method getDefaultMethod = btAdapterClazz.getMethod("getDefaultAdapter");
						Object btAdapter = getDefaultMethod.invoke(null);
						Method enableMethod = btAdapterClazz.getMethod(isOn ? "enable" : "disable");
						enableMethod.invoke(btAdapter);
					} catch (Exception e) {
						e.printStackTrace();
						try {
							Intent it = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							it.putExtra("state", isOn ? 1 : 0);
							context.startActivity(it);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					break;
				case (Types.TYPE_LOCK):
					try {
						Settings.System.putInt(resolver, Settings.System.LOCK_PATTERN_ENABLED, isOn ? 1 : 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case (Types.TYPE_SYNC):
					try {
						Class<?> resolverClazz = Class.forName("android.content.ContentResolver");
						Method setAutoSyncMethod = resolverClazz.getMethod("setMasterSyncAutomatically", boolean.class);
						setAutoSyncMethod.invoke(null, isOn);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case (Types.TYPE_3G2G):
					// No direct switch is made here; the phone settings screen from getIntent is
					// opened instead.
					context.startActivity(getIntent(context));
					break;
				case (Types.TYPE_TIMEOUT):
					// a negative timeout marks the value as switched off
					long curVal = Settings.System.getLong(resolver, Settings.System.SCREEN_OFF_TIMEOUT);
					// Only the sign changes. 30000 off becomes -30000, and on again becomes 30000.
					// Repeating the same call keeps the sign. A missing setting throws, and the
					// outer catch returns.
					if (isOn) {
						if (curVal < 0) {
							curVal = curVal * -1;
						}
					} else {
						if (curVal >= 0) {
							curVal = curVal * -1;
						}
					}
					Settings.System.putLong(resolver, Settings.System.SCREEN_OFF_TIMEOUT, curVal);
					break;
				case (Types.TYPE_AIRPLANE):
					int state = isOn ? 1 : 0;
					Settings.System.putInt(resolver, Settings.System.AIRPLANE_MODE_ON, state);
					// After the setting is written, the broadcast tells receivers the new mode,
					// with the boolean state as an extra.
					Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
					intent.putExtra("state", isOn);
					context.sendBroadcast(intent);
					break;
				case (Types.TYPE_VOLUME):
					((Activity) context).startActivityForResult(getIntent(context), -1);
					break;
			}
			
		} catch (Exception e) {
			// Steps already done before the failure stay in effect; nothing is rolled back.
			e.printStackTrace();
			return;
		}
	}
	
	/**
	 * Only the brightness type acts. Values outside 0 to 255 fall back to MIN_BRIGHTNESS: 300 and
	 * -5 both give 20, while 0 is kept.
	 */
	public void setBrightness(Context context, int value) {
		 if (type != Types.TYPE_BRIGHTNESS)
			 return;
		 ContentResolver resolver = context.getContentResolver();
		 
		 int val = value;
		 
		 if (val > 255 || val < 0)
			 val = MIN_BRIGHTNESS;
		 
		 Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, val);
		 Activity act = (Activity) context;
		 WindowManager.LayoutParams lp = act.getWindow().getAttributes();
		 lp.screenBrightness = val / 255.0f;
		 act.getWindow().setAttributes(lp);
	 }
	 
	/**
	 * The mode is written for any type. Only auto mode sets the window to -1 so it follows the
	 * system; manual mode leaves the window attribute as it was.
	 */
	public void setBrightnessMode(Context context, boolean auto) {
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, auto ? 1 : 0);
		if (auto) {
			Activity act = (Activity) context;
			WindowManager.LayoutParams lp = act.getWindow().getAttributes();
			lp.screenBrightness = -1.0f; // specify auto mode
			act.getWindow().setAttributes(lp);
		}
	}
	
	/**
	 * A missing setting is treated as manual mode.
	 */
	public boolean isAutoBrightnessMode(Context context) {
		int mode = 0;
		try {
			mode = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
		} catch (SettingNotFoundException e) {
		}
		
		return mode == 1;
	}
	
	/**
	 * Reports support when at least one light sensor is listed, and false on any exception.
	 */
	public static boolean supportAutoBrightness(Context context) {
		 try {
			 SensorManager mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
			List<Sensor> ss = mSensorManager.getSensorList(Sensor.TYPE_LIGHT);
			return ss != null && ss.size() > 0;
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * The value is written as given, including a negative one, and only for the timeout type.
	 */
	public void setTimeout(Context context, long value) {
		if (type == Types.TYPE_TIMEOUT)
			Settings.System.putLong(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, value);
	}
}
