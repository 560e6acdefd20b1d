/*
 * List of package and class entries with lookups by package name; an entry with no class matches
 * any class of its package.
 */
package com.pelnevio.smartbar;

import java.util.ArrayList;

public class IgnoredTaskDataCollection extends ArrayList<IgnoredTaskData> {
	public boolean containsPackage(String packageName){
		for(IgnoredTaskData item : this)
			if (item.packageName.equals(packageName))
				return true;
		return false;
	}
	
	public boolean containsPackage(String pkgName,String clsName){
		boolean ret = false;
		for(IgnoredTaskData item : this){
			if (item.packageName!=null && item.packageName.equals(pkgName)){
				// An entry without a class (null or empty) names the package alone.
				if (item.className==null || item.className.length()==0 || item.className.equals(clsName)){
					ret = true;
					break;
				} 
			}
			
		}
		return ret;
	}
	
	/**
	 * Returns the position of the first entry for the package, or -1.
	 */
	public int indexOfPackage(String packageName){
		int i = 0;
		for(IgnoredTaskData item : this){
			if (item.packageName.equals(packageName))
				return i;
			i++;
		}
		return -1;
	}
	
	/**
	 * Only the first matching entry is removed; nothing happens when there is none.
	 */
	public void removePackage(String packageName){
		int pos = indexOfPackage(packageName);
		if (pos >= 0){
			super.remove(super.get(pos));
		}
	}
}
