/*
 * Shows the saved favourite apps as a list of rows with icon, label and "package vVersion", and a
 * tap launches the chosen app and closes the list. onCreate loads the stored settings, takes their
 * favourite collection and hands that same object to an IconicAdapter, so the adapter, the sort
 * menu and the removal paths all work on one shared list. The sort menu calls sort on the
 * collection and then only notifies the adapter, so the rows follow whatever order the collection
 * now holds. Rows disappear when a package-changed broadcast reports a removal, when a tapped
 * app's package is no longer found, or when the context menu reports a removal or a disabled
 * component. The receiver registered in onCreate is unregistered in onDestroy.
 */
package com.pelnevio.smartbar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class FavouristApps extends BaseListActivity {

	PreferenceData mPrefData;
	FavoristAppDataCollection mfavCollection;
	IconicAdapter mAdapter;
	AppContextMenu ctxMnuController;
	BroadcastReceiver mPkgChangedReceiver;
	
	@Override
	public void onCreate(Bundle saveInstanceState)
	{
		super.onCreate(saveInstanceState);
		
		Window theWindow = getWindow();
		theWindow.requestFeature(Window.FEATURE_LEFT_ICON);
		
		setContentView(R.layout.favouristapps);
		theWindow.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_favs);
		
		registerForContextMenu(getListView());

		
		mPrefData = Prefs.loadSettings(this, true);
		// This is the same collection object that refreshListView passes to the adapter, so
		// changes made through either one show up in the other.
		mfavCollection = mPrefData.favoristApps;
		ctxMnuController = new AppContextMenu(this, mPrefData);
		
		refreshListView();
		
		// Acts only on this app's own package-changed action, and only when its "what" extra is
		// ACTION_PACKAGE_REMOVED; other "what" values leave the list alone.
		mPkgChangedReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				
				if (intent.getAction().equals("com.pelnevio.mrhoibq.smartbar.action.PACKAGE_CHANGED")) {
					
					String pkg = intent.getStringExtra("package"); 
					String what = intent.getStringExtra("what");
										
					if (what.equals(Intent.ACTION_PACKAGE_REMOVED)) {						
						mAdapter.removePackage(pkg);
						mAdapter.notifyDataSetChanged();						
					}
														
				}
				
			}
		};
		
		this.registerReceiver(mPkgChangedReceiver,
				IntentFilter.create("com.pelnevio.mrhoibq.smartbar.action.PACKAGE_CHANGED", "text/*"));
	}
	
	void refreshListView()
	{
		
		mAdapter = new IconicAdapter(this, R.layout.recentrow, mfavCollection);	
		setListAdapter(mAdapter);
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		// Guards onDestroy in case onCreate did not get as far as creating the receiver.
		if (mPkgChangedReceiver != null)
			this.unregisterReceiver(mPkgChangedReceiver);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		try {
			FavoristAppData fav = mAdapter.getItem(position);
			
			PackageManager pm = getPackageManager();
			// A favourite whose package is gone is dropped from storage and from the list rather
			// than launched, and the list stays open.
			if (!checkPackage(pm, fav.name)) {
				removeApp(fav.name, fav.className, position);
				return;
			}
			else
			{
				Utils.switchToApp(this, fav.name, fav.className);
				// Once the app has been switched to, the list closes itself.
				finish();
			}			
			
		} catch (Exception ex) {
			// Any failure while launching is reported as a long toast that includes the exception
			// message.
			ex.printStackTrace();
			Toast.makeText(this, getString(R.string.err_can_not_launch_an_app) + " "
					+ ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Uses getApplicationIcon purely as an existence probe: NameNotFoundException means the
	 * package is not installed, and any other outcome counts as present.
	 */
	boolean checkPackage(PackageManager pm, String name) {
		try {
			pm.getApplicationIcon(name);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}

		return true;
	}
	
	void removeApp(String name, String className, int position) {
		// Removes the entry from the stored preferences first, then removes the row shown at the
		// given position from the collection, whose own remove keeps its key lists in step, and
		// from the adapter.
		Prefs.removeFavoristApp(this, name, className,
				mPrefData._id);
		FavoristAppData fav = mAdapter.getItem(position);
		mfavCollection.remove(fav);
		mAdapter.remove(fav);
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
			// The row's position from the long press picks the favourite, and AppContextMenu fills
			// the menu for it.
			int rowIndex = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
			final FavoristAppData fav = mAdapter.getItem(rowIndex);
			
			this.ctxMnuController.create(menu, fav);	
	
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		final int rowIndex = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		final FavoristAppData fav = mAdapter.getItem(rowIndex);
		
				
		// Both listeners are set again on every selection, so each callback captures this row's
		// index and removeApp removes the row that was long-pressed.
		this.ctxMnuController.setOnFavouristAppRemoveListener(new AppContextMenu.OnFavouristAppRemoveListener() {
			
			@Override
			public void OnFavouristAppRemoved(AppData app) {
				removeApp(app.name, app.className, rowIndex);
				
			}
		});
		
		this.ctxMnuController.setOnComponentEnabledChangeListener(new AppContextMenu.OnComponentEnabledChangeListener() {
			
			@Override
			public void OnComponentEnabledChanged(String pkgName, String className, boolean enabled) {
				
				if (!enabled) {
					mAdapter.removeClass(pkgName, className);
					mAdapter.notifyDataSetChanged();	
				}
				
			}
		});
		
		this.ctxMnuController.handleClick(fav, item);
		
		// Returns false whatever handleClick did.
		return false;
	}
	
	/**
	 * Keeps its own handle on the list given to ArrayAdapter and casts it back to
	 * FavoristAppDataCollection for the package lookups.
	 */
	class IconicAdapter extends ArrayAdapter<FavoristAppData> {
		PackageManager _pm;
		Activity _ctx;
		List<FavoristAppData> _list;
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
			int i = appCol.indexOfPackage(pkg);
			// package not in this list
			if (i < 0)
				return;
			// The index found in the collection is used as an adapter position, which relies on
			// both holding the same order.
			FavoristAppData  app = this.getItem(i);
			
			mfavCollection.remove(app);
			this.remove(app);
			_list.remove(app);

		}
		
		public void removeClass(String pkg, String cls) {
			
			FavoristAppDataCollection appCol = (FavoristAppDataCollection) _list;
			// Finds the entry matching both package and class, so only the disabled component's
			// row is removed.
			int i = appCol.indexOfPackage(pkg, cls);
			FavoristAppData  app = this.getItem(i);
			
			mfavCollection.remove(app);
			this.remove(app);
			_list.remove(app);

		}		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			Wrapper wrapper = null;
			
			// Rows are read straight from the shared list, so a new sort order shows up after
			// notifyDataSetChanged.
			FavoristAppData fav = _list.get(position);
			String name = fav.label;
			// For example, name "a.b.c" with version "1.2" gives "a.b.c v1.2".
			String packageInfo = fav.name + " v" + fav.version;

			// A row is inflated only when no recycled view is given; its child views are found
			// once and cached in a Wrapper tag.
			if (row == null) {

				LayoutInflater inflater = _ctx.getLayoutInflater();
				row = inflater.inflate(this._layout, null);
				wrapper = new Wrapper(row);
				row.setTag(wrapper);

			} else {
				wrapper = (Wrapper) row.getTag();
			}
			wrapper.nameTextView.setText(name);	
			wrapper.pckgNameTextView.setText(packageInfo);	
			wrapper.iconImageView.setImageDrawable(fav.iconDrawable);
			return row;
		}

	}
	
	/**
	 * Holds a row's label, package line and icon views so getView does not search the row again on
	 * reuse.
	 */
	private class Wrapper {

		public TextView nameTextView;
		public TextView pckgNameTextView = null;
		public ImageView iconImageView;

		public Wrapper(View parent) {

			if (nameTextView == null) {
				nameTextView = (TextView) parent.findViewById(R.id.lblName);
			}
			if (iconImageView == null) {
				iconImageView = (ImageView) parent.findViewById(R.id.imgIcon);
			}
			if (pckgNameTextView == null) {
				try {
					pckgNameTextView = (TextView) parent.findViewById(R.id.lblPckgName);					
				}
				catch(Exception e) {}
			}

		}
		

	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		populateMenu(menu);
		return super.onCreateOptionsMenu(menu);

	}


	/**
	 * Item ids for the options menu; applyMenuChoice switches on them.
	 */
	public static final int MNU_GRIDVIEW = 2;	
	public static final int MNU_SORTNAME = 3;
	private void populateMenu(Menu menu) {
		menu.add(Menu.NONE, MNU_GRIDVIEW, Menu.NONE, "Grid view")
				.setIcon(android.R.drawable.ic_menu_view);
		menu.add(Menu.NONE, MNU_SORTNAME, Menu.NONE, getString(R.string.name) + " " + getString(R.string.asc))
				.setIcon(android.R.drawable.ic_menu_sort_alphabetically);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Unhandled items fall through to the default handling.
		return applyMenuChoice(item) || super.onOptionsItemSelected(item);
	}

	private boolean applyMenuChoice(MenuItem item) {
		
		Intent it;
		boolean handled = false;
		
		switch (item.getItemId()) {	
		
		// Opens the grid form of the favourites screen and closes this list.
		case MNU_GRIDVIEW:
			it = Utils.getFavouristAppsIntent(this, true);
			startActivity(it);
			finish();
			handled = true;
			break;
		case MNU_SORTNAME:
			
			// The sort item cycles by its own title: ascending sorts by label ascending and
			// changes the title to descending; descending sorts by label descending and changes it
			// to no-sort; no-sort calls sort(null, true) and changes it back to ascending. The
			// three titles must stay different strings for the cycle to work.
			CharSequence title = item.getTitle();
			
			if (title.equals(getString(R.string.name) + " " + getString(R.string.asc))) {		
				
				mfavCollection.sort("label", true);
				
				item.setTitle(getString(R.string.name) + " " + getString(R.string.desc));
				
			} else if (title.equals(getString(R.string.name) + " " + getString(R.string.desc))) {
				
				mfavCollection.sort("label", false);
				item.setTitle(getString(R.string.no_sort)); 
				
			} else if (title.equals(getString(R.string.no_sort))) {
				
				mfavCollection.sort(null, true);  // restore original collection
				item.setTitle(getString(R.string.name) + " " + getString(R.string.asc));
			} 
			
			mAdapter.notifyDataSetChanged();
			
			handled = true;
			break;		

		}

		return handled;
	}
	
}
