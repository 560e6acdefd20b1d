/*
 * Lets the user choose apps for one of three shortcut kinds picked by the "shortcutType" extra:
 * status bar shortcuts, the camera button or the search button. Every installed app is listed, and
 * AppData.runCount serves as the check flag (1 checked, 0 not). refreshListView marks apps that
 * already have a shortcut. A click toggles the app, creating or removing the shortcut through
 * Utils and Prefs, and records RESULT_SELECTED_CHANGED as the result. For the button kinds only
 * one app is stored per button.
 */
package com.pelnevio.smartbar;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SelectApps extends BaseListActivity{
    /**
     * Set as the result after every toggle, with the intent carrying the shortcut type.
     */
    public static int RESULT_SELECTED_CHANGED = 1;
    public static final int MNU_SAVE = 2;
    private IconicAdapter mAdapter;
    private int mShortcutType = 0;
    
    static final int TYPE_STATUS_SHORTCUT = 0;
    static final int TYPE_CAM_SHORTCUT = 1;
    static final int TYPE_SEARCH_SHORTCUT = 2;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selectfavoristapps);
        
        // A missing extra falls back to status bar shortcuts.
        mShortcutType = getIntent().getIntExtra("shortcutType", TYPE_STATUS_SHORTCUT);
        
        registerForContextMenu(getListView());
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // The list is rebuilt every time the activity becomes visible, so shortcuts changed
        // elsewhere show up.
        refreshListView();
    }
    
    void refreshListView() {
        AppDataCollection appInfos = Prefs.getApplications(this, true, false, false);
        
    	// Existing shortcuts are matched to list rows by package and class name, and those rows
    	// get runCount 1 so they draw as checked; a shortcut the list does not hold marks no row.
    	if(mShortcutType == TYPE_STATUS_SHORTCUT){
    		ArrayList<StatusBarShortcutData> scs = Prefs.getAllStatusBarShortcuts(this);
    		for(StatusBarShortcutData sc : scs){
    			int pos = appInfos.indexOfPackage(sc.name, sc.className);
    			if(pos < 0) continue;
    			AppData app = appInfos.get(pos);
    			app.runCount = 1;
    		}
    	}else{
    		ButtonShortcutDataCollection scs = Prefs.getAllButtonShortcuts(this);
    		for(ButtonShortcutData sc : scs){
    			// Only button shortcuts of the matching kind count: cameraButton true for the
    			// camera type, false for the search type.
    			if((mShortcutType == TYPE_CAM_SHORTCUT && sc.cameraButton) || (mShortcutType == TYPE_SEARCH_SHORTCUT && !sc.cameraButton)){
		    		int pos = appInfos.indexOfPackage(sc.packageName, sc.className);
		    		if(pos < 0) continue;
	    			AppData app = appInfos.get(pos);
	    			app.runCount = 1;
    			}
    		}
    	}
        mAdapter = new IconicAdapter(this, R.layout.favrow, appInfos);
        setListAdapter(mAdapter);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	AppData app = mAdapter.getItem(position);
    	// runCount 0 means unchecked, so this click checks the app and creates its shortcut.
    	if(app.runCount == 0){
    		app.runCount = 1;
	    	if(mShortcutType == TYPE_STATUS_SHORTCUT){
		        StatusBarShortcutData sc = new StatusBarShortcutData();
		        sc.name = app.name;
		        sc.className = app.className;
		        sc.iconResourceId = app.iconResourceId;
		        sc.label = app.label;
		        Utils.createStatusBarShortcut(this, sc, true);
	    	}else{
	    		ButtonShortcutData sc = new ButtonShortcutData();
	    		sc.label = app.label;
	    		sc.packageName = app.name;
	    		sc.className = app.className;
	    		sc.cameraButton = (mShortcutType == TYPE_CAM_SHORTCUT);
	    		// All shortcuts for this button are cleared before adding, so each button keeps at
	    		// most one app.
	    		Prefs.removeAllButtonShortcuts(this, sc.cameraButton);
	    		Prefs.addButtonShortcuts(this, sc);
	    		int c = mAdapter.getCount();
	    		// Clears the check on the other rows to mirror the single stored shortcut; every
	    		// row but the clicked app (same package and class name) is cleared.
	    		for(int i = 0; i < c; i++){
	    			AppData o = mAdapter.getItem(i);
	    			if(!(o.name.equals(app.name) && o.className.equals(app.className))){
	    				o.runCount = 0;
	    			}
	    		}
	    	}
    	}else{
    		// Unchecking a status shortcut removes both the shown shortcut (Utils) and its stored
    		// record (Prefs); a button shortcut only has its stored record removed.
    		app.runCount = 0;
	    	if(mShortcutType == TYPE_STATUS_SHORTCUT){
    		 	Utils.removeStatusBarShortcut(this, app.name, app.className);
    		 	Prefs.removeStatusBarShortcut(this, app.name, app.className);
	    	}else{
	    		Prefs.removeButtonShortcut(this, app.name, app.className, (mShortcutType == TYPE_CAM_SHORTCUT));
	    	}
    	}
    	
    	// Redraws the rows so the check icons follow the updated runCount values.
    	mAdapter.notifyDataSetChanged();
        Intent res = new Intent();
        res.putExtra("shortcutType", mShortcutType);
        setResult(RESULT_SELECTED_CHANGED, res);
    }
    
    private void populateMenu(Menu menu) {
        menu.add(Menu.NONE, MNU_SAVE, Menu.NONE, R.string.done);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        populateMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return applyMenuChoice(item) || super.onOptionsItemSelected(item);
    }

    private boolean applyMenuChoice(MenuItem item) {
        switch (item.getItemId()) {
        	case MNU_SAVE:
        		save();
        		finish();
                return true;
        }
        return false;
    }
    
    private void save(){    	
        // Returns the launching intent with Settings.RESULT_CODE; since the last setResult wins,
        // this replaces any RESULT_SELECTED_CHANGED set by clicks.
        setResult(Settings.RESULT_CODE, getIntent());
    }
    
    /**
     * Draws each app with its label, icon and a checked or unchecked mark taken from runCount.
     */
    class IconicAdapter extends ArrayAdapter<AppData>{
        LayoutInflater _inflater;
        Activity _ctx;
        List<AppData> _list;
        PackageManager _pm;
        int _layout;
        
        IconicAdapter(Activity context, int layout, List<AppData> list){
            super(context, layout, list);
            _ctx = context;
            _list = list;
            _pm = _ctx.getPackageManager();
            _layout = layout;            
        }
        
        public View getView(int position, View convertView, ViewGroup parent){
            View row = convertView;
            AppData app = _list.get(position);
            String name = app.label;
            Drawable icon = app.iconDrawable;
            int starIcon = app.runCount == 1 ? R.drawable.ic_checked : R.drawable.ic_unchecked;
            Wrapper wrapper;
            // A recycled row already carries its Wrapper in its tag, so child views are looked up
            // only once, when the row is first inflated.
            if (row == null)
            {
                LayoutInflater inflater = _ctx.getLayoutInflater();
                row = inflater.inflate(_layout, null);
                wrapper = new Wrapper(row);
                row.setTag(wrapper);
            }
            else
            {
                wrapper = (Wrapper)row.getTag();
            }
            
            wrapper.nameTextView.setText(name);
            wrapper.iconImageView.setImageDrawable(icon);
            wrapper.starImageView.setImageResource(starIcon);
            
            return row;
        }
    }
    private class Wrapper
    {
        public TextView nameTextView;
        public ImageView iconImageView;
        public ImageView starImageView;
        /**
         * Fields are null when the constructor starts, so each findViewById runs exactly once per
         * inflated row.
         */
        public Wrapper(View parent)
        {                
            if (nameTextView == null)
            {
                nameTextView = (TextView)parent.findViewById(R.id.lblName);
            }
            if (iconImageView == null)
            {
                iconImageView = (ImageView)parent.findViewById(R.id.imgIcon);
            }
            if (starImageView == null)
            {
                try
                {
                    starImageView = (ImageView)parent.findViewById(R.id.imgStar);
                }
                catch(Exception ex)
                {
                    
                }
            }
        }
    }
}
