/*
 * An AppData copied field by field, plus the time it was disabled and a temporary-enabled flag.
 */
package com.pelnevio.smartbar;

import java.util.Calendar;

public class DisabledComponentData extends AppData {
	
	long disabledTime = Calendar.getInstance().getTimeInMillis();
	
	boolean temporaryEnabled = false;
	
	public DisabledComponentData() {}
	
	public DisabledComponentData(AppData fromApp) {
		setAppData(fromApp, null);
	}
	
	public DisabledComponentData(AppData fromApp, long disabledTime) {
		setAppData(fromApp, disabledTime);
	}
	
	public void setAppData(AppData app, Long disabledTime) {

		_id = app._id;
		
		name = app.name;
		className = app.className;
		appType = app.appType;
		
		setIcon(app.iconBlob);
		
		iconResourceId = app.iconResourceId;
		
		installedTime = app.installedTime;
		
		label = app.label;
		
		runCount = app.runCount;
		
		totalSize = app.totalSize;
		
		version = app.version;
		
		// A null time, as passed by the one-argument constructor, keeps the creation time set by
		// the field initializer.
		if (disabledTime != null)
			this.disabledTime = disabledTime;
	}
}
