/*
 * Builds the device's app list on its own thread from PackageManager queries. Launcher activities
 * are read first, then widget providers, input method services and any other installed
 * applications; the later sources skip system apps and packages already present. Entries collect
 * in mLoadedList, which starts with the caller's outputList content. The list is sorted by label
 * and optionally written to the database through Prefs. It is then copied into outputList, and the
 * completion runnable is posted to the handler. Components recorded as disabled are enabled for
 * the scan and disabled again before the copy.
 */
package com.pelnevio.smartbar;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ApplicationLoader extends Thread {
	private final Context mContext;
	/**
	 * Receives every entry; its package index drives the duplicate checks in run().
	 */
	private AppDataCollection mLoadedList;
	/**
	 * The caller's list, written only at the end of run(); may be null.
	 */
	private final ArrayList<AppData> mOutputList;
	private final Resources mResource;
	private final Handler mHandler;
	private final Runnable mRunnable;
	/**
	 * When true, run() passes the finished list to Prefs.updateApplications.
	 */
	private final boolean mUpdateDb;
	/**
	 * When non-null, the database update uses this handle instead of the context.
	 */
	private SQLiteDatabase mDb = null;
	/**
	 * When true, favorites whose package was not found among launcher activities are removed.
	 */
	private boolean mRepair = false;
	
	/**
	 * The outputList content is copied into a new collection, so entries found by run() are added
	 * to that collection; outputList receives the whole collection when run() ends.
	 */
	public ApplicationLoader(Context context, SQLiteDatabase db, ArrayList<AppData> outputList, Handler handler, Runnable doWhenCompleted, boolean updateDb) {
		mContext = context;
		mDb = db;
		mLoadedList = new AppDataCollection();
		mOutputList = outputList;
		if (outputList != null)
			mLoadedList.setList(outputList);
		mResource = context.getResources();
		mHandler = handler;
		mRunnable = doWhenCompleted;
		mUpdateDb = updateDb;
		// Loading runs at maximum thread priority.
		setPriority(Thread.MAX_PRIORITY);
	}	
	
	/**
	 * Leaves mDb null, so a database update goes through the context.
	 */
	public ApplicationLoader(Context context, ArrayList<AppData> outputList, Handler handler, Runnable doWhenCompleted, boolean updateDb) {
		mContext = context;
		mLoadedList = new AppDataCollection();
		mOutputList = outputList;
		if (outputList != null)
			mLoadedList.setList(outputList);
		mResource = context.getResources();
		mHandler = handler;
		mRunnable = doWhenCompleted;
		mUpdateDb = updateDb;
		setPriority(Thread.MAX_PRIORITY);
	}
	
	/**
	 * The only constructor that can turn on favorites repair.
	 */
	public ApplicationLoader(Context context, ArrayList<AppData> outputList, Handler handler, Runnable doWhenCompleted, boolean alsoRepairFavorites, boolean updateDb) {
		mContext = context;
		mLoadedList = new AppDataCollection();
		mOutputList = outputList;
		if (outputList != null)
			mLoadedList.setList(outputList);
		mResource = context.getResources();
		mHandler = handler;
		mRunnable = doWhenCompleted;
		mUpdateDb = updateDb;
		mRepair = alsoRepairFavorites;
		setPriority(Thread.MAX_PRIORITY);
	}
	
	@Override
	public void run() {
		try {
			
			//Any disabled components available?
			AppDataCollection allDisabledComponents = Prefs.getAllDisabledComponents(mContext);
			if (allDisabledComponents != null) {
				if (allDisabledComponents.size() > 0) {
					ComponentEnabler.enableAllComponents(mContext, false);
				}
			}
				
			final PackageManager manager = mContext.getPackageManager();
			final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// Flags 0; each launcher activity becomes its own entry, so a package with two
			// launcher activities gives two entries.
			final List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, 0);
			
			AppDataCollection appInfos = mLoadedList;
			final int count = apps.size();
			for (int i = 0; i < count; i++) {
				AppData application = new AppData();
				ResolveInfo info = apps.get(i);
				ActivityInfo actInfo = info.activityInfo;
				application.label = info.loadLabel(manager).toString();
				if (application.label == null) {
					application.label = info.activityInfo.name;
				}
				ApplicationInfo ai = actInfo.applicationInfo;
				application.setIcon(actInfo.loadIcon(manager), mResource);
				application.iconResourceId = ai.icon;
				application.name = ai.packageName;
				application.className = actInfo.name;
				// A NameNotFoundException here jumps to the outer catch, skipping every later step
				// up to the output copy.
				PackageInfo pi = manager.getPackageInfo(application.name, 0);
				application.version = pi.versionName;
				application.runCount = 0;
				application.totalSize = Utils.getAppSize(ai);
				application.installedTime = new File(ai.sourceDir).lastModified();
				// appInfos is mLoadedList itself, so entries land directly in the collection
				// copied out at the end.
				appInfos.add(application);
			}

			//Remove Favorists Apps without package
			if (mRepair) {
				// This check runs after only launcher activities were added, so a favorite whose
				// package has just a widget or input method is removed.
				Context context = mContext;
				PreferenceData p = new PreferenceData();
				p._id = 1;
				p = Prefs.loadFavoristApps(context, p);
				FavoristAppDataCollection favs = p.favoristApps;
				
				for (FavoristAppData fav: favs) {
					if (!appInfos.containsAppWithPackage(fav.packageName)) {
						Prefs.removeFavoristApp(context, fav);
					}
				}
			}			
			
			// Load Widgets
			Intent widgetsIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null);
			// Widget providers are found as broadcast receivers for the widget update action.
			final List<ResolveInfo> widgets = manager.queryBroadcastReceivers(widgetsIntent, 0);

			final int countW = widgets.size();
			for (int i = 0; i < countW; i++) {
				AppData widgetApplication = new AppData();
				ResolveInfo info = widgets.get(i);
				ActivityInfo actInfo = info.activityInfo;
				ApplicationInfo ai = actInfo.applicationInfo;
				widgetApplication.label = ai.loadLabel(manager).toString();
				if (widgetApplication.label == null) {
					widgetApplication.label  = ai.name;
				}
				
				// A package is added as a widget only if it has no launcher entry and is not a
				// system app.
				if (!appInfos.containsAppWithPackage(ai.packageName) && 
						!Utils.isSystemApp(ai)) {
					widgetApplication.name = ai.packageName;
					widgetApplication.className = actInfo.name;
					widgetApplication.setIcon(actInfo.loadIcon(manager), mResource);
					widgetApplication.iconResourceId = ai.icon;
					PackageInfo pi = manager.getPackageInfo(widgetApplication.name, 0);
					widgetApplication.version = pi.versionName;
					widgetApplication.runCount = 0;
					widgetApplication.totalSize = Utils.getAppSize(ai);
					widgetApplication.installedTime = new File(ai.sourceDir).lastModified();
					// widget
					widgetApplication.appType = AppData.TYPE_WIDGET;
					appInfos.add(widgetApplication);
				}
			}			
			
			// Load Input Methods
			Intent imeIntent = new Intent("android.view.InputMethod", null);
			// Input methods are matched as services handling this action.
			final List<ResolveInfo> imes = manager.queryIntentServices(imeIntent, 0);

			final int countIME = imes.size();
			for (int i = 0; i < countIME; i++) {
				AppData imeApplication = new AppData();
				ResolveInfo info = imes.get(i);
				ServiceInfo actInfo = info.serviceInfo;
				ApplicationInfo ai = actInfo.applicationInfo;
				imeApplication.label = ai.loadLabel(manager).toString();
				if (imeApplication.label == null) {
					imeApplication.label  = ai.name;
				}
				
				// Same filter as for widgets, so a package already added as a widget is not added
				// again here.
				if (!appInfos.containsAppWithPackage(ai.packageName) && 
						!Utils.isSystemApp(ai)) {
					imeApplication.name = ai.packageName;
					imeApplication.className = actInfo.name;
					imeApplication.setIcon(actInfo.loadIcon(manager), mResource);
					imeApplication.iconResourceId = ai.icon;
					PackageInfo pi = manager.getPackageInfo(imeApplication.name, 0);
					imeApplication.version = pi.versionName;
					imeApplication.runCount = 0;
					imeApplication.totalSize = Utils.getAppSize(ai);
					imeApplication.installedTime = new File(ai.sourceDir).lastModified();
					// input method
					imeApplication.appType = AppData.TYPE_IME;
					appInfos.add(imeApplication);
				}
			}						
			
			// Load Apps without Activity (by using getInstalledApplications)
			try {
				// Any failure in this block is swallowed by the empty catch, keeping the entries
				// added before it.
				List<ApplicationInfo> packages = manager.getInstalledApplications(0);
				for (ApplicationInfo packageInfo : packages) {
					String packageName = packageInfo.packageName; 
					if (!appInfos.containsAppWithPackage(packageName) &&
							!Utils.isSystemApp(packageInfo)) {
						AppData app = new AppData();
						app.label = manager.getApplicationLabel(packageInfo).toString();
						app.name = packageName;
						// An empty className gives this entry the key "pkg/" in the collection.
						app.className = ""; //no activity
						app.setIcon(manager.getApplicationIcon(packageInfo), mResource);
						app.iconResourceId = packageInfo.icon;
						
						PackageInfo pi = manager.getPackageInfo(packageName, 0);
						app.version = pi.versionName;
						app.runCount = 0;
						app.totalSize = Utils.getAppSize(packageInfo);
						app.installedTime = new File(packageInfo.sourceDir).lastModified();
						// app without activity
						app.appType = AppData.TYPE_UNKNOW;
						appInfos.add(app);
					}
				}					
			} catch (Exception e) {}	
			
			// Case-insensitive by label, the same order as the "label" comparator in ascending
			// mode.
			Collections.sort(appInfos, new Comparator<AppData>() {
				@Override
				public final int compare(AppData a, AppData b) {
					return a.label.toLowerCase()
							.compareTo(b.label.toLowerCase());
				}
			});
			
			//Update SmartBar Database Applications
			if (mUpdateDb) {
				// Writes through the given database handle if one was supplied, otherwise through
				// the context.
				if (mDb == null)
					Prefs.updateApplications(mContext, appInfos);
				else
					Prefs.updateApplications(mDb, appInfos);
			}
			
			//Restore Disabled Components, if available
			if (allDisabledComponents != null) {
				if (allDisabledComponents.size() > 0) {
					// Puts the components enabled at the start back into their disabled state,
					// using the temporary update mode.
					ComponentEnabler.disableAllComponents(mContext, ComponentEnabler.UpdateMode.UPDATE_TEMP_STATE);
				}
			}			
		} catch (Exception e) { 
			e.printStackTrace();
		}
		
		// Outside the try, so even after an exception the caller gets whatever entries were
		// loaded.
		if (mOutputList != null) {
			mOutputList.clear();
			mOutputList.addAll(mLoadedList);
		}
		// Done and message to the user interface
		mHandler.post(mRunnable);
	}
}
