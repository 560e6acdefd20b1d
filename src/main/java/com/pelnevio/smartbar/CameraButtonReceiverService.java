/*
 * Runs the camera-button handling off the main thread. Each start request becomes a message on a
 * background HandlerThread created in onCreate. The handler calls Utils.handleCameraButtonClick
 * and then stops the service for that request's start id. Because all requests share one looper,
 * they are handled one at a time in arrival order. beginStartingService and finishStartingService
 * are thin wrappers over startService and stopSelfResult.
 */
package com.pelnevio.smartbar;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

/**
 * Handles a camera button press, forwarded by CameraButtonClickedReceiver, on its own background looper.
 */
public class CameraButtonReceiverService extends Service {

	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// The start id travels in arg1, so the handler can stop the service with the id of the
			// request it has just finished.
			int serviceId = msg.arg1;

			// Any exception is logged and swallowed so that the stop call below still runs.
			try {
				Utils.handleCameraButtonClick(CameraButtonReceiverService.this.getApplicationContext());
			}
			catch(Exception ex){
				Log.writeError("Handling camera button Failed. Error: " + ex.getMessage());
			}

			// stopSelfResult stops the service only if this id is the most recent start; a request
			// that arrived meanwhile keeps it alive until that request is handled too.
			CameraButtonReceiverService.finishStartingService(CameraButtonReceiverService.this, serviceId);
		}
	}

	@Override
	public void onCreate() {
		// Background priority keeps the work from competing with the UI thread.
		HandlerThread thread = new HandlerThread(this.getPackageName() + CameraButtonReceiverService.class.getName(), Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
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

	@Override
	public void onDestroy() {
		// Ends the background thread's loop; messages still queued at that point are not handled.
		mServiceLooper.quit();
	}

	/**
	 * A start-only service, so binding returns null.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static void beginStartingService(Context context, Intent intent) {
		context.startService(intent);
	}

	public static void finishStartingService(Service service, int startId) {
		service.stopSelfResult(startId);
	}

}
