/*
 * A plain holder for one shortcut's class, name, label, icon and notification id.
 */
package com.pelnevio.smartbar;

public class StatusBarShortcutData {
	String className;
	String name;
	String label;
	int iconResourceId;
	int notificationId = 0;
}
