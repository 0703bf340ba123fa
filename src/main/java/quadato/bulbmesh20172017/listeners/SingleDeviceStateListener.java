/*
 * Callbacks deliver a state Bundle and a boolean online flag.
 */
package quadato.bulbmesh20172017.listeners;

import android.os.Bundle;

public interface SingleDeviceStateListener {
    void deviceState(Bundle bundle);

    void online(boolean state);
}
