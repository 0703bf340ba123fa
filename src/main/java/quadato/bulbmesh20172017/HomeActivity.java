/*
 * Central controller of the app: it keeps the stored single devices and groups in two id-keyed
 * maps, loads them and the network settings from DeviceStore, and passes every screen's command to
 * MeshService for the selected device id. Answers from the mesh come back through mMeshHandler,
 * which updates the maps and the store and then calls whichever listener the screen set last. The
 * order that matters is: setSelectedDeviceId before any command that acts on the selected device,
 * and a listener set before the request whose answer it should get. Settings changes always go
 * three ways: into mSetting, into the store, and into the mesh service.
 */
package quadato.bulbmesh20172017;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import quadato.bulbmesh20172017.entities.Device;
import quadato.bulbmesh20172017.entities.GroupDevice;
import quadato.bulbmesh20172017.entities.Setting;
import quadato.bulbmesh20172017.entities.SingleDevice;
import quadato.bulbmesh20172017.listeners.AssociationListener;
import quadato.bulbmesh20172017.listeners.BLEConnStateListener;
import quadato.bulbmesh20172017.listeners.DeviceStateListener;
import quadato.bulbmesh20172017.listeners.GroupListener;
import quadato.bulbmesh20172017.listeners.RemovedListener;

import com.csr.mesh.MeshService;
import com.csr.mesh.PowerModelApi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The app's start: offers the light bulbs, the AC plugs and set-up, and is the DeviceController of every
 * screen. It keeps the stored devices and groups, talks to the mesh and hands its answers to the
 * listeners the screens set.
 */
public class HomeActivity extends Activity implements DeviceController, View.OnClickListener {

    /**
     * Static handle set in onCreate; Utils.writeToSDFile reads it to find the storage folder, so
     * it must not run before this activity exists.
     */
    public static HomeActivity homeActivity;
    public MeshService mService;
    public DeviceStore mDeviceStore;
    /**
     * Transaction id that MeshService returned for the last association request.
     */
    public int mAssociationTransactionId;

    /**
     * Kind chosen on the home screen (light or socket text); getDevices and getGroups return only
     * devices of this kind.
     */
    private String mDeviceType;
    private boolean connected = false;
    /**
     * Target of every command that takes no id of its own: power, colour, white, groups, attention
     * and removal.
     */
    private int mSelectedDeviceId;
    /** Only the removal asked by removeDevice is reported to its listener. */
    private int mRemovingDeviceId;
    private Setting mSetting;
    /**
     * Insertion-ordered, so lists keep the order they had in the store or were associated in.
     */
    private final Map<Integer, SingleDevice> mDevices = new LinkedHashMap<>();
    private final Map<Integer, GroupDevice> mGroups = new LinkedHashMap<>();
    /** Groups sent to a device, stored once it answers. */
    private final Map<Integer, List<Integer>> mPendingGroups = new LinkedHashMap<>();

    private BLEConnStateListener mBLEConnStateListener;
    private DeviceStateListener mDeviceStateListener;
    private AssociationListener mAssociationListener;
    private GroupListener mGroupListener;
    private RemovedListener mRemovedListener;

    /**
     * Takes the mesh's answers on the main thread.
     */
    private final Handler mMeshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message reads a device id; Bundle.getInt gives 0 when the message carries
            // none.
            Bundle data = msg.getData();
            int deviceId = data.getInt(MeshService.EXTRA_DEVICE_ID);
            switch (msg.what) {
                case MeshService.MESSAGE_CONNECTED:
                case MeshService.MESSAGE_CONNECT_FAILED:
                    // Both outcomes share one branch; the flag is true only for MESSAGE_CONNECTED.
                    connected = msg.what == MeshService.MESSAGE_CONNECTED;
                    if (mBLEConnStateListener != null) {
                        mBLEConnStateListener.bleConnState(connected, getString(connected ? R.string.connection_success : R.string.bridge_conn_failed));
                    }
                    break;
                case MeshService.MESSAGE_DISCONNECTED:
                    connected = false;
                    if (mBLEConnStateListener != null) {
                        mBLEConnStateListener.disConn(getString(R.string.bridge_disconnected));
                    }
                    // Asks for a new bridge straight away, with the same null address that
                    // bleConnStyle uses for automatic connection.
                    mService.connectBridge(null);
                    break;
                case MeshService.MESSAGE_DEVICE_DISCOVERED:
                    if (mAssociationListener != null) {
                        mAssociationListener.newUuid(UUID.fromString(data.getString(MeshService.EXTRA_UUID)),
                                data.getInt(MeshService.EXTRA_UUIDHASH), data.getInt(MeshService.EXTRA_RSSI), data.getInt(MeshService.EXTRA_TTL));
                    }
                    break;
                case MeshService.MESSAGE_DEVICE_APPEARANCE:
                    if (mAssociationListener != null) {
                        mAssociationListener.newAppearance(data.getInt(MeshService.EXTRA_UUIDHASH),
                                data.getByteArray(MeshService.EXTRA_APPEARANCE), data.getString(MeshService.EXTRA_SHORTNAME));
                    }
                    break;
                case MeshService.MESSAGE_ASSOCIATING_DEVICE:
                    if (mAssociationListener != null) {
                        mAssociationListener.associationProgress(data.getInt(MeshService.EXTRA_PROGRESS), null);
                    }
                    break;
                case MeshService.MESSAGE_DEVICE_ASSOCIATED:
                    // Stored whoever started it: the device list or a QR code.
                    String kind = data.getString(MeshService.EXTRA_SHORTNAME);
                    // The name uses the low 15 bits of the id; for example, id 32771 & 0x7FFF
                    // gives 3, so a "Light" device is named "Light 3".
                    SingleDevice device = new SingleDevice(deviceId, kind + " " + (deviceId & 0x7FFF), kind, data.getLong(MeshService.EXTRA_MODELS));
                    mDevices.put(deviceId, device);
                    // Persisted at once, so the device survives a restart even when no screen is
                    // listening.
                    mDeviceStore.addDevice(device);
                    if (mAssociationListener != null) {
                        mAssociationListener.deviceAssociated(true, getString(R.string.device_associated));
                    }
                    break;
                case MeshService.MESSAGE_ASSOCIATION_FAILED:
                    if (mAssociationListener != null) {
                        mAssociationListener.deviceAssociated(false, getString(R.string.association_failed));
                    }
                    break;
                case MeshService.MESSAGE_LIGHT_STATE:
                    if (mDeviceStateListener != null) {
                        mDeviceStateListener.deviceState(data);
                    }
                    break;
                case MeshService.MESSAGE_GROUPS_SET:
                    SingleDevice member = mDevices.get(deviceId);
                    // Removing the pending entry here means a later timeout for this device finds
                    // nothing left to clear.
                    List<Integer> groups = mPendingGroups.remove(deviceId);
                    // Membership changes only when both the device and its sent list are known,
                    // but the listener is told of success in every case.
                    if (member != null && groups != null) {
                        member.getGroupMembership().clear();
                        member.getGroupMembership().addAll(groups);
                        mDeviceStore.addDevice(member);
                    }
                    if (mGroupListener != null) {
                        mGroupListener.groupsUpdated(deviceId, true, null);
                    }
                    break;
                case MeshService.MESSAGE_DEVICE_RESET:
                    // A reset device is forgotten whoever asked for it, and its listener is told
                    // only when the id matches the removal still in progress.
                    forget(deviceId);
                    if (deviceId == mRemovingDeviceId && mRemovedListener != null) {
                        mRemovedListener.onDeviceRemoved(deviceId, true);
                    }
                    break;
                case MeshService.MESSAGE_TIMEOUT:
                    int expected = data.getInt(MeshService.EXTRA_EXPECTED_MESSAGE);
                    // A timeout goes to the listener of whatever request was waiting: a light
                    // state, a group set or a reset.
                    if (expected == MeshService.MESSAGE_LIGHT_STATE && mDeviceStateListener != null) {
                        mDeviceStateListener.deviceNotOnline(expected, deviceId, data.getInt(MeshService.EXTRA_MESH_REQUEST_ID));
                    } else if (expected == MeshService.MESSAGE_GROUPS_SET && mGroupListener != null) {
                        mPendingGroups.remove(deviceId);
                        // The screen edited the device's membership before sending: what is stored stands.
                        SingleDevice edited = mDevices.get(deviceId);
                        // Copies the stored membership back over the in-memory one, which undoes
                        // the screen's unsent edit.
                        for (SingleDevice stored : mDeviceStore.getSingleDevices()) {
                            if (edited != null && stored.getDeviceId() == deviceId) {
                                edited.getGroupMembership().clear();
                                edited.getGroupMembership().addAll(stored.getGroupMembership());
                            }
                        }
                        mGroupListener.groupsUpdated(deviceId, false, getString(R.string.device_update_fails));
                    } else if (expected == MeshService.MESSAGE_DEVICE_RESET && deviceId == mRemovingDeviceId && mRemovedListener != null) {
                        mRemovedListener.onDeviceRemoved(deviceId, false);
                    }
                    break;
            }
        }
    };

    /**
     * Bluetooth switched off drops the bridge; switched on connects again.
     */
    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ERROR is the fallback when the extra is missing, and it matches neither branch
            // below.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // Turning-on and turning-off states are ignored; only the final ON or OFF acts.
            if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                if (mBLEConnStateListener != null) {
                    mBLEConnStateListener.getBluetoothConn(state == BluetoothAdapter.STATE_ON);
                }
                if (state == BluetoothAdapter.STATE_ON) {
                    mService.connectBridge(null);
                } else {
                    connected = false;
                    mService.disconnectBridge();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        homeActivity = this;
        mDeviceStore = new DeviceStore(this);
        // The mesh service must exist before loadStore, because restoreSettings passes the stored
        // settings to it.
        mService = new MeshService(mMeshHandler);
        loadStore();
        findViewById(R.id.home_light).setOnClickListener(this);
        findViewById(R.id.home_socket).setOnClickListener(this);
        findViewById(R.id.home_setup).setOnClickListener(this);
        // Unregistered in onDestroy, so the receiver lives exactly as long as this activity.
        registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /** A closed screen no longer takes the connection and Bluetooth events. */
    @Override
    protected void onResume() {
        super.onResume();
        mBLEConnStateListener = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBluetoothReceiver);
    }

    @Override
    public void onClick(View v) {
        // Set-up needs no device kind or network key, so it returns before either is checked.
        if (v.getId() == R.id.home_setup) {
            startActivity(new Intent(this, SetUpActivity.class));
            return;
        }
        mDeviceType = getString(v.getId() == R.id.home_light ? R.string.light : R.string.socket);
        Intent intent;
        // Without a network key the user goes to the key screen first, and that screen is told
        // whether a bridge is already connected.
        if (getNetworkKeyPhrase() == null) {
            intent = new Intent(this, NetWorkKeyActivity.class);
            intent.putExtra("connected", connected);
        } else {
            intent = new Intent(this, LightBulbActivity.class);
        }
        startActivity(intent);
    }

    public Handler getMeshHandler() {
        return mMeshHandler;
    }

    /**
     * Reloads the stored devices and groups and hands the stored settings to the mesh (after an import,
     * Setting.UNKNOWN_ID names the imported ones). True when settings were applied.
     */
    public boolean restoreSettings(int settingsId) {
        // Both maps are rebuilt from the store, so in-memory entries that were never stored are
        // dropped.
        mDevices.clear();
        mGroups.clear();
        int nextDeviceId = 0;
        for (SingleDevice device : mDeviceStore.getSingleDevices()) {
            mDevices.put(device.getDeviceId(), device);
            // The next id is the last stored device's id plus one, in store order; for example,
            // devices 5 then 6 give 7.
            nextDeviceId = device.getDeviceId() + 1;
        }
        for (GroupDevice group : mDeviceStore.getGroups()) {
            mGroups.put(group.getDeviceId(), group);
        }
        // Happens even when no setting is found, so the device ids stay right without settings.
        mService.setNextDeviceId(nextDeviceId);
        Setting setting = mDeviceStore.getSetting(settingsId);
        if (setting == null) {
            return false;
        }
        mSetting = setting;
        mService.setNetworkPassPhrase(setting.getNetworkKey());
        mService.setTTL(setting.getTtl());
        mService.setControllerAddress(setting.getHostControllerID());
        mService.setRetryInterval(setting.getRetryInterval());
        mService.setRetryCount(setting.getRetryCount());
        mService.setListeningMode(setting.getListeningMode());
        mService.setConcurrentConnections(setting.getConcurrentConnections());
        return true;
    }

    /** What is stored, or a new setting with one bridge to connect when nothing is. */
    private void loadStore() {
        // When nothing is stored, a fresh Setting asks for a single concurrent bridge connection.
        if (!restoreSettings(Setting.UNKNOWN_ID)) {
            mSetting = new Setting();
            mSetting.setConcurrentConnections(1);
        }
    }

    /**
     * Devices and groups share one id space here, so one id is removed from both maps and from the
     * store.
     */
    private void forget(int deviceId) {
        mDevices.remove(deviceId);
        mGroups.remove(deviceId);
        mDeviceStore.removeDevice(deviceId);
    }

    @Override
    public String getDeviceType() {
        return mDeviceType;
    }

    @Override
    public List<Device> getDevices() {
        return ofChosenKind(mDevices.values());
    }

    @Override
    public List<Device> getGroups() {
        return ofChosenKind(mGroups.values());
    }

    private List<Device> ofChosenKind(Collection<? extends Device> all) {
        List<Device> devices = new ArrayList<>();
        for (Device device : all) {
            // TextUtils.equals treats two nulls as equal, so before any kind is chosen only
            // devices with a null kind match.
            if (TextUtils.equals(mDeviceType, device.deviceType)) {
                devices.add(device);
            }
        }
        return devices;
    }

    @Override
    public Device getDevice(int deviceId) {
        // A single device wins when a group has the same id.
        Device device = mDevices.get(deviceId);
        return device != null ? device : mGroups.get(deviceId);
    }

    @Override
    public void setSelectedDeviceId(int deviceId) {
        mSelectedDeviceId = deviceId;
    }

    @Override
    public void setLightPower(PowerModelApi.PowerState state) {
        // Goes through PowerModelApi with no acknowledgement asked, so no state reply is awaited.
        PowerModelApi.setState(mSelectedDeviceId, state, false);
    }

    @Override
    public void setLightColor(int color, int brightness) {
        // The brightness becomes the colour's value, so a state reply gives it back.
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // For example, brightness 50 sets the value to 0.5 and sends a level of 50 * 255 / 100 =
        // 127 with integer division.
        hsv[2] = brightness / 100f;
        int rgb = Color.HSVToColor(hsv);
        mService.setRgb(mSelectedDeviceId, Color.red(rgb), Color.green(rgb), Color.blue(rgb), brightness * 255 / 100);
    }

    @Override
    public void setLightWhite(int level, int brightness) {
        mService.setWhite(mSelectedDeviceId, brightness * 255 / 100);
    }

    @Override
    public void setLocalLightPower(PowerModelApi.PowerState state) {
        // Changes only the in-memory flag; nothing is sent to the mesh.
        Device device = getDevice(mSelectedDeviceId);
        if (device != null) {
            device.isON = state == PowerModelApi.PowerState.ON;
        }
    }

    @Override
    public void getLightStatus(int deviceId) {
        mService.getLightState(deviceId);
    }

    @Override
    public void setDeviceStateListener(DeviceStateListener listener) {
        mDeviceStateListener = listener;
    }

    @Override
    public void setBLEConnStateListener(BLEConnStateListener listener) {
        mBLEConnStateListener = listener;
    }

    @Override
    public boolean getConnected() {
        return connected;
    }

    @Override
    public void bleConnStyle(boolean auto, BluetoothDevice bridge) {
        // A null address is used both for automatic connection and when no bridge was picked.
        mService.connectBridge(auto || bridge == null ? null : bridge.getAddress());
    }

    @Override
    public void discoverDevices(boolean enabled, AssociationListener listener) {
        // Set before discovery starts, so discovery and association messages reach this listener.
        mAssociationListener = listener;
        mService.setDeviceDiscoveryFilterEnabled(enabled);
    }

    @Override
    public void associateDevice(int uuidHash, String shortCode) {
        mAssociationTransactionId = mService.associateDevice(uuidHash, 0, false);
    }

    @Override
    public void removeRunnable(Runnable runnable) {
        mMeshHandler.removeCallbacks(runnable);
    }

    @Override
    public void addLightGroup(String name, String type) {
        // The new id is one above the highest id in use, starting from 1; for example, groups 1
        // and 2 plus a device still in group 4 give 5.
        int groupId = 1;
        for (int id : mGroups.keySet()) {
            groupId = Math.max(groupId, id + 1);
        }
        // A deleted group's id still held by a device is not given again.
        for (SingleDevice device : mDevices.values()) {
            for (int id : device.getGroupMembershipValues()) {
                groupId = Math.max(groupId, id + 1);
            }
        }
        GroupDevice group = new GroupDevice(groupId, name, type);
        mGroups.put(groupId, group);
        mDeviceStore.addGroup(group);
    }

    @Override
    public void setDeviceGroups(List<Integer> groups, GroupListener listener) {
        mGroupListener = listener;
        // Drops 0 and repeats while keeping order; for example, [3, 0, 3, 5] becomes [3, 5].
        List<Integer> values = new ArrayList<>();
        for (Integer group : groups) {
            if (group != 0 && !values.contains(group)) {
                values.add(group);
            }
        }
        // Kept until MESSAGE_GROUPS_SET stores it, or a group timeout drops it.
        mPendingGroups.put(mSelectedDeviceId, values);
        mService.setDeviceGroups(mSelectedDeviceId, values);
    }

    @Override
    public void setAttentionEnabled(boolean enabled) {
        mService.setAttention(mSelectedDeviceId, enabled);
    }

    @Override
    public void setDeviceName(int deviceId, String name) {
        Device device = getDevice(deviceId);
        device.setName(name);
        // Saved under its kind, so a group goes to the group store.
        if (device instanceof SingleDevice) {
            mDeviceStore.addDevice((SingleDevice) device);
        } else {
            mDeviceStore.addGroup((GroupDevice) device);
        }
    }

    @Override
    public void removeDevice(RemovedListener listener) {
        // A group exists only in this app, so it is forgotten and reported at once; a single
        // device is reset through the mesh, and the answer comes back through the handler.
        if (mGroups.containsKey(mSelectedDeviceId)) {
            forget(mSelectedDeviceId);
            listener.onDeviceRemoved(mSelectedDeviceId, true);
        } else {
            mRemovedListener = listener;
            mRemovingDeviceId = mSelectedDeviceId;
            mService.resetDevice(mSelectedDeviceId);
        }
    }

    @Override
    public void removeDeviceLocally(RemovedListener listener) {
        // Forgets the selected id without sending anything to the mesh.
        forget(mSelectedDeviceId);
        listener.onDeviceRemoved(mSelectedDeviceId, true);
    }

    @Override
    public boolean deleteDataBase() {
        boolean deleted = mDeviceStore.deleteDatabase();
        // Reloads even when deletion failed, so the maps and mSetting always match what the store
        // holds now.
        loadStore();
        return deleted;
    }

    @Override
    public boolean resetAllDevice() {
        // With no bridge, nothing is reset or forgotten.
        if (!connected) {
            return false;
        }
        // Iterates over a copy because forget removes entries from mDevices inside the loop.
        for (SingleDevice device : new ArrayList<>(mDevices.values())) {
            mService.resetDevice(device.getDeviceId());
            // Forgotten right after the reset is sent, without waiting for the device's reply.
            forget(device.getDeviceId());
        }
        return true;
    }

    @Override
    public String getNetworkKeyPhrase() {
        return mSetting.getNetworkKey();
    }

    @Override
    public void setSecurity(String networkKey, boolean authRequired) {
        // Like the setters below, each change goes into mSetting, is saved to the store, and then
        // is applied to the mesh.
        mSetting.setNetworkKey(networkKey);
        mDeviceStore.setSetting(mSetting);
        mService.setNetworkPassPhrase(networkKey);
    }

    @Override
    public void setTTLForMCP(int ttl) {
        mSetting.setTtl(ttl);
        mDeviceStore.setSetting(mSetting);
        mService.setTTL(ttl);
    }

    @Override
    public Setting getSetting() {
        return mSetting;
    }

    @Override
    public boolean setHostId(String hostId) {
        // The id is hexadecimal text, so "1A" gives 26; text that is not hex makes parseInt throw
        // NumberFormatException.
        int id = Integer.parseInt(hostId, 16);
        // The setting is saved only when the mesh service accepts the address.
        if (!mService.setControllerAddress(id)) {
            return false;
        }
        mSetting.setHostControllerID(id);
        mDeviceStore.setSetting(mSetting);
        return true;
    }

    @Override
    public void setInterval(int interval) {
        mSetting.setRetryInterval(interval);
        mDeviceStore.setSetting(mSetting);
        mService.setRetryInterval(interval);
    }

    @Override
    public void setRetryCount(int count) {
        mSetting.setRetryCount(count);
        mDeviceStore.setSetting(mSetting);
        mService.setRetryCount(count);
    }

    @Override
    public void setAutoConn(int bridges) {
        mSetting.setConcurrentConnections(bridges);
        mDeviceStore.setSetting(mSetting);
        mService.setConcurrentConnections(bridges);
    }

    @Override
    public void setListeningMode(int mode) {
        mSetting.setListeningMode(mode);
        mDeviceStore.setSetting(mSetting);
        mService.setListeningMode(mode);
    }

    @Override
    public String getDataBaseAsJson() {
        return mDeviceStore.getConfigurationAsJson();
    }
}
