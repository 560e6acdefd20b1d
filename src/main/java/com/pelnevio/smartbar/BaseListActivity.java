package com.pelnevio.smartbar;

import android.app.ListActivity;
import android.os.Bundle;

/**
 * List activity that applies the same stored language setting as BaseActivity.
 */
public class BaseListActivity extends ListActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Do the same language checks as in the base activity done
		BaseActivity.createActivity(this);
	}

}
