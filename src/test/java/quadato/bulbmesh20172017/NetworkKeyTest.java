/*
 * Covers the network key screen: setting a first key, replacing a key, which resets every device,
 * keeping the same key, and refusing malformed keys or keys with SQL. enterKey types a key and
 * taps next. Each outcome is then told apart by the dialog message shown and by the key kept in
 * home and in the stored setting. The first test reaches the screen from a device button while no
 * key is set; the reset tests set a key through home.setSecurity first.
 */
package quadato.bulbmesh20172017;

import org.junit.Test;
import org.robolectric.Robolectric;

import quadato.bulbmesh20172017.entities.Setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A first network key is set and the app connects and goes on to adding devices; a new key resets
 * all devices first; an unchanged key only says so; the key rule and the SQL check refuse bad keys.
 */
public class NetworkKeyTest extends AppTest {

    private static void enterKey(NetWorkKeyActivity screen, String key) {
        // The key field is written directly through the screen's networkey field, not looked up by
        // id.
        screen.networkey.setText(key);
        click(screen, R.id.nextstep);
    }

    @Test
    public void aFirstKeyIsSetThenTheBridgeConnectsAndAddingDevicesOpens() {
        click(home, R.id.home_light);
        NetWorkKeyActivity screen = next(home, NetWorkKeyActivity.class);
        enterKey(screen, "Mesh2017");
        // With no key stored, the dialog for a first key is shown rather than the reset warning.
        assertEquals(screen.getString(R.string.to_change_again_network_key), dialogMessage());
        answer(true);
        // The wait lets the connection with the new key come up before it is checked.
        idle(500);

        assertEquals("Mesh2017", home.getNetworkKeyPhrase());
        assertEquals("Mesh2017", home.mDeviceStore.getSetting(Setting.UNKNOWN_ID).getNetworkKey());
        assertTrue(home.getConnected());
        // After a first key the screen opens the add device screen on top and finishes itself.
        next(screen, AddDeviceActivity.class);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aNewKeyResetsAllDevicesAndAnUnchangedKeyOnlySaysSo() {
        int light = associate(LIGHT, "Light");
        home.setSecurity("Mesh2017", true);
        click(home, R.id.home_setup);
        SetUpActivity setup = next(home, SetUpActivity.class);
        click(setup, R.id.networkey);
        // Opening the key screen from setup warns first that devices will be reset.
        assertEquals(setup.getString(R.string.reset_network_key_msg), dialogMessage());
        answer(true);
        NetWorkKeyActivity screen = next(setup, NetWorkKeyActivity.class);
        // The key screen shows the stored key.
        assertEquals("Mesh2017", screen.networkey.getText().toString());

        enterKey(screen, "Mesh2017");
        assertEquals(screen.getString(R.string.network_key_not_changed), dialogMessage());
        // Declining the unchanged key notice keeps the screen open, and the light stays
        // associated.
        answer(false);
        assertFalse(screen.isFinishing());
        assertEquals(light, home.getDevice(light).getDeviceId());

        enterKey(screen, "Mesh2018");
        // A different key brings up the reset warning again, and YES both resets the devices and
        // stores the new key.
        assertEquals(screen.getString(R.string.reset_network_key_msg), dialogMessage());
        answer(true);
        idle(500);
        assertEquals(screen.getString(R.string.device_reset_success), toast());
        assertTrue(screen.isFinishing());
        assertEquals("Mesh2018", home.mDeviceStore.getSetting(Setting.UNKNOWN_ID).getNetworkKey());
        assertNull(home.getDevice(light));
        // The reset clears the light from home and from the store.
        assertTrue(home.mDeviceStore.getSingleDevices().isEmpty());
        // the simulated light forgot its association: it can be associated again
        assertTrue(associate(LIGHT, "Light") > 0);
    }

    @Test
    public void keysBreakingTheRuleOrHoldingSqlAreRefused() {
        click(home, R.id.home_socket);
        NetWorkKeyActivity screen = next(home, NetWorkKeyActivity.class);
        String rule = screen.getString(R.string.network_key_rule);
        // Compared with the accepted "Mesh2017", these keys are shorter, all lowercase, all
        // uppercase, without digits, or padded with spaces.
        String[] refused = {"Mes17", "mesh2017", "MESH2017", "MeshMesh", " Mesh1 "};
        for (String key : refused) {
            enterKey(screen, key);
            assertEquals(key, rule, dialogMessage());
            answer(true);
        }
        // These keys have the accepted shape but carry a quote with a comment marker, or a space
        // and an SQL word, so the SQL check refuses them.
        enterKey(screen, "Mesh2017'--");
        assertEquals(screen.getString(R.string.sql_verification), dialogMessage());
        answer(true);
        enterKey(screen, "Mesh2017 drop");
        assertEquals(screen.getString(R.string.sql_verification), dialogMessage());
        answer(true);
        // No refused key was stored, and the screen is still open.
        assertNull(home.getNetworkKeyPhrase());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void theUnchangedKeyNoticeAfterACancelledChangeResetsNothing() {
        home.setSecurity("Mesh2017", true);
        NetWorkKeyActivity screen = Robolectric.buildActivity(NetWorkKeyActivity.class).setup().get();
        enterKey(screen, "Mesh2018");
        // NO to the reset warning cancels the change to "Mesh2018" before the old key is entered
        // again.
        answer(false);
        enterKey(screen, "Mesh2017");
        // Going back to the stored key after the cancel gives the unchanged key notice, not a
        // reset.
        assertEquals(screen.getString(R.string.network_key_not_changed), dialogMessage());
        answer(true);
        assertFalse(screen.isFinishing());
        assertEquals("Mesh2017", home.getNetworkKeyPhrase());
    }

    @Test
    public void anEmptyStoredKeyIsSetLikeAFirstKey() {
        // A stored key with no characters gets the first key dialog, not the reset warning.
        home.setSecurity("", true);
        NetWorkKeyActivity screen = Robolectric.buildActivity(NetWorkKeyActivity.class).setup().get();
        enterKey(screen, "Mesh2017");
        assertEquals(screen.getString(R.string.to_change_again_network_key), dialogMessage());
    }
}
