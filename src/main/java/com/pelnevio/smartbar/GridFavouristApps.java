/*
 * Shows the favourite apps as an icon grid, launching a tapped app or dropping it from the
 * favourites when its package is gone. Data comes from Prefs.loadSettings into a
 * FavoristAppDataCollection, which IconicAdapter wraps; removals go through both the collection
 * and the adapter and are followed by notifyDataSetChanged. A broadcast receiver registered in
 * onCreate and unregistered in onDestroy drops uninstalled packages. The options menu opens the
 * list screen, cycles a name sort, and toggles a reorder mode. In that mode dispatchTouchEvent,
 * onTouch and a gesture detector run a long-press drag that floats a bitmap of the cell in its own
 * window and saves the new position through Prefs on drop.
 */
package com.pelnevio.smartbar;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevio.smartbar.AppContextMenu.OnComponentEnabledChangeListener;
import com.pelnevio.smartbar.AppContextMenu.OnFavouristAppRemoveListener;

import java.util.List;

public class GridFavouristApps extends BaseActivity implements
		OnItemClickListener, OnTouchListener, OnGestureListener {
	/**
	 * Option-menu item ids, offset from Menu.FIRST; applyMenuChoice switches on them.
	 */
	public static final int MNU_LISTVIEW = Menu.FIRST + 1;
	public static final int MNU_SORTNAME = Menu.FIRST + 2;
	public static final int MNU_REORDER = Menu.FIRST + 3;
	private FavoristAppDataCollection mfavCollection;
	private IconicAdapter mAdapter;
	private GridView mGridView;
	private AppContextMenu ctxMnuController;
	private BroadcastReceiver mPkgChangedReceiver;
	/**
	 * True between choosing Reorder and Done; while set, taps do not launch apps and touch events
	 * drive dragging.
	 */
	private boolean mReorderMode = false;
	private String mLastSort = null;// remembers the last sort mode chosen by the user

	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);

		Window theWindow = getWindow();
		// requestFeature must come before setContentView, which is why the left icon drawable is
		// set only after the layout.
		theWindow.requestFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.recentapp_grid);
		theWindow.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.ic_favs);

		mGridView = (GridView) findViewById(R.id.grid);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnTouchListener(this);
		// Outside reorder mode a long press opens the context menu; reorder mode unregisters it so
		// a long press starts a drag instead.
		registerForContextMenu(mGridView);

		// load all data
		PreferenceData pref = Prefs.loadSettings(this, true);
		if (pref != null) {
			mfavCollection = pref.favoristApps;
		}

		ctxMnuController = new AppContextMenu(this, pref);

		// sort data
		if (mLastSort != null)
			mfavCollection.sort(mLastSort, true);

		// bind data
		refreshListView();

		// Reacts to the app's own package-changed broadcast; only ACTION_PACKAGE_REMOVED in its
		// "what" extra is handled, other changes are ignored.
		mPkgChangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				String action = intent.getAction();
				if (action.equals("com.pelnevio.mrhoibq.smartbar.action.PACKAGE_CHANGED")) {
					String pkg = intent.getStringExtra("package");
					String what = intent.getStringExtra("what");
					if (what.equals(Intent.ACTION_PACKAGE_REMOVED)) {
						// remove the deleted package
						mAdapter.removePackage(pkg);
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		};
		registerReceiver(mPkgChangedReceiver, IntentFilter.create(
				"com.pelnevio.mrhoibq.smartbar.action.PACKAGE_CHANGED", "text/*"));

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mPkgChangedReceiver != null) {
			unregisterReceiver(mPkgChangedReceiver);
		}
	}

	void refreshListView() {
		// Rebinds the grid to a fresh adapter over mfavCollection.
		mAdapter = new IconicAdapter(this, R.layout.gridviewcell, mfavCollection);
		mGridView.setAdapter(mAdapter);
	}

	/*
	 * check if a package still exists! return false if the package is no longer
	 * installed! else returns true
	 */
	boolean checkPackage(PackageManager pm, String name) {
		// The icon lookup serves as an existence probe: getApplicationIcon throws
		// NameNotFoundException for a package that is not installed.
		boolean appExists = true;
		try {
			pm.getApplicationIcon(name);
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			appExists = false;
		}
		return appExists;
	}

	private void removeApp(String name, String className, int position) {
		// The collection's own remove keeps its key lists in step; the adapter's does not.
		FavoristAppData fav = mAdapter.getItem(position);
		mfavCollection.remove(fav);
		mAdapter.remove(fav);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		// The position is that of the long-pressed grid cell.
		final int rowIndex = ((AdapterContextMenuInfo) menuInfo).position;
		FavoristAppData fav = mAdapter.getItem(rowIndex);
		ctxMnuController.create(menu, fav);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int rowIndex = ((AdapterContextMenuInfo) item.getMenuInfo()).position;
		FavoristAppData fav = mAdapter.getItem(rowIndex);

		// Listeners are set again on every selection so that the removal callback captures this
		// item's rowIndex.
		ctxMnuController
				.setOnFavouristAppRemoveListener(new OnFavouristAppRemoveListener() {

					@Override
					public void OnFavouristAppRemoved(AppData app) {
						GridFavouristApps.this.removeApp(app.name,
								app.className, rowIndex);
					}

				});

		ctxMnuController
				.setOnComponentEnabledChangeListener(new OnComponentEnabledChangeListener() {

					@Override
					public void OnComponentEnabledChanged(String pkgName,
							String className, boolean enabled) {
						// Only disabling removes the entry; re-enabling changes nothing here.
						if (!enabled) {
							mAdapter.removeClass(pkgName, className);
							mAdapter.notifyDataSetChanged();
						}

					}
				});

		ctxMnuController.handleClick(fav, item);

		// Returning false lets the selection go on to normal menu processing.
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		populateMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	private void populateMenu(Menu menu) {
		/*
		 * Group aItemGroup, int aItemId, int aOrder, CharSequence aTitle
		 */
		MenuItem mi = menu.add(0, MNU_LISTVIEW, 0, "List view");
		mi.setIcon(android.R.drawable.ic_menu_view);
		mi = menu.add(
				0,
				MNU_SORTNAME,
				0,
				getString(R.string.name) + " " + getString(R.string.asc));
		mi.setIcon(android.R.drawable.ic_menu_sort_alphabetically);
		mi = menu.add(0, MNU_REORDER, 0, getString(R.string.reorder));
		mi.setIcon(android.R.drawable.ic_menu_edit);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids not handled by applyMenuChoice fall through to the base class.
		return applyMenuChoice(item) || super.onOptionsItemSelected(item);
	}

	private boolean applyMenuChoice(MenuItem item) {
		CharSequence title = item.getTitle();
		boolean rs = false;
		switch (item.getItemId()) {
		case MNU_LISTVIEW:
			// Starts the screen built by Utils.getFavouristAppsIntent and finishes this one.
			Intent it = Utils.getFavouristAppsIntent(this, false);
			startActivity(it);
			finish();
			rs = true;
			break;
		case MNU_SORTNAME:
			// The item's title holds the sort state and cycles name ascending, name descending, no
			// sort, then back to ascending; each step sorts and sets the next title.
			if (title.equals(getString(R.string.name) + " "
					+ getString(R.string.asc))) {
				mfavCollection.sort("label", true);
				item.setTitle(getString(R.string.name) + " "
						+ getString(R.string.desc));
				mLastSort = title.toString();
			} else if (title.equals(getString(R.string.name) + " "
					+ getString(R.string.desc))) {
				mfavCollection.sort("label", false);
				item.setTitle(getString(R.string.no_sort));
				mLastSort = title.toString();
			} else if (title.equals(getString(R.string.no_sort))) {
				mfavCollection.sort(null, true);
				item.setTitle(getString(R.string.name) + " "
						+ getString(R.string.asc));
				mLastSort = null;
			}
			// The collection is sorted in place, so notifying the adapter is enough to redraw the
			// grid.
			mAdapter.notifyDataSetChanged();
			rs = true;
			break;
		case MNU_REORDER:
			// The title toggles between Reorder and Done, and the mode toggles with it.
			if (title.equals(getString(R.string.reorder))) {
				this.unregisterForContextMenu(mGridView);
				mReorderMode = true;
				mGridView.setOnTouchListener(this);
				// The detector feeds onLongPress, which starts a drag; it exists only during
				// reorder mode.
				_gestureDetector = new GestureDetector(this, this);
				item.setTitle(getString(R.string.done));
			} else if (title.equals(getString(R.string.done))) {
				this.registerForContextMenu(mGridView);
				mReorderMode = false;
				// Clearing the touch listener stops onTouch from running until reorder mode is
				// entered again.
				mGridView.setOnTouchListener(null);
				_gestureDetector = null;
				item.setTitle(getString(R.string.reorder));
			}
			rs = true;
			break;
		}
		return rs;
	}

	// drag and drop handlers
	private ImageView _dragView;
	private int _dragIndex;
	private Bitmap _dragBitmap;
	private WindowManager _windowManager;
	private WindowManager.LayoutParams _windowParams;
	private int _dragPointX; // at what offset inside the item did the user grab
								// it
	private int _dragPointY; // at what offset inside the item did the user grab
								// it
	private int _coordOffsetX;
	private int _coordOffsetY;

	private GestureDetector _gestureDetector;
	/**
	 * Reused by onLongPress so no Rect is allocated per press.
	 */
	private Rect _tempRect = new Rect();
	private View _selView;

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		final int action = ev.getAction();
		final int x = (int) ev.getX();
		final int y = (int) ev.getY();
		if (mReorderMode) {
			// The detector sees each event first, so a long press can start a drag before the UP
			// below is handled.
			if (_gestureDetector != null)
				_gestureDetector.onTouchEvent(ev);
			switch (action) {
			case MotionEvent.ACTION_UP:
				if (_dragView != null) {
					// The drop target is the cell under the finger; releasing outside any cell
					// cancels the drag with no reorder.
					final int dropIndex = mGridView.pointToPosition(x, y);
					if (dropIndex == GridView.INVALID_POSITION) {
						stopDragging();
					} else {
						drop(dropIndex);
						markCells(GridView.INVALID_POSITION);
						stopDragging();
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				markCells(GridView.INVALID_POSITION);
				stopDragging();
				break;
			}
		}
		// The result comes from the activity's own onTouchEvent, not from the grid.
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// The detector is fed by the grid's touch listener, so these coordinates are already
		// grid-relative.
		final int x = (int) e.getX();
		final int y = (int) e.getY();
		int itemnum = mGridView.pointToPosition(x, y);
		if (itemnum == AdapterView.INVALID_POSITION)
			return;

		Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vib.vibrate(30);

		_dragIndex = itemnum;
		// pointToPosition gives an adapter position; subtracting the first visible position turns
		// it into a child index, e.g. position 14 with 12 first visible gives child 2.
		itemnum = itemnum - mGridView.getFirstVisiblePosition();
		_selView = mGridView.getChildAt(itemnum);
		ViewGroup item = (ViewGroup) _selView;

		// Offset of the finger within the cell, e.g. x 130 on a cell whose left is 100 gives 30;
		// startDragging subtracts it so the floating copy lines up with the cell.
		_dragPointY = y - item.getTop();
		_dragPointX = x - item.getLeft();

		View dragger = item.findViewById(R.id.imgIcon);
		Rect r = _tempRect;
		dragger.getDrawingRect(r);

		item.setDrawingCacheEnabled(true);
		// Create a copy of the drawing cache so that it does not get recycled
		// by the framework when the list tries to clean up memory
		Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());
		startDragging(bitmap, x, y);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		if (mReorderMode) {
			final int action = ev.getAction();
			// Coordinates are made grid-relative by subtracting the grid's left and top, matching
			// those seen by the grid's touch listener.
			final int x = ((int) ev.getX()) - mGridView.getLeft();
			final int y = ((int) ev.getY()) - mGridView.getTop();

			if (action == MotionEvent.ACTION_DOWN) {
				// Records raw-minus-relative offsets at touch down; startDragging and dragView add
				// them back to position the floating window on screen.
				_coordOffsetY = ((int) ev.getRawY()) - y;
				_coordOffsetX = ((int) ev.getRawX()) - x;
			} else if (action == MotionEvent.ACTION_MOVE) {
				if (_dragView != null) {
					dragView(x, y);
					// Near the lower or upper edge a DPAD key is injected to move the grid's
					// selection and scroll it; Instrumentation's synchronous key sending cannot
					// run on the main thread, hence a new thread per move event.
					if (y >= mGridView.getBottom() + 17) {
						new Thread() {
							@Override
							public void run() {
								try {
									new Instrumentation()
											.sendKeyDownUpSync(KeyEvent.KEYCODE_DPAD_DOWN);
								} catch (Exception e) {
									Log.writeError(e.getMessage());
								}
							}
						}.start();
					} else if (y <= mGridView.getTop() + 30) {
						new Thread() {
							@Override
							public void run() {
								try {
									new Instrumentation()
											.sendKeyDownUpSync(KeyEvent.KEYCODE_DPAD_UP);
								} catch (Exception e) {
									Log.writeError(e.getMessage());
								}
							}
						}.start();
					}
					// Returning false keeps the move from reaching the grid while a drag is
					// active.
					return false;
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private void startDragging(Bitmap bm, int x, int y) {
		// Clears any earlier floating view and bitmap before creating new ones.
		stopDragging();

		_windowParams = new WindowManager.LayoutParams();
		_windowParams.gravity = Gravity.TOP | Gravity.LEFT;
		// Finger position minus grab offset plus screen offset gives the cell's top-left corner on
		// screen.
		_windowParams.x = x - _dragPointX + _coordOffsetX;
		_windowParams.y = y - _dragPointY + _coordOffsetY;
		_windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		_windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// Not focusable and not touchable, so touch events keep reaching the activity while the
		// copy floats above it.
		_windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		_windowParams.format = PixelFormat.TRANSLUCENT;
		_windowParams.windowAnimations = 0;

		ImageView v = new ImageView(this);
		int backGroundColor = getResources().getColor(
				android.R.color.transparent);
		v.setBackgroundColor(backGroundColor);
		v.setImageBitmap(bm);
		// Kept so stopDragging can recycle it.
		_dragBitmap = bm;

		_windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		_windowManager.addView(v, _windowParams);
		_dragView = v;
	}

	private void stopDragging() {
		// Each check turns its step into a no-op when nothing is being dragged, so this can run on
		// every UP or CANCEL.
		if (_dragView != null) {
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			wm.removeView(_dragView);
			_dragView.setImageDrawable(null);
			_dragView = null;
		}
		if (_dragBitmap != null) {
			_dragBitmap.recycle();
			_dragBitmap = null;
		}
	}

	private void dragView(int x, int y) {
		if (_dragView != null) {
			// Same placement as in startDragging, recomputed for every move.
			_windowParams.y = y - _dragPointY + _coordOffsetY;
			_windowParams.x = x - _dragPointX + _coordOffsetX;
			_windowManager.updateViewLayout(_dragView, _windowParams);
		}
	}

	private void drop(int destIndex) {

		// A drop on the cell it came from changes nothing; positions are passed to Prefs one-based
		// (index + 1).
		if (destIndex != _dragIndex) {
			FavoristAppData f1 = mfavCollection.get(_dragIndex);
			FavoristAppData f2 = mfavCollection.get(destIndex);
			mfavCollection.remove(f1);
			mAdapter.remove(f1);
			// Moving up inserts before f2, moving down after it. E.g. dragging 4 onto 1 puts f1 at
			// f2's position 1; dragging 1 onto 4, f2 shifts to 3 after the removal, so f1 goes to
			// 4.
			if (destIndex < _dragIndex)
				mAdapter.insert(f1, mAdapter.getPosition(f2));
			else
				mAdapter.insert(f1, mAdapter.getPosition(f2) + 1);

			// update the new order into the db
			Prefs.updateFavouristPosition(this, f1, f2, _dragIndex + 1,
					destIndex + 1);
		}

	}

	private void markCells(int highlight) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// Taps are ignored in reorder mode.
			if (!mReorderMode) {
				FavoristAppData fav = mAdapter.getItem(position);

				// An installed package is launched and this screen closed; a missing one is
				// removed from the favourites instead.
				if (checkPackage(getPackageManager(), fav.name)) {

					Utils.switchToApp(this, fav.name,fav.className);

					finish();
				} else {
					removeApp(fav.name, fav.className, position);
				}
			}
		} catch (Exception ex) {
			// Any failure while launching is shown to the user as a long toast.
			ex.printStackTrace();
			Toast.makeText(this,"Can't launch this app. Error: " + ex.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * ArrayAdapter over the favourites; removePackage and removeClass cast _list, so the list
	 * given must be a FavoristAppDataCollection.
	 */
	class IconicAdapter extends ArrayAdapter<FavoristAppData> {
		Activity _ctx;
		List<FavoristAppData> _list;
		PackageManager _pm;
		int _layout;

		IconicAdapter(Activity context, int layout, List<FavoristAppData> list) {
			super(context, layout, list);
			_ctx = context;
			_list = list;
			_pm = _ctx.getPackageManager();
			_layout = layout;
		}

		public void removePackage(String pkg) {
			FavoristAppDataCollection appCol = (FavoristAppDataCollection) _list;
			// A package that is not present is left alone. Removal is done on mfavCollection,
			// the adapter and _list, which may all refer to the same list.
			int i = appCol.indexOfPackage(pkg);
			if (i < 0)
				return;
			FavoristAppData fav = getItem(i);

			mfavCollection.remove(fav);
			this.remove(fav);
			_list.remove(fav);
		}

		public void removeClass(String pkg, String cls) {
			FavoristAppDataCollection appCol = (FavoristAppDataCollection) _list;
			int i = appCol.indexOfPackage(pkg, cls);
			FavoristAppData fav = getItem(i);

			mfavCollection.remove(fav);
			this.remove(fav);
			_list.remove(fav);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {// handles
																				// displaying
																				// a
																				// view
																				// for
																				// a
																				// given
																				// element
			View row = convertView;
			FavoristAppData fav = getItem(position);
			// The cell caption is label plus version, e.g. label Mail and version 1.0 give "Mail
			// v1.0".
			String name = fav.label + " v" + fav.version;
			Wrapper wrapper;

			// New rows are inflated once and tagged with a Wrapper; recycled rows reuse it, so
			// findViewById is not repeated.
			if (row == null) {
				LayoutInflater inflater = _ctx.getLayoutInflater();
				row = inflater.inflate(_layout, null);
				wrapper = new Wrapper(row);
				row.setTag(wrapper);
			} else {
				wrapper = (Wrapper) row.getTag();
			}

			wrapper.nameTextView.setText(name);
			wrapper.iconImageView.setImageDrawable(fav.iconDrawable);

			return row;
		}
	}

	/**
	 * Holds a row's child views so getView looks them up only once per inflated row.
	 */
	private class Wrapper {
		public TextView nameTextView = null;
		public ImageView iconImageView = null;
		public TextView pckgNameTextView = null;

		public Wrapper(View parent) {
			if (nameTextView == null)
				nameTextView = (TextView) parent.findViewById(R.id.lblName);
			if (iconImageView == null)
				iconImageView = (ImageView) parent.findViewById(R.id.imgIcon);
			// lblPckgName may be absent from the layout, in which case findViewById yields null
			// and the field stays null.
			if (pckgNameTextView == null)
				try {
					pckgNameTextView = (TextView) parent
							.findViewById(R.id.lblPckgName);
				} catch (Exception ex) {
				}
		}
	}
}
