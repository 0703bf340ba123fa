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
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_DEVICES = "devices";
    // GROUPS is an SQLite keyword, so the table has another name.
    private static final String TABLE_GROUPS = "mesh_groups";
    private static final String TABLE_SETTINGS = "settings";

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

    // Keys of the JSON export.
    private static final String JSON_DEVICES = "devices";
    private static final String JSON_GROUPS = "groups";
    private static final String JSON_SETTINGS = "settings";
    private static final String JSON_ID = "id";
    private static final String JSON_NAME = "name";
    private static final String JSON_TYPE = "type";
    private static final String JSON_DEVICE_GROUPS = "groups";
    private static final String JSON_MODELS = "models";
    private static final String JSON_KEY = "key";
    private static final String JSON_HOST = "host";
    private static final String JSON_INTERVAL = "interval";
    private static final String JSON_COUNT = "count";
    private static final String JSON_MODE = "mode";
    private static final String JSON_AUTO = "auto";
    private static final String JSON_TTL = "ttl";

    public DeviceStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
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
        db.delete(TABLE_DEVICES, COLUMN_ID + " = ?", args);
        db.delete(TABLE_GROUPS, COLUMN_ID + " = ?", args);
    }

    /**
     * @param id The setting's id, or Setting.UKNOWN_ID for the stored one whatever its id.
     * @return The setting, null when none.
     */
    public Setting getSetting(int id) {
        Cursor cursor;
        if (id == Setting.UKNOWN_ID) {
            cursor = getReadableDatabase().query(TABLE_SETTINGS, null, null, null, null, null, null, "1");
        } else {
            cursor = getReadableDatabase().query(TABLE_SETTINGS, null, COLUMN_ID + " = ?",
                    new String[]{String.valueOf(id)}, null, null, null);
        }
        try {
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
            return true;
        } catch (SQLException e) {
            Log.e(TAG, "Cannot empty the database", e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * @return Devices, groups and settings as one JSON text; settings is null when none is stored.
     */
    public String getConfigurationAsJson() {
        try {
            JSONArray devices = new JSONArray();
            for (SingleDevice device : getSingleDevices()) {
                JSONArray groups = new JSONArray();
                for (Integer group : device.getGroupMembershipValues()) {
                    groups.put(group.intValue());
                }
                JSONObject json = new JSONObject();
                json.put(JSON_ID, device.getDeviceId());
                json.put(JSON_NAME, nullable(device.getName()));
                json.put(JSON_TYPE, nullable(device.deviceType));
                json.put(JSON_DEVICE_GROUPS, groups);
                json.put(JSON_MODELS, device.getModelSupport());
                devices.put(json);
            }
            JSONArray groups = new JSONArray();
            for (GroupDevice group : getGroups()) {
                JSONObject json = new JSONObject();
                json.put(JSON_ID, group.getDeviceId());
                json.put(JSON_NAME, nullable(group.getName()));
                json.put(JSON_TYPE, nullable(group.deviceType));
                groups.put(json);
            }
            Object settings = JSONObject.NULL;
            Setting setting = getSetting(Setting.UKNOWN_ID);
            if (setting != null) {
                JSONObject json = new JSONObject();
                json.put(JSON_ID, setting.getId());
                json.put(JSON_KEY, nullable(setting.getNetworkKey()));
                json.put(JSON_HOST, setting.getHostControllerID());
                json.put(JSON_INTERVAL, setting.getRetryInterval());
                json.put(JSON_COUNT, setting.getRetryCount());
                json.put(JSON_MODE, setting.getListeningMode());
                json.put(JSON_AUTO, setting.getConcurrentConnections());
                json.put(JSON_TTL, setting.getTtl());
                settings = json;
            }
            JSONObject root = new JSONObject();
            root.put(JSON_DEVICES, devices);
            root.put(JSON_GROUPS, groups);
            root.put(JSON_SETTINGS, settings);
            return root.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Cannot build the JSON", e);
            return null;
        }
    }

    /**
     * Replaces every table with the content of a JSON text made by getConfigurationAsJson.
     *
     * @return True on success; false, with nothing changed, on a text it cannot read.
     */
    public boolean setConfigurationFromJson(String configuration) {
        // Everything is read before the database is touched.
        List<ContentValues> devices = new ArrayList<>();
        List<ContentValues> groups = new ArrayList<>();
        ContentValues settings = null;
        try {
            JSONObject root = new JSONObject(configuration);
            JSONArray jsonDevices = root.getJSONArray(JSON_DEVICES);
            for (int i = 0; i < jsonDevices.length(); i++) {
                JSONObject json = jsonDevices.getJSONObject(i);
                SingleDevice device = new SingleDevice(json.getInt(JSON_ID), getNullableString(json, JSON_NAME),
                        getNullableString(json, JSON_TYPE), json.getLong(JSON_MODELS));
                JSONArray deviceGroups = json.getJSONArray(JSON_DEVICE_GROUPS);
                for (int j = 0; j < deviceGroups.length(); j++) {
                    device.getGroupMembership().add(deviceGroups.getInt(j));
                }
                devices.add(deviceValues(device));
            }
            JSONArray jsonGroups = root.getJSONArray(JSON_GROUPS);
            for (int i = 0; i < jsonGroups.length(); i++) {
                JSONObject json = jsonGroups.getJSONObject(i);
                groups.add(groupValues(new GroupDevice(json.getInt(JSON_ID), getNullableString(json, JSON_NAME),
                        getNullableString(json, JSON_TYPE))));
            }
            // The key must be there; a JSON null means no settings.
            if (root.get(JSON_SETTINGS) != JSONObject.NULL) {
                JSONObject json = root.getJSONObject(JSON_SETTINGS);
                Setting setting = new Setting();
                setting.setId(json.getInt(JSON_ID));
                setting.setNetworkKey(getNullableString(json, JSON_KEY));
                setting.setHostControllerID(json.getInt(JSON_HOST));
                setting.setRetryInterval(json.getInt(JSON_INTERVAL));
                setting.setRetryCount(json.getInt(JSON_COUNT));
                setting.setListeningMode(json.getInt(JSON_MODE));
                setting.setConcurrentConnections(json.getInt(JSON_AUTO));
                setting.setTtl(json.getInt(JSON_TTL));
                settings = settingValues(setting);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Cannot read the configuration", e);
            return false;
        }

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_DEVICES, null, null);
            db.delete(TABLE_GROUPS, null, null);
            db.delete(TABLE_SETTINGS, null, null);
            for (ContentValues values : devices) {
                db.insertWithOnConflict(TABLE_DEVICES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            for (ContentValues values : groups) {
                db.insertWithOnConflict(TABLE_GROUPS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            if (settings != null) {
                db.insertOrThrow(TABLE_SETTINGS, null, settings);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (SQLException e) {
            Log.e(TAG, "Cannot replace the database", e);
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

    /** A text for the JSON export, where null is kept as a JSON null. */
    private static Object nullable(String text) {
        return text == null ? JSONObject.NULL : text;
    }

    /** The text under key, null for a JSON null; throws when the key is missing. */
    private static String getNullableString(JSONObject json, String key) throws JSONException {
        return json.get(key) == JSONObject.NULL ? null : json.getString(key);
    }
}
