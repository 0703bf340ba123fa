package quadato.bulbmesh20172017.listeners;

/**
 * Callback reporting the outcome of removing a device.
 */
public interface RemovedListener {
    //    @param success true if successfully removed from mesh network.
    void onDeviceRemoved(int deviceId, boolean success);
}
