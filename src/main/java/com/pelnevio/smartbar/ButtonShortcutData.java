/*
 * Plain record of a shortcut target: package, class, label, and a camera-button flag that starts
 * true.
 */
package com.pelnevio.smartbar;

public class ButtonShortcutData {
	int _id;
	String packageName;
	String className;
	String label;
	boolean cameraButton = true;
}
