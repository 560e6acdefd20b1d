/*
 * Shows the components recorded as disabled in a grid and lets the user launch, re-enable or
 * re-disable them. onCreate loads the records from Prefs through refreshListView, which sorts
 * mApps and wraps that same list in an IconicAdapter, so later sorts and removals act on mApps and
 * then only need notifyDataSetChanged. Taps and context-menu choices hand the chosen
 * DisabledComponentData to ComponentEnabler, whose listeners dismiss the progress dialog and then
 * launch the app, drop the row or show a toast. A receiver registered in onCreate and unregistered
 * in onDestroy drops the rows of a package once it is removed.
 */
package com.pelnevio.smartbar;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class DisabledComponents extends BaseActivity implements AdapterView.OnItemClickListener
{
	int mGridViewScrollState = 0;
	AppContextMenu ctxMnuController;
	/**
	 * Localized titles filled in onCreate; onContextItemSelected tells the chosen entry apart by
	 * comparing its title with these.
	 */
	private static String CTX_REMOVE_FROM_HIDDEN;
	private static String CTX_REDISABLE;
	
	
	/**
	 * Title of the last sort applied, made of a localized field word, a space and a direction
	 * word; refreshListView reapplies it, and null means name ascending.
	 */
	private String mLastSort = null;
	public static final int MNU_SORTPACKAGE = 2;
	public static final int MNU_SORTNAME = 3;
	public static final int MNU_SORTDATE = 4;
	public static final int MNU_ENABLEALL = 8;
	public static final int MNU_LOGOUT = 9;
	
	GridView mGridView;
	IconicAdapter mAdapter;
	AppDataCollection mApps;
	BroadcastReceiver mPkgChangedReceiver;
	
	@Override
	public void onCreate(Bundle saveInstanceState)
	{
		super.onCreate(saveInstanceState);
		
		Window theWindow = getWindow();
		// requestFeature has to come before setContentView; the lock icon is set only after the
		// content view exists.
		theWindow.requestFeature(Window.FEATURE_LEFT_ICON);
		this.setContentView(R.layout.allapps);
		
		CTX_REMOVE_FROM_HIDDEN = this.getString(R.string.remove_from_hidden_list);
		CTX_REDISABLE = this.getString(R.string.redisable);
		
		theWindow.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_lock_lock);
		
		mGridView = (GridView)findViewById(R.id.grid);
		mGridView.setOnItemClickListener(this);
		// Long-pressing a cell opens the menu built in onCreateContextMenu.
		registerForContextMenu(mGridView);
		ctxMnuController = new AppContextMenu(this, null);

		// Must run after mGridView is found, because it installs the grid's adapter.
		refreshListView();
		
		//Register receiver
        mPkgChangedReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
            	// Only the package-removed case is handled; any other "what" value leaves the grid
            	// as it is. The row is removed through the adapter so the list and the grid stay
            	// in step.
            	if (intent.getAction().equals("com.pelnevio.mrhoibq.smartbar.action.PACKAGE_CHANGED"))
            	{
                    String pkg = intent.getStringExtra("package");
                    String what = intent.getStringExtra("what");
                    
                    if (what.equals(Intent.ACTION_PACKAGE_REMOVED))
                    {
                    	mAdapter.removePackage(pkg);
                    	mAdapter.notifyDataSetChanged();
                    }
            	}
			}
         };
         registerReceiver(mPkgChangedReceiver, IntentFilter.create("com.pelnevio.mrhoibq.smartbar.action.PACKAGE_CHANGED", "text/*"));
	}
	
	/**
	 * Reloads every disabled component from Prefs and binds a new adapter. Sorting runs before
	 * that adapter exists, so sort is told not to notify; the new adapter picks up the sorted
	 * order itself.
	 */
	void refreshListView()
	{
		mApps = Prefs.getAllDisabledComponents(this);
		String nameAsc = this.getString(R.string.name) + " " + getString(R.string.asc);
		sort((mLastSort == null) ? nameAsc : mLastSort, false);
		
		mAdapter = new IconicAdapter(this, R.layout.gridviewcell, mApps);
		mGridView.setAdapter(mAdapter);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (mPkgChangedReceiver != null)
			unregisterReceiver(mPkgChangedReceiver);
	}

	private void sort(String sortString, boolean notifyChange)
	{
		String field = "label";
		
		// The field follows the title's leading word: the localized name word gives "label", the
		// date word gives "disabledTime", and "Package " gives "name"; any other title keeps
		// "label". Example: the date word followed by the desc word sorts by disabledTime,
		// descending.
		if (sortString.startsWith(getString(R.string.name) + " "))
			field = "label";
		else if (sortString.startsWith(getString(R.string.date) + " "))
			field = "disabledTime"; 
		else if (sortString.startsWith("Package "))
			field = "name";
		mLastSort = sortString;
		// Ascending only when the title contains a space followed by the localized asc word;
		// otherwise descending.
		mApps.sort(field, sortString.contains(" " + getString(R.string.asc)));
		// Skipped when called from refreshListView, which installs a fresh adapter afterwards.
		if (notifyChange && mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Reports whether PackageManager knows the package by asking for its icon: a returned icon
	 * gives true, NameNotFoundException gives false.
	 */
	boolean checkPackage(PackageManager pm, String name)
	{
		boolean ret = false;
		try{
		pm.getApplicationIcon(name);
		ret = true;
		}catch (PackageManager.NameNotFoundException ex) {}
		return ret;
	}
	  
	/**
	 * Grid adapter over the list handed over by refreshListView; _list is that same list, which
	 * the removal methods cast to AppDataCollection for its index lookups.
	 */
	class IconicAdapter extends ArrayAdapter<AppData> 
	{
		Activity _ctx;
		List<AppData> _list;
		PackageManager _pm;
		int _layout;
		
		IconicAdapter(Activity context, int layout, List<AppData> list) 
		{
			super(context, layout, list);
			
			_ctx = context;
			_list = list;
			_pm = _ctx.getPackageManager();
			_layout = layout;
		}
	
		/**
		 * Finds the first row of the package by its index in _list, takes the adapter's item at
		 * that index and removes it from mApps, the adapter and _list.
		 */
		public void removePackage(String pkg)
		{
			AppDataCollection appCol = (AppDataCollection)_list;
			int i = appCol.indexOfPackage(pkg);
			// package not in this list
			if (i < 0)
				return;
			AppData app = this.getItem(i);
			
			mApps.remove(app);
			remove(app);
			_list.remove(app);
		}
		
		/**
		 * Like removePackage, but matched on package and class together, so other components of
		 * the same package keep their rows; used once a component has been re-enabled from the
		 * context menu.
		 */
		public void removeClass(String pkg, String className)
		{
			AppDataCollection appCol = (AppDataCollection)_list;
			int i = appCol.indexOfPackage(pkg, className);
			// The index is taken from the package/class key list of _list, so that list must stay
			// aligned with the adapter's items; a component no longer listed is left alone.
			if (i < 0)
				return;
			AppData app = this.getItem(i);
			
			mApps.remove(app);
			remove(app);
			_list.remove(app);
		}
		
		/**
		 * Reuses a recycled cell when there is one; its view lookups are kept in a Wrapper tag, so
		 * findViewById runs only when a cell is inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			Wrapper wrapper;
			View row = convertView;
			
			AppData fav = _list.get(position);
			// Caption is the label, " v" and the version, e.g. label Maps with version 2.1 shows
			// "Maps v2.1".
			String name = fav.label + " v" + fav.version;
			
			if (row == null) 
			{
				LayoutInflater inflater = _ctx.getLayoutInflater();
				row = inflater.inflate(_layout, null);
				wrapper = new Wrapper(row);
				row.setTag(wrapper);
			} 
			else 
			{
				wrapper = (Wrapper) row.getTag();
			}

			wrapper.nameTextView.setText(name);
			
			wrapper.iconImageView.setImageDrawable(fav.iconDrawable);

			return row;
		}
	}
	
	/**
	 * Holds a cell's views so getView does not have to search for them again on each bind.
	 */
	private class Wrapper 
	{
		public TextView pckgNameTextView = null;
		public TextView nameTextView;
		public ImageView iconImageView;
		
		public Wrapper(View parent) {

			if (nameTextView == null)
				nameTextView = (TextView) parent.findViewById(R.id.lblName);
			if (iconImageView == null)
				iconImageView = (ImageView) parent.findViewById(R.id.imgIcon);
			// Stays null when the cell layout has no package-name view.
			if (pckgNameTextView == null)
				try{pckgNameTextView = (TextView) parent.findViewById(R.id.lblPckgName);}catch(Exception ex){}
		}
	}

	/**
	 * The remove entry is always offered; the re-disable entry only when the stored record for
	 * this package and class is marked temporaryEnabled.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu,View v, ContextMenu.ContextMenuInfo menuInfo) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int rowIndex = info.position;

		AppData fav = mAdapter.getItem(rowIndex);
			
		menu.add(CTX_REMOVE_FROM_HIDDEN);
		
		//Can re-disable?
		DisabledComponentData comp = Prefs.getDisabledComponent(this, fav.name, fav.className);
		if (comp.temporaryEnabled)
			menu.add(CTX_REDISABLE);
	}
	
	//Context menu
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		// The cast below assumes every grid item is a DisabledComponentData.
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		int rowIndex = acmi.position;
		AppData fav = mAdapter.getItem(rowIndex);
		final DisabledComponentData dcomp = (DisabledComponentData) fav;
		final String title = item.getTitle().toString();
		final ProgressDialog dlg; 
		
		//Redisable this
		if (title.equals(CTX_REDISABLE))
		{
			// Indeterminate and not cancelable, so only the completion listener closes it.
			dlg = ProgressDialog.show(this, "", getString(R.string.disabling) + " " + dcomp.label + "...", true, false);

			//disable it.
			ComponentEnabler ce = new ComponentEnabler(this, dcomp, ComponentEnabler.UpdateMode.UPDATE_TEMP_STATE, dlg);
			ce.disable();
			ce.setOnComponentEnabledCompletedListener(new ComponentEnabler.OnComponentEnabledCompletedListener(){
				@Override
				public void onComponentEnabledCompleted(String pkgName, String className, boolean enabled) 
				{
					dlg.dismiss();
				}
			});
		}
		else if (title.equals(CTX_REMOVE_FROM_HIDDEN))
		{

			//Enable this
			dlg = ProgressDialog.show(this, "", getString(R.string.enabling) + " " + dcomp.label + "...", true, false);
			// On completion the dialog is closed, and the row is dropped only if the component
			// really ended up enabled.
			ComponentEnabler ce = new ComponentEnabler(this, dcomp, ComponentEnabler.UpdateMode.ADD_OR_REMOVE_COMPONENT, dlg);
			ce.enable();
			
			ce.setOnComponentEnabledCompletedListener(new ComponentEnabler.OnComponentEnabledCompletedListener(){
				@Override
				public void onComponentEnabledCompleted(String pkgName, String className, boolean enabled) 
				{
					dlg.dismiss();
					if (enabled)
					{
						mAdapter.removeClass(pkgName, className);
						mAdapter.notifyDataSetChanged();	
					}
				}
			});
		}
		// Returning false lets the usual handling of the selection go on.
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		populateMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Each sort item starts in its descending state; its title is both what it shows and the sort
	 * it applies next.
	 */
	private void populateMenu(Menu menu) 
	{
		SubMenu sm1 = menu.addSubMenu(getString(R.string.sort));
		
        sm1.add(0, MNU_SORTNAME, 0, getString(R.string.name) + " " + getString(R.string.desc));
        sm1.add(0, MNU_SORTDATE, 1, getString(R.string.date) + " " + getString(R.string.desc));
        sm1.add(0, MNU_SORTPACKAGE, 2, "Package " + getString(R.string.desc));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return applyMenuChoice(item) || super.onOptionsItemSelected(item);
	}       

	/**
	 * A sort item applies the direction named in its current title, then switches its title to the
	 * opposite direction. Example: the name item first reads name plus desc, so the first tap
	 * sorts by label descending and retitles it name plus asc, and the next tap sorts ascending. A
	 * title matching neither form sorts nothing but still returns true.
	 */
	private boolean applyMenuChoice(MenuItem item)
	{
		CharSequence title = item.getTitle();

    	switch (item.getItemId()) 
    	{
			// Logout and enable-all end at the break, so false is returned and the base class also
			// sees the item.
			case MNU_LOGOUT:
			{
				Utils.logout(this);
			};
			break;

			case MNU_SORTDATE://Date
			{
				if (title.equals(getString(R.string.date) + " " + getString(R.string.asc)))
				{
					sort(title.toString(), true);
					item.setTitle(getString(R.string.date) + " " + getString(R.string.desc));
				}
				else if (title.equals(getString(R.string.date) + " " + getString(R.string.desc)))
				{
					sort(title.toString(), true);
					item.setTitle(getString(R.string.date) + " " + getString(R.string.asc));
				}
				return true;
			}
				
			case MNU_SORTNAME://sort by name
			{
				if (title.equals(getString(R.string.name) + " " + getString(R.string.desc)))
				{
					sort(title.toString(), true);
					item.setTitle(getString(R.string.name) + " " + getString(R.string.asc));
				}
				else if (title.equals(getString(R.string.name) + " " + getString(R.string.asc)))
				{
					sort(title.toString(), true);
					item.setTitle(getString(R.string.name) + " " + getString(R.string.desc));
				}
				return true;
			}
			
			case MNU_SORTPACKAGE://sort by package
			{
				if (title.equals("Package " + getString(R.string.asc)))
				{
					sort(title.toString(), true);
					item.setTitle("Package " + getString(R.string.desc));
				}
				else if (title.equals("Package " + getString(R.string.desc)))
				{
					sort(title.toString(), true);
					item.setTitle("Package " + getString(R.string.asc));
				}
				return true;
			}
			
			case MNU_ENABLEALL:
			{
				Intent i = new Intent(this, BatchUninstaller.class);
				startActivity(i);
			};
			break;
		}
    	return false;
	}
	
	/**
	 * An enabled component is launched at once and this screen closes. Otherwise it is enabled
	 * under a non-cancelable progress dialog, and the change listener either launches it and
	 * closes this screen or shows a short toast. Any exception is reported in a long toast
	 * carrying its message.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) 
	{
		try{
			
			final AppData fav = this.mAdapter.getItem(position);
			
			if (ComponentEnabler.isEnabled(this, fav.name, fav.className))
			{
				Utils.switchToApp(this, fav.name, fav.className);
				finish();
			}
			else
			{
				final ComponentEnabler enabled = new ComponentEnabler(this, (DisabledComponentData)fav, ComponentEnabler.UpdateMode.UPDATE_TEMP_STATE, 					 ProgressDialog.show(this, 
						 "",  
						 this.getString(R.string.enabling) + " " + fav.label, 
						 true, 
						 false));
				
				ComponentEnabler.OnComponentEnabledChangeListener listener = new ComponentEnabler.OnComponentEnabledChangeListener(){
					@Override
					public void onComponentEnabledChanged(String pkgName, String className, boolean enabled) 
					{
						if (enabled)
						{
							Utils.switchToApp(DisabledComponents.this, fav.name, fav.className);
							DisabledComponents.this.finish();
						}
						else
							Toast.makeText(DisabledComponents.this, DisabledComponents.this.getString(R.string.can_not_enable) + " " + fav.label, Toast.LENGTH_SHORT).show();
					}
				};
				// The listener is attached before enable() so it is already in place when enabling
				// finishes.
				enabled.setOnComponentEnabledChangeListener(listener);
				enabled.enable();
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
			Toast.makeText(this, 
					this.getString(R.string.err_can_not_launch_an_app)
					+ " " + ex.getMessage(), 
					Toast.LENGTH_LONG).show();
		}
	}
}
