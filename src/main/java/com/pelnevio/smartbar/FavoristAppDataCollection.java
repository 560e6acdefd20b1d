/*
 * Keeps favourite entries together with two parallel lists, package names and "package/class"
 * keys, held entry for entry, so an index found in either is the entry's index in this list. The
 * add, remove, setList and sort methods keep the three lists in step, and filter replaces the
 * whole content through setList. Lookups by package or by package and class go through those
 * parallel lists rather than scanning the entries.
 */
package com.pelnevio.smartbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FavoristAppDataCollection extends ArrayList<FavoristAppData>
{
	ArrayList<FavoristAppData> mOriginalList = null;
	private ArrayList<String> mPackageNames = new ArrayList<String>();
	private ArrayList<String> mUniqueNames = new ArrayList<String>();
	
	public boolean containsAppWithPackage(String pkgName)
	{
		return (mPackageNames != null) ? mPackageNames.contains(pkgName) : false;
	}
	
	/**
	 * Records the package and its key before storing the entry, e.g. package com.x with class
	 * .Main gives the key "com.x/.Main".
	 */
	public boolean add(FavoristAppData app)
	{
		mPackageNames.add(app.name);//package name
		mUniqueNames.add(app.name + "/" + app.className);
		return super.add(app);
	}
	
	/**
	 * Removes only the first entry with this package; an unknown package does nothing.
	 */
	public void remove(String packageName)
	{
		int index = mPackageNames.indexOf(packageName);
		if (index >= 0)
			remove(index);
	}
	
	/**
	 * Removes by position from all three lists; an out-of-range location makes get throw before
	 * any list changes.
	 */
	public FavoristAppData remove(int location)
	{
		FavoristAppData removed = get(location);
		mPackageNames.remove(location);
		mUniqueNames.remove(location);
		super.remove(location);
		return removed;
	}
	
	public void add(int location, FavoristAppData object) 
	{
		super.add(location, object);
		mPackageNames.add(location, object.name);
		mUniqueNames.add(location, object.name + "/" + object.className);
	}
	
	/**
	 * Removes by value: each list drops its own first equal element, the entry by equals and the
	 * names by string match.
	 */
	public void remove(FavoristAppData app)
	{
		super.remove(app);
		mPackageNames.remove(app.name);
		mUniqueNames.remove(app.name + "/" + app.className);
	}
	
	public int indexOfPackage(String pkgName)
	{
		return mPackageNames.indexOf(pkgName);
	}
	/**
	 * Index of the exact package and class pair, or -1 when it is absent.
	 */
	public int indexOfPackage(String pkgName, String className)
	{
		return mUniqueNames.indexOf(pkgName + "/" + className);
	}
	
	public ArrayList<FavoristAppData> getArrayList()
	{
		return this;
	}
	
	/**
	 * removeRange empties the list; the entries are then re-added through add so both key lists
	 * are rebuilt in the same order.
	 */
	public void setList(ArrayList<FavoristAppData> list)
	{
		this.removeRange(0, this.size());
		mPackageNames.clear();
		mUniqueNames.clear();
		for(FavoristAppData app : list)
			add(app);
	}
	
	
	/**
	 * 
	 * Filters list by app type
	 * @param appType
	 */
	public void filter(int appType)
	{
		// Matching entries are gathered into a separate list first, because setList empties this
		// one before re-adding.
		ArrayList<FavoristAppData> newList = new ArrayList<FavoristAppData>();
		for(FavoristAppData app : this)
		{
			if (app.appType == appType)
				newList.add(app);
		}
		setList(newList);
	}
	
	
	/**
	 * A null field sorts by addedTime, ascending.
	 */
	public void sort(String compareField, boolean asc)
	{
		if (compareField != null)
			Collections.sort(this, new FavouristAppDataComparator(compareField, asc));
		else
			Collections.sort(this, new FavouristAppDataComparator("addedTime", true));
		//refresh packageName list
		mPackageNames = new ArrayList<String>();
		// Collections.sort moves entries without going through the add and remove methods, so both
		// key lists are rebuilt from the new order.
		mUniqueNames = new ArrayList<String>();
		for(AppData app : this)
		{
			mPackageNames.add(app.name);
			mUniqueNames.add(app.name + "/" + app.className);
		}
	}
	
	/**
	 * True when the exact package and activity pair is present.
	 */
	public boolean contains(String packageName, String actName) 
	{
		return mUniqueNames.indexOf(packageName + "/" + actName) >=0;
	}

	/**
	 * Orders entries by the named field, reversed when _asc is false; an unrecognized field
	 * returns 0 for every pair, so Collections.sort, being stable, keeps the current order.
	 */
	public class FavouristAppDataComparator implements Comparator<FavoristAppData> 
	{
		boolean _asc = true;
		String _compareField;
		public FavouristAppDataComparator(String compareField, boolean asc)
		{
			_compareField = compareField;
			_asc = asc;
		}
		
		public int compare(FavoristAppData fav1, FavoristAppData fav2)
		{
			int ret = 0;
			// Both labels are lowercased first, so "apple" sorts before "Banana" when ascending.
			if (_compareField.equals("label"))
			{
				String label1 = fav1.label.toLowerCase();
				String label2 = fav2.label.toLowerCase();
				if (_asc)
					ret = label1.compareTo(label2);
					else
					ret = label2.compareTo(label1);
			}
			else if (_compareField.equals("_id"))
			{
				int id1 = fav1._id;
				int id2 = fav2._id;
				if (_asc)
					ret = id1 - id2;
				else
					ret = id2 - id1;
			}
			else if (_compareField.equals("addedTime"))
			{
				long t1 = fav1.addedTime;
				long t2 = fav2.addedTime;
				
				// Only the sign of the difference is used, e.g. t1 = 5000 and t2 = 3000 give 1
				// ascending and -1 descending.
				long test = t1 - t2;
				if (_asc)
				{
					if (test == 0)
						ret = 0;
					else if (test > 0)
						ret = 1;
					else
						ret = -1;
				}
				else
				{
					if (test == 0)
						ret = 0;
					else if (test > 0)
						ret = -1;
					else
						ret = 1;
				}
			}
			else if (_compareField.equals("installedTime"))
			{
				long t1 = fav1.installedTime;
				long t2 = fav2.installedTime;
				
				long test = t1 - t2;
				if (_asc)
				{
					if (test == 0)
						ret = 0;
					else if (test > 0)
						ret = 1;
					else
						ret = -1;
				}
				else
				{
					if (test == 0)
						ret = 0;
					else if (test > 0)
						ret = -1;
					else
						ret = 1;
				}
			}
			else if (_compareField.equals("totalSize"))
			{
				long size1 = fav1.totalSize;
				long size2 = fav2.totalSize;
				
				long test = size1 - size2;
				if (_asc)
				{
					if (test == 0)
						ret = 0;
					else if (test < 0)
						ret = -1;
					else
						ret = 1;
				}
				else
				{
					if (test == 0)
						ret = 0;
					else if (test < 0)
						ret = 1;
					else
						ret = -1;
				}
			}		
			
			else if (_compareField.equals("appType"))
			{
				// Ascending returns type1 - type2, e.g. types 3 and 1 give 2, so the entry with
				// type 1 comes first.
				int type1 = fav1.appType;
				int type2 = fav2.appType;
				if (_asc)
					ret = type1 - type2;
				else
					ret = type2 - type1;
			}
	        
			return ret;
		}
	}
}
