/*
 * Builds the starting scene by hand, without AppTest. Bluetooth is enabled in the shadow adapter,
 * one bridge and two unassociated devices are put in the simulated mesh, and HomeActivity is
 * created and taken through setup. The run then prints the title and the text of every visible
 * TextView under the content view, depth first, so it shows what the home screen displays; it
 * asserts nothing.
 */
package quadato.bulbmesh20172017;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.csr.mesh.MeshService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start, the host's part only: Bluetooth on, one simulated bridge, light and socket in
 * range, then HomeActivity, and what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Enabled first: MeshService.connectBridge finds a bridge only while the default adapter
        // is enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MeshService.putBridgeInRange("00:02:5B:00:00:01");
        MeshService.putDeviceInRange(UUID.fromString("00000000-0000-4000-8000-000000000001"), "Light");
        MeshService.putDeviceInRange(UUID.fromString("00000000-0000-4000-8000-000000000002"), "Socket");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        System.out.println("[" + home.getTitle() + "]");
        print(home.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // A hidden or gone view is skipped with everything under it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView is tested before ViewGroup, so buttons, being TextViews, print their labels.
        if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
