/*
 * STAND-IN: not the Bluetooth mesh library. No registry serves that library, and the bridge, bulbs and
 * plugs it talks to are hardware, so this class simulates them in memory, with no Bluetooth. Whoever runs
 * the app (the README's start example, a test) places bridges and devices in range with the static
 * put.../take... methods; it holds none of its own. Answers reach the handler given to the constructor
 * after a short delay, as radio would; a device out of range answers nothing, so a request to it times out.
 */
package com.csr.mesh;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The mesh as the app sees it: one bridge link, device discovery, association and the commands to
 * devices and groups (ids below 0x8000 are groups, and a command to one reaches its members).
 */
public class MeshService {

    // Messages sent to the app's handler; their data carry the EXTRA_ keys named beside them.
    /** EXTRA_ADDRESS */
    public static final int MESSAGE_CONNECTED = 1;
    public static final int MESSAGE_CONNECT_FAILED = 2;
    /** The bridge was lost. EXTRA_ADDRESS */
    public static final int MESSAGE_DISCONNECTED = 3;
    /** EXTRA_UUID, EXTRA_UUIDHASH, EXTRA_RSSI, EXTRA_TTL */
    public static final int MESSAGE_DEVICE_DISCOVERED = 4;
    /** EXTRA_UUIDHASH, EXTRA_APPEARANCE, EXTRA_SHORTNAME */
    public static final int MESSAGE_DEVICE_APPEARANCE = 5;
    /** EXTRA_PROGRESS */
    public static final int MESSAGE_ASSOCIATING_DEVICE = 6;
    /** EXTRA_DEVICE_ID, EXTRA_UUIDHASH, EXTRA_SHORTNAME, EXTRA_MODELS */
    public static final int MESSAGE_DEVICE_ASSOCIATED = 7;
    /** EXTRA_UUIDHASH */
    public static final int MESSAGE_ASSOCIATION_FAILED = 8;
    /** EXTRA_DEVICE_ID */
    public static final int MESSAGE_GROUPS_SET = 9;
    /** EXTRA_DEVICE_ID */
    public static final int MESSAGE_DEVICE_RESET = 10;
    /** A request got no answer. EXTRA_EXPECTED_MESSAGE, EXTRA_DEVICE_ID, EXTRA_MESH_REQUEST_ID */
    public static final int MESSAGE_TIMEOUT = 11;
    /** A device's state. EXTRA_DEVICE_ID, EXTRA_POWER_STATE, EXTRA_RED, EXTRA_GREEN, EXTRA_BLUE, EXTRA_LEVEL */
    public static final int MESSAGE_LIGHT_STATE = 208;

    public static final String EXTRA_ADDRESS = "ADDRESS";
    public static final String EXTRA_UUID = "UUID";
    public static final String EXTRA_UUIDHASH = "UUIDHASH";
    public static final String EXTRA_RSSI = "RSSI";
    public static final String EXTRA_TTL = "TTL";
    public static final String EXTRA_APPEARANCE = "APPEARANCE";
    public static final String EXTRA_SHORTNAME = "SHORTNAME";
    public static final String EXTRA_PROGRESS = "PROGRESS";
    public static final String EXTRA_MODELS = "MODELS";
    public static final String EXTRA_EXPECTED_MESSAGE = "EXPECTEDMESSAGE";
    public static final String EXTRA_MESH_REQUEST_ID = "MESHREQUESTID";
    public static final String EXTRA_DEVICE_ID = "DEVICEID";
    public static final String EXTRA_POWER_STATE = "POWERSTATE";
    public static final String EXTRA_RED = "RED";
    public static final String EXTRA_GREEN = "GREEN";
    public static final String EXTRA_BLUE = "BLUE";
    public static final String EXTRA_LEVEL = "LEVEL";

    /** Models a device supports, as bits: lights 20, sockets 21. */
    public static final int MODEL_LIGHT = 20;
    public static final int MODEL_SOCKET = 21;

    private static final int REPLY_DELAY_MS = 100;
    private static final int TIMEOUT_MS = 2000;
    private static final int ANNOUNCE_MS = 1000;
    private static final int ASSOCIATION_STEP_MS = 200;
    private static final int FIRST_DEVICE_ID = 0x8001;

    /** A bulb or plug of the simulated mesh; meshId 0 while it is not associated. */
    private static class SimDevice {
        final UUID uuid;
        final String shortName;
        boolean inRange;
        int meshId;
        boolean power;
        int red, green, blue, level;
        boolean attention;
        final List<Integer> groups = new ArrayList<>();

        SimDevice(UUID uuid, String shortName) {
            this.uuid = uuid;
            this.shortName = shortName;
        }
    }

    private static final Map<UUID, SimDevice> sDevices = new LinkedHashMap<>();
    private static final Set<String> sBridges = new LinkedHashSet<>();
    /** The running instance, for PowerModelApi. */
    static MeshService sService;

    private final Handler mHandler;
    private String mBridge;
    private int mNextDeviceId = FIRST_DEVICE_ID;
    private int mRequestId;
    private String mNetworkKey;
    private int mTtl, mControllerAddress, mRetryInterval, mRetryCount, mListeningMode, mConcurrentConnections;

    private final Runnable mAnnounce = new Runnable() {
        @Override
        public void run() {
            for (SimDevice device : reachable()) {
                if (device.meshId == 0) {
                    int hash = getDeviceHashFromUuid(device.uuid);
                    Bundle data = new Bundle();
                    data.putString(EXTRA_UUID, device.uuid.toString());
                    data.putInt(EXTRA_UUIDHASH, hash);
                    data.putInt(EXTRA_RSSI, -60);
                    data.putInt(EXTRA_TTL, 1);
                    send(MESSAGE_DEVICE_DISCOVERED, data, 0);
                    data = new Bundle();
                    data.putInt(EXTRA_UUIDHASH, hash);
                    data.putByteArray(EXTRA_APPEARANCE, device.shortName.getBytes());
                    data.putString(EXTRA_SHORTNAME, device.shortName);
                    send(MESSAGE_DEVICE_APPEARANCE, data, 0);
                }
            }
            mHandler.postDelayed(this, ANNOUNCE_MS);
        }
    };

    public MeshService(Handler handler) {
        mHandler = handler;
        sService = this;
    }

    // ---- the simulated surroundings, set by whoever runs the app ----

    /** A bulb ("Light") or plug ("Socket") with this UUID comes into range, or back into it. */
    public static void putDeviceInRange(UUID uuid, String shortName) {
        SimDevice device = sDevices.get(uuid);
        if (device == null) {
            device = new SimDevice(uuid, shortName);
            sDevices.put(uuid, device);
        }
        device.inRange = true;
    }

    /** The device keeps its state but answers nothing until it is back in range. */
    public static void takeDeviceOutOfRange(UUID uuid) {
        SimDevice device = sDevices.get(uuid);
        if (device != null) {
            device.inRange = false;
        }
    }

    public static void putBridgeInRange(String address) {
        sBridges.add(address);
    }

    /** A link to this bridge is lost. */
    public static void takeBridgeOutOfRange(String address) {
        sBridges.remove(address);
        if (sService != null && address.equals(sService.mBridge)) {
            sService.mBridge = null;
            Bundle data = new Bundle();
            data.putString(EXTRA_ADDRESS, address);
            sService.send(MESSAGE_DISCONNECTED, data, 0);
        }
    }

    /** Empties the surroundings: no bridge, no device. */
    public static void clearSimulation() {
        sDevices.clear();
        sBridges.clear();
    }

    // ---- bridge ----

    /** Connects to the bridge with this address, or to the first one in range when it is null. */
    public void connectBridge(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String bridge = null;
        if (adapter != null && adapter.isEnabled()) {
            if (address == null && !sBridges.isEmpty()) {
                bridge = sBridges.iterator().next();
            } else if (sBridges.contains(address)) {
                bridge = address;
            }
        }
        mBridge = bridge;
        Bundle data = new Bundle();
        data.putString(EXTRA_ADDRESS, bridge);
        send(bridge != null ? MESSAGE_CONNECTED : MESSAGE_CONNECT_FAILED, data, REPLY_DELAY_MS);
    }

    public void disconnectBridge() {
        mBridge = null;
    }

    // ---- settings handed to the mesh ----

    public void setNetworkPassPhrase(String networkKey) {
        mNetworkKey = networkKey;
    }

    public void setTTL(int ttl) {
        mTtl = ttl;
    }

    /** The app's own mesh address; refused when it is 0 or an associated device's id. */
    public boolean setControllerAddress(int address) {
        for (SimDevice device : sDevices.values()) {
            if (address == 0 || device.meshId == address) {
                return false;
            }
        }
        mControllerAddress = address;
        return true;
    }

    public void setRetryInterval(int interval) {
        mRetryInterval = interval;
    }

    public void setRetryCount(int count) {
        mRetryCount = count;
    }

    public void setListeningMode(int mode) {
        mListeningMode = mode;
    }

    public void setConcurrentConnections(int bridges) {
        mConcurrentConnections = bridges;
    }

    // ---- discovery and association ----

    /** The next association gives this id, unless a larger one was given already. */
    public void setNextDeviceId(int deviceId) {
        mNextDeviceId = Math.max(deviceId, FIRST_DEVICE_ID);
    }

    /** While on, unassociated devices in range announce their UUID and appearance every second. */
    public void setDeviceDiscoveryFilterEnabled(boolean enabled) {
        mHandler.removeCallbacks(mAnnounce);
        if (enabled) {
            mHandler.post(mAnnounce);
        }
    }

    public static int getDeviceHashFromUuid(UUID uuid) {
        return uuid.hashCode() & 0x7FFFFFFF;
    }

    /** Returns the transaction id; progress, then MESSAGE_DEVICE_ASSOCIATED or MESSAGE_ASSOCIATION_FAILED. */
    public int associateDevice(int uuidHash, long authCode, boolean authRequired) {
        SimDevice found = null;
        for (SimDevice device : reachable()) {
            if (device.meshId == 0 && getDeviceHashFromUuid(device.uuid) == uuidHash) {
                found = device;
            }
        }
        Bundle data = new Bundle();
        data.putInt(EXTRA_UUIDHASH, uuidHash);
        if (found == null) {
            send(MESSAGE_ASSOCIATION_FAILED, data, REPLY_DELAY_MS);
            return ++mRequestId;
        }
        for (int progress = 20; progress <= 100; progress += 20) {
            Bundle step = new Bundle();
            step.putInt(EXTRA_PROGRESS, progress);
            send(MESSAGE_ASSOCIATING_DEVICE, step, progress / 20 * ASSOCIATION_STEP_MS);
        }
        found.meshId = mNextDeviceId++;
        data.putInt(EXTRA_DEVICE_ID, found.meshId);
        data.putString(EXTRA_SHORTNAME, found.shortName);
        data.putLong(EXTRA_MODELS, 1L << ("Socket".equals(found.shortName) ? MODEL_SOCKET : MODEL_LIGHT));
        send(MESSAGE_DEVICE_ASSOCIATED, data, 6 * ASSOCIATION_STEP_MS);
        return ++mRequestId;
    }

    // ---- commands ----

    public void setPower(int deviceId, boolean on, boolean acknowledged) {
        for (SimDevice device : targets(deviceId)) {
            device.power = on;
            if (acknowledged) {
                sendState(device);
            }
        }
    }

    /** Colour and level (0 to 255); the light comes on. */
    public void setRgb(int deviceId, int red, int green, int blue, int level) {
        for (SimDevice device : targets(deviceId)) {
            device.power = true;
            device.red = red;
            device.green = green;
            device.blue = blue;
            device.level = level;
        }
    }

    /** White at this level (0 to 255); the light comes on. */
    public void setWhite(int deviceId, int level) {
        setRgb(deviceId, level, level, level, level);
    }

    public void setAttention(int deviceId, boolean enabled) {
        for (SimDevice device : targets(deviceId)) {
            device.attention = enabled;
        }
    }

    /** Answered with MESSAGE_LIGHT_STATE, or MESSAGE_TIMEOUT. Returns the request id. */
    public int getLightState(int deviceId) {
        List<SimDevice> devices = targets(deviceId);
        for (SimDevice device : devices) {
            sendState(device);
        }
        return answer(devices.isEmpty(), MESSAGE_LIGHT_STATE, deviceId);
    }

    /** Answered with MESSAGE_GROUPS_SET, or MESSAGE_TIMEOUT. Returns the request id. */
    public int setDeviceGroups(int deviceId, List<Integer> groups) {
        SimDevice device = device(deviceId);
        if (device != null) {
            device.groups.clear();
            device.groups.addAll(groups);
        }
        return answer(device == null, MESSAGE_GROUPS_SET, deviceId);
    }

    /** The device forgets its association. Answered with MESSAGE_DEVICE_RESET, or MESSAGE_TIMEOUT. */
    public int resetDevice(int deviceId) {
        SimDevice device = device(deviceId);
        if (device != null) {
            device.meshId = 0;
            device.power = false;
            device.groups.clear();
        }
        return answer(device == null, MESSAGE_DEVICE_RESET, deviceId);
    }

    // ---- radio ----

    /** Associated devices in range while the bridge is connected. */
    private List<SimDevice> reachable() {
        List<SimDevice> devices = new ArrayList<>();
        if (mBridge != null) {
            for (SimDevice device : sDevices.values()) {
                if (device.inRange) {
                    devices.add(device);
                }
            }
        }
        return devices;
    }

    private SimDevice device(int deviceId) {
        for (SimDevice device : reachable()) {
            if (device.meshId == deviceId && deviceId != 0) {
                return device;
            }
        }
        return null;
    }

    /** The device with this id, or the members of the group with this id. */
    private List<SimDevice> targets(int deviceId) {
        List<SimDevice> devices = new ArrayList<>();
        for (SimDevice device : reachable()) {
            if (device.meshId != 0 && (device.meshId == deviceId || device.groups.contains(deviceId))) {
                devices.add(device);
            }
        }
        return devices;
    }

    private void sendState(SimDevice device) {
        Bundle data = new Bundle();
        data.putInt(EXTRA_DEVICE_ID, device.meshId);
        data.putByte(EXTRA_POWER_STATE, (byte) (device.power ? 1 : 0));
        data.putByte(EXTRA_RED, (byte) device.red);
        data.putByte(EXTRA_GREEN, (byte) device.green);
        data.putByte(EXTRA_BLUE, (byte) device.blue);
        data.putByte(EXTRA_LEVEL, (byte) device.level);
        send(MESSAGE_LIGHT_STATE, data, REPLY_DELAY_MS);
    }

    /** The answer to a request, or its timeout when nobody heard it. */
    private int answer(boolean unheard, int expected, int deviceId) {
        Bundle data = new Bundle();
        data.putInt(EXTRA_DEVICE_ID, deviceId);
        data.putInt(EXTRA_MESH_REQUEST_ID, ++mRequestId);
        if (unheard) {
            data.putInt(EXTRA_EXPECTED_MESSAGE, expected);
            send(MESSAGE_TIMEOUT, data, TIMEOUT_MS);
        } else if (expected != MESSAGE_LIGHT_STATE) {
            send(expected, data, REPLY_DELAY_MS);
        }
        return mRequestId;
    }

    private void send(int what, Bundle data, int delayMs) {
        Message message = mHandler.obtainMessage(what);
        message.setData(data);
        mHandler.sendMessageDelayed(message, delayMs);
    }
}
