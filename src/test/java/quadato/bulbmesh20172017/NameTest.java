/*
 * Checks device and group information screens, renaming from them, and the name checks shared by
 * adding a group and renaming. Screens are reached either by a swipe menu in the device list or by
 * the same intent the list builds, through open. rename types a name, confirms it and expects both
 * a finished screen and a success toast. backTo replays pause and resume, so that an info screen
 * shows the new name only once it is back in front.
 */
package quadato.bulbmesh20172017;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Device info, renaming a device or a group, and the rules a name must follow.
 */
public class NameTest extends AppTest {

    @Test
    public void deviceInfoShowsNameAndKindAndOpensRename() {
        int light = associate(LIGHT, "Light");
        LightBulbActivity list = deviceList(R.id.home_light);
        // Item 0 of the first light row's swipe menu opens that light's info screen.
        GroupTest.swipeAndTap(list.findViewById(R.id.induvidual_list), 0, 0);
        LightInfoActivity info = next(list, LightInfoActivity.class);
        assertEquals(light, info.getIntent().getIntExtra("deviceId", 0));
        // The first associated light gets the default name "Light 1".
        assertEquals("Light 1", text(info, R.id.lightName));
        assertEquals(info.getString(R.string.light_bulb), text(info, R.id.deviceType));

        click(info, R.id.changename);
        ChangeNameActivity rename = next(info, ChangeNameActivity.class);
        // The rename screen starts with the current name filled in.
        assertEquals("Light 1", text(rename, R.id.inputname));
    }

    @Test
    public void aDeviceAndAGroupAreRenamed() {
        int light = associate(LIGHT, "Light");
        home.addLightGroup("Hall", "Light");
        LightBulbActivity list = deviceList(R.id.home_light);

        // The info screens are opened by intent with the id extra each one reads, deviceId or
        // groupId.
        LightInfoActivity lightInfo = open(list, LightInfoActivity.class, "deviceId", light);
        click(lightInfo, R.id.changename);
        rename(next(lightInfo, ChangeNameActivity.class), "Desk lamp");
        // The new name is checked in the store before the info screen is brought back to the
        // front.
        assertEquals("Desk lamp", home.mDeviceStore.getSingleDevices().get(0).getName());
        backTo(lightInfo);
        assertEquals("Desk lamp", text(lightInfo, R.id.lightName));

        GroupInfoActivity groupInfo = open(list, GroupInfoActivity.class, "groupId", 1);
        click(groupInfo, R.id.changename);
        rename(next(groupInfo, ChangeNameActivity.class), "Upstairs");
        assertEquals("Upstairs", home.mDeviceStore.getGroups().get(0).getName());
        backTo(groupInfo);
        assertEquals("Upstairs", text(groupInfo, R.id.groupName));
    }

    @Test
    public void aNameOfOneCharacterOrWithSqlIsRefusedOnAddGroupAndRename() {
        click(home, R.id.home_light);
        home.addLightGroup("Hall", "Light");
        AddGroupActivity add = Robolectric.buildActivity(AddGroupActivity.class).setup().get();
        ChangeNameActivity rename = Robolectric.buildActivity(ChangeNameActivity.class, new Intent()
                .putExtra("ChangeNameType", "GROUP").putExtra("groupId", 1).putExtra("groupName", "Hall"))
                .setup().get();
        // Each case pairs an input with the message it must draw: one character gives the two-byte
        // minimum message, and an input with a quote and SQL words gives the SQL check message.
        String[][] cases = {
                {"a", add.getString(R.string.at_least_two_bytes)},
                {"a'; drop table x", add.getString(R.string.sql_verification)},
        };
        for (Activity screen : new Activity[] {add, rename}) {
            for (String[] c : cases) {
                ((EditText) screen.findViewById(R.id.inputname)).setText(c[0]);
                click(screen, R.id.done);
                // The input is the assertion's message, so a failure names the case that broke.
                assertEquals(c[0], c[1], dialogMessage());
                answer(true);
                // Answering the dialog leaves the screen open for another try.
                assertFalse(screen.isFinishing());
            }
        }
        // Neither refused name reached the store: there is still one group, and both the stored
        // group and home's device 1 keep the name "Hall".
        assertEquals(1, home.mDeviceStore.getGroups().size());
        assertEquals("Hall", home.mDeviceStore.getGroups().get(0).getName());
        assertEquals("Hall", home.getDevice(1).getName());
    }

    /** Types the new name, Done, YES. */
    private static void rename(ChangeNameActivity screen, String name) {
        ((EditText) screen.findViewById(R.id.inputname)).setText(name);
        click(screen, R.id.done);
        // Done asks for confirmation before anything is saved; only YES lets the screen finish.
        assertEquals(screen.getString(R.string.change_name), dialogMessage());
        answer(true);
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.name_changed_success), toast());
    }

    /** The screen opened with the intent that the device list builds for it. */
    private static <T extends Activity> T open(Activity from, Class<T> type, String idExtra, int id) {
        // CONTROLDEVICE "Light" is set whichever screen is opened, as for a light from the list.
        from.startActivity(new Intent(from, type).putExtra(idExtra, id).putExtra("CONTROLDEVICE", "Light"));
        return next(from, type);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The screen comes back to the front when the one opened above it closes. */
    private static void backTo(Activity screen) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnResume(screen);
        idle(0);
    }
}
