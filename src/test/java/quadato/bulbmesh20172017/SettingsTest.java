/*
 * Opens the settings screen from setup and saves each value, either by typing in a field and
 * pressing its save button or by tapping an option. Each action's dialog text is read and checked,
 * and so is what the device store holds afterwards. The first test reopens the screen to check
 * that the fields, and the white text of the chosen options, come back from storage. The second
 * tries the edges of each range and shows that refused input leaves the last stored value in
 * place. The private helpers do the typing and tapping, and they close each dialog so that the
 * next action starts clean.
 */
package quadato.bulbmesh20172017;

import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import quadato.bulbmesh20172017.entities.Setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * Host id, retry interval, retry count, auto-connect and listening mode are stored and shown again.
 */
public class SettingsTest extends AppTest {

    @Test
    public void eachSettingIsStoredAndShownAgainWhenTheScreenOpensAnew() {
        click(home, R.id.home_setup);
        SetUpActivity setup = next(home, SetUpActivity.class);
        click(setup, R.id.settings);
        SettingsActivity settings = next(setup, SettingsActivity.class);

        // The host id is read as hex: "1a3" is stored as 0x1A3 (419) and shown again in upper
        // case.
        assertEquals(home.getString(R.string.host_id_msg_success), save(settings, R.id.host_id, "1a3", R.id.save_host));
        assertEquals(home.getString(R.string.retry_interval_save_success),
                save(settings, R.id.retry_interval, "2500", R.id.save_interval));
        assertEquals(home.getString(R.string.retry_count_save_success), save(settings, R.id.retry_count, "7", R.id.save_count));
        // Tapping auto_two stores 2 concurrent connections, and mode_scan_notification stores
        // listening mode 1, as the checks below show.
        assertEquals(home.getString(R.string.autoconnect_successful_msg), tap(settings, R.id.auto_two));
        assertEquals(home.getString(R.string.listening_mode_successful_msg), tap(settings, R.id.mode_scan_notification));

        // All these settings live in the one record under Setting.UNKNOWN_ID.
        Setting stored = home.mDeviceStore.getSetting(Setting.UNKNOWN_ID);
        assertEquals(0x1A3, stored.getHostControllerID());
        assertEquals(2500, stored.getRetryInterval());
        assertEquals(7, stored.getRetryCount());
        assertEquals(2, stored.getConcurrentConnections());
        assertEquals(1, stored.getListeningMode());

        // Finishing and reopening gives a new activity, so the values shown can only come from the
        // store, not from the old views.
        settings.finish();
        click(setup, R.id.settings);
        settings = next(setup, SettingsActivity.class);
        assertEquals("1A3", text(settings, R.id.host_id));
        assertEquals("2500", text(settings, R.id.retry_interval));
        assertEquals("7", text(settings, R.id.retry_count));
        // The chosen option of each group is drawn in white and the other two in another colour.
        assertEquals(Color.WHITE, color(settings, R.id.auto_two));
        assertNotEquals(Color.WHITE, color(settings, R.id.auto_one));
        assertNotEquals(Color.WHITE, color(settings, R.id.auto_manual));
        assertEquals(Color.WHITE, color(settings, R.id.mode_scan_notification));
        assertNotEquals(Color.WHITE, color(settings, R.id.mode_scan));
        assertNotEquals(Color.WHITE, color(settings, R.id.mode_notification));
    }

    @Test
    public void valuesOutsideTheirRangesAreRefusedAndLeaveTheStoredOnes() {
        click(home, R.id.home_setup);
        SetUpActivity setup = next(home, SetUpActivity.class);
        click(setup, R.id.settings);
        SettingsActivity settings = next(setup, SettingsActivity.class);
        // the bounds are taken
        assertEquals(home.getString(R.string.host_id_msg_success), save(settings, R.id.host_id, "ffff", R.id.save_host));
        assertEquals(home.getString(R.string.retry_interval_save_success),
                save(settings, R.id.retry_interval, "1000000", R.id.save_interval));
        assertEquals(home.getString(R.string.retry_count_save_success), save(settings, R.id.retry_count, "100", R.id.save_count));

        String hostRule = home.getString(R.string.host_id_msg_rule);
        // Refused hosts: "12G" is not hex, "" is empty, and "12345" has five digits, which is
        // above 0xFFFF.
        for (String host : new String[]{"12G", "", "12345"}) {
            // The input is the assertion message, so a failure names the value that was let
            // through.
            assertEquals(host, hostRule, save(settings, R.id.host_id, host, R.id.save_host));
        }
        String intervalRule = home.getString(R.string.retry_interval_rule);
        // Refused intervals: -1 is below the range, 1000001 is one above it, and "abc" is not a
        // number.
        for (String interval : new String[]{"-1", "1000001", "abc"}) {
            assertEquals(interval, intervalRule, save(settings, R.id.retry_interval, interval, R.id.save_interval));
        }
        String countRule = home.getString(R.string.retry_count_rule);
        // Refused counts: 101 is one above the bound and -1 is below zero.
        for (String count : new String[]{"101", "-1"}) {
            assertEquals(count, countRule, save(settings, R.id.retry_count, count, R.id.save_count));
        }

        // The values from the bound saves survive every refused attempt above.
        Setting stored = home.mDeviceStore.getSetting(Setting.UNKNOWN_ID);
        assertEquals(0xFFFF, stored.getHostControllerID());
        assertEquals(1000000, stored.getRetryInterval());
        assertEquals(100, stored.getRetryCount());
    }

    /** Types the text, taps save, and returns the message shown, closing it. */
    private static String save(SettingsActivity settings, int fieldId, String text, int saveId) {
        ((EditText) settings.findViewById(fieldId)).setText(text);
        return tap(settings, saveId);
    }

    /**
     * Clicks the control, reads the dialog it opened and closes it, so that no dialog is left open
     * for the next action.
     */
    private static String tap(SettingsActivity settings, int id) {
        click(settings, id);
        String message = dialogMessage();
        answer(false); // the only button, YES
        return message;
    }

    private static String text(SettingsActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /**
     * The text colour shows which option of a group is chosen.
     */
    private static int color(SettingsActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getCurrentTextColor();
    }
}
