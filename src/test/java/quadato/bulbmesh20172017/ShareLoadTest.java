/*
 * Tests export and import of the app's database as JSON from the setup screen. For export,
 * SetUpActivity writes a .json file and starts ShareActivity for a result, passing the file's
 * name. ShareActivity puts an ACTION_SEND, carrying the text and a content Uri, into a chooser,
 * and the file is deleted once setup receives the result. For import, "load configuration" opens
 * an ACTION_GET_CONTENT chooser. The picked file or content Uri is checked for its extension,
 * confirmed in a dialog and read on a separate thread, which the test joins before checking the
 * store and the controller.
 */
package quadato.bulbmesh20172017;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import quadato.bulbmesh20172017.entities.Setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The database is shared as JSON through a share chooser, and a picked .json file loads it back.
 */
public class ShareLoadTest extends AppTest {

    @Test
    public void theConfigurationIsSharedAsJsonAndItsFileDeletedAfterwards() throws Exception {
        // The device associated here is stored as "Light 1", the name the JSON and the loaded
        // store must contain.
        associate(LIGHT, "Light");
        home.addLightGroup("Kitchen", "Light");
        SetUpActivity setup = setUp();

        click(setup, R.id.shareconfig);
        IntentForResult toShare = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(ShareActivity.class.getName(), toShare.intent.getComponent().getClassName());
        // The "fileName" extra is a name relative to getExternalFilesDir(null).
        File file = new File(home.getExternalFilesDir(null), toShare.intent.getStringExtra("fileName"));
        assertTrue(file.getName().endsWith(".json"));
        String written = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);

        // Robolectric does not start the requested activity, so ShareActivity is built by hand
        // from the intent setup sent.
        ShareActivity share = org.robolectric.Robolectric.buildActivity(ShareActivity.class, toShare.intent).setup().get();
        IntentForResult chooser = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The same text is in three places: the written file, EXTRA_TEXT, and what
        // getDataBaseAsJson returns now.
        assertEquals(written, text);
        assertEquals(home.getDataBaseAsJson(), text);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content Uri with a read grant lets the receiving app open the file; reading it through
        // the resolver shows it gives the file's bytes.
        assertEquals("content", stream.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = home.getContentResolver().openInputStream(stream)) {
            assertEquals(written, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Throws JSONException, and so fails the test, unless the text is a well-formed JSON
        // object.
        new JSONObject(text);
        assertTrue(text.contains("\"Light 1\"") && text.contains("\"Kitchen\""));

        // the chooser closes: ShareActivity hands its result back and the temporary file goes
        shadowOf(share).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        // The file outlives ShareActivity's finish; it goes only once setup gets the result, so
        // the deletion is setup's job.
        assertTrue(share.isFinishing());
        assertTrue(file.exists());
        // Robolectric does not route results between activities, so ShareActivity's result code
        // and intent are handed to setup by hand.
        shadowOf(setup).receiveResult(toShare.intent, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        assertFalse(file.exists());
    }

    @Test
    public void anExportedFileLoadsDevicesGroupsAndSettingsBack() throws Exception {
        associate(LIGHT, "Light");
        home.addLightGroup("Kitchen", "Light");
        home.setSecurity("Mesh2017", true);
        home.setInterval(2500);
        home.setRetryCount(7);
        // The export is written to the cache dir before the database is emptied, so the import can
        // only restore from this file.
        File file = file("config.json", home.getDataBaseAsJson());
        home.deleteDataBase();
        assertTrue(home.mDeviceStore.getSingleDevices().isEmpty());

        SetUpActivity setup = setUp();
        pick(setup, Uri.fromFile(file));
        assertEquals(home.getString(R.string.confirm_replacing_db), dialogMessage());
        answerYesAndWaitForImport();

        assertEquals(home.getString(R.string.import_config_complete), toast());
        assertEquals("Light 1", home.mDeviceStore.getSingleDevices().get(0).getName());
        assertEquals("Kitchen", home.mDeviceStore.getGroups().get(0).getName());
        Setting setting = home.mDeviceStore.getSetting(Setting.UNKNOWN_ID);
        assertEquals("Mesh2017", setting.getNetworkKey());
        assertEquals(2500, setting.getRetryInterval());
        assertEquals(7, setting.getRetryCount());
        assertEquals("Mesh2017", home.getNetworkKeyPhrase());
        // A successful import moves setup on to NetWorkKeyActivity.
        next(setup, NetWorkKeyActivity.class);
        // the controller knows the loaded devices again
        click(home, R.id.home_light);
        assertEquals(1, home.getDevices().size());
        assertEquals(1, home.getGroups().size());
    }

    @Test
    public void otherExtensionsAreRefusedAndBrokenJsonChangesNothing() throws Exception {
        home.addLightGroup("Kitchen", "Light");
        home.setSecurity("Mesh2017", true);
        String good = home.getDataBaseAsJson();
        SetUpActivity setup = setUp();

        // A .txt file is refused before any dialog opens: a toast, and no confirmation.
        pick(setup, Uri.fromFile(file("config.txt", good)));
        assertEquals(home.getString(R.string.invalid_file_extension), toast());
        assertNull(ShadowDialog.getLatestDialog());

        // Cutting the JSON in half makes it fail to parse on the import thread, and the stored
        // group and key are left as they were.
        pick(setup, Uri.fromFile(file("broken.json", good.substring(0, good.length() / 2))));
        answerYesAndWaitForImport();
        assertEquals(home.getString(R.string.import_config_error), toast());
        assertEquals("Kitchen", home.mDeviceStore.getGroups().get(0).getName());
        assertEquals("Mesh2017", home.mDeviceStore.getSetting(Setting.UNKNOWN_ID).getNetworkKey());
        // Drains every activity setup started: only the two pickers' choosers, so a failed import
        // never opens the key screen.
        for (Intent started; (started = shadowOf(setup).getNextStartedActivity()) != null; ) {
            assertEquals(Intent.ACTION_CHOOSER, started.getAction()); // only the file pickers, no key screen
        }
    }

    @Test
    public void aFileThePickerHandsOverAsContentLoads() {
        // A content Uri such as a document picker returns; the registered stream makes the
        // resolver hand back the JSON, and the confirmation shows this Uri is accepted.
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fpicked.json");
        shadowOf(home.getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream(home.getDataBaseAsJson().getBytes(StandardCharsets.UTF_8)));
        pick(setUp(), picked);
        assertEquals(home.getString(R.string.confirm_replacing_db), dialogMessage());
    }

    private SetUpActivity setUp() {
        click(home, R.id.home_setup);
        return next(home, SetUpActivity.class);
    }

    private File file(String name, String text) throws Exception {
        File file = new File(home.getCacheDir(), name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    /** Taps "load configuration" and picks this file's address in the chooser that opens. */
    private static void pick(SetUpActivity setup, Uri picked) {
        click(setup, R.id.loadconfig);
        // The chooser is started for a result; the test answers RESULT_OK with the picked Uri as
        // data, as a picker would.
        IntentForResult chooser = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent getContent = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        shadowOf(setup).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle(0);
    }

    /** Presses YES on the confirmation and waits for the import thread it starts. */
    private static void answerYesAndWaitForImport() throws InterruptedException {
        // The import runs on its own thread, which idling the main looper would not wait for.
        // Threads alive before the click are noted, and every thread that is new after it is
        // joined.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                // Each new thread gets up to 10 s. A hung import delays the test and does not
                // block it forever. Any other thread started in that window is joined too.
                thread.join(10000);
            }
        }
        // Lets the main looper run what was queued while the import ran, before the caller checks
        // toasts and the store.
        idle(0);
    }
}
