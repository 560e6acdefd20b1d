/*
 * Shows the apps from Prefs.getAllApplications in a grid, sorted by name, install date or size,
 * and launches the tapped app. A receiver for the app's PACKAGE_CHANGED broadcast adds or removes
 * grid entries. Long presses go to AppContextMenu, which reports disabled components back so their
 * cells are removed. The options menu toggles sort direction, runs confirmed mass backups, and
 * opens the restore, batch uninstall and disabled-components screens. mApps is also the adapter's
 * backing list, so sorts and removals show after notifyDataSetChanged.
 */
package com.pelnevio.smartbar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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

public class AllApps extends BaseActivity implements
		AdapterView.OnItemClickListener {
	AppDataCollection mApps;
	AppContextMenu ctxMnuController;
	BroadcastReceiver mPkgChangedReceiver;
	GridView mGridView;

	/**
	 * Options menu item IDs, which applyMenuChoice switches on, so each must be distinct.
	 */
	public static final int MNU_SORTNAME = 3;
	public static final int MNU_SORTSIZE = 2;
	public static final int MNU_SORTDATE = 4;
	public static final int MNU_BACKUP_ALL = 5;
	public static final int MNU_BACKUP_USERAPPS = 6;
	public static final int MNU_DISABLED_COMPS = 9;
	public static final int MNU_RESTORE = 7;
	public static final int MNU_BUNINSTALLER = 8;
	
	int mGridViewScrollState = 0;
	/**
	 * Last sort string passed to sort, reused by refreshListView so a reload keeps the chosen
	 * order; null means name ascending.
	 */
	private String mLastSort = null;	
	
	@Override
	public void onCreate(Bundle saveInstanceState) 
	{
		super.onCreate(saveInstanceState);
		
		Window theWindow = this.getWindow();			        
        theWindow.requestFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.allapps);
		
		theWindow.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_apps);
		mGridView = (GridView)findViewById(R.id.grid);
		mGridView.setOnItemClickListener(this);
		
		this.registerForContextMenu(mGridView);		
		ctxMnuController = new AppContextMenu(this,null);

		// The grid is filled before the receiver is created, since the receiver's callbacks use
		// mAdapter.
		refreshListView();
		
		mPkgChangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("com.pelnevio.mrhoibq.smartbar.action.PACKAGE_CHANGED")) {
					String pkg = intent.getStringExtra("package");
					String what = intent.getStringExtra("what");
					
					// The what extra carries the package action. A removal drops the entry that
					// indexOfPackage finds, and an add inserts the record from Prefs, skipping it
					// when that record is null.
					if (what.equals(Intent.ACTION_PACKAGE_REMOVED)) { // uninstall
						mAdapter.removePackage(pkg);
						mAdapter.notifyDataSetChanged();
					} else if (what.equals(Intent.ACTION_PACKAGE_ADDED)) {
						AppData app = Prefs.getAppData(context, pkg);
						if (app != null) {
							mAdapter.add(app);
							mAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		};
		registerReceiver(mPkgChangedReceiver, IntentFilter.create("com.pelnevio.mrhoibq.smartbar.action.PACKAGE_CHANGED", "text/*"));		
	}
	
	IconicAdapter mAdapter;
	/**
	 * Reloads the app list, applies the last sort or name ascending, and installs a fresh adapter;
	 * no change notice is sent because the new adapter is set right after.
	 */
	void refreshListView()
	{
		mApps = Prefs.getAllApplications(this, true);					
		String nameAsc = getString(R.string.name) + " " + getString(R.string.asc);
		
		sort(mLastSort == null ? nameAsc : mLastSort, false);		
		mAdapter = new IconicAdapter(this, R.layout.gridviewcell, mApps);
		mGridView.setAdapter(mAdapter);		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mPkgChangedReceiver != null)		
			unregisterReceiver(mPkgChangedReceiver);
	}
	

	/**
	 * Picks the field from the prefix of sortString and the direction from whether it contains a
	 * space followed by the asc string. For example, the date string, a space and the desc string
	 * sort installedTime descending, and an unmatched prefix falls back to label.
	 */
	private void sort(String sortString, boolean bNotifyChange) {
		String sortField = "label";
		if (sortString.startsWith(getString(R.string.name) + " ")) {
			sortField = "label";
		} else if (sortString.startsWith(getString(R.string.date) + " ")) {
			sortField = "installedTime";
		} else if (sortString.startsWith(getString(R.string.size) + " ")) {
			sortField = "totalSize";
		}
		mLastSort = sortString;
		mApps.sort(sortField, sortString.contains(" " + getString(R.string.asc)));

		if (bNotifyChange && mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}	
	
	/**
	 * Returns true when the package manager can load an icon for pckg, which serves here as a test
	 * that the package is still installed; NameNotFoundException gives false.
	 */
	boolean checkPackage(PackageManager pm, String pckg)
	{
		boolean bOK = false;
		try
		{
			pm.getApplicationIcon(pckg);
			bOK = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{			
		}
		return bOK;		
	}	

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		int rowIndex;
		AppData fav;

		// The position indexes the adapter, which holds the list in its current sort order.
		rowIndex = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		fav = mAdapter.getItem(rowIndex);
		ctxMnuController.create(menu, fav);
	}	
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int rowIndex;
		AppData fav;
		rowIndex = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		fav = mAdapter.getItem(rowIndex);

        // Set on every selection before handleClick, so a component disabled from the menu loses
        // its cell, while enabling one leaves the grid alone.
        ctxMnuController.setOnComponentEnabledChangeListener(new AppContextMenu.OnComponentEnabledChangeListener() {

			@Override
			public void OnComponentEnabledChanged(String pckgName, String clsName, boolean enabled) 
			{
				if (!enabled) {
					mAdapter.removeClass(pckgName, clsName);
					mAdapter.notifyDataSetChanged();
				}				
			}
        });
        
		ctxMnuController.handleClick(fav, item);
		
		return false; 
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		populateMenu(menu);        
		return (super.onCreateOptionsMenu(menu));
	}    
    
	private void populateMenu(Menu menu){   
		{
			SubMenu sm = menu.addSubMenu(getString(R.string.sort));
			sm.setIcon(android.R.drawable.ic_menu_sort_alphabetically);
			// Sort items start with the descending label; applyMenuChoice sorts by whatever the
			// title says and then flips it, so the title names the order the next click applies.
			sm.add(0,MNU_SORTNAME,0,(getString(R.string.name) + " " + getString(R.string.desc)));
			sm.add(0,MNU_SORTDATE,1,(getString(R.string.date) + " " + getString(R.string.desc)));
			sm.add(0,MNU_SORTSIZE,2,(getString(R.string.size) + " " + getString(R.string.desc)));
		}
		{
			SubMenu sm = menu.addSubMenu(getString(R.string.backup));
			sm.setIcon(android.R.drawable.ic_menu_save);
			sm.add(0, MNU_BACKUP_ALL, 0, getString(R.string.backup_all_apps));
			sm.add(0, MNU_BACKUP_USERAPPS, 0, getString(R.string.backup_nonsystem_apps));
		}
		menu.add(0, MNU_RESTORE, 0, getString(R.string.restore)).setIcon(android.R.drawable.ic_popup_sync);
		menu.add(0, MNU_BUNINSTALLER, 0, getString(R.string.uninstaller)).setIcon(android.R.drawable.ic_delete);
		
		// The disabled-components item exists only when Utils.hasRootPermission() returns true.
		if (Utils.hasRootPermission())
		{
			menu.add(0, MNU_DISABLED_COMPS, 0, getString(R.string.disabledcomponents)).setIcon(android.R.drawable.ic_lock_lock);			
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = applyMenuChoice(item);
		return (ret || super.onOptionsItemSelected(item));
	}
	
	private boolean applyMenuChoice(MenuItem item) {
		CharSequence title = item.getTitle();
		switch (item.getItemId()) {
		// Toggle example: the name item's first click sorts name descending and retitles it name
		// ascending, and the next click sorts ascending and retitles it descending. Size and date
		// follow the same pattern. Sort choices return true, and the other cases break and return
		// false.
		case MNU_SORTNAME:
			if (title.equals((getString(R.string.name) + " " + getString(R.string.desc)))) {
				sort(title.toString(),true);
				item.setTitle(getString(R.string.name) + " "
						+ getString(R.string.asc));
			} else if (title.equals(getString(R.string.name) + " " + getString(R.string.asc))) {
				sort(title.toString(),true);
				item.setTitle(getString(R.string.name) + " " + getString(R.string.desc));
			}
			return true;
		case MNU_SORTSIZE:
			if (title.equals((getString(R.string.size) + " " + getString(R.string.asc)))) {
				sort(title.toString(),true);
				item.setTitle(getString(R.string.size) + " "
						+ getString(R.string.desc));
			} else if (title.equals(getString(R.string.size) + " " + getString(R.string.desc))) {
				sort(title.toString(),true);
				item.setTitle(getString(R.string.size) + " " + getString(R.string.asc));
			}
			return true;
		case MNU_SORTDATE:
			if (title.equals((getString(R.string.date) + " " + getString(R.string.asc)))) {
				sort(title.toString(),true);
				item.setTitle(getString(R.string.date) + " "
						+ getString(R.string.desc));
			} else if (title.equals(getString(R.string.date) + " " + getString(R.string.desc))) {
				sort(title.toString(),true);
				item.setTitle(getString(R.string.date) + " " + getString(R.string.asc));
			}
			return true;
		case MNU_RESTORE: {
			Intent it = new Intent(this, Restore.class);
			startActivity(it);
		}
			break;
		case MNU_BACKUP_ALL: {
			Utils
					.createConfirmDialog(
							this,
							getString(R.string.confirm_backup_all_apps_title),
							getString(R.string.confirm_backup_all_apps_content),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									MassBackupPerformer backup = new MassBackupPerformer(
											AllApps.this, mApps);
									backup.run();
								}
							}, null).show();
		}
			break;
		case MNU_BACKUP_USERAPPS:
		{
			Utils
			.createConfirmDialog(
					this,
					getString(R.string.confirm_backup_nonsystem_apps_title),
					getString(R.string.confirm_backup_nonsystem_apps_content),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							PackageManager pm = getPackageManager();							
							AppDataCollection apps = new AppDataCollection();
							for (AppData app : mApps)
							{
								// Only apps that Utils.isSystemApp rejects are copied into the new
								// collection that MassBackupPerformer processes.
								if (!Utils.isSystemApp(pm, app.name))
									apps.add(app);
							}
							MassBackupPerformer backup = new MassBackupPerformer(
									AllApps.this, apps);
							backup.run();
						}
					}, null).show();
		}
		
			break;
		case MNU_BUNINSTALLER:
		{
			Intent i = new Intent(this, BatchUninstaller.class);
			startActivity(i);
		}
		break;
		
		case MNU_DISABLED_COMPS:
		{
			Intent iD = new Intent(this, DisabledComponents.class);
			startActivity(iD);
			// This screen closes, unlike in the restore and uninstaller cases, which leave it open
			// underneath.
			finish();
		}
		break;
		}
		return false;
	}	
		
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		try
		{
			PackageManager pm = getPackageManager();
			AppData fav = mAdapter.getItem(position);
			// A package that no longer resolves is ignored without a message.
			if (checkPackage(pm, fav.name))
			{
				// app types 1, 2 and 3 can not be launched
				if (!(fav.appType == AppData.TYPE_IME ||
						fav.appType == AppData.TYPE_WIDGET ||
						fav.appType == AppData.TYPE_UNKNOW))
				{
					Utils.switchToApp(this, fav.name, fav.className);
					finish();
				}
				else
				{
					Toast.makeText(this, getString(R.string.msg_unlaunchable_app), Toast.LENGTH_LONG).show();
				}						
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// A launch failure is reported with the exception message appended to the error text.
			Toast.makeText(this, getString(R.string.err_can_not_launch_an_app) + ex.getMessage(), Toast.LENGTH_LONG).show();
		}
		
	}	

	/**
	 * Adapter over the shared app list that draws each cell as an icon plus label and version, and
	 * removes entries when packages or components go away.
	 */
	class IconicAdapter extends ArrayAdapter<AppData> {
		PackageManager _pm;
		Activity _ctx;
		List<AppData> _list;
		int _layout;

		IconicAdapter(Activity ctx, int layout, List<AppData> list) {
			super(ctx, layout, list);
			_ctx = ctx;
			_list = list;			
			_pm = _ctx.getPackageManager();
			_layout = layout;
		}

		public void removePackage(String pckgName) {		
			AppDataCollection appCol = (AppDataCollection)_list; 
			int i = appCol.indexOfPackage(pckgName);		
			// package not in this list
			if (i < 0)
				return;
			AppData app = getItem(i);
			// In this activity mApps, the adapter's backing list and _list are one collection, so
			// the first of these removals takes the item and the later ones find nothing to
			// remove.
			mApps.remove(app);
			remove(app);
			_list.remove(app);
		}
		
		public void removeClass(String pckgName, String clsName) {		
			AppDataCollection appCol = (AppDataCollection)_list; 
			// Matches package and class together, so only the disabled component's cell is removed
			// and not others from the same package.
			int i = appCol.indexOfPackage(pckgName, clsName);		
			AppData app = getItem(i);
			mApps.remove(app);
			remove(app);
			_list.remove(app);
		}		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;			
			Wrapper wrapper;
			AppData fav ;
			String name;
			
			fav = _list.get(position);
			// Cell text joins label and version; for example, label Clock and version 3 give Clock
			// v3.
			name = fav.label + " v" + fav.version;
			
			// A recycled row keeps its Wrapper in its tag, so the views are looked up only when a
			// row is first inflated.
			if (row == null) {
				LayoutInflater inflater = _ctx.getLayoutInflater();
				row = inflater.inflate(_layout, null);
				wrapper = new Wrapper(row);				
				row.setTag(wrapper);
			} else
				wrapper = (Wrapper) row.getTag();
			

			wrapper.nameTextView.setText(name);
			wrapper.iconImageView.setImageDrawable(fav.iconDrawable);						
			return row;
		}		
	}

	/**
	 * Holds the views of one cell so getView can refill a recycled row without searching it again.
	 */
	private class Wrapper {
		public TextView nameTextView;
		public ImageView iconImageView;
		public TextView pckgNameTextView = null;

		public Wrapper(View parent) {			
			if (nameTextView == null)
				nameTextView = (TextView) parent.findViewById(R.id.lblName);				
			
			if (iconImageView == null)
				iconImageView = (ImageView) parent.findViewById(R.id.imgIcon);
			
			// The package-name label is looked up inside a try block and stays null when the
			// lookup fails; getView does not use it.
			if (pckgNameTextView == null)
				try {
					pckgNameTextView = (TextView) parent.findViewById(R.id.lblPckgName);
				} catch (Exception e) {					
				}
		}
	}	
}
