/*
 * Exercises the light control screen against a simulated light, reading the light's status replies
 * to see what the controls actually sent. The screen is opened by tapping the first light in the
 * list. open then puts a Replies wrapper in front of the list as home's device state listener, so
 * each reply is both kept for the test and still handled by the list. status clears the kept
 * reply, asks the light for its status, and returns the new reply. value reads one byte of that
 * reply as 0 to 255, and draw renders a view into a canvas whose drawing calls can be inspected.
 */
package quadato.bulbmesh20172017;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

import custom.view.HSVCircle;
import custom.view.SwitchButton;
import java.util.Locale;
import quadato.bulbmesh20172017.listeners.DeviceStateListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The light control screen, opened by tapping a light in the list, switches, dims and whitens the
 * simulated light (as its status replies show); a status reply moves the brightness bar and the wheel's
 * cursor. The wheel's colour pick reads drawn pixels, which needs native graphics: not tested (see report).
 */
public class LightControlTest extends AppTest {

    /** Keeps the last status reply and hands every call on to the device list, as the app does. */
    private static class Replies implements DeviceStateListener {
        /**
         * The list screen that would otherwise receive every call; forwarding to it keeps the
         * app's own reply handling running during the test.
         */
        final DeviceStateListener app;
        /**
         * Holds only the most recent device reply; status clears it before each request.
         */
        Bundle last;

        Replies(DeviceStateListener app) {
            this.app = app;
        }

        @Override
        public void deviceState(Bundle bundle) {
            last = bundle;
            app.deviceState(bundle);
        }

        @Override
        public void groupState(Bundle bundle) {
            app.groupState(bundle);
        }

        @Override
        public void deviceNotOnline(int message, int id, int requestId) {
            app.deviceNotOnline(message, id, requestId);
        }
    }

    private Replies replies;

    private Bundle status(int id) {
        // Clearing first means an earlier reply can never satisfy the check below: with no new
        // reply, last stays null and the test fails.
        replies.last = null;
        home.getLightStatus(id);
        idle(300);
        assertEquals(id, replies.last.getInt("DEVICEID"));
        return replies.last;
    }

    private static int value(Bundle reply, String key) {
        // Masking turns the signed byte into 0 to 255: a stored byte of -52 reads as 204.
        return reply.getByte(key) & 0xFF;
    }

    /** Draws the view as the screen would, into a recording canvas. */
    private static Canvas draw(View view) {
        // The bitmap has the view's own size, so the view must already have been laid out with a
        // width and height above zero.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return canvas;
    }

    /** A finger put down and lifted at this fraction of the bar's track. */
    private static void touch(SeekBar bar, float fraction) {
        // The point is measured inside the padding: with a width of 500, paddings of 20 and a
        // fraction of 0.8, x is 20 + 0.8 × 460 = 388.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            bar.dispatchTouchEvent(event);
            // Each event is recycled once it has been dispatched, since obtain hands out pooled
            // objects.
            event.recycle();
        }
        idle(0);
    }

    /** The first light of the list, opened by a tap, with its status replies kept. */
    private ControlLightActivity open() {
        LightBulbActivity list = deviceList(R.id.home_light);
        ListView devices = list.findViewById(R.id.induvidual_list);
        devices.performItemClick(row(devices, 0), 0, 0);
        ControlLightActivity control = next(list, ControlLightActivity.class);
        // The wrapper is installed only after the control screen is open and passes every call on
        // to the list.
        replies = new Replies(list);
        home.setDeviceStateListener(replies);
        return control;
    }

    @Test
    public void theControlsReachTheLightAndItsRepliesMoveTheBarAndCursor() {
        int light = associate(LIGHT, "Light");
        ControlLightActivity control = open();
        SwitchButton off = control.findViewById(R.id.switchof);
        SeekBar brightness = control.findViewById(R.id.brightChange);
        HSVCircle wheel = control.findViewById(R.id.hsvcircle);
        // The wheel is drawn once so that it has a canvas before any reply moves its cursor.
        draw(wheel);
        assertTrue("checked means off", off.isChecked());

        click(control, R.id.switchof);
        assertEquals(1, value(status(light), "POWERSTATE"));

        touch(brightness, 0.8f);
        // A touch at 80% of the track sends level 80 × 255 / 100 = 204.
        assertEquals(80 * 255 / 100, value(status(light), "LEVEL"));

        // set elsewhere to green at half level: the reply moves the bar and the wheel's cursor
        home.mService.setRgb(light, 0, 128, 0, 128);
        status(light);
        assertEquals(50, brightness.getProgress());
        ShadowCanvas.CirclePaintHistoryEvent cursor = shadowOf(draw(wheel)).getDrawnCircle(0);
        // Green sits at 120° on the wheel, at half the canvas size from the centre; cos is −0.5
        // and sin about 0.87, so the cursor lies left of and below the centre, within 2 px.
        double radius = wheel.getCanvasMin() / 2.0, green = Math.toRadians(120);
        assertEquals(wheel.getWidth() / 2 + radius * Math.cos(green), cursor.centerX, 2);
        assertEquals(wheel.getHeight() / 2 + radius * Math.sin(green), cursor.centerY, 2);

        click(control, R.id.switchbg);
        Bundle white = status(light);
        // Switching to white at the current 50% sends each channel at 50 × 255 / 100 = 127, with
        // integer division dropping the .5.
        assertEquals(50 * 255 / 100, value(white, "RED"));
        assertEquals(50 * 255 / 100, value(white, "GREEN"));
        assertEquals(50 * 255 / 100, value(white, "BLUE"));
        // A white level of 51 is 51 / 255 = 20% of full, hence progress 20.
        home.mService.setWhite(light, 51);
        status(light);
        assertEquals(20, brightness.getProgress());

        click(control, R.id.switchof);
        assertTrue(off.isChecked());
        assertEquals(0, value(status(light), "POWERSTATE"));
    }

    @Test
    public void aTouchOnTheWhiteWheelsMiddleSendsWhiteWhereNumbersTakeADecimalComma() {
        int light = associate(LIGHT, "Light");
        Locale locale = Locale.getDefault();
        // The German locale writes numbers with a decimal comma; the finally block restores the
        // previous default so later tests are not affected.
        Locale.setDefault(Locale.GERMANY);
        try {
            ControlLightActivity control = open();
            HSVCircle wheel = control.findViewById(R.id.hsvcircle);
            draw(wheel);
            // the recording canvas leaves the wheel's pixels blank: paint them as drawn at its white middle
            ((Bitmap) ReflectionHelpers.getField(wheel, "mCanvasBitmap")).eraseColor(Color.WHITE);
            click(control, R.id.switchbg);
            // The light is first set to green so that a white reply can be told apart from the
            // state before the touch.
            home.mService.setRgb(light, 0, 128, 0, 128);
            // The touch lands at the middle of the wheel's square canvas, on both axes.
            int middle = wheel.getCanvasMin() / 2;
            long now = SystemClock.uptimeMillis();
            wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, middle, middle, 0));
            Bundle white = status(light);
            // White means the three channels are equal; the test does not check their level.
            assertEquals(value(white, "RED"), value(white, "GREEN"));
            assertEquals(value(white, "GREEN"), value(white, "BLUE"));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
