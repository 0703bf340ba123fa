/*
 * Checks where the home screen's buttons lead. With no network key set, picking the socket opens
 * NetWorkKeyActivity with "connected" false and records the device type. Once setSecurity stores a
 * key, picking the light opens LightBulbActivity directly, and setup opens SetUpActivity.
 */
package quadato.bulbmesh20172017;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The home screen leads to the network key screen until a key is set, then to the device list.
 */
public class StartTest extends AppTest {

    @Test
    public void pickingAKindLeadsToTheKeyScreenFirstThenToTheDeviceList() {
        click(home, R.id.home_socket);
        NetWorkKeyActivity key = next(home, NetWorkKeyActivity.class);
        assertEquals("Socket", home.getDeviceType());
        // The default here is true, so the check passes only if "connected" is put as false
        // explicitly.
        assertFalse(key.getIntent().getBooleanExtra("connected", true));

        home.setSecurity("Mesh2017", true);
        click(home, R.id.home_light);
        next(home, LightBulbActivity.class);
        assertEquals("Light", home.getDeviceType());
        click(home, R.id.home_setup);
        next(home, SetUpActivity.class);
    }
}
