/*
 * Static data access over one SQLite database opened through SMDBHelper, holding settings, a
 * cached list of installed applications, favourite apps, setting actions, status-bar and
 * hardware-button shortcuts, ignored tasks, switchers and disabled components. Most public methods
 * take a Context, open their own connection with openOrCreateDatabase, run one or a few statements
 * and close it before returning, so no connection is shared between calls. Overloads that take an
 * SQLiteDatabase let one caller chain several reads on a single connection, as the loadSettings
 * variants do with favourites and setting actions. Row ids are mostly assigned in code by
 * createNewId as MAX plus one rather than by the database. DisabledComponents rows with
 * temporaryEnabled=0 hide matching entries from the filtered application and favourite listings.
 */
package com.pelnevio.smartbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class Prefs {

    /**
     * Folder path relative to the external storage root; backupDatabase writes into it and
     * restoreDatabase reads from it, in both cases using a file named from DATABASE_NAME with a
     * .bak suffix.
     */
    public static final String DB_BACKUP_DIR = "backups/smartbar/settings";

    public static int MAX_RECENTS = 12;

    /**
     * File name handed both to SMDBHelper and to Context.getDatabasePath, so changing it moves the
     * live database and also renames the backup file that backup and restore look for.
     */
    public static String DATABASE_NAME = "smartbar";

    /**
     * Schema version passed to SMDBHelper together with DATABASE_NAME on every open.
     */
    public static int DATABASE_VERSION = 8;

    /**
     * A new SMDBHelper is built on every call, so each caller gets its own handle and is
     * responsible for closing it; the flag only picks getWritableDatabase over
     * getReadableDatabase.
     */
    public static SQLiteDatabase openOrCreateDatabase(Context context, boolean writeable) {
        SMDBHelper dbHelper = new SMDBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        return writeable ? dbHelper.getWritableDatabase() : dbHelper.getReadableDatabase();
    }

    /**
     * Public entry point that wraps the private overload in its own writable connection, so the
     * insert-or-update decision happens in one place for callers with and without an open
     * database.
     */
    public static void saveSettings(Context context, PreferenceData data) {
        SQLiteDatabase db = openOrCreateDatabase(context, true);
        saveSettings(db, data);
        // releaseMemory is a static SQLiteDatabase call that asks SQLite to free memory it does
        // not need, so calling it after close is valid; the same close-then-release pair ends most
        // public methods here.
        db.close();
        db.releaseMemory();
    }

    /**
     * Picks update or insert from data._id. A positive id rewrites that row's twelve setting
     * columns in place, while zero or a negative id inserts a new row with id MAX(_id)+1. Booleans
     * are stored as the integers 1 and 0, which loadSettings turns back into booleans with != 0.
     */
    private static void saveSettings(SQLiteDatabase db, PreferenceData data) {
        String sql = "";
        int id = data._id;
        if (id > 0) {
            // The bound values must follow the placeholder order exactly; _id is last because it
            // binds the WHERE clause, unlike the insert branch where it comes first.
            sql = "Update Settings SET isActive=?, notificationActions=?, iconClickAction=?, showFavouristAppsAsGridView=?, enableCameraButton=?, enableSearchButton=?, enableAutoStart=?, cameraButtonAction=?, searchButtonAction=?, confirmBeforeEndTasks=?, hideStatusBarIcons=?, apnState=? WHERE _id=?";
            db.execSQL(sql, new Object[] { (data.isActive ? 1 : 0), data.notificationActions, data.iconClickAction,
                    (data.showFavouristAppsAsGridView ? 1 : 0), (data.enableCameraButton ? 1 : 0),
                    (data.enableSearchButton ? 1 : 0), (data.enableAutoStart ? 1 : 0), data.cameraButtonAction,
                    data.searchButtonAction, (data.confirmBeforeEndTasks ? 1 : 0), (data.hideStatusBarIcons ? 1 : 0),
                    (data.apnState ? 1 : 0), id });
        } else {
            // On an empty Settings table createNewId returns IFNULL(NULL,0)+1 = 1, which is the id
            // loadSettings assumes when it sets p._id = 1 after the first-start save.
            id = createNewId(db, "Settings", "_id");
            sql = "INSERT INTO Settings(_id, isActive, notificationActions, iconClickAction, showFavouristAppsAsGridView, enableCameraButton, enableSearchButton, enableAutoStart, cameraButtonAction, searchButtonAction, confirmBeforeEndTasks,hideStatusBarIcons, apnState) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            db.execSQL(sql, new Object[] { id, (data.isActive ? 1 : 0), data.notificationActions, data.iconClickAction,
                    (data.showFavouristAppsAsGridView ? 1 : 0), (data.enableCameraButton ? 1 : 0),
                    (data.enableSearchButton ? 1 : 0), (data.enableAutoStart ? 1 : 0), data.cameraButtonAction,
                    data.searchButtonAction, (data.confirmBeforeEndTasks ? 1 : 0), (data.hideStatusBarIcons ? 1 : 0),
                    (data.apnState ? 1 : 0) });
        }

    }

    /**
     * Replaces the whole Applications table with the given list: every row is deleted, then each
     * app is inserted with _id equal to its list index plus one, so ids run 1 to size in list
     * order. An empty list leaves the table empty. The connection is opened and closed here.
     */
    public static void updateApplications(Context context, ArrayList<AppData> apps) {
        SQLiteDatabase db = openOrCreateDatabase(context, true);
        // Deleting first discards ids from any earlier snapshot; loadFavoristApps joins favourites
        // to applications by name and className, not by this _id, so favourites still match after
        // a rebuild.
        db.execSQL("DELETE FROM Applications;");
        int size = apps.size();
        for (int i = 0; i < size; i++) {
            AppData app = apps.get(i);
            String sql = "INSERT INTO Applications(_id, name, className, label, iconResourceId, iconBlob, version, installedTime, runCount, totalSize, appType )VALUES(?,?,?,?,?,?,?,?,?,?,?);";
            // Icon bytes come from getIconBytes here, and the row id comes from the loop index
            // rather than from app._id.
            Object[] vals = new Object[] { i + 1, app.name, app.className, app.label, app.iconResourceId,
                    app.getIconBytes(), app.version, app.installedTime, app.runCount, app.totalSize, app.appType };
            db.execSQL(sql, vals);
        }
        db.close();
        db.releaseMemory();
    }

    /**
     * Same delete-then-insert rebuild as the Context overload, but on a connection the caller
     * supplies and keeps ownership of; it is left open afterwards.
     */
    public static void updateApplications(SQLiteDatabase db, ArrayList<AppData> apps) {
        db.execSQL("DELETE FROM Applications;");
        int size = apps.size();
        for (int i = 0; i < size; i++) {
            AppData app = apps.get(i);
            String sql = "INSERT INTO Applications(_id, name, className, label, iconResourceId, iconBlob, version, installedTime, runCount, totalSize, appType )VALUES(?,?,?,?,?,?,?,?,?,?,?);";
            Object[] vals = new Object[] { i + 1, app.name, app.className, app.label, app.iconResourceId,
                    app.getIconBytes(), app.version, app.installedTime, app.runCount, app.totalSize, app.appType };
            db.execSQL(sql, vals);
        }
    }

    /**
     * Returns COUNT(_id) over Applications; in SQL COUNT of a column skips nulls, and the
     * aggregate yields one row even on an empty table, so the result is 0 there.
     */
    private static int countApplications(SQLiteDatabase db) {
        String sql = "SELECT COUNT(_id) FROM Applications;";
        Cursor c = db.rawQuery(sql, null);
        int id = 0;
        if (c.moveToFirst()) {
            id = c.getInt(0);
        }
        c.close();
        return id;
    }

    /**
     * Read-only connection because only a count is taken.
     */
    public static int countApplications(Context context) {
        SQLiteDatabase db = openOrCreateDatabase(context, false);
        int count = countApplications(db);
        db.close();
        db.releaseMemory();
        return count;
    }

    /**
     * Shorthand for the two-argument form with disabled components left in the result.
     */
    public static AppDataCollection getAllApplications(Context context) {
        return getAllApplications(context, false);
    }

    /**
     * Loads every cached application row into an AppDataCollection. No ORDER BY is given, so the
     * order is whatever SQLite returns. The filter, when requested, removes apps that have a
     * matching DisabledComponents row.
     */
    public static AppDataCollection getAllApplications(Context context, boolean excludeDisabledApps) {
        SQLiteDatabase db = openOrCreateDatabase(context, false);
        AppDataCollection apps = new AppDataCollection();
        String where = "";
        // The key compared is the text name/className. For example, an app with name
        // com.example.app and className com.example.app.Main is dropped when DisabledComponents
        // holds that same pair with temporaryEnabled=0; a matching row with temporaryEnabled=1
        // leaves it listed.
        if (excludeDisabledApps) {
            where = " WHERE name||'/'||className NOT IN"
                    + "(Select name||'/'||className From DisabledComponents Where temporaryEnabled=0)";
        }
        String sql = "SELECT * FROM Applications" + where + ";";
        Cursor c = db.rawQuery(sql, null);
        // Columns are looked up by name with getColumnIndex, so this reader does not depend on the
        // table's column order, unlike loadSettings, which reads by position.
        if (c.moveToFirst()) {
            do {
                AppData fav = new AppData();
                fav._id = c.getInt(c.getColumnIndex("_id"));
                fav.label = c.getString(c.getColumnIndex("label"));
                fav.name = c.getString(c.getColumnIndex("name"));
                fav.className = c.getString(c.getColumnIndex("className"));
                fav.iconResourceId = c.getInt(c.getColumnIndex("iconResourceId"));
                byte[] b = c.getBlob(c.getColumnIndex("iconBlob"));
                // The raw blob is handed to AppData.setIcon; getBlob returns null for a null
                // column, so setIcon receives null for rows stored without an icon.
                fav.setIcon(b, true);
                fav.version = c.getString(c.getColumnIndex("version"));
                fav.installedTime = c.getLong(c.getColumnIndex("installedTime"));
                fav.runCount = c.getInt(c.getColumnIndex("runCount"));
                fav.totalSize = c.getLong(c.getColumnIndex("totalSize"));
                fav.appType = c.getInt(c.getColumnIndex("appType"));
                apps.add(fav);
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        db.releaseMemory();
        return apps;
    }

    /**
     * Returns only rows whose appType matches one of the enabled flags, compared against
     * AppData.TYPE_APP, TYPE_WIDGET and TYPE_IME; with all three flags false the result is empty.
     * Unlike getAllApplications with its filter, disabled components are not excluded here.
     */
    public static AppDataCollection getApplications(Context context, boolean includeApps, boolean includeWidgets,
            boolean includeIMEs) {
        SQLiteDatabase db = openOrCreateDatabase(context, true);
        AppDataCollection apps = new AppDataCollection();
        String sql = "SELECT * FROM Applications;";
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            do {
                // The type is read and tested before any object is built, so rows that fail the
                // filter cost no field reads or icon handling.
                int type = c.getInt(c.getColumnIndex("appType"));
                // appType: 0 = app, 1 = widget, 2 = IME
                if ((includeApps && type == AppData.TYPE_APP) || (includeIMEs && type == AppData.TYPE_IME)
                        || (includeWidgets && type == AppData.TYPE_WIDGET)) {
                    AppData fav = new AppData();
                    fav._id = c.getInt(c.getColumnIndex("_id"));
                    fav.label = c.getString(c.getColumnIndex("label"));
                    fav.name = c.getString(c.getColumnIndex("name"));
                    fav.className = c.getString(c.getColumnIndex("className"));
                    fav.iconResourceId = c.getInt(c.getColumnIndex("iconResourceId"));
                    byte[] b = c.getBlob(c.getColumnIndex("iconBlob"));
                    fav.setIcon(b, true);
                    fav.version = c.getString(c.getColumnIndex("version"));
                    fav.installedTime = c.getLong(c.getColumnIndex("installedTime"));
                    fav.runCount = c.getInt(c.getColumnIndex("runCount"));
                    fav.totalSize = c.getLong(c.getColumnIndex("totalSize"));
                    // appType is assigned from the already-read type rather than read again from
                    // the cursor.
                    fav.appType = type;
                    apps.add(fav);
                }
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        db.releaseMemory();
        return apps;
    }

    /**
     * A writable connection is used because the inner loadSettings inserts a default Settings row
     * when the table is empty.
     */
    public static PreferenceData loadSettings(Context context) {
        PreferenceData p = new PreferenceData();
        SQLiteDatabase db = openOrCreateDatabase(context, true);
        p = loadSettings(context, db);
        db.close();
        db.releaseMemory();
        return p;
    }

    /**
     * Reads only the first Settings row, taking columns by position 0 to 12, so the table's
     * declared column order must match the field order used here; integers become booleans with !=
     * 0. Further rows, if any, are ignored. When the table is empty it runs first-start handling,
     * saves a row and returns it with _id 1. The connection belongs to the caller and is not
     * closed.
     */
    static PreferenceData loadSettings(Context context, SQLiteDatabase db) {
        PreferenceData p = new PreferenceData();
        String sql = "SELECT * FROM Settings;";
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            p._id = c.getInt(0);
            p.isActive = (c.getInt(1) != 0);
            p.notificationActions = c.getString(2);
            p.iconClickAction = c.getString(3);
            p.showFavouristAppsAsGridView = (c.getInt(4) != 0);
            p.enableCameraButton = (c.getInt(5) != 0);
            p.enableSearchButton = (c.getInt(6) != 0);
            p.enableAutoStart = (c.getInt(7) != 0);
            p.cameraButtonAction = c.getString(8);
            p.searchButtonAction = c.getString(9);
            p.confirmBeforeEndTasks = (c.getInt(10) != 0);
            p.hideStatusBarIcons = (c.getInt(11) != 0);
            p.apnState = (c.getInt(12) != 0);
        } else {
            // first start
            SwitcherData wifi = new SwitcherData();
            wifi.type = 0;
            boolean wifiIsOn = (wifi.getCurrentStatus(context) != 0);
            if (wifiIsOn) {
                wifi.setStatus(context, false);
            }
            SwitcherData apn = new SwitcherData();
            apn.type = SwitcherData.Types.TYPE_APN;
            // Only apnState is taken from the device; every other setting keeps PreferenceData's
            // initial values in the saved row.
            p.apnState = (apn.getCurrentStatus(context) != 0);
            // p's _id has not been set here, so saveSettings inserts whenever that field starts at
            // zero or below; with an empty table the new row gets id 1, matching the value
            // assigned next.
            saveSettings(db, p);
            p._id = 1;
            if (wifiIsOn) {
                // A fresh SwitcherData with only its type set is used to restore Wi-Fi, as the
                // earlier instance was.
                wifi = new SwitcherData();
                wifi.type = 0;
                wifi.setStatus(context, true);
            }
        }
        c.close();
        return p;
    }

    /**
     * Loads settings and, when asked, favourites on one shared connection, so the connection is
     * opened once for both reads.
     */
    public static PreferenceData loadSettings(Context context, boolean includeFavoristApps) {
        SQLiteDatabase db = openOrCreateDatabase(context, false);
        PreferenceData p = loadSettings(context, db);
        if (includeFavoristApps) {
            p = loadFavoristApps(db, p);
        }
        db.close();
        db.releaseMemory();
        return p;
    }

    /**
     * Like the two-argument form, and can also load setting actions; these are loaded with
     * excludeNegativeDisplayPosition true, so only actions with displayPosition above zero are
     * included.
     */
    public static PreferenceData loadSettings(Context context, boolean includeFavoristApps,
            boolean includeSettingActions) {
        SQLiteDatabase db = openOrCreateDatabase(context, false);
        PreferenceData p = loadSettings(context, db);
        if (includeFavoristApps) {
            p = loadFavoristApps(db, p);
        }
        if (includeSettingActions) {
            p = loadSettingActions(context, db, p, true);
        }
        db.close();
        db.releaseMemory();
        return p;
    }

    /**
     * Opens its own read-only connection, so it suits callers that already hold a PreferenceData
     * with a valid _id.
     */
    public static PreferenceData loadFavoristApps(Context context, PreferenceData data) {
        SQLiteDatabase db = openOrCreateDatabase(context, false);
        PreferenceData p = loadFavoristApps(db, data);
        db.close();
        db.releaseMemory();
        return p;
    }

    /**
     * Fills data.favoristApps with the favourites of setting data._id, joined to Applications by
     * package and class name so each entry carries the app's label, icon and statistics.
     * Favourites whose app is missing from Applications drop out of the inner join, as do apps
     * disabled with temporaryEnabled=0. Results are ordered by position, with addedTime breaking
     * ties. The same object is changed and returned, and favoristApps is left as it was when no
     * row matches.
     */
    static PreferenceData loadFavoristApps(SQLiteDatabase db, PreferenceData data) {
        PreferenceData p = data;
        String where = " a.name||'/'||a.className NOT IN"
                + "(Select name||'/'||className From DisabledComponents Where temporaryEnabled=0)";
        // Only a.* plus four aliased FavoristApps columns are selected, so the _id read below is
        // the Applications _id, not the FavoristApps one.
        String sql = "SELECT a.*, fa.settingId AS settingId, fa.stars AS stars, fa.addedTime AS addedTime, fa.position AS position FROM FavoristApps fa INNER JOIN Applications a ON (a.name = fa.packageName AND a.className = fa.activityClassName)  WHERE fa.settingId = "
                + data._id + " AND " + where + " ORDER BY fa.position ASC, fa.addedTime ASC;";
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            FavoristAppDataCollection apps = new FavoristAppDataCollection();
            do {
                FavoristAppData fav = new FavoristAppData();
                fav._id = c.getInt(c.getColumnIndex("_id"));
                fav.label = c.getString(c.getColumnIndex("label"));
                fav.name = c.getString(c.getColumnIndex("name"));
                // packageName and activityClassName mirror name and className, so favourite code
                // can use either pair of fields.
                fav.packageName = fav.name;
                fav.className = c.getString(c.getColumnIndex("className"));
                fav.activityClassName = fav.className;
                fav.settingId = data._id;
                fav.stars = c.getInt(c.getColumnIndex("stars"));
                fav.iconResourceId = c.getInt(c.getColumnIndex("iconResourceId"));
                byte[] b = c.getBlob(c.getColumnIndex("iconBlob"));
                fav.setIcon(b, true);
                fav.version = c.getString(c.getColumnIndex("version"));
                fav.installedTime = c.getLong(c.getColumnIndex("installedTime"));
                fav.totalSize = c.getLong(c.getColumnIndex("totalSize"));
                fav.appType = c.getInt(c.getColumnIndex("appType"));
                fav.runCount = c.getInt(c.getColumnIndex("runCount"));
                fav.addedTime = c.getLong(c.getColumnIndex("addedTime"));
                fav.position = c.getInt(c.getColumnIndex("position"));
                apps.add(fav);
            } while (c.moveToNext());
            p.favoristApps = apps;
        }
        c.close();
        return p;
    }

    /**
     * Looks up a setting action by actionName across all settings and returns the first match, or
     * null when none exists. Hidden actions are not filtered out here, unlike in
     * loadSettingActions.
     */
    public static SettingActionData getSettingActionData(Context context, String action) {
        SQLiteDatabase db = openOrCreateDatabase(context, false);
        SettingActionData data = null;
        String sql = "SELECT * FROM SettingActions WHERE actionName = ?;";
        // String.valueOf turns a null action into the text "null", so the bind never receives
        // null; such a lookup only matches an action literally named that text.
        Cursor c = db.rawQuery(sql, new String[] { String.valueOf(action) });
        if (c.moveToFirst()) {
            int position = c.getInt(c.getColumnIndex("displayPosition"));
            data = new SettingActionData();
            data._id = c.getInt(c.getColumnIndex("_id"));
            data.settingId = data._id;
            data.actionName = c.getString(c.getColumnIndex("actionName"));
            data.title = c.getString(c.getColumnIndex("title"));
            data.detailText = c.getString(c.getColumnIndex("detailText"));
            data.icon = c.getInt(c.getColumnIndex("icon"));
            data.displayPosition = position;
        }
        c.close();
        db.close();
        db.releaseMemory();
        return data;
    }

    /**
     * Replaces data.settingActions with the setting's actions that are not hidden, treating a null
     * hidden column as not hidden. No ORDER BY is used, so the list is in database order, not
     * display order. With excludeNegativeDisplayPosition true, rows at position 0 or below are
     * skipped; for example positions 3, 0 and -1 leave only the action at 3. The field is replaced
     * even when nothing matches, leaving an empty list.
     */
    public static PreferenceData loadSettingActions(Context context, SQLiteDatabase db, PreferenceData data,
            boolean excludeNegativeDisplayPosition) {
        PreferenceData p = data;
        ArrayList<SettingActionData> acts = new ArrayList<SettingActionData>();
        // removeSettingAction sets hidden to 1, which is how an action leaves this list while its
        // row stays in the table.
        String sql = "SELECT * FROM SettingActions WHERE settingId = " + data._id + " AND ifnull(hidden,0)=0;";
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            do {
                int position = c.getInt(c.getColumnIndex("displayPosition"));
                boolean isOk = true;
                if (excludeNegativeDisplayPosition) {
                    if (position > 0) {
                        isOk = true;
                    } else {
                        isOk = false;
                    }
                }
                if (isOk) {
                    SettingActionData fav = new SettingActionData();
                    fav._id = c.getInt(c.getColumnIndex("_id"));
                    fav.settingId = data._id;
                    fav.actionName = c.getString(c.getColumnIndex("actionName"));
                    fav.title = c.getString(c.getColumnIndex("title"));
                    fav.detailText = c.getString(c.getColumnIndex("detailText"));
                    fav.icon = c.getInt(c.getColumnIndex("icon"));
                    fav.displayPosition = position;
                    acts.add(fav);
                }
            } while (c.moveToNext());
        }
        c.close();
        p.settingActions = acts;
        return p;
    }

    /**
     * Computes the next id as MAX(idField)+1, or 1 on an empty table; for example ids 1, 2 and 5
     * give 6. Gaps left by deletes are not reused, and the id is only computed, not reserved, so
     * the caller must insert with it on the same connection before computing another.
     */
    private static int createNewId(SQLiteDatabase db, String table, String idField) {
        String sql = "SELECT IFNULL(MAX(" + idField + "), 0) + 1 FROM " + table + ";";
        Cursor c = db.rawQuery(sql, null);
        int id = 0;
        if (c.moveToFirst()) {
            id = c.getInt(0);
        }
        c.close();
        return id;
    }

    /**
     * Inserts a favourite whose _id is the given appId and whose addedTime is the current time in
     * milliseconds. Its position is one more than the largest position across all FavoristApps
     * rows of every setting, which puts it last in loadFavoristApps ordering.
     */
    public static void addFavoristApp(Context context, int appId, String packageName, String className, int settingId,
            int stars) {
        SQLiteDatabase db = openOrCreateDatabase(context, true);
        Calendar c = Calendar.getInstance();
        // The position subquery runs inside the INSERT and sees the table before this row is
        // added, so on an empty table the first favourite gets position 1.
        String sql = "INSERT INTO FavoristApps(_id, packageName, activityClassName, settingId, stars, addedTime,position)VALUES("
                + appId
                + ",?,?,"
                + settingId
                + ","
                + stars
                + ",?,(Select IFNULL(MAX(position),0) + 1 FROM FavoristApps));";
        db.execSQL(sql, new Object[] { packageName, className, c.getTimeInMillis() });
        db.close();
        db.releaseMemory();
    }

    /**
     * Deletes by the pair _id and settingId. loadFavoristApps fills fav._id from Applications, so
     * this matches a favourite whose stored _id equals the app's Applications id, as
     * addFavoristApp stores when given that id as appId.
     */
    public static void removeFavoristApp(Context context, FavoristAppData fav) {
        SQLiteDatabase db = openOrCreateDatabase(context, true);
        String sql = "DELETE FROM FavoristApps WHERE _id = " + fav._id + " AND settingId=" + fav.settingId + ";";
        db.execSQL(sql);
        db.close();
        db.releaseMemory();
    }

    /**
     * Takes an action out of the visible list in two steps: first every action of the same setting
     * positioned after it moves up one place to close the gap, then the action itself is flagged
     * hidden. For example, with positions 1 to 4 and fav at 2, the actions at 3 and 4 become 2 and
     * 3. The hidden row keeps its old displayPosition, and the shift relies on fav.displayPosition
     * matching the database.
     */
    public static void removeSettingAction(Context context, SettingActionData fav) {
        SQLiteDatabase db = openOrCreateDatabase(context, true);
        String sql = "UPDATE SettingActions SET displayPosition = displayPosition - 1 WHERE settingId = "
                + Integer.toString(fav.settingId) + " AND displayPosition > " + Integer.toString(fav.displayPosition)
                + ";";
        db.execSQL(sql);
        sql = "UPDATE SettingActions SET hidden = 1 WHERE settingId = " + Integer.toString(fav.settingId)
                + " AND actionName = ?;";
        db.execSQL(sql, new Object[] { fav.actionName });
        db.close();
        db.releaseMemory();
    }

    /**
     * Swaps an action with the one directly above it. First the neighbour at displayPosition-1
     * moves down to fav's position, then fav, found by actionName, takes displayPosition-1. For
     * example, with fav at 3, the action at 2 becomes 3 and fav becomes 2. The order matters:
     * updating fav first would put two rows at the lower position, and the neighbour update would
     * then move both. The fav object's own displayPosition field is not updated.
     */
    public static void moveUpSettingAction(Context context, SettingActionData fav) {
        SQLiteDatabase db = openOrCreateDatabase(context, true);
        String sql = "UPDATE SettingActions SET displayPosition = " + Integer.toString(fav.displayPosition)
                + " WHERE settingId = " + Integer.toString(fav.settingId) + " AND displayPosition = "
                + Integer.toString(fav.displayPosition - 1) + ";";
        db.execSQL(sql);
        sql = "UPDATE SettingActions SET displayPosition = " + Integer.toString(fav.displayPosition - 1)
                + " WHERE settingId = " + Integer.toString(fav.settingId) + " AND actionName = ?;";
        db.execSQL(sql, new Object[] { fav.actionName });
        db.close();
        db.releaseMemory();
    }

    /**
     * Mirror of moveUpSettingAction: the neighbour at displayPosition+1 takes fav's position
     * first, then fav moves to displayPosition+1; for example, with fav at 2, the action at 3
     * becomes 2 and fav becomes 3. The same ordering requirement applies, and fav's field is again
     * left unchanged.
     */
    public static void moveDownSettingAction(Context context, SettingActionData fav) {
        SQLiteDatabase db = openOrCreateDatabase(context, true);
        String sql = "UPDATE SettingActions SET displayPosition = " + Integer.toString(fav.displayPosition)
                + " WHERE settingId = " + Integer.toString(fav.settingId) + " AND displayPosition = "
                + Integer.toString(fav.displayPosition + 1) + ";";
        db.execSQL(sql);
        sql = "UPDATE SettingActions SET displayPosition = " + Integer.toString(fav.displayPosition + 1)
                + " WHERE settingId = " + Integer.toString(fav.settingId) + " AND actionName = ?;";
        db.execSQL(sql, new Object[] { fav.actionName });
        db.close();
        db.releaseMemory();
    }

    /**
     * Delegates to SMDBHelper.insertDefaultData with the SettingActions.cfg name; that helper
     * decides what happens to the rows already in SettingActions.
     */
    public static void resetDefaultSettingActions(Context context, int settingId) {
        SMDBHelper.insertDefaultData(context, "SettingActions.cfg", true);
    }

    /**
     * Updates every Applications row whose name equals app.name, whatever its current className,
     * so if a package has several rows they all get the same class, label, icon and size.
     * installedTime is set to now rather than taken from app, and runCount and appType keep their
     * stored values.
     */
    public static void updateChangedApp(Context context, AppData app) {
        SQLiteDatabase db = openOrCreateDatabase(context, true);
        String sql = "UPDATE Applications SET className=?, label=?, "
                + "iconResourceId=?, iconBlob=?, version=?, installedTime=?, totalSize=? " + "WHERE name=?;";
        Object[] params = new Object[] { app.className, app.label, app.iconResourceId, app.iconBlob, app.version,
                Calendar.getInstance().getTimeInMillis(), app.totalSize, app.name };
        db.execSQL(sql, params);
        db.close();
        db.releaseMemory();
    }

    /**
     * Appends an app with id MAX(_id)+1, runCount 0 and installedTime set to now; the values in
     * app.runCount and app.installedTime are not used.
     */
    public static void addNewInstalledApp(Context context, AppData app) {
        SQLiteDatabase db = openOrCreateDatabase(context, true);
        int newId = createNewId(db, "Applications", "_id");
        String sql = "INSERT INTO Applications(_id, name, className, label, iconResourceId, iconBlob, runCount, version, installedTime, totalSize, appType ) "
                + "VALUES (?,?,?,?,?,?,?,?,?,?,?);";
        Object[] params = new Object[] { newId, app.name, app.className, app.label, app.iconResourceId, app.iconBlob,
                0, app.version, Calendar.getInstance().getTimeInMillis(), app.totalSize, app.appType };
        db.execSQL(sql, params);
        db.close();
        db.releaseMemory();
    }

    /**
     * Deletes the package's Applications rows, whatever their class. With removeAll it also
     * deletes the package's rows from FavoristApps, ButtonShortcuts, StatusBarShortcuts and
     * DisabledComponents, each with its own statement.
     */
    public static void removeUninstalledApp(Context context, String packageName, boolean removeAll) {
        SQLiteDatabase db = openOrCreateDatabase(context, true);
        String sql = "DELETE FROM Applications WHERE name=?";
        Object[] params = new Object[] { packageName };
        db.execSQL(sql, params);
        if (removeAll) {
            // FavoristApps keeps the package in packageName, while the other tables use a name
            // column.
            sql = "DELETE FROM FavoristApps WHERE packageName=?;";
            Object[] params1 = new Object[] { packageName };
            db.execSQL(sql, params1);
            sql = "DELETE FROM ButtonShortcuts WHERE name=?;";
            Object[] params2 = new Object[] { packageName };
            db.execSQL(sql, params2);
            sql = "DELETE FROM StatusBarShortcuts WHERE name=?;";
            Object[] params3 = new Object[] { packageName };
            db.execSQL(sql, params3);
            sql = "DELETE FROM DisabledComponents WHERE name=?;";
            Object[] params4 = new Object[] { packageName };
            db.execSQL(sql, params4);
        }
        db.close();
        db.releaseMemory();
    }

    /**
     * Moves fav1 from pos1 to pos2 and shifts the favourites in between so positions stay
     * contiguous. Moving forward (pos1 > pos2), rows at pos2 to pos1-1 shift up by one and fav1
     * takes pos2; for example, 5 to 2 turns 2, 3, 4 into 3, 4, 5. Moving back, rows at pos1 to
     * pos2 shift down by one, which also moves fav1, and then fav1 is set to pos2; for example, 2
     * to 5 turns 3, 4, 5 into 2, 3, 4. No settingId filter is applied, matching addFavoristApp's
     * global positions.
     */
    public static void updateFavouristPosition(Context context, FavoristAppData fav1, FavoristAppData fav2, int pos1,
            int pos2) {
        SQLiteDatabase db = openOrCreateDatabase(context, true);
        if (pos1 > pos2) {
            String sql = "UPDATE FavoristApps SET position = position + 1 WHERE position >= ? AND position < ?;";
            Object[] params = new Object[] { pos2, pos1 };
            db.execSQL(sql, params);
            // fav1 is matched by package and class name only, so its rows under every setting take
            // the new position.
            sql = "UPDATE FavoristApps SET position = ? WHERE packageName = ? AND activityClassName = ?;";
            Object[] params1 = new Object[] { pos2, fav1.packageName, fav1.activityClassName };
            db.execSQL(sql, params1);
        } else {
            String sql = "UPDATE FavoristApps SET position = position - 1 WHERE position >= ? AND position <= ?;";
            Object[] params = new Object[] { pos1, pos2 };
            db.execSQL(sql, params);
            sql = "UPDATE FavoristApps SET position = ? WHERE packageName = ? AND activityClassName = ?;";
            Object[] params1 = new Object[] { pos2, fav1.packageName, fav1.activityClassName };
            db.execSQL(sql, params1);
        }
        db.close();
        db.releaseMemory();
    }

    /**
     * Returns the first Applications row for the package, or null when none exists. When a package
     * has several rows, which one comes first is up to SQLite, since no ORDER BY is given.
     */
    public static AppData getAppData(Context context, String packageName) {
        AppData fav = null;
        SQLiteDatabase db = openOrCreateDatabase(context, false);
        String sql = "SELECT * FROM Applications WHERE name = ?;";
        // String.valueOf turns a null packageName into the text "null" rather than binding null,
        // so such a lookup normally finds nothing and returns null.
        Cursor c = db.rawQuery(sql, new String[] { String.valueOf(packageName) });
        if (c.moveToFirst()) {
            fav = new AppData();
            fav._id = c.getInt(c.getColumnIndex("_id"));
            fav.label = c.getString(c.getColumnIndex("label"));
            fav.name = c.getString(c.getColumnIndex("name"));
            fav.className = c.getString(c.getColumnIndex("className"));
            fav.iconResourceId = c.getInt(c.getColumnIndex("iconResourceId"));
            byte[] b = c.getBlob(c.getColumnIndex("iconBlob"));
            fav.setIcon(b, true);
            fav.version = c.getString(c.getColumnIndex("version"));
            fav.installedTime = c.getLong(c.getColumnIndex("installedTime"));
            fav.totalSize = c.getLong(c.getColumnIndex("totalSize"));
            fav.appType = c.getInt(c.getColumnIndex("appType"));
            fav.runCount = c.getInt(c.getColumnIndex("runCount"));
        }
        c.close();
        db.close();
        db.releaseMemory();
        return fav;
    }

    /**
     * Exact lookup on package and class name; null arguments become the text "null" through
     * String.valueOf, as in the single-argument form.
     */
    public static AppData getAppData(Context context, String packageName, String className) {
        AppData fav = null;
        SQLiteDatabase db = openOrCreateDatabase(context, false);
        String sql = "SELECT * FROM Applications WHERE name = ? AND className = ?;";
        Cursor c = db.rawQuery(sql, new String[] { String.valueOf(packageName), String.valueOf(className) });
        if (c.moveToFirst()) {
            fav = new AppData();
            fav._id = c.getInt(c.getColumnIndex("_id"));
            fav.label = c.getString(c.getColumnIndex("label"));
            fav.name = c.getString(c.getColumnIndex("name"));
            fav.className = c.getString(c.getColumnIndex("className"));
            fav.iconResourceId = c.getInt(c.getColumnIndex("iconResourceId"));
            byte[] b = c.getBlob(c.getColumnIndex("iconBlob"));
            fav.setIcon(b, true);
            fav.version = c.getString(c.getColumnIndex("version"));
            fav.installedTime = c.getLong(c.getColumnIndex("installedTime"));
            fav.totalSize = c.getLong(c.getColumnIndex("totalSize"));
            fav.appType = c.getInt(c.getColumnIndex("appType"));
            fav.runCount = c.getInt(c.getColumnIndex("runCount"));
        }
        c.close();
        db.close();
        db.releaseMemory();
        return fav;
    }

    /**
     * Clears the cached application list only; favourites, shortcuts and disabled components that
     * refer to those apps are kept.
     */
    public static void deleteAllApplications(Context context) {
        SQLiteDatabase db = openOrCreateDatabase(context, true);
        String sql = "DELETE FROM Applications;";
        db.execSQL(sql);
        db.close();
        db.releaseMemory();
    }

    /**
     * Unlike the overload taking FavoristAppData, this one matches by package, class and setting
     * rather than by _id, and binds all three as parameters.
     */
    public static void removeFavoristApp(Context context, String packageName, String className, int settingId) {
        String sql = "";
        SQLiteDatabase db = openOrCreateDatabase(context, true);
        sql = "DELETE FROM FavoristApps WHERE packageName = ? AND activityClassName = ? AND settingId = ?;";
        db.execSQL(sql, new Object[] { packageName, className, settingId });
        db.close();
        db.releaseMemory();
    }

    /**
     * Computes a free notification id on a read-only connection. The id is only computed, not
     * reserved, so it stays valid only until another shortcut is saved.
     */
    public static int getNewStatusBarShortcutId(Context context) {
        SQLiteDatabase db = openOrCreateDatabase(context, false);
        int id = getNewStatusBarShortcutId(db);
        db.close();
        db.releaseMemory();
        return id;
    }

    /**
     * Keeps generated ids above SettingActionData.DEFINED_ACTIONS.length + 1: any MAX+1 candidate
     * at or below that floor becomes floor + 1. For example, with 10 defined actions minId is 11,
     * so an empty table (candidate 1) or a maximum of 10 (candidate 11) yields 12, while a maximum
     * of 15 yields 16.
     */
    private static int getNewStatusBarShortcutId(SQLiteDatabase db) {
        int id = createNewId(db, "StatusBarShortcuts", "notificationId");
        int minId = SettingActionData.DEFINED_ACTIONS.length + 1;
        if (id <= minId) {
            id = minId + 1;
        }
        return id;
    }

    /**
     * A notificationId of zero or less marks a new shortcut that gets a generated id; a positive
     * id is inserted as given. The method only inserts, and the generated id is not written back
     * into shortcut, so callers that need it must look it up with getStatusBarShortcutId.
     */
    public static void saveStatusBarShortcut(Context context, StatusBarShortcutData shortcut) {
        SQLiteDatabase db = openOrCreateDatabase(context, true);
        int id = shortcut.notificationId;
        if (id <= 0) {
            id = getNewStatusBarShortcutId(db);
        }
        String sql = "INSERT INTO StatusBarShortcuts( notificationId, name, className, label, iconResourceId) VALUES (?,?,?,?,?); ";
        db.execSQL(sql,
                new Object[] { id, shortcut.name, shortcut.className, shortcut.label, shortcut.iconResourceId });
        db.close();
        db.releaseMemory();
    }

    /**
     * Looks up and deletes on the same writable connection and returns the removed notificationId,
     * or 0 when no shortcut matched, so callers can tell which id was removed.
     */
    public static int removeStatusBarShortcut(Context context, String packageName, String activityClassName) {
        SQLiteDatabase db = openOrCreateDatabase(context, true);
        int id = getStatusBarShortcutId(db, packageName, activityClassName);
        if (id != 0) {
            String sql = "DELETE FROM StatusBarShortcuts WHERE notificationId = " + id + ";";
            db.execSQL(sql);
        }
        db.close();
        db.releaseMemory();
        return id;
    }

    /**
     * Opens a read-only connection around the private lookup; 0 means no shortcut matched.
     */
    public static int getStatusBarShortcutId(Context context, String packageName, String activityClassName) {
        int ret = 0;
        SQLiteDatabase db = openOrCreateDatabase(context, false);
        ret = getStatusBarShortcutId(db, packageName, activityClassName);
        db.close();
        db.releaseMemory();
        return ret;
    }

    /**
     * Returns the first matching notificationId, or 0 when none matches. Ids created without a
     * preset value by saveStatusBarShortcut start above DEFINED_ACTIONS.length + 1, so 0 does not
     * clash with them.
     */
    private static int getStatusBarShortcutId(SQLiteDatabase db, String packageName, String activityClassName) {
        int ret = 0;
        Cursor c = db.query("StatusBarShortcuts", new String[] { "notificationId" }, "name=? AND className=?",
                new String[] { packageName, activityClassName }, null, null, null);
        if (c.moveToFirst()) {
            ret = c.getInt(0);
        }
        c.close();
        return ret;
    }

    /**
     * Returns appId when a FavoristApps row with that _id exists, otherwise 0, so the result works
     * as an existence check.
     */
    public static int getFavoristAppId(Context context, int appId, int settingId) {
        SQLiteDatabase db = openOrCreateDatabase(context, false);
        int ret = 0;
        Cursor c = db.query("FavoristApps", new String[] { "_id" }, "_id=" + appId, null, null, null, null);
        if (c.moveToFirst()) {
            ret = c.getInt(0);
        }
        c.close();
        db.close();
        db.releaseMemory();
        return ret;
    }

    /**
     * Loads every status-bar shortcut in database order; the returned list is empty when the table
     * has no rows.
     */
    public static ArrayList<StatusBarShortcutData> getAllStatusBarShortcuts(Context context) {
        ArrayList<StatusBarShortcutData> ret = new ArrayList<StatusBarShortcutData>();
        SQLiteDatabase db = openOrCreateDatabase(context, false);
        String sql = "SELECT * FROM StatusBarShortcuts;";
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            do {
                StatusBarShortcutData sc = new StatusBarShortcutData();
                sc.notificationId = c.getInt(c.getColumnIndex("notificationId"));
                sc.iconResourceId = c.getInt(c.getColumnIndex("iconResourceId"));
                sc.label = c.getString(c.getColumnIndex("label"));
                sc.name = c.getString(c.getColumnIndex("name"));
                sc.className = c.getString(c.getColumnIndex("className"));
                ret.add(sc);
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        db.releaseMemory();
        return ret;
    }

    /**
     * Copies the backup file from external storage onto the app's database path, deleting the
     * current database file first. When no backup exists nothing happens and no toast is shown.
     * Since every other method here builds a new helper per call, the restored file is what the
     * next openOrCreateDatabase opens.
     */
    public static void restoreDatabase(Context context) {
        File sdcard = Environment.getExternalStorageDirectory();
        String backupFileName = DATABASE_NAME + ".bak";
        // backupDatabase passes the file name through Utils.makeValidFileName while this path is
        // built directly, so both point at the same file only while that call leaves the name
        // unchanged.
        File backup = new File(sdcard, DB_BACKUP_DIR + "/" + backupFileName);
        if (backup.exists()) {
            File current = context.getDatabasePath(DATABASE_NAME);
            File dataDir = current.getParentFile();
            if (current.exists()) {
                current.delete();
            }
            File newFile = new File(dataDir, DATABASE_NAME);
            String mess = Utils.copy(backup, newFile);
            // The text returned by Utils.copy is appended to the toast, so its wording is what the
            // user sees about the outcome.
            Toast.makeText(context, "Restore " + mess, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the database file into DB_BACKUP_DIR on external storage, creating the folder first
     * when it is missing, and reports the Utils.copy result in a toast.
     */
    public static void backupDatabase(Context context) {
        File databaseFile = context.getDatabasePath(DATABASE_NAME);
        File sdcard = Environment.getExternalStorageDirectory();
        File backupDir = new File(sdcard, DB_BACKUP_DIR);
        if (!backupDir.exists()) {
            backupDir.mkdirs();
        }
        String newFile = DATABASE_NAME + ".bak";
        newFile = Utils.makeValidFileName(newFile);
        File backupFile = new File(backupDir, newFile);
        backupFile.setLastModified(Calendar.getInstance().getTimeInMillis());
        String mess = Utils.copy(databaseFile, backupFile);
        Toast.makeText(context, "Backup " + mess, Toast.LENGTH_LONG).show();
    }

    /**
     * Loads every ignored task into a collection in database order, with only _id, packageName and
     * className filled.
     */
    public static IgnoredTaskDataCollection getAllIgnoredTasks(Context context) {
        IgnoredTaskDataCollection ic = new IgnoredTaskDataCollection();
        SQLiteDatabase db = openOrCreateDatabase(context, false);
        String sql = "SELECT * FROM IgnoredTasks;";
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            do {
                IgnoredTaskData i = new IgnoredTaskData();
                i._id = c.getInt(c.getColumnIndex("_id"));
                i.packageName = c.getString(c.getColumnIndex("packageName"));
                i.className = c.getString(c.getColumnIndex("className"));
                ic.add(i);
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        db.releaseMemory();
        return ic;
    }

    /**
     * Each entry gets its own MAX+1 id computed on the same connection just before its insert, so
     * ids stay distinct within one call; an empty argument list opens and closes the database
     * without writing.
     */
    public static void addIgnoredTasks(Context context, IgnoredTaskData... ignoredTaskData) {
        SQLiteDatabase db = openOrCreateDatabase(context, true);
        for (IgnoredTaskData i : ignoredTaskData) {
            String sql = "INSERT INTO IgnoredTasks(_id, packageName, className) VALUES(?,?,?)";
            int newId = createNewId(db, "IgnoredTasks", "_id");
            db.execSQL(sql, new Object[] { newId, i.packageName, i.className });
        }
        db.close();
        db.releaseMemory();
    }

    /**
     * Deletes by each entry's _id, so the entries must come from getAllIgnoredTasks or otherwise
     * carry stored ids.
     */
    public static void removeIgnoredTasks(Context context, IgnoredTaskData... ignoredTaskData) {
        SQLiteDatabase db = openOrCreateDatabase(context, true);
        for (IgnoredTaskData i : ignoredTaskData) {
            String sql = "DELETE FROM IgnoredTasks WHERE _id=?";
            db.execSQL(sql, new Object[] { i._id });
        }
        db.close();
        db.releaseMemory();
    }

    /**
     * A null clsName removes every ignored entry for the package; otherwise only the exact package
     * and class pair is removed. The SQL and the argument array are built from the same null test,
     * since the placeholder count must equal the number of arguments.
     */
    public static void removeIgnoredTask(Context context, String pkgName, String clsName) {
        SQLiteDatabase db = openOrCreateDatabase(context, true);
        String sql = "DELETE FROM IgnoredTasks WHERE packageName=?";
        if (clsName != null) {
            sql += " AND className=?";
        }
        if (clsName == null) {
            db.execSQL(sql, new Object[] { pkgName });
        } else {
            db.execSQL(sql, new Object[] { pkgName, clsName });
        }
        db.close();
        db.releaseMemory();
    }

    /**
     * Loads all button shortcuts for both buttons; label is not read here, unlike in
     * getButtonShortcuts, so these entries come back without a label.
     */
    public static ButtonShortcutDataCollection getAllButtonShortcuts(Context context) {
        ButtonShortcutDataCollection ic = new ButtonShortcutDataCollection();
        SQLiteDatabase db = openOrCreateDatabase(context, false);
        String sql = "SELECT * FROM ButtonShortcuts;";
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            do {
                ButtonShortcutData i = new ButtonShortcutData();
                i._id = c.getInt(c.getColumnIndex("_id"));
                i.packageName = c.getString(c.getColumnIndex("name"));
                i.className = c.getString(c.getColumnIndex("className"));
                // Only the stored value 1 counts as true here, while other boolean columns in this
                // class use != 0; addButtonShortcuts stores exactly 1 or 0, so the two agree for
                // rows written through it.
                i.cameraButton = (c.getInt(c.getColumnIndex("cameraButton")) == 1);
                ic.add(i);
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        db.releaseMemory();
        return ic;
    }

    /**
     * Returns the shortcuts for one button only, chosen by the cameraButton column being 1 or 0,
     * and includes the label.
     */
    public static ButtonShortcutDataCollection getButtonShortcuts(Context context, boolean camButton) {
        ButtonShortcutDataCollection ic = new ButtonShortcutDataCollection();
        SQLiteDatabase db = openOrCreateDatabase(context, false);
        String sql = "SELECT * FROM ButtonShortcuts WHERE cameraButton = " + (camButton ? "1" : "0") + ";";
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            do {
                ButtonShortcutData i = new ButtonShortcutData();
                i._id = c.getInt(c.getColumnIndex("_id"));
                i.packageName = c.getString(c.getColumnIndex("name"));
                i.className = c.getString(c.getColumnIndex("className"));
                i.cameraButton = (c.getInt(c.getColumnIndex("cameraButton")) == 1);
                i.label = c.getString(c.getColumnIndex("label"));
                ic.add(i);
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        db.releaseMemory();
        return ic;
    }

    /**
     * Like addIgnoredTasks, each shortcut gets a fresh MAX+1 id just before its insert; any _id
     * already on the object is not used.
     */
    public static void addButtonShortcuts(Context context, ButtonShortcutData... shortcut) {
        SQLiteDatabase db = openOrCreateDatabase(context, true);
        for (ButtonShortcutData i : shortcut) {
            String sql = "INSERT INTO ButtonShortcuts(_id, name, label, className, cameraButton) VALUES(?,?,?,?,?)";
            int newId = createNewId(db, "ButtonShortcuts", "_id");
            db.execSQL(sql, new Object[] { newId, i.packageName, i.label, i.className, (i.cameraButton ? 1 : 0) });
        }
        db.close();
        db.releaseMemory();
    }

    /**
     * Clears shortcuts for both buttons; the overload taking a flag clears only one button's set.
     */
    public static void removeAllButtonShortcuts(Context context) {
        SQLiteDatabase db = openOrCreateDatabase(context, true);
        String sql = "DELETE FROM ButtonShortcuts;";
        db.execSQL(sql);
        db.close();
        db.releaseMemory();
    }

    public static void removeAllButtonShortcuts(Context context, boolean cam) {
        SQLiteDatabase db = openOrCreateDatabase(context, true);
        String sql = "DELETE FROM ButtonShortcuts WHERE cameraButton = " + (cam ? "1" : "0") + ";";
        db.execSQL(sql);
        db.close();
        db.releaseMemory();
    }

    /**
     * Deletes by each object's _id, so they must carry ids read from the table.
     */
    public static void removeButtonShortcuts(Context context, ButtonShortcutData... shortcut) {
        SQLiteDatabase db = openOrCreateDatabase(context, true);
        for (ButtonShortcutData i : shortcut) {
            String sql = "DELETE FROM ButtonShortcuts WHERE _id=?";
            db.execSQL(sql, new Object[] { i._id });
        }
        db.close();
        db.releaseMemory();
    }

    /**
     * Removes one package and class pair from the given button only; the same pair on the other
     * button is kept.
     */
    public static void removeButtonShortcut(Context context, String pkgName, String clsName, boolean isCam) {
        SQLiteDatabase db = openOrCreateDatabase(context, true);
        String sql = "DELETE FROM ButtonShortcuts WHERE name=? AND className=? AND cameraButton = " + (isCam ? 1 : 0);
        db.execSQL(sql, new Object[] { pkgName, clsName });
        db.close();
        db.releaseMemory();
    }

    /**
     * Empties Switchers; nothing in this class repopulates it.
     */
    public static void deleteAllSwitchers(Context context) {
        SQLiteDatabase db = openOrCreateDatabase(context, true);
        String sql = "DELETE FROM Switchers;";
        db.execSQL(sql);
        db.close();
        db.releaseMemory();
    }

    /**
     * A Boolean rather than a boolean lets null mean no visibility filter, while TRUE or FALSE
     * select rows stored as 1 or 0. Results are ordered by position ascending.
     */
    public static ArrayList<SwitcherData> getSwitchers(Context context, Boolean visibility) {
        ArrayList<SwitcherData> list = new ArrayList<SwitcherData>();
        SQLiteDatabase db = openOrCreateDatabase(context, false);
        String where = (visibility != null) ? (" WHERE visibility = " + (visibility ? "1" : "0")) : "";
        String sql = "SELECT * FROM Switchers" + where + " ORDER BY position";
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            do {
                SwitcherData data = new SwitcherData();
                data._id = c.getInt(c.getColumnIndex("_id"));
                data.type = c.getInt(c.getColumnIndex("type"));
                data.name = c.getString(c.getColumnIndex("name"));
                data.position = c.getInt(c.getColumnIndex("position"));
                data.icon = c.getInt(c.getColumnIndex("icon"));
                data.isVisible = (c.getInt(c.getColumnIndex("visibility")) != 0);
                list.add(data);
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        db.releaseMemory();
        return list;
    }

    /**
     * Returns the Switchers row with that _id, or null when none exists.
     */
    public static SwitcherData getSwitcherData(Context context, int id) {
        SwitcherData data = null;
        SQLiteDatabase db = openOrCreateDatabase(context, false);
        String sql = "SELECT * FROM Switchers WHERE _id = " + id;
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            data = new SwitcherData();
            data._id = c.getInt(c.getColumnIndex("_id"));
            data.type = c.getInt(c.getColumnIndex("type"));
            data.name = c.getString(c.getColumnIndex("name"));
            data.position = c.getInt(c.getColumnIndex("position"));
            data.icon = c.getInt(c.getColumnIndex("icon"));
            data.isVisible = (c.getInt(c.getColumnIndex("visibility")) != 0);
        }
        c.close();
        db.close();
        return data;
    }

    /**
     * Returns the first row of the given type, or null; with no ORDER BY, which row wins when
     * several share a type is up to SQLite.
     */
    public static SwitcherData getSwitcherDataByType(Context context, int type) {
        SwitcherData data = null;
        SQLiteDatabase db = openOrCreateDatabase(context, false);
        String sql = "SELECT * FROM Switchers WHERE type = " + type;
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            data = new SwitcherData();
            data._id = c.getInt(c.getColumnIndex("_id"));
            data.type = c.getInt(c.getColumnIndex("type"));
            data.name = c.getString(c.getColumnIndex("name"));
            data.position = c.getInt(c.getColumnIndex("position"));
            data.icon = c.getInt(c.getColumnIndex("icon"));
            data.isVisible = (c.getInt(c.getColumnIndex("visibility")) != 0);
        }
        c.close();
        db.close();
        return data;
    }

    /**
     * Inserts a component only when no row with the same name and className exists. If one exists,
     * it is not duplicated; its temporaryEnabled is set to 0 instead, which puts it back under the
     * listing filters. A null argument does nothing. The existence check, the insert and the
     * update each use their own connection.
     */
    public static void addDisabledComponent(Context context, DisabledComponentData com) {
        if (com != null) {
            DisabledComponentData check = getDisabledComponent(context, com.name, com.className);
            if (check == null) {
                SQLiteDatabase db = openOrCreateDatabase(context, true);
                String sql = "INSERT INTO DisabledComponents(_id, name, className, label, iconResourceId, "
                        + "iconBlob, disabledTime, version, temporaryEnabled) "
                        + "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";
                int newId = createNewId(db, "DisabledComponents", "_id");
                db.execSQL(sql, new Object[] { newId, com.name, com.className, com.label, com.iconResourceId,
                        com.iconBlob, com.disabledTime, com.version, (com.temporaryEnabled ? 1 : 0) });
                db.close();
                db.releaseMemory();
            } else {
                // In this branch none of com's other fields are written; only the stored row's
                // flag changes.
                updateComponentTemporaryEnabled(context, check._id, false);
            }
        }
    }

    /**
     * Sets the flag on one row by _id; with 0 the component is hidden again from
     * getAllApplications with its filter and from loadFavoristApps.
     */
    public static void updateComponentTemporaryEnabled(Context context, int compId, boolean enabled) {
        SQLiteDatabase db = openOrCreateDatabase(context, true);
        db.execSQL("UPDATE DisabledComponents SET temporaryEnabled = " + (enabled ? "1" : "0") + " WHERE _id="
                + compId);
        db.close();
        db.releaseMemory();
    }

    /**
     * Deletes the single package and class pair, leaving the package's other disabled components.
     */
    public static void deleteDisabledComponent(Context context, String packageName, String className) {
        SQLiteDatabase db = openOrCreateDatabase(context, true);
        db.execSQL("DELETE FROM DisabledComponents WHERE name=? AND className=?",
                new Object[] { packageName, className });
        db.close();
        db.releaseMemory();
    }

    /**
     * Deletes every disabled component of the package, whatever the class.
     */
    public static void deleteDisabledComponents(Context context, String packageName) {
        SQLiteDatabase db = openOrCreateDatabase(context, true);
        db.execSQL("DELETE FROM DisabledComponents WHERE name=?", new Object[] { packageName });
        db.close();
        db.releaseMemory();
    }

    /**
     * Returns the first row matching the package and class pair, or null; null arguments are bound
     * as the text "null" through String.valueOf.
     */
    public static DisabledComponentData getDisabledComponent(Context context, String packageName, String className) {
        DisabledComponentData data = null;
        SQLiteDatabase db = openOrCreateDatabase(context, false);
        String sql = "SELECT * FROM DisabledComponents WHERE name=? AND className=?";
        Cursor c = db.rawQuery(sql, new String[] { String.valueOf(packageName), String.valueOf(className) });
        if (c.moveToFirst()) {
            data = new DisabledComponentData();
            data._id = c.getInt(c.getColumnIndex("_id"));
            data.name = c.getString(c.getColumnIndex("name"));
            data.className = c.getString(c.getColumnIndex("className"));
            data.label = c.getString(c.getColumnIndex("label"));
            data.iconResourceId = c.getInt(c.getColumnIndex("iconResourceId"));
            data.disabledTime = c.getInt(c.getColumnIndex("disabledTime"));
            data.temporaryEnabled = (c.getInt(c.getColumnIndex("temporaryEnabled")) != 0);
            data.version = c.getString(c.getColumnIndex("version"));
            byte[] b = c.getBlob(c.getColumnIndex("iconBlob"));
            data.setIcon(b, true);
        }
        c.close();
        db.close();
        db.releaseMemory();
        return data;
    }

    /**
     * Loads every disabled component, whatever its temporaryEnabled value, into an
     * AppDataCollection in database order.
     */
    public static AppDataCollection getAllDisabledComponents(Context context) {
        AppDataCollection list = new AppDataCollection();
        SQLiteDatabase db = openOrCreateDatabase(context, false);
        String sql = "SELECT * FROM DisabledComponents;";
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            do {
                DisabledComponentData data = new DisabledComponentData();
                data._id = c.getInt(c.getColumnIndex("_id"));
                data.name = c.getString(c.getColumnIndex("name"));
                data.className = c.getString(c.getColumnIndex("className"));
                data.label = c.getString(c.getColumnIndex("label"));
                data.iconResourceId = c.getInt(c.getColumnIndex("iconResourceId"));
                data.disabledTime = c.getLong(c.getColumnIndex("disabledTime"));
                data.temporaryEnabled = (c.getInt(c.getColumnIndex("temporaryEnabled")) != 0);
                data.version = c.getString(c.getColumnIndex("version"));
                byte[] b = c.getBlob(c.getColumnIndex("iconBlob"));
                data.setIcon(b, true);
                list.add(data);
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        db.releaseMemory();
        return list;
    }

    /**
     * Returns true when at least one DisabledComponents row has temporaryEnabled=1, and false when
     * none does or the table is empty.
     */
    public static boolean isLoggedIn(Context context) {
        boolean ret = false;
        SQLiteDatabase db = openOrCreateDatabase(context, false);
        String sql = "SELECT COUNT(_id) FROM DisabledComponents WHERE temporaryEnabled=1";
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            int count = c.getInt(0);
            if (count > 0) {
                ret = true;
            } else {
                ret = false;
            }
        }
        c.close();
        db.close();
        db.releaseMemory();
        return ret;
    }

    /**
     * Sets temporaryEnabled on every DisabledComponents row at once; with false, every one of
     * those components is again hidden from the filtered listings.
     */
    public static void massUpdateComponentTemporaryEnabled(Context context, boolean enabled) {
        SQLiteDatabase db = openOrCreateDatabase(context, true);
        db.execSQL("UPDATE DisabledComponents SET temporaryEnabled = " + (enabled ? "1" : "0") + ";");
        db.close();
        db.releaseMemory();
    }

    /**
     * Empties DisabledComponents, so the listing filters hide nothing afterwards.
     */
    public static void removeAllDisabledComponents(Context context) {
        SQLiteDatabase db = openOrCreateDatabase(context, true);
        db.execSQL("DELETE FROM DisabledComponents;");
        db.close();
        db.releaseMemory();
    }

    /**
     * Goes through loadSettings, which opens a writable connection and creates the default
     * Settings row on first start, so even this read can write.
     */
    public static boolean getAPNState(Context context) {
        boolean ret = false;
        PreferenceData p = Prefs.loadSettings(context);
        ret = p.apnState;
        return ret;
    }

    /**
     * Changes only the row with _id 1, the id loadSettings gives the first-start row; if Settings
     * has no such row, nothing changes.
     */
    public static void setAPNState(Context context, boolean on) {
        SQLiteDatabase db = openOrCreateDatabase(context, true);
        db.execSQL("UPDATE Settings set apnState=" + (on ? "1" : "0") + " WHERE _id=1;");
        db.close();
        db.releaseMemory();
    }

    /**
     * Separate from the SQLite store: a SharedPreferences file named smartbar_prefs opened with
     * mode 0, which is Context.MODE_PRIVATE.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("smartbar_prefs", 0);
    }
}
