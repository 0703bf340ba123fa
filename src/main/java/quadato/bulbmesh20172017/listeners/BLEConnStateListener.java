package quadato.bulbmesh20172017.listeners;

/**
 * Callbacks for Bluetooth LE connection changes, each with a message to show.
 */
public interface BLEConnStateListener {
    //    @param success true if connection is established, false if it failed
    //    @param message text telling the outcome
    void bleConnState(boolean success, String message);

    void getBluetoothConn(boolean isEnabled);

    void disConn(String message);
}
