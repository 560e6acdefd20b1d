/*
 * Handles package add and remove events on a background HandlerThread. onStart queues each start
 * intent as a message tagged with its startId, and ServiceHandler processes those messages one at
 * a time on that thread. For an added package other than this app, getAppData builds an AppData by
 * probing, in order, for a launcher activity, an app widget receiver, an input method service and
 * finally any non-system package. The result is stored through Prefs and the event is rebroadcast.
 * For a removal, Prefs is updated and the event is rebroadcast only when the removal is not part
 * of a replace. Every handled message ends with stopSelfResult for its own startId.
 */
package com.pelnevio.smartbar;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.util.List;

public class PackageChangedReceiverService extends Service {

    /**
     * Looper of the background thread; quitting it in onDestroy ends that thread.
     */
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    /**
     * Application context captured in onCreate and used from the handler thread for package
     * lookups, Prefs and broadcasts.
     */
    private Context context;

    @Override
    public void onCreate() {
    	String bgThreadName = getPackageName() + PackageChangedReceiverService.class.getName();
        // Background-priority thread; queued events are handled there in arrival order, one at a
        // time.
        HandlerThread thread = new HandlerThread(bgThreadName,android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        context=getApplicationContext();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }
    
    /**
     * The default onStartCommand calls this deprecated hook; startId rides in arg1 so the handler
     * can request a stop for exactly this start.
     */
    @SuppressWarnings("deprecation")
	@Override
    public void onStart(Intent intent, int startId) {
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
    }

    @Override
    public void onDestroy() {
        mServiceLooper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

	private void sendBroadcast(Context context, String pkg, String what) {
		Intent sen = new Intent("com.pelnevio.mrhoibq.smartbar.action.PACKAGE_CHANGED");
		sen.putExtra("what", what);
		sen.putExtra("package", pkg);
	    sen.setDataAndType(null, "text/*");
		context.sendBroadcast(sen);
	}

	/**
	 * Returns null when the last branch finds only a system app or when its lookup throws; the
	 * other three branches always build an AppData.
	 */
	private AppData getAppData(Context context,String pkgName){
		AppData data=null;
		PackageManager pkgManager = context.getPackageManager();
		Resources res = context.getResources();

    	Intent tmp = new Intent(Intent.ACTION_MAIN);
		tmp.setPackage(pkgName); 
		tmp.addCategory(Intent.CATEGORY_LAUNCHER);
		// Only the first matching launcher activity is used, so a package with several launcher
		// entries is recorded by its first one.
		List<ResolveInfo> infos2 =  pkgManager.queryIntentActivities(tmp, 0);
		PackageInfo pInfo=null;
		if(infos2.size()>0)
		{
				data = new AppData();
				ResolveInfo rinfo = infos2.get(0);
				ActivityInfo activity = rinfo.activityInfo;
				ApplicationInfo apinfo=activity.applicationInfo;
				data.label = pkgManager.getApplicationLabel(apinfo).toString();
                if (data.label == null)
                    data.label = rinfo.activityInfo.name;
				
                data.setIcon(pkgManager.getApplicationIcon(apinfo),res);
                data.iconResourceId=apinfo.icon;
                data.name = apinfo.packageName;
                data.className = activity.name;

				// A failed lookup leaves pInfo null; reading versionName on the next line then
				// throws, and handleMessage logs an "Error adding app" message with nothing
				// stored.
				try {
					pInfo = pkgManager.getPackageInfo(data.name, 0);
				} catch (PackageManager.NameNotFoundException e) {
				}
				data.version=pInfo.versionName;
                data.runCount=0;
				data.totalSize=Utils.getAppSize(apinfo);
				// Install time is taken from the APK file's last-modified time.
				data.installedTime=new File(apinfo.sourceDir).lastModified();
				data.appType=AppData.TYPE_APP;
				return data;
		}
		else
		{
			//widget
			Intent tmp1 = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null);
			tmp1.setPackage(pkgName); 
			// A package with no launcher activity is checked for a receiver of APPWIDGET_UPDATE,
			// which marks a widget provider.
			List<ResolveInfo> infos1 =  pkgManager.queryBroadcastReceivers(tmp1, 0);
			if(infos1.size()>0)
			{
					data = new AppData();
					ResolveInfo rinfo = infos1.get(0);
					ActivityInfo activity = rinfo.activityInfo;
					ApplicationInfo apinfo=activity.applicationInfo;
					data.label = pkgManager.getApplicationLabel(apinfo).toString();
	                if (data.label == null)
	                    data.label = rinfo.activityInfo.name;
	                data.setIcon(pkgManager.getApplicationIcon(apinfo),res);
	                data.iconResourceId=apinfo.icon;
	                data.name = apinfo.packageName;
	                data.className = activity.name;
					try {
						pInfo = pkgManager.getPackageInfo(data.name, 0);
					} catch (PackageManager.NameNotFoundException e) {
					}
					data.version=pInfo.versionName;
					data.runCount=0;
					data.totalSize=Utils.getAppSize(apinfo);
					data.installedTime=new File(apinfo.sourceDir).lastModified();
					data.appType=AppData.TYPE_WIDGET;
			}
			else
			{
				//input method
				Intent tmp2 = new Intent("android.view.InputMethod", null);
				tmp2.setPackage(pkgName); 
				// Input methods are found as services answering the android.view.InputMethod
				// action.
				List<ResolveInfo> infos3 =  pkgManager.queryIntentServices(tmp2, 0);
				if(infos3.size()>0)
				{
						data = new AppData();
						ResolveInfo rinfo = infos3.get(0);
						ServiceInfo activity = rinfo.serviceInfo;
						ApplicationInfo apinfo=activity.applicationInfo;
						data.label = apinfo.loadLabel(pkgManager).toString();
		                if (data.label == null)
		                    data.label = apinfo.name;
		                data.name = apinfo.packageName;
		                data.className = activity.name;

		                // Unlike the other branches, the icon comes from the service component;
		                // loadIcon falls back to the application icon when the service declares
		                // none.
		                data.setIcon(activity.loadIcon(pkgManager),res);
		                data.iconResourceId=apinfo.icon;
						try {
							pInfo = pkgManager.getPackageInfo(data.name, 0);
						} catch (PackageManager.NameNotFoundException e) {
						}
						data.version=pInfo.versionName;
						data.runCount=0;
						data.totalSize=Utils.getAppSize(apinfo);
						data.installedTime=new File(apinfo.sourceDir).lastModified();
						data.appType=AppData.TYPE_IME;
				}
				else
				{
					//other app
					try
					{
						// Any remaining package is recorded only if it is not a system app;
						// className stays empty because there is no component to start.
						PackageInfo pinfo = pkgManager.getPackageInfo(pkgName, 0);
						ApplicationInfo apinfo = pinfo.applicationInfo;
						//if its not a system app
						if(!Utils.isSystemApp(apinfo))
						{
							data = new AppData();
							data.label = pkgManager.getApplicationLabel(apinfo)
									.toString();
							data.name = apinfo.packageName;
							data.className = "";
							data.setIcon(pkgManager.getApplicationIcon(apinfo), res);
							data.iconResourceId=apinfo.icon;
							data.version = pinfo.versionName;
							data.runCount=0;
							data.totalSize=Utils.getAppSize(apinfo);
							data.installedTime=new File(apinfo.sourceDir).lastModified();
							data.appType=AppData.TYPE_UNKNOW;
						}
					}
					catch(Exception e)
					{
					}
				}
			}
		}
		return data;
	}
	
	public static void beginStartingService(Context context, Intent service) {
		context.startService(service);
	}

	/**
	 * stopSelfResult stops the service only when startId is the most recent start, so intents
	 * still queued keep it running.
	 */
	public static void finishStartingService(Service service, int startId) {
		service.stopSelfResult(startId);

	}

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			int serviceId = msg.arg1;
			Intent intent = (Intent) msg.obj;
			AppData app=null;
			try {
				// The receiver passed getDataString, for example package:com.example.app, which
				// becomes com.example.app. A null extra throws here, is caught by the outer catch,
				// and the stop call is still reached.
				String pkg = intent.getStringExtra("pkg").replace("package:", "");
				// Events about this app's own package are ignored.
				if(!pkg.equals(context.getPackageName()))
				{
					String act = intent.getStringExtra("act");
					if (act.equals(Intent.ACTION_PACKAGE_ADDED)) {
						try{
							 app=  getAppData(context,pkg);
							if(app!=null)
							{
			 					Prefs.addNewInstalledApp(context,app);
			 					
			 							// The broadcast follows a successful store, so listeners
			 							// see the app already saved in Prefs.
			 							sendBroadcast(context,pkg, act);
							}
						}
						catch(Exception e){
							e.printStackTrace();
							Log.writeError("Error adding app: " + e.getMessage());
						}
						
					} else if (act
							.equals(Intent.ACTION_PACKAGE_REMOVED)) {
						try{
							boolean replacing = intent.getBooleanExtra(
									Intent.EXTRA_REPLACING, false);
							// During an update the platform sends REMOVED with EXTRA_REPLACING
							// true before ADDED; in that case the flag passed to Prefs is false
							// and no broadcast goes out.
							boolean needRefresh = !replacing;
							Prefs.removeUninstalledApp(context,pkg, needRefresh);
							if (needRefresh) {
							 
								sendBroadcast(context,pkg, act);
							
							}
						}
						catch(Exception e){
							e.printStackTrace();
							Log.writeError("Error deleting app: " + e.getMessage());
						}
					}
				}
			} catch (Exception e) {
				Log.writeError("Error handling changed package: " + e.getMessage());
			}

			// Reached after errors as well, so every start gets its stop request.
			finishStartingService(PackageChangedReceiverService.this, serviceId);
		}
	}
}
