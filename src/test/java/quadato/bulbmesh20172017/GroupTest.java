/*
 * Drives the group screens under Robolectric against the simulated mesh: a group is created from
 * the device list, its members are shown, switched and removed, chosen devices are added, and a
 * device that does not answer is reported. Each test first associates devices or adds groups
 * through the home activity. It then opens screens by click or by an intent, takes the screen
 * started on top with next, and checks both the widgets and home.mDeviceStore. The first group
 * added is addressed as id 1 throughout. The package-wide helpers swipeAndTap and backTo stand in
 * for user gestures, and NameTest reuses swipeAndTap.
 */
package quadato.bulbmesh20172017;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.csr.mesh.MeshService;

import org.junit.Test;

import java.util.Collections;

import quadato.bulbmesh20172017.entities.GroupDevice;
import quadato.bulbmesh20172017.entities.SingleDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Add a group, look into a group, add devices to a group.
 */
public class GroupTest extends AppTest {

    @Test
    public void aSocketGroupIsAddedFromTheGroupsTab() {
        // The list is opened from the socket button, which is why the stored group's type is
        // expected to be "Socket" further down.
        LightBulbActivity list = deviceList(R.id.home_socket);
        click(list, R.id.group);
        click(list, R.id.actionbar_right);
        AddGroupActivity add = next(list, AddGroupActivity.class);
        assertEquals(add.getString(R.string.ac_group), text(add, R.id.deviceType));

        ((EditText) add.findViewById(R.id.inputname)).setText("Hall plugs");
        click(add, R.id.done);
        // Done does not save at once: it asks for confirmation, and only the YES answer lets the
        // add screen finish.
        assertEquals(add.getString(R.string.add_to_group), dialogMessage());
        answer(true);
        assertTrue(add.isFinishing());

        GroupDevice stored = home.mDeviceStore.getGroups().get(0);
        assertEquals("Hall plugs", stored.getName());
        assertEquals("Socket", stored.deviceType);
        // The group list is read only after the list has been paused and resumed, as if the add
        // screen above it had closed.
        backTo(list);
        ListView groups = list.findViewById(R.id.group_list);
        assertEquals(1, groups.getCount());
        // The single group's row shows the typed name in its lightname view.
        assertEquals("Hall plugs", ((TextView) row(groups, 0).findViewById(R.id.lightname)).getText().toString());
    }

    @Test
    public void groupInfoShowsMembersSwitchesOneAndRemovesOne() {
        int light = associate(LIGHT, "Light");
        int light2 = associate(LIGHT2, "Light");
        home.addLightGroup("Hall", "Light");
        // setDeviceGroups acts on the selected device, so each light is selected before it is put
        // into the one group, id 1.
        for (int id : new int[] {light, light2}) {
            home.setSelectedDeviceId(id);
            home.setDeviceGroups(Collections.singletonList(1), null);
        }
        idle(300);
        LightBulbActivity list = deviceList(R.id.home_light);
        click(list, R.id.group);
        // the first light is switched on by someone else: only a status reply tells the screen
        home.setSelectedDeviceId(light);
        home.setLightPower(com.csr.mesh.PowerModelApi.PowerState.ON);
        // Row 0 is swiped and item 0 of the row's menu is tapped, which opens the group's info
        // screen.
        swipeAndTap(list.findViewById(R.id.group_list), 0, 0);
        GroupInfoActivity info = next(list, GroupInfoActivity.class);
        idle(300);
        assertEquals("Hall", text(info, R.id.groupName));
        assertEquals(info.getString(R.string.light_bulb), text(info, R.id.deviceType));
        ListView members = info.findViewById(R.id.groupDevice);
        assertEquals(2, members.getCount());
        // The first light was switched on outside the screen and the second was never switched, so
        // the rows show on, then off.
        assertEquals(info.getString(R.string.on), switchText(members, 0));
        assertEquals(info.getString(R.string.off), switchText(members, 1));

        row(members, 1).findViewById(R.id.lightswitch).performClick();
        idle(300);
        // An explicit status request after the click makes the row's text follow the light's reply
        // rather than the click alone.
        home.getLightStatus(light2);
        idle(300);
        assertEquals("the second light took the command", info.getString(R.string.on), switchText(members, 1));

        // On a member row, item 0 of the swipe menu asks whether to remove the device from the
        // group.
        swipeAndTap(members, 0, 0);
        assertEquals(info.getString(R.string.remove_device_from_group_msg), dialogMessage());
        answer(true);
        idle(300);
        assertEquals(1, members.getCount());
        // The loop checks both sides: light2 must still list group 1, and the removed light must
        // not.
        for (SingleDevice device : home.mDeviceStore.getSingleDevices()) {
            assertEquals(device.getDeviceId() == light2, device.getGroupMembershipValues().contains(1));
        }

        click(info, R.id.adddevice);
        // The add screen receives the group's id as the groupId extra, and the rename screen
        // receives its name as groupName.
        assertEquals(1, next(info, AddDeviceGroupActivity.class).getIntent().getIntExtra("groupId", 0));
        click(info, R.id.changename);
        assertEquals("Hall", next(info, ChangeNameActivity.class).getIntent().getStringExtra("groupName"));
    }

    @Test
    public void chosenDevicesAreAddedToTheGroupOneAfterAnother() {
        int light = associate(LIGHT, "Light");
        int light2 = associate(LIGHT2, "Light");
        int socket = associate(SOCKET, "Socket");
        home.addLightGroup("Hall", "Light");
        LightBulbActivity list = deviceList(R.id.home_light);
        GroupInfoActivity info = groupInfo(list, 1);
        click(info, R.id.adddevice);
        AddDeviceGroupActivity add = next(info, AddDeviceGroupActivity.class);
        ListView devices = add.findViewById(R.id.groupdevices);
        // The group's type is Light, so the socket is left out and only the two lights are listed.
        assertEquals("only the lights are offered", 2, devices.getCount());

        for (int position = 0; position < 2; position++) {
            // Clicking each row checks it; the row position doubles as the item id.
            devices.performItemClick(row(devices, position), position, position);
        }
        click(add, R.id.done);
        // After 100 ms only the first light is in the group: the second is sent only after the
        // first has been handled.
        idle(100);
        assertTrue(inGroup(light, 1));
        assertFalse("one after another: the second waits for the first", inGroup(light2, 1));
        idle(300);
        // Only once both lights are updated does the add screen finish.
        assertTrue(add.isFinishing());
        assertTrue(inGroup(light2, 1));
        assertFalse(inGroup(socket, 1));

        backTo(info);
        // On return, the info screen lists both new members.
        assertEquals(2, ((ListView) info.findViewById(R.id.groupDevice)).getCount());
    }

    @Test
    public void aDeviceThatDoesNotAnswerKeepsTheGroupsItHas() {
        int light = associate(LIGHT, "Light");
        home.addLightGroup("Hall", "Light");
        LightBulbActivity list = deviceList(R.id.home_light);
        // The light is out of range before the group screens open, so the membership update gets
        // no answer.
        MeshService.takeDeviceOutOfRange(LIGHT);
        GroupInfoActivity info = groupInfo(list, 1);
        click(info, R.id.adddevice);
        AddDeviceGroupActivity add = next(info, AddDeviceGroupActivity.class);
        ListView devices = add.findViewById(R.id.groupdevices);
        devices.performItemClick(row(devices, 0), 0, 0);
        click(add, R.id.done);
        // The long wait lets the update run out before the failure toast is read.
        idle(2500);
        assertEquals(add.getString(R.string.device_update_fails), toast());
        // After the failure, the stored device still lacks group 1.
        assertFalse(((SingleDevice) home.getDevice(light)).getGroupMembershipValues().contains(1));
    }

    /** GroupInfoActivity opened with the intent the device list builds for a light group. */
    private static GroupInfoActivity groupInfo(Activity from, int groupId) {
        // The extras are the ones the device list sets for a light group: groupId plus
        // CONTROLDEVICE "Light".
        from.startActivity(new Intent(from, GroupInfoActivity.class)
                .putExtra("groupId", groupId).putExtra("CONTROLDEVICE", "Light"));
        GroupInfoActivity info = next(from, GroupInfoActivity.class);
        idle(300);
        return info;
    }

    private boolean inGroup(int deviceId, int groupId) {
        // Returns false both when the device is a member of other groups only and when no stored
        // device has this id.
        for (SingleDevice device : home.mDeviceStore.getSingleDevices()) {
            if (device.getDeviceId() == deviceId) {
                return device.getGroupMembershipValues().contains(groupId);
            }
        }
        return false;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String switchText(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.lightswitch)).getText().toString();
    }

    /** The screen comes back to the front when the one opened above it closes. */
    static void backTo(Activity screen) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The pause is replayed before the resume so that the screen goes through the same calls
        // as when it returns to the front.
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnResume(screen);
        idle(0);
    }

    /** A finger swipes the row 200 px to the left, then taps the item of the menu shown. */
    static void swipeAndTap(ListView list, int position, int item) {
        View row = row(list, position);
        // The finger lands 300 px from the left at the row's vertical middle; for a 100 px row
        // starting at 0, y is 50.
        float x = 300, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down, move and up are 50 ms apart, and the finger ends 200 px further left, at x 100.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - 200, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - 200, y, 0));
        idle(0);
        // The row is fetched again after the swipe; child 1 of the row is taken to be the menu and
        // must be visible before an item is tapped.
        ViewGroup menu = (ViewGroup) ((ViewGroup) row(list, position)).getChildAt(1);
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.getChildAt(item).performClick();
        idle(0);
    }

    @Test
    public void doneWithNothingCheckedOnlySaysNoChanges() {
        deviceList(R.id.home_light);
        // The add screen is built directly with a group id and nothing checked, without going
        // through the group info screen.
        AddDeviceGroupActivity add = org.robolectric.Robolectric.buildActivity(AddDeviceGroupActivity.class,
                new Intent().putExtra("groupId", 1).putExtra("CONTROLDEVICE", "Light")).setup().get();
        click(add, R.id.done);
        // The notice is read only after 21 s of idle time.
        idle(21000);
        assertEquals(add.getString(R.string.group_no_changes), toast());
    }
}
