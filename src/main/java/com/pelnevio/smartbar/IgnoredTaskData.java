/*
 * Plain record of a row id with a package name and class name.
 */
package com.pelnevio.smartbar;

public class IgnoredTaskData {
	public int _id;
	public String packageName;
	public String className;
}
