/*
 * Fills the store with a light, a group and a network key, then deletes the database through Setup
 * and the database manager, confirming in the dialog. Afterwards the store and the home screen's
 * own lists must both be empty, and choosing a kind must lead to the network key screen.
 */
package quadato.bulbmesh20172017;

import org.junit.Test;

import quadato.bulbmesh20172017.entities.Setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Deleting the database forgets every device, group and the network key.
 */
public class DeleteDatabaseTest extends AppTest {

    @Test
    public void deletingTheDatabaseForgetsDevicesGroupsAndKey() {
        associate(LIGHT, "Light");
        home.addLightGroup("Kitchen", "Light");
        home.setSecurity("Mesh2017", true);

        click(home, R.id.home_setup);
        SetUpActivity setup = next(home, SetUpActivity.class);
        click(setup, R.id.database_manager);
        DeleteDatabaseActivity manager = next(setup, DeleteDatabaseActivity.class);
        click(manager, R.id.delete);
        assertEquals(home.getString(R.string.delete_database_msg), dialogMessage());
        answer(true);

        assertEquals(home.getString(R.string.delete_database_success), toast());
        assertTrue(home.mDeviceStore.getSingleDevices().isEmpty());
        assertTrue(home.mDeviceStore.getGroups().isEmpty());
        // UNKNOWN_ID asks for whatever setting row is stored, and null means none is left.
        assertNull(home.mDeviceStore.getSetting(Setting.UNKNOWN_ID));
        assertNull(home.getNetworkKeyPhrase());
        // with no key the home screen asks for one again, and nothing is listed
        click(home, R.id.home_light);
        next(home, NetWorkKeyActivity.class);
        assertTrue(home.getDevices().isEmpty());
        assertTrue(home.getGroups().isEmpty());
    }
}
