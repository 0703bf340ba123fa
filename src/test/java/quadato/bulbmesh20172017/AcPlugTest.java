/*
 * Drives the socket screen end to end: it associates a simulated plug, opens it from the socket
 * list and taps its control, checking the on indicator around each status reply. leaveAndComeBack
 * pauses and resumes the same screen instance, so the test sees whether the state survives onPause
 * and onResume rather than a fresh screen.
 */
package quadato.bulbmesh20172017;

import android.view.View;
import android.widget.ListView;

import com.csr.mesh.PowerModelApi;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The plug screen, opened from the socket list, switches the plug; status replies show its state.
 */
public class AcPlugTest extends AppTest {

    @Test
    public void tappingThePlugSwitchesItAndStatusRepliesShowItsState() {
        int plug = associate(SOCKET, "Socket");
        LightBulbActivity list = deviceList(R.id.home_socket);
        ListView devices = list.findViewById(R.id.induvidual_list);
        devices.performItemClick(row(devices, 0), 0, 0);
        AcPlugActivity control = next(list, AcPlugActivity.class);
        View on = control.findViewById(R.id.ac_switch);
        assertEquals(View.GONE, on.getVisibility());

        click(control, R.id.ac_plug);
        // leaving the screen and coming back keeps what the tap showed
        leaveAndComeBack(control);
        assertEquals(View.VISIBLE, on.getVisibility());
        askState(plug);
        assertEquals("the plug reports on", View.VISIBLE, on.getVisibility());
        click(control, R.id.ac_plug);
        askState(plug);
        assertEquals("the plug reports off", View.GONE, on.getVisibility());

        // switched elsewhere: the next status reply shows it
        PowerModelApi.setState(plug, PowerModelApi.PowerState.ON, false);
        askState(plug);
        leaveAndComeBack(control);
        assertEquals(View.VISIBLE, on.getVisibility());
    }

    private static void leaveAndComeBack(AcPlugActivity control) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(control);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(control);
    }

    /**
     * Sends a status request through the home screen, then lets 300 ms of simulated time pass so
     * the reply lands before the next assertion.
     */
    private void askState(int id) {
        home.getLightStatus(id);
        idle(300);
    }
}
