/*
 * A list of shortcut records with lookups by package name, or by package and class name together.
 * Each lookup compares with equals and stops at the first match.
 */
package com.pelnevio.smartbar;

import java.util.ArrayList;

public class ButtonShortcutDataCollection extends ArrayList<ButtonShortcutData> {

	public boolean containsPackage(String packageName) {
		for(ButtonShortcutData it : this) {
			if(it.packageName.equals(packageName))
				return true;
		}
		return false;
	}

	public boolean containsPackage(String pkgName, String clsName) {
		for(ButtonShortcutData it : this) {
			if(it.packageName.equals(pkgName) && it.className.equals(clsName))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns the position of the first record with this package name, or -1 if there is none.
	 */
	public int indexOfPackage(String packageName) {
		int i = 0;
		for(ButtonShortcutData it : this) {
			if(it.packageName.equals(packageName))
				return i;
			i++;
		}
		return -1;
	}
		
	/**
	 * Removes only the first matching record. A package that is not in the list leaves the list
	 * unchanged.
	 */
	public void removePackage(String packageName) {
		int pos = indexOfPackage(packageName);
		if(pos >= 0)
			super.remove(super.get(pos)); 
	}
}
