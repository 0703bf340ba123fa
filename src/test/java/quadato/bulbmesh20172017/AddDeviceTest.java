/*
 * Exercises adding devices from the light list. Two lights and a socket are put in range; the add
 * screen must offer only the two lights, and Select all then Done must associate them one at a
 * time behind a progress dialog. The checks at 700, 1700 and 3000 ms after Done show that one
 * light is stored while the second is still going, and that the screen closes only when both are
 * done.
 */
package quadato.bulbmesh20172017;

import android.app.ProgressDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.csr.mesh.MeshService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device list's add button lists the lights in range, Select all and Done associate them one
 * after another, the screen closes and the list shows them with names.
 */
public class AddDeviceTest extends AppTest {

    @Test
    public void selectedLightsInRangeAreAssociatedOneAfterAnotherAndListed() {
        MeshService.putDeviceInRange(LIGHT, "Light");
        MeshService.putDeviceInRange(SOCKET, "Socket");
        MeshService.putDeviceInRange(LIGHT2, "Light");
        home.setSecurity("Mesh2017", true);
        click(home, R.id.home_light);
        // Built by hand instead of with next(), so the ActivityController is kept and the list can
        // be paused and resumed later.
        ActivityController<LightBulbActivity> list =
                Robolectric.buildActivity(LightBulbActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        idle(500);

        list.get().getActionBar().getCustomView().findViewById(R.id.actionbar_right).performClick();
        AddDeviceActivity add = next(list.get(), AddDeviceActivity.class);
        idle(1500);
        ListView found = add.findViewById(R.id.devices);
        assertEquals("the socket in range is not offered for lights", 2, found.getAdapter().getCount());
        assertEquals(text(LIGHT), ((TextView) row(found, 0).findViewById(R.id.bridgename)).getText().toString());
        assertEquals(text(LIGHT2), ((TextView) row(found, 1).findViewById(R.id.bridgename)).getText().toString());

        click(add, R.id.selectall);
        click(add, R.id.done);
        idle(700);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue("progress shown while associating", progress.getProgress() > 0);
        idle(1000);
        // At 1700 ms of simulated time one light is stored and the add screen is still open, so
        // association runs in sequence.
        assertEquals("the first is associated, the second still going", 1, home.mDeviceStore.getSingleDevices().size());
        assertFalse(add.isFinishing());
        idle(1300);
        assertEquals(2, home.mDeviceStore.getSingleDevices().size());
        assertTrue(add.isFinishing());
        assertFalse(progress.isShowing());

        // The rows are read after the list screen is paused and resumed, as happens when the user
        // comes back from the add screen.
        list.pause().resume();
        ListView devices = list.get().findViewById(R.id.induvidual_list);
        assertEquals(2, devices.getAdapter().getCount());
        // Names are the kind plus a running number in order of association.
        assertEquals("Light 1", ((TextView) row(devices, 0).findViewById(R.id.lightname)).getText().toString());
        assertEquals("Light 2", ((TextView) row(devices, 1).findViewById(R.id.lightname)).getText().toString());
    }

    private static String text(UUID uuid) {
        // Builds the expected row text from the upper-cased UUID, a line break and the kind; for
        // LIGHT this is 00000000-0000-4000-8000-000000000001, then a new line and Light.
        return uuid.toString().toUpperCase() + "\nLight";
    }

    @Test
    public void devicesOfAnotherKindInRangeAreNotListed() {
        MeshService.putDeviceInRange(SOCKET, "Socket");
        LightBulbActivity list = deviceList(R.id.home_light);
        list.getActionBar().getCustomView().findViewById(R.id.actionbar_right).performClick();
        AddDeviceActivity add = next(list, AddDeviceActivity.class);
        idle(1500);
        assertEquals(0, ((ListView) add.findViewById(R.id.devices)).getAdapter().getCount());
    }
}
