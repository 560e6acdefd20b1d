package com.pelnevio.smartbar;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.util.ArrayList;

public class BootReceiverService extends Service {

	private Context context;
	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;

	// Handler that receives messages from the thread
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// The startId is kept so that stopSelfResult stops the service only if no newer start
			// has come in.
			int serviceId = msg.arg1;
			
			try {
				BootReceiverService.this.startNotification();
				
				// Restore the saved APN state, or reset it
				SharedPreferences prefs = getSharedPreferences("smartbar_prefs", 0);
				// By default the APN is reset at boot. Only when this pref is false is the saved
				// APN state restored.
				boolean resetAPN = prefs.getBoolean("resetApnAtBoot", true);
				
				if(resetAPN == false) {
					boolean stat = Prefs.getAPNState(BootReceiverService.this.context);
					SwitcherData sw = new SwitcherData();
					// Type 5 is passed as given to SwitcherData when setting the status.
					sw.type = SwitcherData.Types.TYPE_APN;
					sw.setStatus(BootReceiverService.this.context, stat);
				}
				else
					APNController.forceFixWrongDbValue(BootReceiverService.this.context);
				
			}
			catch(Exception ex){
				// Any failure is logged, and the service still goes on to stop itself below.
				Log.writeError("Starting notification Failed. Error: " + ex.getMessage());
			}
			
			// Stop the service using the startId, so that we don't stop the service in the middle of handling another job
			BootReceiverService.finishStartingService(BootReceiverService.this, serviceId);
		}
	}

	// Lifecycle method: creation
	@Override
	public void onCreate() {
		// Work runs on a background looper thread, so the boot tasks stay off the main thread.
		HandlerThread thread = new HandlerThread(this.getPackageName() + BootReceiverService.class.getName(), Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		context = getApplicationContext();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	@Override  
  public void onStart(Intent intent, int startId) {        
		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		mServiceHandler.sendMessage(msg);
  }   

	// Lifecycle method: Handle death
	@Override  
  public void onDestroy() {        
		mServiceLooper.quit();
	}

	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/*
	 * Start smartbar notification at startup
	 */
 	public void startNotification() {
 		
			// Start the Quick Exit activity
			Intent intent = new Intent(context, QuickExit.class);
			// NEW_TASK is required to start an activity from a non-activity context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			
			// Get the list status bar shortcuts from db
  		ArrayList<StatusBarShortcutData> scs = Prefs.getAllStatusBarShortcuts(context);
  		
  		for(StatusBarShortcutData sc : scs)
  			Utils.createStatusBarShortcut(context, sc, false);
  		
	}
 	
	public static void beginStartingService(Context context, Intent intent) {
		context.startService(intent);
	}

	public static void finishStartingService(Service service, int startId) {
		// This stops the service only when startId is its latest start.
		service.stopSelfResult(startId);
	}

}
