/*
 * Edits the stored list of favourite apps. onStart loads the settings and their favourites
 * collection, then lists every installed app with a star on the favourites. A click toggles one
 * app's favourite state in both the in-memory collection and Prefs. A long press offers to pin or
 * unpin a status bar shortcut. The check-all and uncheck-all menu items change every listed app on
 * a background thread behind a progress dialog, then post reporter to the main thread to dismiss
 * the dialog and redraw.
 */
package com.pelnevio.smartbar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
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

import java.util.ArrayList;
import java.util.List;

public class SelectFavoristApps extends BaseListActivity{
    public static final int MNU_SAVE = 2;
    public static final int MNU_UNCHECKALL = 3;
    public static final int MNU_ALL = 4;
    
    FavoristAppDataCollection mFavAppCollection;
    PreferenceData mPrefData;
    IconicAdapter mAdapter;
    Button btnSave;
    
    private ProgressDialog progressDlg;
    /**
     * Created with the activity, so the posted reporter runs on the main thread where views may be
     * touched.
     */
    private Handler handler = new Handler();
    /**
     * Must run after a bulk change, as the final step of the worker thread, because it closes the
     * dialog that the menu choice opened.
     */
    private Runnable reporter = new Runnable(){
    	public void run(){
    		progressDlg.dismiss();
    		mAdapter.notifyDataSetChanged();
    	};
    };
    
    /**
     * Filled from resources in onCreate; used both to build the context menu and to recognise
     * which entry was chosen.
     */
    String CTXMENU_CREATE_STATUSBAR;
    String CTXMENU_REMOVE_STATUSBAR;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selectfavoristapps);
        
        CTXMENU_CREATE_STATUSBAR = getString(R.string.pin_to_status_bar);
        CTXMENU_REMOVE_STATUSBAR = getString(R.string.unpin_from_status_bar);
        
        registerForContextMenu(getListView());
    }
    
    @Override
    protected void onStart() {
        super.onStart();        
        // Reloaded on each onStart so the stars reflect the stored favourites, not an older copy.
        mPrefData = Prefs.loadSettings(this, true);
        mFavAppCollection = mPrefData.favoristApps; 
        refreshListView();
    }
    
    void refreshListView() {
        ArrayList<AppData> appInfos = Prefs.getApplications(this, true, false, false);
        mAdapter = new IconicAdapter(this, R.layout.favrow, appInfos);
        setListAdapter(mAdapter);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        AppData app = mAdapter.getItem(position);

        // The settings id and the value 1 are the same values later passed to the Prefs add and
        // remove calls.
        FavoristAppData fav = new FavoristAppData(app, mPrefData._id, 1);
        
        // Settings without favourites give a null collection; an empty one is created so add and
        // remove below can proceed.
        if(mFavAppCollection == null){
            mFavAppCollection = new FavoristAppDataCollection();
        }
        
        Wrapper wrp = (Wrapper) v.getTag();
        // The state is read from the row's star: getView sets resource 0 for non-favourites, which
        // leaves no drawable, so no drawable means the app is being added.
        if(wrp.starImageView.getDrawable() == null){        	
        	mFavAppCollection.add(fav);
        	Prefs.addFavoristApp(this, app._id, app.name, app.className, 1, 1);
        	wrp.starImageView.setImageResource(R.drawable.ic_favs);
        	v.setTag(wrp);
        }else{
        	mFavAppCollection.remove(fav);
        	Prefs.removeFavoristApp(this, app.name, app.className, 1);
        	wrp.starImageView.setImageResource(0);
        	v.setTag(wrp);
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        int rowIndex = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
        AppData ai = mAdapter.getItem(rowIndex);
        
        // An id of 0 is treated as no existing shortcut, so the pin entry is offered; any other id
        // offers the unpin entry.
        int createdId = Prefs.getStatusBarShortcutId(this, ai.name, ai.className);
        
        if(createdId == 0){
        	menu.add(CTXMENU_CREATE_STATUSBAR);
        }else{
        	menu.add(CTXMENU_REMOVE_STATUSBAR);
        }
        
    }
    
    public boolean onContextItemSelected(MenuItem item) {
        int rowIndex = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
        AppData ai = mAdapter.getItem(rowIndex);
        
        String mnuText = item.getTitle().toString();
        
        // The chosen action is recognised by the item title, matched against the two strings added
        // in onCreateContextMenu.
        if(mnuText == CTXMENU_CREATE_STATUSBAR){        	        	
	        StatusBarShortcutData shortcut = new StatusBarShortcutData();
	        shortcut.name = ai.name;
	        shortcut.className = ai.className;
	        shortcut.iconResourceId = ai.iconResourceId;
	        shortcut.label = ai.label;
	        
	        Utils.createStatusBarShortcut(this, shortcut, true);
	        return true;
        }else
        if(mnuText == CTXMENU_REMOVE_STATUSBAR){
	        // After unpinning, the method still returns false, so only pinning reports the item as
	        // handled.
	        Utils.removeStatusBarShortcut(this, ai.name, ai.className);
        }

        return false;
    }
    
    private void populateMenu(Menu menu) {
        menu.add(Menu.NONE, MNU_SAVE, Menu.NONE, R.string.done);
        menu.add(Menu.NONE, MNU_ALL, Menu.NONE, R.string.check_all);
        menu.add(Menu.NONE, MNU_UNCHECKALL, Menu.NONE, R.string.uncheck_all);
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
                
        	case MNU_UNCHECKALL:
                // The dialog is indeterminate and cancelable, and it is shown on the main thread
                // before the worker starts.
                progressDlg = ProgressDialog.show(this, "", getString(R.string.please_wait), true, true);
        		new Thread(){        			
        			@Override
        			public void run() {
        				// Walks the adapter's own list, so exactly the shown apps are affected,
        				// and removes each favourite from both the collection and the store.
        				if(mFavAppCollection == null){
        		            mFavAppCollection = new FavoristAppDataCollection();
        		        }
        				for(AppData app : mAdapter._list){
            		        FavoristAppData fav = new FavoristAppData(app, mPrefData._id, 1);
            		        if(mFavAppCollection.contains(fav.name, fav.className)){
            		        	mFavAppCollection.remove(fav);
            		        	Prefs.removeFavoristApp(SelectFavoristApps.this, fav.name, fav.className, 1);
            		        }
        				}
        				
        				handler.post(reporter);
        			}
        		}.start();
        		
                return true;
                
        	case MNU_ALL:
                progressDlg = ProgressDialog.show(this, "", getString(R.string.please_wait), true, true);
        		new Thread(){        			
        			@Override
        			public void run() {
        				if(mFavAppCollection == null){
        		            mFavAppCollection = new FavoristAppDataCollection();
        		        }      				
        				
            			// Adds only apps not already present, so running check-all twice does not
            			// create duplicate entries.
            			for(AppData app : mAdapter._list){
            		        FavoristAppData fav = new FavoristAppData(app, mPrefData._id, 1);
            		        if(!mFavAppCollection.contains(fav.name, fav.className)){
            		        	mFavAppCollection.add(fav);
            		        	Prefs.addFavoristApp(SelectFavoristApps.this, app._id, app.name, app.className, 1, 1);
            		        }
            				
            			}
        				
        				handler.post(reporter);
        			}
        		}.start();
                return true;
        }
        return false;
    }
    
    private void save(){    	
        // Returns the launching intent to the caller with Settings.RESULT_CODE.
        setResult(Settings.RESULT_CODE, getIntent());
    }
    
    /**
     * Keeps the app list in _list so the bulk menu actions can iterate the same apps the list
     * shows.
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
            String packageName = app.name;
            String actName = app.className;
            // determine whether the package is a favorist
            int starIcon = mFavAppCollection.contains(packageName, actName) ? R.drawable.ic_favs : 0;
            Wrapper wrapper;
            // New rows are inflated and tagged with a Wrapper, and recycled rows reuse the one in
            // their tag.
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
            // Resource 0 leaves the star empty, and onListItemClick reads that as "not a
            // favourite".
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
         * Looks up each child view once per inflated row, since every field is null when
         * construction starts.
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
