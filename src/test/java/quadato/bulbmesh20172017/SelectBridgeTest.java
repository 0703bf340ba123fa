/*
 * Drives the path from the home screen through the network key screen to bridge selection. With
 * the usual bridge out of range, the automatic connection fails and its dialog is answered. A
 * simulated LE scan then reports two advertisers, and only the one whose record has bytes set at
 * offsets 5 and 6 is listed. The test picks it, connects, waits for the add-device screen, and
 * then removes that bridge to check that the loss reaches the screen in front.
 */
package quadato.bulbmesh20172017;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.csr.mesh.MeshService;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * When the network key flow finds no bridge, the user picks one from a Bluetooth LE scan that lists
 * only mesh bridges; it is connected and adding devices opens.
 */
public class SelectBridgeTest extends AppTest {

    /**
     * Advertised with the mesh record and also put in range of the simulated mesh, so connecting
     * to it can succeed.
     */
    private static final String MESH_BRIDGE = "00:02:5B:00:00:02";
    /**
     * Only advertised, never put in mesh range, with an all-zero record.
     */
    private static final String OTHER = "11:22:33:44:55:66";

    /** An LE device advertising this record, seen by the running scan. */
    private static void advertise(String address, String name, int rssi, byte[] record) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setName(name);
        // The shadow adapter holds the one running LE scan callback, so the result reaches the
        // selection screen as a real scan result would.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, rssi, record);
        idle(0);
    }

    @Test
    public void onlyMeshBridgesAreListedAndThePickedOneIsConnected() {
        // BRIDGE comes from AppTest; taking it away makes the automatic connection after the key
        // is entered fail.
        MeshService.takeBridgeOutOfRange(BRIDGE);
        click(home, R.id.home_light);
        NetWorkKeyActivity key = next(home, NetWorkKeyActivity.class);
        key.networkey.setText("Mesh2017");
        click(key, R.id.nextstep);
        answer(true);
        idle(500);
        assertEquals(key.getString(R.string.auto_connecting_fail_msg), dialogMessage());
        answer(true);
        SelectBridgeActivity select = next(key, SelectBridgeActivity.class);
        // The selection screen is opened with "enter" true, which the default of false would not
        // satisfy.
        assertTrue(select.getIntent().getBooleanExtra("enter", false));

        // BRIDGE comes first, so a connection to "any bridge" would not reach the picked one
        MeshService.putBridgeInRange(BRIDGE);
        MeshService.putBridgeInRange(MESH_BRIDGE);
        byte[] mesh = new byte[31];
        mesh[5] = (byte) 0xF1;
        mesh[6] = (byte) 0xFE;
        advertise(OTHER, "Headset", -40, new byte[31]);
        advertise(MESH_BRIDGE, "Bridge", -60, mesh);

        ListView bridges = select.findViewById(R.id.bridges);
        // One row only: the headset is refused although its signal (-40) is stronger than the
        // bridge's (-60).
        assertEquals(1, bridges.getAdapter().getCount());
        assertEquals("Bridge", ((TextView) row(bridges, 0).findViewById(R.id.bridgename)).getText().toString());
        bridges.performItemClick(row(bridges, 0), 0, 0);
        click(select, R.id.done);
        idle(500);
        assertTrue(home.getConnected());
        // After 500 ms the link is up but the screen stays; it moves to AddDeviceActivity only
        // after the further 2000 ms.
        assertFalse(select.isFinishing());
        idle(2000);
        AddDeviceActivity add = next(select, AddDeviceActivity.class);
        assertTrue(select.isFinishing());
        // The finished selection screen is torn down, so only AddDeviceActivity is alive when the
        // bridge drops.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(select);

        // the link is to the picked bridge: losing it drops the connection, and the screen in front hears it
        MeshService.takeBridgeOutOfRange(MESH_BRIDGE);
        idle(0);
        assertFalse(home.getConnected());
        assertEquals(add.getString(R.string.bridge_disconnected), toast());
    }
}
