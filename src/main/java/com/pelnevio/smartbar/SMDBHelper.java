package com.pelnevio.smartbar;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class SMDBHelper extends SQLiteOpenHelper {
	private Context mContext;

	/**
	 * Build-info file read by getDbvInfVersion and rewritten after every create or upgrade pass.
	 */
	static final String BUILD_INFO_PATH = "/data/data/com.pelnevio.smartbar/dbv.inf";

	public SMDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {

		super(context, name, factory, version);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		handleAssests(db, false);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		handleAssests(db, true);
	}

	private void handleAssests(SQLiteDatabase db, boolean checkVersions) {
		// Builds the build-info text, one header line like "# Settings.cfg #" followed by that
		// asset's version line, for each of the nine assets in this order.
		String buildInfoContent = "";
		buildInfoContent = buildInfoContent + "# Applications.cfg #" + "\r\n";
		buildInfoContent = buildInfoContent
				+ handleAssest(db, "Applications.cfg", checkVersions) + "\r\n";
		buildInfoContent = buildInfoContent + "# FavoristApps.cfg #" + "\r\n";
		buildInfoContent = buildInfoContent
				+ handleAssest(db, "FavoristApps.cfg", checkVersions) + "\r\n";
		buildInfoContent = buildInfoContent + "# Settings.cfg #" + "\r\n";
		buildInfoContent = buildInfoContent
				+ handleAssest(db, "Settings.cfg", checkVersions) + "\r\n";
		buildInfoContent = buildInfoContent + "# StatusBarShortcuts.cfg #"
				+ "\r\n";
		buildInfoContent = buildInfoContent
				+ handleAssest(db, "StatusBarShortcuts.cfg", checkVersions)
				+ "\r\n";
		buildInfoContent = buildInfoContent + "# ButtonShortcuts.cfg #"
				+ "\r\n";
		buildInfoContent = buildInfoContent
				+ handleAssest(db, "ButtonShortcuts.cfg", checkVersions)
				+ "\r\n";
		buildInfoContent = buildInfoContent + "# IgnoredTasks.cfg #" + "\r\n";
		buildInfoContent = buildInfoContent
				+ handleAssest(db, "IgnoredTasks.cfg", checkVersions) + "\r\n";
		buildInfoContent = buildInfoContent + "# SettingActions.cfg #"
				+ "\r\n";
		buildInfoContent = buildInfoContent
				+ handleAssest(db, "SettingActions.cfg", checkVersions)
				+ "\r\n";
		buildInfoContent = buildInfoContent + "# Switchers.cfg #" + "\r\n";
		buildInfoContent = buildInfoContent
				+ handleAssest(db, "Switchers.cfg", checkVersions) + "\r\n";
		buildInfoContent = buildInfoContent + "# DisabledComponents.cfg #"
				+ "\r\n";
		buildInfoContent = buildInfoContent
				+ handleAssest(db, "DisabledComponents.cfg", checkVersions)
				+ "\r\n";

		Utils.createTextFile(buildInfoContent, new File(BUILD_INFO_PATH));
	}

	private String handleAssest(SQLiteDatabase db, String assestName,
			boolean checkVersion) {
		// Loads the asset lines, then finds the section bounds: each start index is the line after
		// its opening marker and each end index is the closing marker line, which the loops
		// exclude.
		String[] lines = Utils.readAssetFile(mContext, assestName);
		final int len = lines.length;
		String sql;
		String version = "";
		int struct_start = -1;
		int struct_end = -1;
		int data_start = -1;
		int data_end = -1;

		for (int i = 0; i < len; i++) {
			String line = lines[i];

			if (i == 0) {
				version = line;
			} else if (line.startsWith("# Structure: #")) {
				struct_start = i + 1;
			} else if (line.startsWith("# /Structure #")) {
				struct_end = i;
			} else if (line.startsWith("# Data: #")) {
				data_start = i + 1;
			} else if (line.startsWith("# /Data #")) {
				data_end = i;
				// Scanning stops at the end of the data section, so markers after it are ignored.
				break;
			}
		}

		// On upgrade, an unchanged version keeps the table and its rows as they are; the version
		// is still returned so it is written back to the build-info file.
		if (checkVersion && isSameVersion(version, assestName)) {
			return version;
		}

		// Table name is the asset name without ".cfg", e.g. "Settings.cfg" gives "Settings".
		String table = assestName.replace(".cfg", "");

		// drop old table
		try {
			// Errors are ignored because the table may not exist yet, as on first creation.
			sql = "DROP TABLE " + table;
			db.execSQL(sql);
		} catch (Exception ex) {
		}

		// create structure
		sql = "";
		for (int i = struct_start; i < struct_end; i++) {
			// Structure lines are joined with no separator, so each line must carry its own
			// spacing; with no Structure markers both bounds are -1 and nothing is run.
			sql += lines[i];
		}

		// Ensure Structure is not empty
		if (sql.length() > 0) {
			db.execSQL(sql);
		}

		// delete table data
		try {
			sql = "DELETE FROM " + table;
			db.execSQL(sql);
		} catch (Exception ex) {
		}

		// add data
		insertDefaultData(mContext, db, assestName, lines, data_start, data_end);
		return version;
	}

	public static void insertDefaultData(Context context, String assestName,
			boolean deleteOldData) {
		// Opens its own helper, so getWritableDatabase may itself run onCreate or onUpgrade before
		// the rows below are inserted.
		SQLiteDatabase db = new SMDBHelper(context, Prefs.DATABASE_NAME, null,
				Prefs.DATABASE_VERSION).getWritableDatabase();

		String table = assestName.replace(".cfg", "");

		if (deleteOldData) {
			// delete table data
			db.execSQL("DELETE FROM " + table);
		}

		String[] lines = Utils.readAssetFile(context, assestName);
		final int len = lines.length;
		int data_start = -1;
		int data_end = -1;

		for (int i = 0; i < len; i++) {
			String line = lines[i];

			if (line.startsWith("# Data: #")) {
				data_start = i + 1;
			} else if (line.startsWith("# /Data #")) {
				data_end = i;
				break;
			}
		}

		insertDefaultData(context, db, assestName, lines, data_start, data_end);

		db.close();
	}

	/**
	 * The first data line is the column list, and each later line becomes one INSERT with that
	 * list. With no Data markers both bounds are -1 and nothing is inserted.
	 */
	private static void insertDefaultData(Context context, SQLiteDatabase db,
			String assestName, String[] lines, int data_start, int data_end) {
		final Resources res = context.getResources();
		final String table = assestName.replace(".cfg", "");

		// add data
		String sql;
		String fields = "";
		for (int i = data_start; i < data_end; i++) {
			String line = lines[i];

			if (i == data_start) // fields
			{
				fields = line;
				continue;
			}

			// replace {resVal:resName} with existing resource
			String vals = line;
			if (vals.contains("{resVal:")) {
				do {
					int start = vals.indexOf("{resVal:");
					int end = vals.indexOf("}", start + 1);
					String resName = vals.substring(start, end);
					resName = resName.replace("{resVal:", "");
					resName = resName.replace("}", "");

					// With no default type or package passed, resName must be a full name of the
					// form package:type/entry; its string value replaces every copy of the
					// placeholder.
					int resId = res.getIdentifier(resName, null, null);
					String resVal = res.getString(resId);
					vals = vals.replace("{resVal:" + resName + "}", resVal);
				} while (vals.indexOf("{resVal:") >= 0);
			}
			// replace {resId:resName} with generated resource id
			if (vals.contains("{resId:")) {
				do {
					int start = vals.indexOf("{resId:");
					int end = vals.indexOf("}", start + 1);
					String resName = vals.substring(start, end);
					resName = resName.replace("{resId:", "");
					resName = resName.replace("}", "");

					int resId = res.getIdentifier(resName, null, null);
					// Here the placeholder becomes the resource's numeric id as decimal text.
					vals = vals.replace("{resId:" + resName + "}",
							Integer.toString(resId));
				} while (vals.indexOf("{resId:") >= 0);
			}

			sql = "INSERT INTO " + table + "(" + fields + ") VALUES(" + vals
					+ ")";
			db.execSQL(sql);
		}
	}

	private boolean isSameVersion(String currentVersion, String assestName) {
		// A missing build-info file or header yields "", so a non-empty asset version counts as
		// changed and the table is rebuilt.
		if (currentVersion == null) {
			return false;
		}

		String dbvInfVer = getDbvInfVersion(assestName);

		return currentVersion.equals(dbvInfVer);
	}

	private String getDbvInfVersion(String assestName) {
		File buildInfo = new File(BUILD_INFO_PATH);

		if (buildInfo.exists()) {
			String[] infoLines = Utils.readTextFile(buildInfo);

			if (infoLines != null) {
				final int infoLen = infoLines.length;

				for (int i = 0; i < infoLen; i++) {
					String l = infoLines[i];

					if (l.equals("# " + assestName + " #")) {
						// The version is the line right after the asset's header, matching the
						// layout written by handleAssests.
						return infoLines[i + 1];
					}
				}
			}
		}

		return "";
	}
}
