/*
 * Shows a grid of switcher tiles built from Prefs.getSwitchers, plus header tiles for installed
 * app count, internal and SD storage, and battery level. Each switcher tile is drawn bright and
 * bold when its status counts as on, and faded and plain when it does not. Tapping a tile toggles
 * it: most types change at once on the UI thread, while Bluetooth, Wi-Fi, APN and GPS change on a
 * worker thread behind a progress dialog. The worker hands back to the UI thread through mHandler
 * and viewUpdater. A long press opens the switcher's own intent, and the options menu sets whether
 * the APN is reset at boot.
 */
package com.pelnevio.smartbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AllSettings extends BaseActivity implements OnItemClickListener, OnItemLongClickListener {
	GridView mGridView;
	GridAdapter mAdapter;
	BroadcastReceiver mUpdate;
	/**
	 * Created in onItemClick just before the worker thread starts, and dismissed by viewUpdater,
	 * so it is always set before viewUpdater runs.
	 */
	private ProgressDialog mProgressDialog;
	// create a handler to post messages to the main thread
	private Handler mHandler = new Handler();

	/**
	 * The worker thread posts this to the main thread once a slow toggle finishes or fails. It
	 * closes the dialog and makes the grid rebind every tile from the new status.
	 */
	private Runnable viewUpdater = new Runnable() {
		public void run() {
			mProgressDialog.dismiss();
			mAdapter.notifyDataSetInvalidated();
			mAdapter.notifyDataSetChanged();
		}
	};
	/**
	 * Set by the dialog's cancel listener and read by the worker's wait loop, which stops polling
	 * once it is true. The worker clears it again after posting viewUpdater.
	 */
	private boolean mCancel = false;

	/**
	 * View holder stored in each row's tag, so the two findViewById lookups run only when a row is
	 * first inflated.
	 */
	private class Wrapper {
		public ImageView icon = null;
		public TextView name;

		public Wrapper(View parent) {
			if (name == null)
				name = (TextView) parent.findViewById(R.id.txtName);
			if (icon == null)
				icon = (ImageView) parent.findViewById(R.id.icon);
		}
	}

	private class GridAdapter extends ArrayAdapter<SwitcherData> {
		Activity _context;
		int _layout;

		public GridAdapter(Activity context, List<SwitcherData> list) {
			super(context, R.layout.switcher, list);
			_context = context;
			_layout = R.layout.switcher;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when the grid passes one in, taking its cached Wrapper; otherwise
			// it inflates R.layout.switcher and attaches a new Wrapper.
			View row = convertView;
			SwitcherData sw = this.getItem(position);
			String name = sw.getDisplayText(_context);
			Wrapper wrapper;
			if (row == null) {
				LayoutInflater inflater = _context.getLayoutInflater();
				row = inflater.inflate(_layout, null);
				wrapper = new Wrapper(row);
				row.setTag(wrapper);
			} else {
				wrapper = (Wrapper) row.getTag();
			}

			wrapper.name.setText(name);
			wrapper.icon.setImageResource(sw.icon);

			// now set the icon alpha and font style.
			long val = sw.getCurrentStatus(_context);
			// type 3 is brightness, type 5 is APN
			if (sw.type != SwitcherData.Types.TYPE_BRIGHTNESS) {
				if (sw.type == SwitcherData.Types.TYPE_APN) {
					// The APN tile uses the state saved in Prefs, not the status value read above.
					boolean apnIsOn = Prefs.getAPNState(AllSettings.this);
					wrapper.icon.setAlpha(apnIsOn ? 255 : 30);
					wrapper.name.setTypeface(null, apnIsOn ? Typeface.BOLD : Typeface.NORMAL);
				} else {
					// Any positive status counts as on. For example, 0 gives alpha 30 and normal
					// text, and 1 gives alpha 255 and bold.
					wrapper.icon.setAlpha(val > 0 ? 255 : 30);
					wrapper.name.setTypeface(null, val > 0 ? Typeface.BOLD : Typeface.NORMAL);
				}
			} else {
				// Brightness counts as on only above MIN_BRIGHTNESS, so a value equal to the
				// minimum is drawn faded.
				wrapper.icon.setAlpha(val > SwitcherData.MIN_BRIGHTNESS ? 255 : 30);
				wrapper.name.setTypeface(null, val > SwitcherData.MIN_BRIGHTNESS ? Typeface.BOLD : Typeface.NORMAL);
			}
			return row;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.allsettings);

		mGridView = (GridView) findViewById(R.id.grid);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnItemLongClickListener(this);
		
		// The header tiles are filled once at creation. Only the battery tile updates later,
		// through mBatInfoReceiver.
		loadAppCount();
		loadIntStorage();
		loadSDStorage();
		
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level as
		// soon as it is registered. It is unregistered in onDestroy.
		registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Corrects the stored APN state before the list is rebuilt, so the APN tile reflects the
		// corrected value.
		if(APNController.canFixDbState(this))
			APNController.fixWrongDbValue(this);

		// Runs on every start, so status changes made outside this screen show up when the user
		// returns.
		bindData();
	}

	private void bindData() {
		// construct the data array list
		ArrayList<SwitcherData> sws = Prefs.getSwitchers(this, true);
		mAdapter = new GridAdapter(this, sws);
		mGridView.setAdapter(mAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		final SwitcherData sw = mAdapter.getItem(pos);
		// type 5 (APN) reads its state from the database
		long val = sw.type != SwitcherData.Types.TYPE_APN ? sw.getCurrentStatus(this) : (APNController.getDbAPNState(this) ? 1 : 0);
		final long _val = val;
		// Target state is the opposite of the current one: a status of 0 means turn on, and any
		// other value means turn off.
		final boolean on = val == 0;
		if (sw.type != SwitcherData.Types.TYPE_BLUETOOTH && sw.type != SwitcherData.Types.TYPE_WIFI
				&& sw.type != SwitcherData.Types.TYPE_APN && sw.type != SwitcherData.Types.TYPE_GPS) {
			if (sw.type == SwitcherData.Types.TYPE_BRIGHTNESS) {
				// brightness
				sw.setBrightnessMode(this, false);
				// Brightness first leaves the automatic mode, then passes true only when the
				// status is exactly MIN_BRIGHTNESS, so taps flip between the minimum and another
				// level.
				sw.setStatus(this, val == SwitcherData.MIN_BRIGHTNESS);
			} else if (sw.type == SwitcherData.Types.TYPE_TIMEOUT) {
				// Timeout passes true only for a negative status.
				sw.setStatus(this, val < 0);
			} else {
				sw.setStatus(this, on);
			}
			mAdapter.notifyDataSetChanged();
		} else {
			// change the state on a background thread and wait for it
			mProgressDialog = ProgressDialog.show(AllSettings.this, sw.getDisplayText(this), getString(R.string.turning)
					+ " " + (on ? getString(R.string.on) : getString(R.string.off)) + " " + sw.name, true, true);
			// Cancelling the dialog stops the worker's wait loop. The dialog itself is still
			// dismissed later through viewUpdater.
			mProgressDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mCancel = true;
				}
			});
			new Thread() {
				public void run() {
					// Gives this worker thread a Looper, which Android requires before a Handler
					// can be created on that thread.
					Looper.prepare();
					try {
						Activity ctx = AllSettings.this;
						if (sw.type != SwitcherData.Types.TYPE_APN)
							sw.setStatus(ctx, on);
						else
							APNController.setAPNState(ctx, on);
						// As written, the whole condition reduces to sw.type != TYPE_APN, so every
						// non-APN switcher waits here and the APN switcher never does.
						if (sw.type != SwitcherData.Types.TYPE_APN
								|| sw.type != SwitcherData.Types.TYPE_APN && !APNController.isAirplaneModeOn(ctx)
								&& !APNController.isWifiOn(ctx)) {
							// busy-wait until the status changes or the dialog is cancelled
							while (sw.getCurrentStatus(ctx) == _val && !mCancel) {
							}
						}
						// Tile views may only be touched on the main thread, so the refresh goes
						// through mHandler.
						mHandler.post(viewUpdater);
						mCancel = false;
					} catch (Exception e) {
						// On any exception the dialog is still dismissed and mCancel is reset, so
						// the screen does not stay blocked behind the progress dialog.
						e.printStackTrace();
						mHandler.post(viewUpdater);
						mCancel = false;
					}
				}
			}.start();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
		// vibrate briefly
		((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(30);

		SwitcherData sw = mAdapter.getItem(pos);
		// Opens the switcher's own intent. The timeout tile also gets the refresh receiver so its
		// tile is redrawn when the REFRESH action arrives.
		Intent it = sw.getIntent(this);
		// A refresh receiver is registered for type 11 on its first long click and unregistered
		// in onDestroy.
		if (sw.type == SwitcherData.Types.TYPE_TIMEOUT && mUpdate == null) {
			mUpdate = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					mAdapter.notifyDataSetChanged();
				}
			};
			this.registerReceiver(mUpdate, new IntentFilter("com.pelnevio.smartbar.action.REFRESH"));
		}
		startActivity(it);
		// Returning true consumes the long press, so onItemClick does not also fire.
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mUpdate != null) {
			this.unregisterReceiver(mUpdate);
			mUpdate = null;
		}
		// mBatInfoReceiver is always registered in onCreate, so it is unregistered here.
		if (mBatInfoReceiver != null) {
			this.unregisterReceiver(mBatInfoReceiver);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(R.string.apn_options);
		item.setIcon(android.R.drawable.ic_menu_preferences);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String tit = item.getTitle().toString();
		// The menu has only one item, and it is matched by comparing its title text.
		if (tit.equals(getString(R.string.apn_options))) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			final CharSequence[] texts = new CharSequence[] { getString(R.string.keep_current_apn_at_boot),
					getString(R.string.reset_apn_at_boot) };
			final SharedPreferences p = getSharedPreferences("smartbar_prefs", MODE_PRIVATE);
			// Defaults to true, so item 1 ("reset") is preselected when nothing is stored.
			// Choosing item 1 stores true, and item 0 stores false.
			boolean reset = p.getBoolean("resetApnAtBoot", true);
			dlg.setSingleChoiceItems(texts, reset ? 1 : 0, new OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					p.edit().putBoolean("resetApnAtBoot", which == 1).commit();
					d.dismiss();
				}
			});
			dlg.show();
		}
		return true;
	}

	/**
	 * Scales the byte count by 1024 per step, up to G. For example, 3,500,000 becomes 3417.97 K
	 * and then 3.34 M, shown as "3.34M". Values under 1024 skip the loop and stay in B.
	 */
	private void loadSDStorage() {
		DecimalFormat df = new DecimalFormat("#.##");
		double sd = MemoryStatus.getFat32FreeSize();
		int unit = 0;
		String[] units = new String[] { "B", "K", "M", "G" };
		if (sd / 1024 >= 1) {
			while (sd >= 1 && unit < 3) {
				if (sd >= 1024) {
					sd /= 1024;
					unit++;
				} else
					break;
			}
		}
		String sSize = df.format(sd);
		TextView txtSD = (TextView) findViewById(R.id.txtSdCard);
		txtSD.setText(getString(R.string.storage_free) + " " + sSize + units[unit]);
		unit = 0;
		double sdAll = MemoryStatus.getFat32TotalSize();
		if (sdAll / 1024 >= 1) {
			while (sdAll >= 1 && unit < 3) {
				if (sdAll >= 1024) {
					sdAll /= 1024;
					unit++;
				} else
					break;
			}
		}
		sSize = df.format(sdAll);
		// The total is put in front of the free-space text already set, giving two lines: the
		// total size, then the free-space label and size.
		txtSD.setText(sSize + units[unit] + "\n" + txtSD.getText());
		// Opens the system storage settings screen and keeps it out of the recent-apps list.
		txtSD.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = Utils.getShortcutIntent(AllSettings.this, "com.android.settings",
						"com.android.settings.deviceinfo.Memory");
				it.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(it);
			}
		});
	}

	/**
	 * Same scaling and two-line layout as loadSDStorage, using the internal storage sizes.
	 */
	private void loadIntStorage() {
		DecimalFormat df = new DecimalFormat("#.##");
		double sd = MemoryStatus.getInternalFreeSize();
		int unit = 0;
		String[] units = new String[] { "B", "K", "M", "G" };
		if (sd / 1024 >= 1) {
			while (sd >= 1 && unit < 3) {
				if (sd >= 1024) {
					sd /= 1024;
					unit++;
				} else
					break;

			}
		}
		String sSize = df.format(sd);
		TextView txtSD = (TextView) findViewById(R.id.txtInternal);
		txtSD.setText(getString(R.string.storage_free) + " " + sSize + units[unit]);
		unit = 0;
		double sdAll = MemoryStatus.getInternalTotalSize();
		if (sdAll / 1024 >= 1) {
			while (sdAll >= 1 && unit < 3) {
				if (sdAll >= 1024) {
					sdAll /= 1024;
					unit++;
				} else
					break;
			}
		}
		sSize = df.format(sdAll);
		txtSD.setText(sSize + units[unit] + "\n" + txtSD.getText());
		
		txtSD.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = Utils.getShortcutIntent(AllSettings.this, "com.android.settings",
						"com.android.settings.deviceinfo.Memory");
				it.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(it);
			}
		});
	}
	
	private void loadAppCount() {
		// Flags 0 lists every installed application, so the count shown includes system apps.
		List<ApplicationInfo> apps = getPackageManager().getInstalledApplications(0);
		int totalApps = apps.size();
		int sysApps = 0;
		// count system apps that have not been updated
		for(ApplicationInfo ai: apps){
			if((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0
             && ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0))
				sysApps++;
		}
		
		TextView txtSD = (TextView) findViewById(R.id.txtApps);
		txtSD.setText(getString(R.string.apps_count)+ ":\n" + totalApps);
		
		txtSD.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.showAllApps(AllSettings.this);
			}
		});
	}
	
	/**
	 * Each battery broadcast rewrites the tile text with the "level" extra, falling back to 0 if
	 * it is absent, and sets the click listener again. The listener opens the system battery usage
	 * screen.
	 */
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context arg0, Intent intent) {
            int level = intent.getIntExtra("level", 0);
            TextView txtSD = (TextView) findViewById(R.id.txtBattery);
            txtSD.setText(AllSettings.this.getString(R.string.battery) + ":\n" + level + "%");
    		txtSD.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				Intent it = Utils.getShortcutIntent(AllSettings.this, "com.android.settings",
    						"com.android.settings.fuelgauge.PowerUsageSummary");
    				it.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    				startActivity(it);
    			}
    		});
        }
   };
}
