/*
 * Tests how the device list handles its connection to the simulated bridge. The first test walks a
 * sequence: the list connects by itself within 500 ms, a second bridge takes over when the first
 * leaves, and with no bridge left a dialog offers bridge selection. The second test flips the
 * shadow adapter and sends the matching state-change broadcast itself, then checks that the list's
 * controls follow.
 */
package quadato.bulbmesh20172017;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.csr.mesh.MeshService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device list connects by itself, shows "connecting" while a lost link comes back, offers bridge
 * selection when no bridge answers, and follows Bluetooth being switched off and on.
 */
public class ConnectionTest extends AppTest {

    private static final String BRIDGE2 = "00:02:5B:00:00:02";

    /** True when the "connecting to the bridge" progress is shown. */
    private static boolean connecting(LightBulbActivity list) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog counts only when it is a progress dialog that is showing with the
        // connecting text, so a stale or different dialog reads as not connecting.
        return dialog instanceof ProgressDialog && dialog.isShowing()
                && list.getString(R.string.connecting_bridge).equals(shadowOf((ProgressDialog) dialog).getMessage().toString());
    }

    private static void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
        // The broadcast goes out after the adapter state changes, so a receiver that checks the
        // adapter sees the new state.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle(0);
    }

    @Test
    public void theListConnectsByItselfComesBackAfterALostLinkAndOffersABridgeWhenNoneAnswers() {
        home.setSecurity("Mesh2017", true);
        click(home, R.id.home_light);
        LightBulbActivity list = next(home, LightBulbActivity.class);
        assertTrue(connecting(list));
        idle(500);
        assertTrue(home.getConnected());
        assertFalse(connecting(list));

        // The second bridge comes into range before the first leaves, so the reconnection has a
        // bridge to go to.
        MeshService.putBridgeInRange(BRIDGE2);
        MeshService.takeBridgeOutOfRange(BRIDGE);
        // idle(0) shows that the loss is noticed at once, before any reconnection time passes.
        idle(0);
        assertFalse(home.getConnected());
        assertTrue(connecting(list));
        idle(500);
        assertTrue(home.getConnected());
        assertFalse(connecting(list));

        MeshService.takeBridgeOutOfRange(BRIDGE2);
        idle(500);
        assertFalse(home.getConnected());
        assertEquals(list.getString(R.string.equipment_dropped_tip_msg), dialogMessage());
        answer(true);
        SelectBridgeActivity select = next(list, SelectBridgeActivity.class);
        // The default of true makes a missing extra fail, so the extra must be present and false.
        assertFalse(select.getIntent().getBooleanExtra("enter", true));
    }

    @Test
    public void bluetoothSwitchedOffAndOnDisablesAndEnablesTheControls() {
        LightBulbActivity list = deviceList(R.id.home_light);
        assertTrue(home.getConnected());
        bluetooth(false);
        assertFalse(home.getConnected());
        assertFalse(list.findViewById(R.id.induvidual).isEnabled());
        assertFalse(list.findViewById(R.id.group).isEnabled());
        assertFalse(list.findViewById(R.id.viewpager).isEnabled());

        bluetooth(true);
        idle(500);
        assertTrue(home.getConnected());
        assertTrue(list.findViewById(R.id.induvidual).isEnabled());
        assertTrue(list.findViewById(R.id.group).isEnabled());
        assertTrue(list.findViewById(R.id.viewpager).isEnabled());
    }
}
