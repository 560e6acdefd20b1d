/*
 * An ArrayList of AppData that keeps two string lists in step with its elements: the package name
 * and a "package/class" key for the entry at the same index. Because they stay aligned, lookup by
 * package, or by package plus class, is a plain indexOf on one of those lists. The overridden add
 * and remove(int) update all three lists at the same position. The remove overloads, setList,
 * filter and sort also maintain the name lists. An inner comparator orders entries by a field
 * chosen by name.
 */
package com.pelnevio.smartbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AppDataCollection extends ArrayList<AppData> {
	private static final long serialVersionUID = 1L;
	ArrayList<AppData> mOriginalList = null;
	/**
	 * Element i is the name of element i of this list; a package with several entries appears
	 * several times, and indexOf then finds the first.
	 */
	private ArrayList<String> mPackageNames = new ArrayList<String>();
	/**
	 * Keys join name and className with "/", so an entry with an empty className gives "pkg/".
	 */
	private ArrayList<String> mUniqueNames = new ArrayList<String>();
	
	public AppDataCollection() {
		super();
	}
	
	/**
	 * Returns true if any entry has this package name; the test is a linear contains over the name
	 * list.
	 */
	public boolean containsAppWithPackage(String pkgName) {
		boolean ret;
		if (mPackageNames != null)
			ret = mPackageNames.contains(pkgName);
		else
			ret = false;
		return ret;
	}
	
	@Override
	public boolean add(AppData element) {
		// All three lists grow by one together, so their indices stay aligned.
		mPackageNames.add(element.name);
		mUniqueNames.add(element.name + "/" + element.className);
		return super.add(element);
	}
	
	@Override
	public void add(int location, AppData object) {
		// super.add runs first, so a bad location throws before the name lists change; inserting
		// at the same location shifts all three lists alike.
		super.add(location, object);
		mPackageNames.add(location, object.name);
		mUniqueNames.add(location, object.name + "/" + object.className);
	}	
	
	/**
	 * Removes only the first entry with that package; an unknown package leaves everything as it
	 * was.
	 */
	public void remove(String packageName) {
		int index = mPackageNames.indexOf(packageName);
		if (index >= 0) {
			super.remove(index);
			mPackageNames.remove(index);
			mUniqueNames.remove(index);
		}
	}
	
	@Override
	public AppData remove(int location) {
		// An invalid location throws from super.remove before the name lists are touched.
		AppData ret = super.remove(location);
		mPackageNames.remove(location);
		mUniqueNames.remove(location);
		return ret;
	}	
	
	/**
	 * Removes by equality, then drops the first occurrence of the entry's name and key from the
	 * name lists.
	 */
	public boolean remove(AppData object) {
		boolean ret = super.remove(object);
		if (ret) {
			mPackageNames.remove(object.name);
			mUniqueNames.remove(object.name + "/" + object.className);			
		}
		return ret;
	}	
	
	public int indexOfPackage(String pkgName) {
		return mPackageNames.indexOf(pkgName);
	}
	
	public int indexOfPackage(String pkgName, String className) {
		return mUniqueNames.indexOf(pkgName + "/" + className);
	}
	
	public ArrayList<AppData> getArrayList() {
		// Returns this object itself, not a copy.
		return (ArrayList<AppData>)this;
	}
	
	/**
	 * Replaces the content; the entries go through add, so the name lists are rebuilt with them.
	 */
	public void setList(ArrayList<AppData> list) {
		// removeRange does not go through the overridden remove methods, so the name lists are
		// cleared separately.
		removeRange(0, size());
		mPackageNames.clear();
		mUniqueNames.clear();
		for (AppData app : list)
			add(app);
	}

	/**
	 * Collects matches into a new list first, because changing this list while iterating over it
	 * would throw ConcurrentModificationException.
	 */
	public void filter(int appType) {
		ArrayList<AppData> newList = new ArrayList<AppData>();
		for (AppData app: this) {
			if (app.appType == appType)
				newList.add(app);
		}
		setList(newList);
	}
	
	public void sort(String compareField, boolean asc) {
		// Sorting moves elements without touching the name lists, so both are rebuilt from the new
		// order.
		Collections.sort(this, 
		new AppDataComparator(compareField, asc));
		mPackageNames = new ArrayList<String>();
		mUniqueNames = new ArrayList<String>();
		for (AppData app: this) {
			mPackageNames.add(app.name);
			mUniqueNames.add(app.name + "/" + app.className);
		}
	}
	
	/**
	 * An unknown field name makes compare return 0 for every pair, so the stable Collections.sort
	 * keeps the current order.
	 */
	public class AppDataComparator implements Comparator<AppData> {
		//Compare field name
		String _compareField;
		//Ascending or descending
		boolean _asc = true;	
		
		public AppDataComparator(String compareField, boolean asc) {
			_compareField = compareField;
			_asc = asc;
		}
		
		public int compare(AppData fav1, AppData fav2) {
			int ret = 0;
			if (_compareField.equals("label")) {
				// Lowercasing makes label order case-insensitive, e.g. "apple" sorts before
				// "Banana".
				String label1 = fav1.label.toLowerCase();
				String label2 = fav2.label.toLowerCase();
				if (_asc)
					ret = label1.compareTo(label2); 
				else 
					ret = label2.compareTo(label1);;
			} else if (_compareField.equals("_id")) { 
				int id1 = fav1._id;
				int id2 = fav2._id;
				if (_asc)
					ret = id1 - id2;
				else
					ret = id2 - id1;
			} else if (_compareField.equals("installedTime")) { 
				long t1 = fav1.installedTime;
				long t2 = fav2.installedTime;
				// The long difference is reduced to -1, 0 or 1 instead of being cast to int;
				// descending order flips the sign.
				long test = t1 - t2;
				if (_asc)
					if (test == 0)
						ret = 0;
					else if (test > 0)
						ret = 1;
					else 
						ret = -1;
				else
					if (test == 0)
						ret = 0;
					else if (test > 0)
						ret = -1;
					else 
						ret = 1;
			} else if (_compareField.equals("disabledTime")) { 
				// Sorting by this field needs every element to be a DisabledComponentData, or the
				// cast throws ClassCastException.
				DisabledComponentData fav1D = (DisabledComponentData)fav1;
				long t1 = fav1D.disabledTime;
				DisabledComponentData fav2D = (DisabledComponentData)fav2;
				long t2 = fav2D.disabledTime;
				long test = t1 - t2;
				if (_asc)
					if (test == 0)
						ret = 0;
					else if (test > 0)
						ret = 1;
					else 
						ret = -1;
				else
					if (test == 0)
						ret = 0;
					else if (test > 0)
						ret = -1;
					else 
						ret = 1;
			} else if (_compareField.equals("totalSize")) { 
				// Same sign mapping as the time fields: ascending gives -1 when size1 < size2.
				long size1 = fav1.totalSize;
				long size2 = fav2.totalSize;
				long test = size1 - size2;
				if (_asc)
					if (test == 0)
						ret = 0;
					else if (test < 0)
						ret = -1;
					else 
						ret = 1;
				else
					if (test == 0)
						ret = 0;
					else if (test < 0)
						ret = 1;
					else 
						ret = -1;
			} else if (_compareField.equals("appType")) { 
				int type1 = fav1.appType;
				int type2 = fav2.appType;
				if (_asc)
					ret = type1 - type2;
				else
					ret = type2 - type1;
			} else if (_compareField.equals("name")) { 
				// Unlike label, name is compared case-sensitively.
				if (_asc)
					ret = fav1.name.compareTo(fav2.name);
				else
					ret = fav2.name.compareTo(fav1.name);
			} 
			return ret;
		}		
	}	

}
