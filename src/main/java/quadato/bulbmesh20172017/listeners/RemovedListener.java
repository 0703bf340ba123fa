package quadato.bulbmesh20172017.listeners;

/**
 * Callback reporting the outcome of removing the device at an address.
 */
public interface RemovedListener {
    //    @param status true if successfully removed from mesh network.
    void onDeviceRemoved(int address, boolean status);
}
