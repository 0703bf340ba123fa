/*
 * Switches an associated light from the list, then takes it out of range and times how long the
 * list takes to mark it offline and online again. The timings rest on a 6-second poll: two missed
 * polls plus 2 seconds leave the light online, and a third missed poll marks it offline.
 */
package quadato.bulbmesh20172017;

import android.widget.ListView;
import android.widget.TextView;

import com.csr.mesh.MeshService;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The device list polls each device, switches it, and shows it offline after three missed replies.
 */
public class DeviceListTest extends AppTest {

    @Test
    public void aDeviceIsSwitchedAndShownOfflineAfterThreeMissedReplies() {
        int light = associate(LIGHT, "Light");
        LightBulbActivity list = deviceList(R.id.home_light);
        ListView devices = list.findViewById(R.id.induvidual_list);
        TextView name = row(devices, 0).findViewById(R.id.lightname);
        assertEquals("Light 1", name.getText().toString());

        row(devices, 0).findViewById(R.id.myswitch).performClick();
        idle(7000);
        assertTrue(home.getDevice(light).isON);

        // coming back to the list polls once a period still
        for (int i = 0; i < 3; i++) {
            // Returning to the list three times must not start extra poll loops, or the miss count
            // would run ahead of the 6-second schedule.
            GroupTest.backTo(list);
        }
        MeshService.takeDeviceOutOfRange(LIGHT);
        idle(6000 * 2 + 2000);
        assertTrue(home.getDevice(light).isOnline());
        idle(6000);
        assertFalse(home.getDevice(light).isOnline());
        MeshService.putDeviceInRange(LIGHT, "Light");
        idle(6000);
        assertTrue(home.getDevice(light).isOnline());
    }
}
