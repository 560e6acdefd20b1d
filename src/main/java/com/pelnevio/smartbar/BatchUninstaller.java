/*
 * Shows the installed apps that are not system apps as a checkable list, and lets the user
 * uninstall or back up every checked one. Each row's AppData.runCount serves as its check flag: 1
 * means checked and 0 means unchecked. The adapter wraps mApps itself, so sorting mApps in place
 * and calling notifyDataSetChanged reorders the rows. A receiver registered in onCreate and
 * removed in onDestroy adds or drops rows when a package changes.
 */
package com.pelnevio.smartbar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class BatchUninstaller extends BaseListActivity implements View.OnClickListener {

	/**
	 * Item ids for the options menu, matched in applyMenuChoice.
	 */
	public static final int MNU_SORTSIZE = 2;
	public static final int MNU_SORTNAME = 3;
	public static final int MNU_SORTDATE = 4;
	
	/**
	 * Created by refreshListView, so it is null until the first refresh.
	 */
	private IconicAdapter mAdapter = null;
	/**
	 * The same list object the adapter shows, so changes to it show up as rows.
	 */
	private AppDataCollection mApps;
	private AppContextMenu mContextMenu;
	/**
	 * The last sort string, built as a label followed by a direction. refreshListView reapplies it
	 * when the list is rebuilt.
	 */
	private String mLastSort = null;

	private Button btnCheckAll;
	private Button btnUninstall;
	private Button btnBackup;
	
	/**
	 * Kept so onDestroy can unregister it.
	 */
	private BroadcastReceiver mBroadcast;
	
	
	/*
	 * ACTIVITY EVENTS
	 */
	public void onCreate(Bundle savedInstanceState)	{

		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.batchuninstaller);
		
		// Setup context menu
		ListView lv = this.getListView();
    registerForContextMenu(lv);
    // One helper builds and handles the long-press menu for every row.
    mContextMenu = new AppContextMenu(this, null);

		btnCheckAll = (Button)findViewById(R.id.btnCheckAll);
		btnCheckAll.setOnClickListener(this);
		
		btnUninstall = (Button)findViewById(R.id.btnUninstall);
		btnUninstall.setOnClickListener(this);
		
		btnBackup = (Button)findViewById(R.id.btnBackup);
		btnBackup.setOnClickListener(this);
		
		// Runs before the receiver is registered, so mAdapter exists whenever onReceive uses it.
		refreshListView();
		
    mBroadcast = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
	    
				// The "what" extra holds a standard package action name and "package" holds the
				// package it applies to.
				if(intent.getAction().equals("com.pelnevio.mrhoibq.smartbar.action.PACKAGE_CHANGED")) {
					String pkg = intent.getStringExtra("package");
					String what = intent.getStringExtra("what");
					if(what.equals(Intent.ACTION_PACKAGE_REMOVED)) {
						// Remove package
						mAdapter.removePackage(pkg);
						mAdapter.notifyDataSetChanged();
					}
					else if(what.equals(Intent.ACTION_PACKAGE_ADDED)) {
						// Add package
						AppData app = Prefs.getAppData(context, pkg);
						if(app != null) {
							mAdapter.add(app);
							mAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		};
		registerReceiver(mBroadcast, IntentFilter.create("com.pelnevio.mrhoibq.smartbar.action.PACKAGE_CHANGED", "text/*"));
		
	}

	@Override 
	public void onDestroy() {
		
	  super.onDestroy();
	  
	  // Unregister refresh broadcast receiver
	  if(mBroadcast != null)
	  	unregisterReceiver(mBroadcast);
	  
	}
	
	/*
	 * Click Event
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View w) {

		int id = w.getId();
		
		// The count is captured when the button is clicked; the dialog callbacks read the count
		// again, as rows may be removed while a dialog is open.
		final int count = mAdapter.getCount();
		
		switch(id){

    	case R.id.btnCheckAll:

    		// The button's label records the current mode. Any label other than the "uncheck all"
    		// string means the next click checks every row.
    		String title = btnCheckAll.getText().toString();
    		
    		if(!title.equals(this.getString(R.string.uncheck_all))) {

    			for(int i=count-1; i>=0; i--) {
    				if(i >= 0) {
    					mAdapter.getItem(i).runCount = 1;		// Selected
    				}
    			}
    			btnCheckAll.setText(R.string.uncheck_all);
    		}
    		else {
    			
      		for(int i=count-1; i>=0; i--) {
    				if(i >= 0) {
    					mAdapter.getItem(i).runCount = 0;		// Not selected
    				}
    			}
    			btnCheckAll.setText(R.string.check_all);
    		}
    		
    		// One refresh after the whole loop redraws every star.
    		mAdapter.notifyDataSetChanged();
    		
    		break;
    		
    	case R.id.btnUninstall:
    		
    		Utils.createConfirmDialog(this
    				, this.getString(R.string.uninstall)
    				, this.getString(R.string.confirm_uninstall_selected_apps_msg)
    				, new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int which) {
			    			// The count is read again on each pass, so rows removed while the loop
			    			// runs do not push the index past the end.
			    			for(int i=0; i<mAdapter.getCount(); i++) {
			    				AppData app = mAdapter.getItem(i);
			    				if(app.runCount == 1)
			    					Utils.uninstallPackage(BatchUninstaller.this, app.name);
			    			}
						    	}
					    }
    				, null).show();
    		    		
    		break;
    		
    	case R.id.btnBackup:
    		
    		Utils.createConfirmDialog(this
    				, this.getString(R.string.backup)
    				, this.getString(R.string.confirm_backup_selected_apps_msg)
    				, new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int which) {
									
    							// Only the checked apps are copied into a new collection, and the
    							// backup works on that copy.
    							AppDataCollection sel = new AppDataCollection();
    							
    			    		for(int i=0; i<mAdapter.getCount(); i++) {
    	    					AppData app = mAdapter.getItem(i);
    	    					if(app.runCount == 1)
    	    						sel.add(app);
    	    				}
									
    			    		MassBackupPerformer backup = new MassBackupPerformer(BatchUninstaller.this, sel);
									backup.run();
						    	}
				    }
    				, null).show();
				
    		break;
	    }
		
	}
	
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		super.onListItemClick(l, v, position, id);
		
		// Toggle selection
		AppData app = mAdapter.getItem(position);
		// Any value other than 0 counts as checked, so a click sets it to 0.
		if(app.runCount == 0)
			app.runCount = 1;
		else
			app.runCount = 0;
		
		mAdapter.notifyDataSetChanged();

	}

	// Create internal context menu
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The position from the long-press menu is the adapter row, which is also the index in
		// mApps.
		int rowIndex = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
		AppData app = mAdapter.getItem(rowIndex);
		mContextMenu.create(menu, app
				, AppContextMenu.CTXMENU_ADD_FAV
				, AppContextMenu.CTXMENU_HOME_SHORTCUT
				, AppContextMenu.CTXMENU_PIN
				, AppContextMenu.CTXMENU_SHARE
				);
	}

	// Process context menu selection
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int rowIndex = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
		AppData app = mAdapter.getItem(rowIndex);

		mContextMenu.handleClick(app, item);
		
		// The helper's result is not used, and the return value comes from the superclass.
		return super.onContextItemSelected(item);
	}

	private void refreshListView() {

		final PackageManager pm = getPackageManager();
		mApps = Prefs.getAllApplications(this);

		// Remove system apps
		for(int i=mApps.size()-1; i>=0; i--) {
			if(i >= 0) {
				AppData app = mApps.get(i);
				if(Utils.isSystemApp(pm, app.name))
					mApps.remove(i);
			}
		}
		
		// On the first load the list is sorted by name, ascending.
		if(mLastSort == null)
			mLastSort = this.getString(R.string.name) + " " + this.getString(R.string.asc);
			
		// notifyChange is false because the adapter for this list is created just below.
		sort(mLastSort, false);

		mAdapter = new IconicAdapter(this, R.layout.restore_row, mApps);
		setListAdapter(mAdapter);

	}

	public boolean onCreateOptionsMenu(Menu menu) { 
		populateMenu(menu); 
		return super.onCreateOptionsMenu(menu);
	}

	private void populateMenu(Menu menu) { 
		// Each item starts with a "desc" title. A title names the sort the next tap applies, and
		// applyMenuChoice flips it after each tap.
		menu.add(Menu.NONE, MNU_SORTNAME, Menu.NONE, this.getString(R.string.name) + " " + this.getString(R.string.desc));
		menu.add(Menu.NONE, MNU_SORTDATE, Menu.NONE + 1, this.getString(R.string.date) + " " + this.getString(R.string.desc));
		menu.add(Menu.NONE, MNU_SORTSIZE, Menu.NONE + 2, this.getString(R.string.size) + " " + this.getString(R.string.desc));

	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return applyMenuChoice(item) || super.onOptionsItemSelected(item);
	}

	private boolean applyMenuChoice(MenuItem item) {
		CharSequence title = item.getTitle();
		switch (item.getItemId()) { 
		case (MNU_SORTSIZE): { 
			// For example, if the Size item reads "Size asc", the list is sorted by size ascending
			// and the title becomes "Size desc", ready for the next tap. A title that matches
			// neither form does nothing but still returns true.
			if(title.equals(this.getString(R.string.size) + " " + this.getString(R.string.asc))) {
				sort(this.getString(R.string.size) + " " + this.getString(R.string.asc), true);
				item.setTitle(this.getString(R.string.size) + " " + this.getString(R.string.desc));
			}
			else if(title.equals(this.getString(R.string.size) + " " + this.getString(R.string.desc))) {
				sort(this.getString(R.string.size) + " " + this.getString(R.string.desc), true);
				item.setTitle(this.getString(R.string.size) + " " + this.getString(R.string.asc));
			}
			return true; 
		}
		case (MNU_SORTNAME): { 
			if(title.equals(this.getString(R.string.name) + " " + this.getString(R.string.desc))) {
				sort(this.getString(R.string.name) + " " + this.getString(R.string.desc), true);
				item.setTitle(this.getString(R.string.name) + " " + this.getString(R.string.asc));
			}
			else if(title.equals(this.getString(R.string.name) + " " + this.getString(R.string.asc))) {
				sort(this.getString(R.string.name) + " " + this.getString(R.string.asc), true);
				item.setTitle(this.getString(R.string.name) + " " + this.getString(R.string.desc));
			}
			return true;
		}
		case (MNU_SORTDATE): { 
			if(title.equals(this.getString(R.string.date) + " " + this.getString(R.string.asc))) {
				sort(this.getString(R.string.date) + " " + this.getString(R.string.asc), true);
				item.setTitle(this.getString(R.string.date) + " " + this.getString(R.string.desc));
			}
			else if(title.equals(this.getString(R.string.date) + " " + this.getString(R.string.desc))) {
				sort(this.getString(R.string.date) + " " + this.getString(R.string.desc), true);
				item.setTitle(this.getString(R.string.date) + " " + this.getString(R.string.asc));
			}
			return true;
		}
		} 
		
		// Reached only for ids this screen did not add, which onOptionsItemSelected then passes to
		// the superclass.
		return false;
	}

	// Convert and call the mApps Sort method
	private void sort(String sortString, boolean notifyChange) {
		// A string whose prefix matches none of the three labels sorts by label.
		String field = "label";
		if(sortString.startsWith(this.getString(R.string.name) + " "))
			field = "label";
		else if(sortString.startsWith(this.getString(R.string.date) + " "))
			field = "installedTime";
		else if(sortString.startsWith(this.getString(R.string.size) + " "))
			field = "totalSize";

		mLastSort = sortString;
		// The sort is ascending when the string contains a space followed by the asc word. If the
		// words read "Date" and "Desc", then "Date Desc" sorts installedTime descending.
		mApps.sort(field, sortString.contains(" " + this.getString(R.string.asc)));
		
		// Skipped when no adapter exists yet, as in the first refresh.
		if(notifyChange && mAdapter != null)
			mAdapter.notifyDataSetChanged();
		
	}

	private class IconicAdapter extends ArrayAdapter<AppData> {
		Activity _ctx;
		int _layout;

		IconicAdapter(Activity context, int layout, List<AppData> objects){
			super(context, layout, objects);
			_ctx = context;
			_layout = layout;
		}
		
		/**
		 * The adapter's list and mApps are the same object, so the first remove takes the item out
		 * and the second finds nothing. A package that is not listed is left alone.
		 */
		public void removePackage(String pkg) {
			// The index comes from mApps and is valid for getItem because the adapter wraps that
			// same list.
			int i = mApps.indexOfPackage(pkg);
			if (i < 0)
				return;
			AppData app = this.getItem(i);
			mApps.remove(app);
			remove(app);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			String name = "";
			String pkgName = "";
			Drawable icon = null;
			
			AppData app = this.getItem(position);
			
			if(app != null) {
				name = app.label;
				// The version is added only when it is present and not empty. For example, name
				// "a.b" with version "2.0" shows "a.b v2.0", and with an empty version it shows
				// "a.b".
				pkgName = app.name + (app.version != null ? (app.version.length() > 0 ? " v" + app.version : "") : "");
				icon = app.iconDrawable;
	
				Wrapper wrapper;
				// A new row is inflated only when there is no recycled row. A recycled row already
				// carries its Wrapper as its tag.
				if(row == null) {
					LayoutInflater inflater = _ctx.getLayoutInflater();
					row = inflater.inflate(_layout, null);
					wrapper = new Wrapper(row);
					row.setTag(wrapper);
					
				} else
					wrapper = (Wrapper) row.getTag();
	
				// Set application name
				wrapper.nameTextView.setText(name);
	
				// Display package name
				wrapper.pkgTextView.setText(pkgName);
	
				// Set application icon
				wrapper.iconImageView.setImageDrawable(icon);
				
				// Display selected star
				int i = app.runCount == 1 ? R.drawable.ic_checked : R.drawable.ic_unchecked;
				wrapper.starImageView.setImageResource(i);
			}
				
			return (row);
		}
	}

	// Wrapper for row data.
	private class Wrapper {
		public TextView nameTextView;
		public TextView pkgTextView;
		public ImageView iconImageView;
		public ImageView starImageView;

		public Wrapper(View parent) {
			if(nameTextView == null) nameTextView = (TextView) parent.findViewById(R.id.lblName);
			if(pkgTextView == null) pkgTextView = (TextView) parent.findViewById(R.id.lblPckgName);
			if(iconImageView == null) iconImageView = (ImageView) parent.findViewById(R.id.imgIcon);
			
			// Any exception from this lookup is swallowed, which leaves starImageView null.
			if(starImageView == null) try { starImageView = (ImageView) parent.findViewById(R.id.imgStar); } catch(Exception e) {}
		}
		
	}

}
