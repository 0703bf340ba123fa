/*
 * Shares the exported configuration as both message text and a file attachment through a chooser,
 * then finishes with RESULT_OK so the caller knows the sharing has ended. The file name and text
 * come from the starting intent's extras.
 */
package quadato.bulbmesh20172017;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Hands the exported configuration and its file on through a share chooser and returns once the chooser
 * closes, so the caller can delete its temporary file.
 */
public class ShareActivity extends Activity {

    private static final int SHARE_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated screen is already waiting for its chooser.
        if (savedInstanceState == null) {
            String fileName = getIntent().getStringExtra("fileName");
            String configuration = getIntent().getStringExtra("configuration");
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, fileName);
            send.putExtra(Intent.EXTRA_TEXT, configuration);
            // The file that Utils.writeToSDFile wrote, readable by the app that takes it.
            File file = new File(getExternalFilesDir(null), fileName);
            // FileProvider needs a provider declared with this exact authority, package name plus
            // ".fileprovider", or getUriForFile throws.
            send.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(Intent.createChooser(send, fileName), SHARE_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reports OK whatever the chooser returned, since the caller only needs to know it closed.
        setResult(RESULT_OK);
        finish();
    }

}
