package quadato.bulbmesh20172017.listeners;

import android.os.Bundle;

public interface DeviceStateListener {

    /**
     * Callback for device state.
     *
     * @param bundle    the device state data
     */
    void deviceState(Bundle bundle);

    /**
     * Same as deviceState, but the bundle carries a group's state.
     */
    void groupState(Bundle bundle);
    void deviceNotOnline(int expectedMessage, int deviceId, int meshRequestId);
}
