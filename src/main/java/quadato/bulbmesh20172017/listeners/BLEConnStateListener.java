package quadato.bulbmesh20172017.listeners;

/**
 * Callbacks for Bluetooth LE connection changes, keyed by device address.
 */
public interface BLEConnStateListener {
    //    @param true if connection is established, false for disconnected
    //    @deviceAddress address of device that got connected
    void bleConnState(boolean success, String deviceAddress);

    void getBluetoothConn(boolean isEnabled);

    void disConn(String deviceAddress);
}
