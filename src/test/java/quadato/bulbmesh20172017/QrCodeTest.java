/*
 * Covers adding a device by QR code. The first test goes through the real scanner screen with a
 * rendered camera frame. The second feeds scanned text straight back to the QR screen. Each scan
 * starts from the QR screen's add button and a confirmed dialog, which starts the scanner for a
 * result. The scanner's result is then handed back to the QR screen, which either associates the
 * device named by the code's UUID and AC values or shows the qr_to_uuid_fail toast. Devices are
 * put in range on the simulated mesh and home is connected before the QR screen opens.
 */
package quadato.bulbmesh20172017;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.ListView;
import android.widget.TextView;

import com.csr.mesh.MeshService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.UUID;

import quadato.bulbmesh20172017.entities.SingleDevice;
import quadato.bulbmesh20172017.zxing.activity.CaptureActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A scanned QR code carrying UUID and AC associates that device; other codes say they could not be read.
 */
public class QrCodeTest extends AppTest {

    /**
     * Sixteen hex characters, used as the AC value in every code that should be read.
     */
    private static final String AC = "0123456789ABCDEF";

    @Test
    public void aScannedCodeAssociatesTheDeviceItNames() throws Exception {
        MeshService.putDeviceInRange(LIGHT, "Light");
        home.bleConnStyle(true, null);
        idle(500);
        QRScanActivity qr = qrScreen();

        IntentForResult scan = startScan(qr);
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The camera permission is granted before the scanner screen is set up.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // The preview size must match the 320 by 240 frame passed below, since the frame's bytes
        // are read with these dimensions.
        parameters.setPreviewSize(320, 240);
        camera.setParameters(parameters);
        // The frame carries the code as pixels, so the scanner must decode it to get the text.
        capture.onPreviewFrame(frame("https://example.com/mesh?UUID=" + hex(LIGHT) + "&AC=" + AC, 320, 240), camera);
        camera.release();

        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        Intent result = shadowOf(capture).getResultIntent();
        // The scanner's result code and intent are handed back to the QR screen as if the scanner
        // had returned.
        shadowOf(qr).receiveResult(scan.intent, shadowOf(capture).getResultCode(), result);
        // The wait lets the association finish before the store is checked.
        idle(2000);

        assertEquals(1, home.mDeviceStore.getSingleDevices().size());
        ListView devices = deviceList(R.id.home_light).findViewById(R.id.induvidual_list);
        assertEquals("Light 1", ((TextView) row(devices, 0).findViewById(R.id.lightname)).getText().toString());
    }

    @Test
    public void bothCodeFormsAssociateAndCodesWithoutThemAreNotRead() {
        MeshService.putDeviceInRange(LIGHT, "Light");
        MeshService.putDeviceInRange(LIGHT2, "Light");
        home.bleConnStyle(true, null);
        idle(500);
        QRScanActivity qr = qrScreen();

        // The first form is a link with a lowercase UUID, the second is CSRmesh& followed by the
        // same fields; both must associate.
        scanned(qr, "https://example.com/mesh?UUID=" + hex(LIGHT).toLowerCase() + "&AC=" + AC);
        scanned(qr, "CSRmesh&UUID=" + hex(LIGHT2) + "&AC=" + AC);
        idle(2000);
        assertEquals(2, home.mDeviceStore.getSingleDevices().size());
        for (SingleDevice device : home.mDeviceStore.getSingleDevices()) {
            assertEquals("Light", device.deviceType);
        }

        MeshService.putDeviceInRange(SOCKET, "Socket");
        String[] unreadable = {
                "hello world",
                "https://example.com/mesh?UUID=" + hex(SOCKET) + "&AC=0123", // AC too short
                "CSRmesh&UUID=" + hex(SOCKET).substring(1) + "&AC=" + AC,     // UUID too short
                "WIFI:S:home;T:WPA;P:secret;;",                                 // a code of another kind
        };
        for (String code : unreadable) {
            int shown = ShadowToast.shownToastCount();
            scanned(qr, code);
            // Each unreadable code must show exactly one new toast, the qr_to_uuid_fail text.
            assertEquals(code, shown + 1, ShadowToast.shownToastCount());
            assertEquals(code, home.getString(R.string.qr_to_uuid_fail), toast());
        }
        idle(2000);
        // None of the unreadable codes associated the socket, so the count stays at the two
        // lights.
        assertEquals(2, home.mDeviceStore.getSingleDevices().size());
    }

    private QRScanActivity qrScreen() {
        click(home, R.id.home_setup);
        SetUpActivity setup = next(home, SetUpActivity.class);
        click(setup, R.id.qr_code);
        return next(setup, QRScanActivity.class);
    }

    /** Taps "add" and confirms: the scanner is started for a result. */
    private static IntentForResult startScan(QRScanActivity qr) {
        click(qr, R.id.add);
        assertEquals(qr.getString(R.string.qr_scan_code), dialogMessage());
        answer(true);
        return shadowOf(qr).getNextStartedActivityForResult();
    }

    /** The scanner returns this text. */
    private static void scanned(QRScanActivity qr, String text) {
        IntentForResult scan = startScan(qr);
        // The text is returned under the "result" extra with RESULT_OK, without the scanner screen
        // running.
        shadowOf(qr).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", text));
        idle(0);
    }

    private static String hex(UUID uuid) {
        // The UUID's 36-character string form without its four dashes, in uppercase: 32 hex
        // characters.
        return uuid.toString().replace("-", "").toUpperCase();
    }

    /** The code as an NV21 camera frame: black modules Y = 0, white Y = 255, neutral chroma. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        // NV21 keeps a full luma plane followed by a chroma plane of half its size: 320 × 240
        // gives 76800 + 38400 = 115200 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // Filling everything with 128 leaves the chroma bytes neutral; the loop below overwrites
        // only the luma plane.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The writer's true marks a black module, so it becomes luma 0; every other pixel
                // becomes 255.
                nv21[y * width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        return nv21;
    }
}
