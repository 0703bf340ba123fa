/*
 * Builds one light group of two associated lights and opens the list on its Groups tab. It then
 * checks that the group's switch drives both members, and that the group's label reads On only
 * while every member is on. Each tap is followed by 7 seconds of simulated time so commands and
 * status polls settle before the assertions.
 */
package quadato.bulbmesh20172017;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A light group's switch on the Groups tab turns its members on and off; the group shows on only
 * when all its members are on.
 */
public class GroupPowerTest extends AppTest {

    private int light1, light2;
    private LightBulbActivity list;

    /** Two associated lights in one light group, the device list open on the Groups tab. */
    private void hallGroup() {
        light1 = associate(LIGHT, "Light");
        light2 = associate(LIGHT2, "Light");
        home.addLightGroup("Hall", "Light");
        // Uses whatever id the store assigned to the group, rather than a fixed number.
        int group = home.mDeviceStore.getGroups().get(0).getDeviceId();
        for (int light : new int[]{light1, light2}) {
            // Each light is selected before setDeviceGroups, which takes no device id; the 300 ms
            // lets each change finish before the next light.
            home.setSelectedDeviceId(light);
            home.setDeviceGroups(Collections.singletonList(group), null);
            idle(300);
        }
        list = deviceList(R.id.home_light);
        click(list, R.id.group);
    }

    private ListView groups() {
        return list.findViewById(R.id.group_list);
    }

    private String groupShows() {
        // Reads the label of the first group row; row() lays the list out again on each call, so
        // the label reflects the latest state.
        return ((TextView) row(groups(), 0).findViewById(R.id.lightswitch)).getText().toString();
    }

    @Test
    public void theGroupSwitchTurnsBothMembersOnAndOff() {
        hallGroup();
        assertEquals("Hall", ((TextView) row(groups(), 0).findViewById(R.id.lightname)).getText().toString());

        row(groups(), 0).findViewById(R.id.myswitch).performClick();
        idle(7000);
        assertTrue(home.getDevice(light1).isON);
        assertTrue(home.getDevice(light2).isON);
        assertEquals("On", groupShows());

        row(groups(), 0).findViewById(R.id.myswitch).performClick();
        idle(7000);
        assertFalse(home.getDevice(light1).isON);
        assertFalse(home.getDevice(light2).isON);
        assertEquals("Off", groupShows());
    }

    @Test
    public void theGroupShowsOnOnlyWhenAllItsMembersAreOn() {
        hallGroup();
        ListView devices = list.findViewById(R.id.induvidual_list);

        // Rows 0 and 1 of the device list are the two lights, in order of association.
        row(devices, 0).findViewById(R.id.myswitch).performClick();
        idle(7000);
        assertTrue(home.getDevice(light1).isON);
        assertEquals("one member off: the group is off", "Off", groupShows());

        row(devices, 1).findViewById(R.id.myswitch).performClick();
        idle(7000);
        assertEquals("all members on: the group is on", "On", groupShows());

        row(devices, 1).findViewById(R.id.myswitch).performClick();
        idle(7000);
        assertEquals("a member off again: the group is off", "Off", groupShows());
    }
}
