/*
 * Holds one favourite entry: a copy of an AppData's fields plus its star count, owning setting id,
 * list position and the time it was added. The three-argument constructor also fills packageName
 * and activityClassName and stamps addedTime with the current time; the four-argument one takes
 * addedTime as given and leaves those two names null.
 */
package com.pelnevio.smartbar;

import java.util.Calendar;

public class FavoristAppData extends AppData{
	int stars;
	int settingId; //belong to which setting
	int position = 0; //position in the list
	String packageName;//name of the package
	String activityClassName;  
	/**
	 * Milliseconds since the epoch, as given by Calendar; FavoristAppDataCollection sorts by it
	 * when no field is named.
	 */
	long addedTime;
	
	public FavoristAppData()
	{
	}
	
	public FavoristAppData(AppData app, int settingId, int stars)
	{
		this.packageName = app.name;
		this.activityClassName = app.className;
		this.stars = stars;
		this.settingId = settingId;

		this._id = app._id;
		this.name = app.name;
		this.className = app.className;
		this.label = app.label;
		this.version = app.version;
		this.installedTime = app.installedTime;
		this.runCount = app.runCount;
		
		this.iconResourceId = app.iconResourceId;
		this.iconBlob = app.iconBlob;
		
		addedTime = Calendar.getInstance().getTimeInMillis();
	}
	
	public FavoristAppData(AppData app, int settingId, int stars, long addedTime)
	{
		this.stars = stars;
		this.settingId = settingId;

		this._id = app._id;
		this.name = app.name;
		this.className = app.className;
		this.label = app.label;
		this.version = app.version;
		this.installedTime = app.installedTime;
		this.runCount = app.runCount;
		
		this.iconResourceId = app.iconResourceId;
		this.iconBlob = app.iconBlob;
		
		this.addedTime = addedTime;
	}
}
