/*
 * Backs up every app in a collection on a worker thread, while a cancelable progress dialog shows
 * which app is being processed. The worker posts BackupHandler runnables through handler, so
 * dialog updates run on the thread that built this object. When the pass ends, the dialog is
 * replaced by a summary of how many backups succeeded. Cancelling the dialog interrupts the
 * worker.
 */
package com.pelnevio.smartbar;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

public class MassBackupPerformer {
	private ProgressDialog progressDlg;

	private Context _context;

	private AppDataCollection _apps;
	/**
	 * Bound to the constructing thread, so this object should be created and run() called on the
	 * UI thread.
	 */
	private Handler handler = new Handler();

	public MassBackupPerformer(Context context, AppDataCollection apps) {
		_context = context;
		_apps = apps;
	}

	public void run() {
		final Performer perm = new Performer();
		perm.start();

		progressDlg = ProgressDialog.show(_context, _context.getString(R.string.please_wait), "",
				true, true);
		// Cancel interrupts the worker; it checks the interrupt before each app, so a backup in
		// progress still finishes.
		progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				perm.interrupt();
				progressDlg.dismiss();
			}
		});
	}

	private class Performer extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				int total = _apps.size();
				int success = 0;
				// interrupted() clears the flag, so interrupt() after the pass sets it again, and
				// this check then ends the loop after one pass. After a cancel, the summary is
				// still posted with the counts so far.
				while (!interrupted()) {
					int step = 1;
					for (AppData app : _apps) {
						if (interrupted())
							break;
						try {
							String msg = new StringBuilder(String.valueOf(step)).append("/").append(total).append("\n")
							.append(app.label).append(" v").append(app.version).append("\n").append("pkg: ").append(app.name)
							.toString();
							// Example: with 3 apps where the second throws, the dialog shows 1/3,
							// 2/3, 3/3, and the summary reads Backup 2/3 apps.
							handler.post(new BackupHandler(msg));

							doBackup(_context, app);
							success++;
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						// step advances for each app, failed or not.
						step++;
					}
					interrupt();
					handler.post(new BackupHandler(_context.getString(R.string.done), total, success));
				}
			}
			catch (Exception e) {
				interrupt();
				progressDlg.dismiss();
				Toast.makeText(_context, _context.getString(R.string.backup_fail_msg) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}

	private class BackupHandler implements Runnable {
		String _message;
		int _total;
		int _success;

		public BackupHandler(String message) {
			_message = message;
		}

		public BackupHandler(String message, int total, int success) {
			_message = message;
			_total = total;
			_success = success;
		}

		@Override
		public void run() {
			progressDlg.setMessage(_message);
			// The final message is recognised by its text being equal to the done string.
			if (_message.equals(_context.getString(R.string.done))) {
				progressDlg.dismiss();
				Utils.createInfoDialog(_context, "Backup result", "Backup " + _success + "/" + _total + " apps").show();
			}
		}
	}
	
	/**
	 * Synchronized on this performer, so backups made through one instance never overlap.
	 */
	private synchronized void doBackup(Context context, AppData app) {
		Utils.backupApp(context, app);
	}
}
