/*
 * Answers a shortcut-creation request by returning a shortcut for whichever button the user taps,
 * then closing. onCreate wires the buttons to onClick. For the tapped button's id, onClick picks
 * the target activity and icon. It packs the launch intent, the button's text as the name and the
 * icon resource into a result intent, sets it with RESULT_OK, and finishes.
 */
package com.pelnevio.smartbar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class CreateShortcut extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Registers this activity as the click listener for all ten buttons, and onClick has a case
	 * for each of them.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		
		// Called before setContentView, because Android requires window features to be requested
		// before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.createshortcut);
		
		Button btnMain = (Button) findViewById(R.id.btnMain); 
		btnMain.setOnClickListener(this);
		
		Button btnFav = (Button) findViewById(R.id.btnFav);
		btnFav.setOnClickListener(this);
		
		Button btnApps = (Button) findViewById(R.id.btnAllApps);
		btnApps.setOnClickListener(this);
		
		Button btnAllSettings = (Button) findViewById(R.id.btnAllSettings);
		btnAllSettings.setOnClickListener(this);
		
		Button btnTaskMan = (Button) findViewById(R.id.btnTaskMan);
		btnTaskMan.setOnClickListener(this);
		
		Button btnRecents = (Button) findViewById(R.id.btnRecents);
		btnRecents.setOnClickListener(this);
		
		Button btnEndAll = (Button) findViewById(R.id.btnEndAll);
		btnEndAll.setOnClickListener(this);
		
		Button btnUninstaller = (Button) findViewById(R.id.btnUninstaller);
		btnUninstaller.setOnClickListener(this);
		
		Button btnRestore = (Button) findViewById(R.id.btnAppRestore);
		btnRestore.setOnClickListener(this);
		
		// When hidden, the button is GONE and cannot be tapped, so the btnHiddenApps case is
		// reached only when Utils.hasRootPermission() returned true at creation.
		Button btnHiddenApps = 
				(Button) findViewById(R.id.btnHiddenApps);
		btnHiddenApps.setVisibility(Utils.hasRootPermission()?
													View.VISIBLE:
													View.GONE);
		btnHiddenApps.setOnClickListener(this);
	}
	
	/**
	 * Every view registered in onCreate is a Button, so the cast holds; its text becomes
	 * EXTRA_SHORTCUT_NAME, so the shortcut carries the label the user tapped.
	 */
	public void onClick(View button) {
		
		int id = button.getId();
		Button btn = (Button) button;
		
		switch (id) {
			case R.id.btnMain: {
				// Each case builds the same three extras: the launch intent, the name, and an icon
				// resource resolved through fromContext against this activity.
				Intent shortcutIntent = new Intent(
						CreateShortcut.this, 
						Main.class);
				// NEW_TASK lets the activity be started from outside this app's task. CLEAR_TOP
				// finishes any activities above an existing instance, so the shortcut returns to
				// it instead of stacking a new copy.
				shortcutIntent.setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK | 
						Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				Intent result = new Intent();
				result.putExtra(
						Intent.EXTRA_SHORTCUT_INTENT, 
						shortcutIntent);
				result.putExtra(
						Intent.EXTRA_SHORTCUT_NAME, 
						btn.getText());
				result.putExtra(
						Intent.EXTRA_SHORTCUT_ICON_RESOURCE, 
						Intent.ShortcutIconResource.fromContext(
								CreateShortcut.this, 
								R.drawable.icon));
				// Only records the result; the caller receives it when finish() runs after the
				// switch.
				setResult(RESULT_OK, result);
				
				break;
			}
			
			case R.id.btnFav: {
				
				Intent shortcutIntent;
				
				// Settings are read at the moment of the tap, so the shortcut points at the grid
				// or list activity chosen then. Changing the setting later does not change
				// shortcuts already made.
				PreferenceData p = Prefs.loadSettings(CreateShortcut.this);
				
				if (p.showFavouristAppsAsGridView)
					shortcutIntent = new Intent(
							CreateShortcut.this, 
							GridFavouristApps.class);
				else
					shortcutIntent = new Intent(
							CreateShortcut.this, 
							FavouristApps.class);
				
				shortcutIntent.setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK | 
						Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				Intent result = new Intent();
				result.putExtra(
						Intent.EXTRA_SHORTCUT_INTENT, 
						shortcutIntent);
				result.putExtra(
						Intent.EXTRA_SHORTCUT_NAME, 
						btn.getText());
				result.putExtra(
						Intent.EXTRA_SHORTCUT_ICON_RESOURCE, 
						Intent.ShortcutIconResource.fromContext(
								CreateShortcut.this, 
								R.drawable.ic_favs));
				setResult(RESULT_OK, result);
				
				break;
			}
			
			case R.id.btnAllApps: {
				Intent shortcutIntent = new Intent(
						CreateShortcut.this, 
						AllApps.class);
				shortcutIntent.setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK | 
						Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				Intent result = new Intent();
				result.putExtra(
						Intent.EXTRA_SHORTCUT_INTENT, 
						shortcutIntent);
				result.putExtra(
						Intent.EXTRA_SHORTCUT_NAME, 
						btn.getText());
				result.putExtra(
						Intent.EXTRA_SHORTCUT_ICON_RESOURCE, 
						Intent.ShortcutIconResource.fromContext(
								CreateShortcut.this, 
								R.drawable.ic_apps));
				setResult(RESULT_OK, result);
				
				break;
			}
			
			case R.id.btnUninstaller: {
				Intent shortcutIntent = new Intent(
						CreateShortcut.this, 
						BatchUninstaller.class);
				shortcutIntent.setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK | 
						Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				Intent result = new Intent();
				result.putExtra(
						Intent.EXTRA_SHORTCUT_INTENT, 
						shortcutIntent);
				result.putExtra(
						Intent.EXTRA_SHORTCUT_NAME, 
						btn.getText());
				result.putExtra(
						Intent.EXTRA_SHORTCUT_ICON_RESOURCE, 
						Intent.ShortcutIconResource.fromContext(
								CreateShortcut.this, 
								android.R.drawable.ic_delete));
				setResult(RESULT_OK, result);
				
				break;
			}
			
			case R.id.btnAppRestore: {
				Intent shortcutIntent = new Intent(
						CreateShortcut.this, 
						Restore.class);
				shortcutIntent.setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK | 
						Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				Intent result = new Intent();
				result.putExtra(
						Intent.EXTRA_SHORTCUT_INTENT, 
						shortcutIntent);
				result.putExtra(
						Intent.EXTRA_SHORTCUT_NAME, 
						btn.getText());
				result.putExtra(
						Intent.EXTRA_SHORTCUT_ICON_RESOURCE, 
						Intent.ShortcutIconResource.fromContext(
								CreateShortcut.this, 
								android.R.drawable.ic_popup_sync));
				setResult(RESULT_OK, result);
				
				break;
			}
			
			case R.id.btnHiddenApps: {
				// The target for the button that is shown only with root permission.
				Intent shortcutIntent = new Intent(
						CreateShortcut.this, 
						DisabledComponents.class);
				shortcutIntent.setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK | 
						Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				Intent result = new Intent();
				result.putExtra(
						Intent.EXTRA_SHORTCUT_INTENT, 
						shortcutIntent);
				result.putExtra(
						Intent.EXTRA_SHORTCUT_NAME, 
						btn.getText());
				result.putExtra(
						Intent.EXTRA_SHORTCUT_ICON_RESOURCE, 
						Intent.ShortcutIconResource.fromContext(
								CreateShortcut.this, 
								android.R.drawable.ic_lock_lock));
				setResult(RESULT_OK, result);
				
				break;
			}
			
			case R.id.btnAllSettings: {
				Intent shortcutIntent = new Intent(
						CreateShortcut.this, 
						AllSettings.class);
				shortcutIntent.setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK | 
						Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				Intent result = new Intent();
				result.putExtra(
						Intent.EXTRA_SHORTCUT_INTENT, 
						shortcutIntent);
				result.putExtra(
						Intent.EXTRA_SHORTCUT_NAME, 
						btn.getText());
				result.putExtra(
						Intent.EXTRA_SHORTCUT_ICON_RESOURCE, 
						Intent.ShortcutIconResource.fromContext(
								CreateShortcut.this, 
								R.drawable.ic_switchers));
				setResult(RESULT_OK, result);
				
				break;
			}
			
			case R.id.btnRecents: {
				Intent shortcutIntent = new Intent(
						CreateShortcut.this, 
						FixedGridRecentApps.class);
				shortcutIntent.setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK | 
						Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				Intent result = new Intent();
				result.putExtra(
						Intent.EXTRA_SHORTCUT_INTENT, 
						shortcutIntent);
				result.putExtra(
						Intent.EXTRA_SHORTCUT_NAME, 
						btn.getText());
				result.putExtra(
						Intent.EXTRA_SHORTCUT_ICON_RESOURCE, 
						Intent.ShortcutIconResource.fromContext(
								CreateShortcut.this, 
								R.drawable.ic_recents));
				setResult(RESULT_OK, result);
				
				break;
			}
			
			case R.id.btnTaskMan: {
				Intent shortcutIntent = new Intent(
						CreateShortcut.this, 
						TaskManager.class);
				shortcutIntent.setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK | 
						Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				Intent result = new Intent();
				result.putExtra(
						Intent.EXTRA_SHORTCUT_INTENT, 
						shortcutIntent);
				result.putExtra(
						Intent.EXTRA_SHORTCUT_NAME, 
						btn.getText());
				result.putExtra(
						Intent.EXTRA_SHORTCUT_ICON_RESOURCE, 
						Intent.ShortcutIconResource.fromContext(
								CreateShortcut.this, 
								R.drawable.ic_endalls));
				// Task manager and end-all share ic_endalls, so these two shortcuts look alike and
				// differ only by name.
				setResult(RESULT_OK, result);
				
				break;
			}
			
			case R.id.btnEndAll: {
				Intent shortcutIntent = new Intent(
						CreateShortcut.this, 
						QuickExit.class);
				shortcutIntent.setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK | 
						Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The same mode value is sent twice: as the intent action and as the "action"
				// string extra.
				shortcutIntent.setAction(SettingActionData.MODE_EXIT_ALL);
				shortcutIntent.putExtra(
						"action", 
						SettingActionData.MODE_EXIT_ALL);
				
				Intent result = new Intent();
				result.putExtra(
						Intent.EXTRA_SHORTCUT_INTENT, 
						shortcutIntent);
				result.putExtra(
						Intent.EXTRA_SHORTCUT_NAME, 
						btn.getText());
				result.putExtra(
						Intent.EXTRA_SHORTCUT_ICON_RESOURCE, 
						Intent.ShortcutIconResource.fromContext(
								CreateShortcut.this, 
								R.drawable.ic_endalls));
				setResult(RESULT_OK, result);
				
				break;
			}
		}
		
		// Every listed button sets a result before this; a click that matched no case would leave
		// the default RESULT_CANCELED.
		finish();
	}
	
}
