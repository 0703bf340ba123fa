/*
 * Base for the app tests under Robolectric: before each test it resets the simulated mesh, turns
 * Bluetooth on, puts one bridge in range and creates the home screen, which tests reach through
 * home. Time moves only when a test calls idle, so every helper that starts mesh traffic idles
 * afterwards. The other helpers follow screens, rows and dialogs as a user would, and associate
 * and deviceList build the usual starting state.
 */
package quadato.bulbmesh20172017;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.csr.mesh.MeshService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user does: Bluetooth on, a simulated bridge in range, HomeActivity created first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final String BRIDGE = "00:02:5B:00:00:01";
    static final UUID LIGHT = UUID.fromString("00000000-0000-4000-8000-000000000001");
    static final UUID LIGHT2 = UUID.fromString("00000000-0000-4000-8000-000000000002");
    static final UUID SOCKET = UUID.fromString("00000000-0000-4000-8000-000000000003");

    protected HomeActivity home;

    @Before
    public void startApp() {
        // The simulation is reached through static calls and so outlives a single test; clearing
        // it first keeps devices from an earlier test out of range.
        MeshService.clearSimulation();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MeshService.putBridgeInRange(BRIDGE);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Lets the simulated radio and the screens' timers run. */
    static void idle(long ms) {
        // Runs everything on the main looper that falls due within ms of simulated time; idle(0)
        // runs only the work already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The screen that this one started last, created and shown. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getLocalClassName(), intent);
        // Fails unless the started screen is exactly this class, compared by name.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // idle(0) lets work posted by the click run before the test looks at the result.
        idle(0);
    }

    /** A row of a list as it is drawn on a 480 x 800 screen. */
    static View row(android.widget.ListView list, int position) {
        // The list creates no child views without a measure and layout pass; getChildAt counts
        // from the first visible row, hence the offset.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The message of the dialog on top. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
    }

    /** Presses the dialog's positive (true) or negative (false) button. */
    static void answer(boolean positive) {
        View button = ShadowDialog.getLatestDialog().findViewById(positive ? R.id.dialog_positive : R.id.dialog_negative);
        button.performClick();
        idle(0);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Chooses a kind on the home screen with a network key set, connected to the bridge. */
    LightBulbActivity deviceList(int kindId) {
        home.setSecurity("Mesh2017", true);
        click(home, kindId);
        LightBulbActivity list = next(home, LightBulbActivity.class);
        // The 500 ms lets the list finish connecting to the bridge by itself.
        idle(500);
        return list;
    }

    /** A device of this kind in range, associated through the controller; returns its mesh id. */
    int associate(UUID uuid, String kind) {
        MeshService.putDeviceInRange(uuid, kind);
        // Association goes over the bridge, so the home screen connects first when it isn't
        // connected yet.
        if (!home.getConnected()) {
            home.bleConnStyle(true, null);
            idle(500);
        }
        home.associateDevice(MeshService.getDeviceHashFromUuid(uuid), null);
        // 2000 ms covers a whole association in the simulation.
        idle(2000);
        // The new device is taken to be the one with the highest id, so this relies on ids growing
        // with each association; it returns 0 when nothing was stored.
        int id = 0;
        for (quadato.bulbmesh20172017.entities.Device device : home.mDeviceStore.getSingleDevices()) {
            id = Math.max(id, device.getDeviceId());
        }
        return id;
    }
}
