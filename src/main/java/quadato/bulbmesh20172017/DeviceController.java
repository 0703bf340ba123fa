/*
 * Declares the one contract that screens use for devices, groups, mesh commands, the connection
 * and stored settings. A screen picks a target with setSelectedDeviceId, and the calls without an
 * id then act on that target. Results of mesh requests come back through the listener objects
 * passed in, not as return values.
 */
package quadato.bulbmesh20172017;

import android.bluetooth.BluetoothDevice;

import quadato.bulbmesh20172017.entities.Device;
import quadato.bulbmesh20172017.entities.Setting;
import quadato.bulbmesh20172017.listeners.AssociationListener;
import quadato.bulbmesh20172017.listeners.BLEConnStateListener;
import quadato.bulbmesh20172017.listeners.DeviceStateListener;
import quadato.bulbmesh20172017.listeners.GroupListener;
import quadato.bulbmesh20172017.listeners.RemovedListener;

import com.csr.mesh.PowerModelApi;

import java.util.List;

/**
 * What every screen asks of the app: the stored devices and groups of the chosen kind, commands to the
 * mesh and the settings. Calls that name no id act on the id given to setSelectedDeviceId.
 */
public interface DeviceController {

    /** "Light" or "Socket", as picked on the home screen; null before. */
    String getDeviceType();

    /** Stored devices (SingleDevice) of the chosen kind. */
    List<Device> getDevices();

    /** Stored groups (GroupDevice) of the chosen kind. */
    List<Device> getGroups();

    /** The device or group with this id, null when none. */
    Device getDevice(int deviceId);

    /**
     * This sets the target of setLightPower, setLightColor, setLightWhite, setLocalLightPower,
     * setDeviceGroups, setAttentionEnabled, removeDevice and removeDeviceLocally, none of which
     * takes an id.
     */
    void setSelectedDeviceId(int deviceId);

    void setLightPower(PowerModelApi.PowerState state);

    /** Colour with a brightness of 0 to 100. */
    void setLightColor(int color, int brightness);

    void setLightWhite(int level, int brightness);

    /** Records the power state of the selected device in the app only. */
    void setLocalLightPower(PowerModelApi.PowerState state);

    /** The reply reaches the DeviceStateListener: deviceState, or deviceNotOnline when it times out. */
    void getLightStatus(int deviceId);

    void setDeviceStateListener(DeviceStateListener listener);

    void setBLEConnStateListener(BLEConnStateListener listener);

    boolean getConnected();

    /** Connects by itself when auto is true, else to the given bridge. */
    void bleConnStyle(boolean auto, BluetoothDevice bridge);

    void discoverDevices(boolean enabled, AssociationListener listener);

    void associateDevice(int uuidHash, String shortCode);

    /** Removes a runnable posted on the mesh handler. */
    void removeRunnable(Runnable runnable);

    void addLightGroup(String name, String type);

    /** Gives the selected device these groups; the result reaches groupsUpdated. */
    void setDeviceGroups(List<Integer> groups, GroupListener listener);

    void setAttentionEnabled(boolean enabled);

    /**
     * It takes its own id, so it does not depend on the selected device.
     */
    void setDeviceName(int deviceId, String name);

    /** A device is reset over the mesh, then forgotten; a group is forgotten. */
    void removeDevice(RemovedListener listener);

    void removeDeviceLocally(RemovedListener listener);

    boolean deleteDataBase();

    boolean resetAllDevice();

    /** null until a key is set. */
    String getNetworkKeyPhrase();

    void setSecurity(String networkKey, boolean authRequired);

    void setTTLForMCP(int ttl);

    Setting getSetting();

    /** True when the hex id was taken. */
    boolean setHostId(String hostId);

    void setInterval(int interval);

    void setRetryCount(int count);

    /** 0 manual, 1 or 2 bridges. */
    void setAutoConn(int bridges);

    /** 0 scan, 1 scan and notification, 2 notification. */
    void setListeningMode(int mode);

    String getDataBaseAsJson();
}
