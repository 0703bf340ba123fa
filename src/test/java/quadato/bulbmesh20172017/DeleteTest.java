/*
 * Covers swipe-to-delete on both tabs of the light list. A light in range is reset over the mesh
 * and removed at once; a light out of range stays stored until the reset times out, and then a
 * second dialog offers to remove it locally. The final association of the first light shows that
 * its reset reached it. The second test checks that a group id still held by a device is not
 * handed out again.
 */
package quadato.bulbmesh20172017;

import android.widget.ListView;
import android.widget.TextView;

import com.csr.mesh.MeshService;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A device swiped away is reset over the mesh and forgotten, or forgotten locally when it
 * does not answer; a group swiped away is forgotten.
 */
public class DeleteTest extends AppTest {

    @Test
    public void devicesAndAGroupAreDeletedFromTheList() {
        int light = associate(LIGHT, "Light");
        associate(LIGHT2, "Light");
        home.addLightGroup("Hall", "Light");
        LightBulbActivity list = deviceList(R.id.home_light);
        ListView devices = list.findViewById(R.id.induvidual_list);

        GroupTest.swipeAndTap(devices, 0, 1);
        assertEquals(list.getString(R.string.remove_a_device_msg), dialogMessage());
        answer(true);
        idle(300);
        assertEquals(1, devices.getCount());
        assertEquals("Light 2", ((TextView) row(devices, 0).findViewById(R.id.lightname)).getText().toString());
        assertEquals(1, home.mDeviceStore.getSingleDevices().size());
        assertNull(home.getDevice(light));

        MeshService.takeDeviceOutOfRange(LIGHT2);
        GroupTest.swipeAndTap(devices, 0, 1);
        answer(true);
        // At 1500 ms the unanswered reset has not given up yet, so the device is still stored; by
        // 2500 ms the prompt to remove it locally is up.
        idle(1500);
        assertEquals(1, home.mDeviceStore.getSingleDevices().size());
        idle(1000);
        assertEquals(list.getString(R.string.confirm_remove_local), dialogMessage());
        answer(true);
        assertEquals(0, devices.getCount());
        assertEquals(0, home.mDeviceStore.getSingleDevices().size());

        click(list, R.id.group);
        ListView groups = list.findViewById(R.id.group_list);
        GroupTest.swipeAndTap(groups, 0, 1);
        assertEquals(list.getString(R.string.remove_a_group_msg), dialogMessage());
        answer(true);
        assertEquals(0, groups.getCount());
        assertEquals(0, home.mDeviceStore.getGroups().size());

        assertTrue("the first light was reset: it can be associated again", associate(LIGHT, "Light") != 0);
    }

    @Test
    public void aNewGroupDoesNotTakeTheIdThatMembersOfADeletedGroupStillHold() {
        int light = associate(LIGHT, "Light");
        home.addLightGroup("Hall", "Light");
        home.setSelectedDeviceId(light);
        // Puts the light in group id 1 before the group is deleted, so the light still holds that
        // id afterwards.
        home.setDeviceGroups(Collections.singletonList(1), null);
        idle(300);
        LightBulbActivity list = deviceList(R.id.home_light);
        click(list, R.id.group);
        GroupTest.swipeAndTap(list.findViewById(R.id.group_list), 0, 1);
        answer(true);

        home.addLightGroup("Porch", "Light");
        // Porch gets id 2 rather than the freed 1, because the light still lists group 1.
        assertEquals(2, home.mDeviceStore.getGroups().get(0).getDeviceId());
    }
}
