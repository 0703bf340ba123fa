/*
 * Keeps devices, groups and the settings in one SQLite file through SQLiteOpenHelper, which
 * creates the three tables on first open. Devices and groups are written with replace-on-conflict
 * by id and read back ordered by id; a device's group memberships are packed into one
 * comma-separated text column. setSetting keeps the settings table to a single row. The whole
 * content can be exported as one JSON text and read back by setConfigurationFromJson, which
 * replaces all tables inside one transaction, so an unreadable text leaves the database unchanged.
 */
package quadato.bulbmesh20172017;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import quadato.bulbmesh20172017.entities.GroupDevice;
import quadato.bulbmesh20172017.entities.Setting;
import quadato.bulbmesh20172017.entities.SingleDevice;

/**
 * The app's database of devices, groups and settings.
 *
 */
public class DeviceStore extends SQLiteOpenHelper {
    private static final String TAG = "DeviceStore";

    private static final String DATABASE_NAME = "devices.db";
    /**
     * onCreate runs only when the file does not exist yet, so a change to the tables needs a
     * higher version and matching steps in onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_DEVICES = "devices";
    // GROUPS is an SQLite keyword, so the table has another name.
    private static final String TABLE_GROUPS = "mesh_groups";
    private static final String TABLE_SETTINGS = "settings";
    /** What the JSON export holds. */
    private static final String[] TABLES = {TABLE_DEVICES, TABLE_GROUPS, TABLE_SETTINGS};

    private static final String COLUMN_ID = "id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_TYPE = "type";
    /** Group ids of a device, comma-separated. */
    private static final String COLUMN_GROUPS = "groups_ids";
    private static final String COLUMN_MODELS = "models";
    private static final String COLUMN_NETWORK_KEY = "network_key";
    private static final String COLUMN_HOST_ID = "host_id";
    private static final String COLUMN_RETRY_INTERVAL = "retry_interval";
    private static final String COLUMN_RETRY_COUNT = "retry_count";
    private static final String COLUMN_LISTENING_MODE = "listening_mode";
    private static final String COLUMN_AUTO_CONNECT = "auto_connect";
    private static final String COLUMN_TTL = "ttl";

    public DeviceStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // INTEGER PRIMARY KEY makes id the rowid, so it must be an integer. The other INTEGER
        // columns turn numeric text into numbers, which setConfigurationFromJson relies on.
        db.execSQL("CREATE TABLE " + TABLE_DEVICES + " (" + COLUMN_ID + " INTEGER PRIMARY KEY, "
                + COLUMN_NAME + " TEXT, " + COLUMN_TYPE + " TEXT, " + COLUMN_GROUPS + " TEXT, "
                + COLUMN_MODELS + " INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_GROUPS + " (" + COLUMN_ID + " INTEGER PRIMARY KEY, "
                + COLUMN_NAME + " TEXT, " + COLUMN_TYPE + " TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_SETTINGS + " (" + COLUMN_ID + " INTEGER PRIMARY KEY, "
                + COLUMN_NETWORK_KEY + " TEXT, " + COLUMN_HOST_ID + " INTEGER, "
                + COLUMN_RETRY_INTERVAL + " INTEGER, " + COLUMN_RETRY_COUNT + " INTEGER, "
                + COLUMN_LISTENING_MODE + " INTEGER, " + COLUMN_AUTO_CONNECT + " INTEGER, "
                + COLUMN_TTL + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    /**
     * @return The stored devices, ordered by id.
     */
    public List<SingleDevice> getSingleDevices() {
        List<SingleDevice> devices = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_DEVICES, null, null, null, null, null, COLUMN_ID);
        try {
            while (cursor.moveToNext()) {
                SingleDevice device = new SingleDevice(
                        cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME)),
                        cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TYPE)),
                        cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_MODELS)));
                String groups = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_GROUPS));
                // The text "3,7" adds groups 3 and 7, and null or empty text adds none. A part
                // that is not a number throws NumberFormatException, and the finally block still
                // closes the cursor.
                if (!TextUtils.isEmpty(groups)) {
                    for (String group : groups.split(",")) {
                        device.getGroupMembership().add(Integer.parseInt(group));
                    }
                }
                devices.add(device);
            }
        } finally {
            cursor.close();
        }
        return devices;
    }

    /**
     * @return The stored groups, ordered by id.
     */
    public List<GroupDevice> getGroups() {
        List<GroupDevice> groups = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_GROUPS, null, null, null, null, null, COLUMN_ID);
        try {
            while (cursor.moveToNext()) {
                groups.add(new GroupDevice(
                        cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME)),
                        cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TYPE))));
            }
        } finally {
            cursor.close();
        }
        return groups;
    }

    /**
     * Adds the device, or replaces the one with its id.
     */
    public void addDevice(SingleDevice device) {
        // REPLACE deletes the old row and inserts the new one whole, so every column, the groups
        // included, comes from this device.
        getWritableDatabase().insertWithOnConflict(TABLE_DEVICES, null, deviceValues(device),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Adds the group, or replaces the one with its id.
     */
    public void addGroup(GroupDevice group) {
        getWritableDatabase().insertWithOnConflict(TABLE_GROUPS, null, groupValues(group),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Removes the device or group with that id.
     */
    public void removeDevice(int id) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = {String.valueOf(id)};
        // Both tables are cleared by the same id, and nothing here tells a device id from a group
        // id, so a device and a group that share an id are removed together.
        db.delete(TABLE_DEVICES, COLUMN_ID + " = ?", args);
        db.delete(TABLE_GROUPS, COLUMN_ID + " = ?", args);
    }

    /**
     * @param id The setting's id, or Setting.UNKNOWN_ID for the stored one whatever its id.
     * @return The setting, null when none.
     */
    public Setting getSetting(int id) {
        Cursor cursor;
        if (id == Setting.UNKNOWN_ID) {
            // With a limit of "1" and no selection, this returns whichever row SQLite gives first;
            // setSetting keeps at most one row, so that row is the stored one.
            cursor = getReadableDatabase().query(TABLE_SETTINGS, null, null, null, null, null, null, "1");
        } else {
            cursor = getReadableDatabase().query(TABLE_SETTINGS, null, COLUMN_ID + " = ?",
                    new String[]{String.valueOf(id)}, null, null, null);
        }
        try {
            // An empty table, or no row with that id, gives null rather than a default Setting.
            if (!cursor.moveToFirst()) {
                return null;
            }
            Setting setting = new Setting();
            setting.setId(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID)));
            setting.setNetworkKey(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NETWORK_KEY)));
            setting.setHostControllerID(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HOST_ID)));
            setting.setRetryInterval(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_RETRY_INTERVAL)));
            setting.setRetryCount(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_RETRY_COUNT)));
            setting.setListeningMode(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_LISTENING_MODE)));
            setting.setConcurrentConnections(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_AUTO_CONNECT)));
            setting.setTtl(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_TTL)));
            return setting;
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores the setting as the one settings row.
     */
    public void setSetting(Setting setting) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Deleting first keeps the table at one row whatever id the new setting has. If the
            // insert throws, endTransaction runs without success, the delete is rolled back and
            // the old row stays.
            db.delete(TABLE_SETTINGS, null, null);
            db.insertOrThrow(TABLE_SETTINGS, null, settingValues(setting));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Empties every table.
     *
     * @return True on success.
     */
    public boolean deleteDatabase() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_DEVICES, null, null);
            db.delete(TABLE_GROUPS, null, null);
            db.delete(TABLE_SETTINGS, null, null);
            db.setTransactionSuccessful();
            // The return value is computed before finally runs, and endTransaction then commits
            // because the transaction was marked successful. On SQLException it is never marked,
            // so all three deletes roll back.
            return true;
        } catch (SQLException e) {
            Log.e(TAG, "Cannot empty the database", e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * @return Every table as a JSON array of its rows, keyed by column name, in one JSON text.
     */
    public String getConfigurationAsJson() {
        try {
            JSONObject root = new JSONObject();
            for (String table : TABLES) {
                JSONArray rows = new JSONArray();
                Cursor cursor = getReadableDatabase().query(table, null, null, null, null, null, COLUMN_ID);
                try {
                    while (cursor.moveToNext()) {
                        JSONObject row = new JSONObject();
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            // Null becomes JSON null so the key is still written, integers stay
                            // numbers, and any other type is written as text. An example row is
                            // {"id":3,"name":"Lamp","type":"Light","groups_ids":"1,2","models":5}.
                            row.put(cursor.getColumnName(i), cursor.isNull(i) ? JSONObject.NULL
                                    : cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER ? cursor.getLong(i) : cursor.getString(i));
                        }
                        rows.put(row);
                    }
                } finally {
                    cursor.close();
                }
                root.put(table, rows);
            }
            return root.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Cannot build the JSON", e);
            // Null is returned when building the JSON fails, so callers have to check for it.
            return null;
        }
    }

    /**
     * Replaces every table with the content of a JSON text made by getConfigurationAsJson.
     *
     * @return True on success; false, with nothing changed, on a text it cannot read.
     */
    public boolean setConfigurationFromJson(String configuration) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            JSONObject root = new JSONObject(configuration);
            for (String table : TABLES) {
                // A missing table key throws JSONException, possibly after earlier tables were
                // already emptied; the rollback in finally restores them.
                JSONArray rows = root.getJSONArray(table);
                db.delete(table, null, null);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    for (Iterator<String> columns = row.keys(); columns.hasNext(); ) {
                        String column = columns.next();
                        // Every value goes in as text: getString turns 3 into "3", and the
                        // column's INTEGER affinity stores it as a number again. JSON null becomes
                        // SQL NULL.
                        values.put(column, row.isNull(column) ? null : row.getString(column));
                    }
                    // an unknown column or a text in an id fails here, and nothing is kept
                    db.insertOrThrow(table, null, values);
                }
            }
            // This is reached only when every table was read. Any other exception still passes
            // through finally, so the transaction is rolled back before the exception escapes.
            db.setTransactionSuccessful();
            return true;
        } catch (JSONException | SQLException e) {
            Log.e(TAG, "Cannot read the configuration", e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    private static ContentValues deviceValues(SingleDevice device) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, device.getDeviceId());
        values.put(COLUMN_NAME, device.getName());
        values.put(COLUMN_TYPE, device.deviceType);
        // Memberships 1 and 2 become "1,2". No memberships give "", which getSingleDevices reads
        // back as no groups.
        values.put(COLUMN_GROUPS, TextUtils.join(",", device.getGroupMembershipValues()));
        values.put(COLUMN_MODELS, device.getModelSupport());
        return values;
    }

    private static ContentValues groupValues(GroupDevice group) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, group.getDeviceId());
        values.put(COLUMN_NAME, group.getName());
        values.put(COLUMN_TYPE, group.deviceType);
        return values;
    }

    private static ContentValues settingValues(Setting setting) {
        ContentValues values = new ContentValues();
        // The setting's own id is stored, and getSetting(id) later matches on it.
        values.put(COLUMN_ID, setting.getId());
        values.put(COLUMN_NETWORK_KEY, setting.getNetworkKey());
        values.put(COLUMN_HOST_ID, setting.getHostControllerID());
        values.put(COLUMN_RETRY_INTERVAL, setting.getRetryInterval());
        values.put(COLUMN_RETRY_COUNT, setting.getRetryCount());
        values.put(COLUMN_LISTENING_MODE, setting.getListeningMode());
        values.put(COLUMN_AUTO_CONNECT, setting.getConcurrentConnections());
        values.put(COLUMN_TTL, setting.getTtl());
        return values;
    }
}
