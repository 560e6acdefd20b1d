/*
 * Lists the package archives found in the backup folder on external storage, lets the user check
 * rows, and installs or deletes the checked files. refreshListView rebuilds the row list from the
 * folder and hands it to the PageController, and the adapter shows only the current page. After
 * each rebuild, loadAppInfo starts a background thread that reads each archive's icon, package
 * name and version into the shown rows. That thread posts infoUpdater to redraw the list. Any code
 * that replaces the adapter or deletes files first calls stopLoadAppInfo.
 */
package com.pelnevio.smartbar;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

public class Restore extends BaseListActivity implements View.OnClickListener {
	/**
	 * Set false when a loader pass starts and true once it ends or is interrupted; it gates the
	 * Delete button and the Delete context item.
	 */
	private boolean iconLoaded = false;
	private IconicAdapter mAdapter;
	/**
	 * The loader from the latest loadAppInfo call; stopLoadAppInfo interrupts it, and loadAppInfo
	 * replaces it without joining it.
	 */
	Thread mThreadLoadInfo;
	private Button btnCheckAll, btnInstall, btnDelete;
	private PageController paging;
	/**
	 * Created with the activity, so runnables posted here from the loader run on the main thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Filled in onCreate from string resources; onContextItemSelected tells menu items apart by
	 * comparing their titles with these.
	 */
	private static String CTXMNU_INSTALL;
	private static String CTXMNU_DELETE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.restore);

		CTXMNU_INSTALL = getString(R.string.install);
		CTXMNU_DELETE = getString(R.string.delete);

		ListView lv = getListView();
		registerForContextMenu(lv);

		btnCheckAll = (Button) findViewById(R.id.btnCheckAll);
		btnCheckAll.setOnClickListener(this);

		btnInstall = (Button) findViewById(R.id.btnInstall);
		btnInstall.setOnClickListener(this);

		btnDelete = (Button) findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(this);
		// Starts disabled because iconLoaded is false until the first loader pass finishes.
		btnDelete.setEnabled(iconLoaded);

		paging = (PageController) findViewById(R.id.paging);
		paging.init();
		// A new page means a new adapter, so the old loader is stopped before the rebuild and a
		// new one reads the new page's rows.
		paging.setOnPageChangeListener(new PageController.OnPageChangeListener() {
			@Override
			public void onPageChanged(Object sender, int newPage) {
				btnCheckAll.setText(R.string.check_all);
				stopLoadAppInfo();
				refreshListView(false);
				loadAppInfo();
			}
		});

		refreshListView(true);
		loadAppInfo();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopLoadAppInfo();
	}

	@Override
	public void onClick(View view) {
		AppData app = null;
		int id = view.getId();
		// Captured here and reused by the delete dialog's listener, so it is the row count at the
		// time of the click.
		final int count = mAdapter.getCount();

		switch (id) {
		case R.id.btnCheckAll:
			final String title = btnCheckAll.getText().toString();
			// The button's own text decides the direction: unless it reads the uncheck-all string,
			// every row on the page is checked (appType 1) and the text flips.
			if (!title.equals(getString(R.string.uncheck_all))) {
				for (int i = count - 1; i >= 0; i--) {
					if (i >= 0) {
						app = mAdapter.getItem(i);
						app.appType = 1;
					}
				}
				btnCheckAll.setText(R.string.uncheck_all);
			} else {
				for (int i = count - 1; i >= 0; i--) {
					if (i >= 0) {
						app = mAdapter.getItem(i);
						app.appType = 0;
					}
				}
				btnCheckAll.setText(R.string.check_all);
			}
			mAdapter.notifyDataSetChanged();
			break;
		case R.id.btnInstall:
			// Starts one install request per checked row, in list order.
			for (int i = 0; i < count; i++) {
				app = mAdapter.getItem(i);
				if (app.appType == 1) {
					doInstall(app.className);
				}
			}
			break;
		case R.id.btnDelete:
			Utils.createConfirmDialog(
					this,
					getString(R.string.delete),
					getString(R.string.confirm_before_delete_backup_selected_files),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppData app = null;
							// Stops the loader before rows are removed, so it is not reading an
							// adapter that is shrinking.
							stopLoadAppInfo();
							// Walks from the end so removing row i does not shift the rows still
							// to be visited below it.
							for (int i = count - 1; i >= 0; i--) {
								if (i >= 0) {
									app = mAdapter.getItem(i);
									if (app.appType == 1) {
										File f = new File(app.className);
										f.delete();
										mAdapter.remove(app);
									}
								}
							}
							mAdapter.notifyDataSetChanged();
							// Rebuilds from the folder so the pages match what is left on disk,
							// then restarts the loader.
							refreshListView(true);
							loadAppInfo();
						}
					}, null).show();
			break;
		}
	}

	private synchronized void doInstall(final String apkPath) {
		Utils.installPackage(this, apkPath);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		AppData app = mAdapter.getItem(position);
		// In this screen appType serves as the check flag: a tap toggles it between 0 and 1.
		if (app.appType == 0) {
			app.appType = 1;
		} else {
			app.appType = 0;
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		int rowIndex = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		final AppData app = mAdapter.getItem(rowIndex);

		// Header such as "Foo v1.2"; the " v" suffix is left out when the version is null or
		// empty, as it is before the loader has read the archive.
		String title = app.label
				+ (app.version != null && app.version.length() > 0 ? " v"
						+ app.version : "");
		menu.setHeaderTitle(title);

		menu.add(CTXMNU_INSTALL);
		// Delete is offered only after the loader has finished or been stopped.
		if (iconLoaded) {
			menu.add(CTXMNU_DELETE);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int rowIndex = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		final AppData app = mAdapter.getItem(rowIndex);
		String appLabel = app.label
				+ (app.version != null && app.version.length() > 0 ? " v"
						+ app.version : "");

		String itm = item.getTitle().toString();

		if (itm.equals(CTXMNU_INSTALL)) {
			Utils.installPackage(this, app.className);
		} else if (itm.equals(CTXMNU_DELETE)) {
			Utils.createConfirmDialog(this, getString(R.string.delete),
					getString(R.string.confirm_before_delete_backup_file_)
							+ appLabel + "?",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							stopLoadAppInfo();
							File f = new File(app.className);
							f.delete();
							mAdapter.remove(app);
							mAdapter.notifyDataSetChanged();
							refreshListView(true);
							loadAppInfo();
						}
					}, null).show();
		}

		// Returns the superclass result even when an item was handled here.
		return super.onContextItemSelected(item);
	}

	/**
	 * With reupdateItems true, the folder is rescanned and the PageController gets a new sorted
	 * list; with false, only the current page is taken from the list it already holds. Either way
	 * the adapter is replaced, which a running loader will not see.
	 */
	private void refreshListView(boolean reupdateItems) {
		if (reupdateItems) {
			// get backup files PATH
			final AppDataCollection list = new AppDataCollection();
			final File sdcard = Environment.getExternalStorageDirectory();
			final File bckDir = new File(sdcard, Utils.BACKUP_DIR);
			final Resources res = getResources();
			// listFiles returns null when the folder does not exist, so that case gives no rows
			// and the toast below.
			final File[] apks = bckDir.listFiles();

			if (apks != null) {
				for (File apk : apks) {
					AppData app = new AppData();

					app._id = 0;
					app.setIcon(null, res);
					// Placeholder second line until the loader replaces name with the package
					// name.
					app.name = getString(R.string.retrieving);
					// Row label comes from the file name, e.g. "My_App.apk" becomes "My App.apk";
					// the loader keeps this label.
					String name = apk.getName().replace("_", " ");
					app.label = name;
					app.version = "";
					// The absolute path is kept in className; install, delete and archive parsing
					// all read it from there.
					app.className = apk.getAbsolutePath();
					app.appType = 0;

					list.add(app);
				}
			}

			if (apks == null || (apks != null && apks.length == 0)) {
				Toast.makeText(this, R.string.no_backup_found_msg,
						Toast.LENGTH_LONG).show();
			}

			list.sort("label", true);
			paging.setItems(list);
		}

		// get backup files info
		List<AppData> items = paging.getCurrentPageItems();

		// refresh adapter
		mAdapter = new IconicAdapter(this, R.layout.restore_row, items);
		// A fresh adapter over the page's items each time; the loader must be restarted to fill in
		// its rows.
		setListAdapter(mAdapter);
	}

	/**
	 * Holds a row's child views and is stored as the row's tag, so recycled rows skip the
	 * findViewById lookups.
	 */
	private class Wrapper {
		public TextView nameTextView;
		public TextView pkgTextView;
		public ImageView iconImageView;
		public ImageView starImageView;

		public Wrapper(View parent) {
			if (nameTextView == null) {
				nameTextView = (TextView) parent.findViewById(R.id.lblName);
			}
			if (pkgTextView == null) {
				pkgTextView = (TextView) parent.findViewById(R.id.lblPckgName);
			}
			if (iconImageView == null) {
				iconImageView = (ImageView) parent.findViewById(R.id.imgIcon);
			}
			if (starImageView == null) {
				try {
					starImageView = (ImageView) parent
							.findViewById(R.id.imgStar);
				} catch (Exception ex) {
				}
			}
		}
	};

	private class IconicAdapter extends ArrayAdapter<AppData> {
		Activity _ctx;
		int _layout;

		IconicAdapter(Activity context, int layout, List<AppData> list) {
			super(context, layout, list);
			_ctx = context;
			_layout = layout;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is a recycled row whose tag already holds its Wrapper, or null when a
			// new row must be inflated.
			View row = convertView;

			final AppData app = getItem(position);
			if (app != null) {
				final String name = app.label;
				// Second line, e.g. "com.example.app v1.2", or the retrieving text alone before
				// the loader has run.
				final String pkg = app.name
						+ (app.version != null ? (app.version.length() > 0 ? " v"
								+ app.version
								: "")
								: "");
				final Drawable icon = app.iconDrawable;

				Wrapper wrapper;
				if (row == null) {
					LayoutInflater inflater = _ctx.getLayoutInflater();
					row = inflater.inflate(_layout, null);

					wrapper = new Wrapper(row);
					row.setTag(wrapper);
				} else {
					wrapper = (Wrapper) row.getTag();
				}

				wrapper.nameTextView.setText(name);
				wrapper.pkgTextView.setText(pkg);
				wrapper.iconImageView.setImageDrawable(icon);
				// Shows the check state kept in appType.
				int i = app.appType == 1 ? R.drawable.ic_checked
						: R.drawable.ic_unchecked;
				wrapper.starImageView.setImageResource(i);
			}

			return row;
		}
	}

	private synchronized void stopLoadAppInfo() {
		if (mThreadLoadInfo != null) {
			mThreadLoadInfo.interrupt();
		}
	}

	/**
	 * Loads archive details for the rows of the adapter current at start, sleeping 100 ms per row
	 * at low priority and posting a redraw after each row it fills.
	 */
	private void loadAppInfo() {
		mThreadLoadInfo = new Thread() {
			@Override
			public void run() {
				try {
					iconLoaded = false;
					while (!interrupted()) {
						// Takes the adapter once, so a later refreshListView does not change the
						// rows this pass walks.
						IconicAdapter adap = mAdapter;
						Restore context = Restore.this;
						PackageManager pm = context.getPackageManager();
						Resources res = context.getResources();
						int count = adap.getCount();

						for (int i = 0; i < count; i++) {
							if (interrupted()) {
								iconLoaded = true;
								handler.post(infoUpdater);
								return;
							}
							// An interrupt during this sleep throws InterruptedException, which
							// the outer catch handles like a normal end.
							Thread.sleep(100);
							AppData app = adap.getItem(i);

							// Rows that already have an icon are skipped, so a restarted pass only
							// reads archives that have not been loaded yet.
							if (app.iconDrawable == null) {
								PackageInfo pi = pm.getPackageArchiveInfo(
										app.className, 0);
								// A file that is not a package archive keeps its row as it is.
								if (pi == null) {
									continue;
								}
								ApplicationInfo ai = pi.applicationInfo;
								Drawable icon = null;
								AssetManager assmgr = null;

								// load the icon from the archive's own resources
								try {
									Class<?> assetsCls;

									// Builds an AssetManager over the archive file through
									// reflection so that its icon resource id can be resolved
									// against the archive's own resources.
									assetsCls = Class
											.forName("android.content.res.AssetManager");

									assmgr = (AssetManager) assetsCls
											.newInstance();
									Method addAssetPath_method = assetsCls
											.getMethod("addAssetPath",
													new Class[] { String.class });
									addAssetPath_method.invoke(assmgr,
											new Object[] { app.className });
									Resources pRes = context.getResources();
									Resources packageRes = new Resources(
											assmgr, pRes.getDisplayMetrics(),
											pRes.getConfiguration());
									icon = packageRes.getDrawable(ai.icon);
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									if (assmgr != null) {
										assmgr.close();
									}
								}

								// When the reflective load fails or yields nothing, falls back to
								// the icon the PackageManager reports for the archive.
								if (icon == null) {
									icon = ai.loadIcon(pm);
								}

								String label = app.label;
								String pkgName = ai.packageName;
								String ver = pi.versionName;

								app.setIcon(icon, res);
								app.name = pkgName;
								app.label = label;
								app.version = ver;
								handler.post(infoUpdater);
							}
						}

						// Interrupting itself makes the while check stop after one full pass over
						// the rows.
						interrupt();
					}

					iconLoaded = true;
					handler.post(infoUpdater);
				} catch (Exception ex) {
					// Any failure, including an interrupted sleep, still enables Delete and
					// redraws the list.
					iconLoaded = true;
					handler.post(infoUpdater);
					ex.printStackTrace();
				}
			}
		};

		mThreadLoadInfo.setPriority(Thread.MIN_PRIORITY);
		mThreadLoadInfo.start();
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// INFO UPDATER
	// //////////////////////////////////////////////////////////////////////////////////
	private Runnable infoUpdater = new Runnable() {
		// Runs on the main thread: redraws rows filled in by the loader and syncs the Delete
		// button with iconLoaded.
		public void run() {
			mAdapter.notifyDataSetChanged();
			btnDelete.setEnabled(iconLoaded);
		}
	};
}
