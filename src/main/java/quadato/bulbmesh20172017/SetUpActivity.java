/*
 * Runs the mesh setup screen, which opens the other setup screens, exports and imports the mesh
 * configuration as JSON, and associates a device from scanned code text. The mesh operations go
 * through the shared HomeActivity instance, used both as the DeviceController and through its
 * public fields. Exporting writes a timestamped file, hands it to ShareActivity and deletes it
 * when that activity returns. Importing reads a picked .json file, asks for confirmation, applies
 * it on a worker thread and then restores settings on the UI thread. While the screen is started
 * it receives BLE connection callbacks, which drive a progress dialog and a prompt to choose
 * another bridge.
 */
package quadato.bulbmesh20172017;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import quadato.bulbmesh20172017.entities.Setting;
import quadato.bulbmesh20172017.listeners.BLEConnStateListener;

import com.csr.mesh.MeshService;

import custom.view.CustomDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SetUpActivity extends Activity implements View.OnClickListener,BLEConnStateListener{

    private final String TAG = "SetUpActivity";
    private LinearLayout setup;
    private RelativeLayout qr_code, networkey, shareconfig, selectbridge, settings, database_manager, loadconfig;
    /**
     * Produces 14 digits down to the second, so export files made in different seconds get
     * different names; in the shown code only shareConfiguration uses it.
     */
    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
    private ImageView actionbarLeft;
    private TextView actionbarTitle;
    private ActionBar actionBar;
    /**
     * Request codes that onActivityResult uses to tell apart the file picker, scan and sharing
     * results.
     */
    private final static int FILE_SELECT_CODE = 1;
    private final static int SCANCODE_RESULT_CODE = 0;
    private final static int SHARING_RESULT_CODE = 2;
    /**
     * Holds the last exported file so it can be deleted once the sharing activity returns.
     */
    File tmpSharingFile = null;
    private String network_key = null;
    private TextView networkey_txt, show_network;
    Handler handler = new Handler();
    private DeviceController mController;
    /**
     * Hides the spinner and reports a connection failure; bleConnState removes any pending run of
     * it from handler when a connection state arrives.
     */
    Runnable connectionTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            hideProgress();
            Toast.makeText(SetUpActivity.this, getString(R.string.connection_failure), Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Shared by the network key dialog and showAlertDialog; confirmReplacingDatabase uses its own
     * local builder instead.
     */
    private CustomDialog.Builder ibuilder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        // Every controller call in this screen goes through this reference, so
        // HomeActivity.homeActivity must already be set when this screen is created.
        mController = HomeActivity.homeActivity;
        setActionBarLayout();
        initFindViewById();
    }

    private void initFindViewById() {
        setup = findViewById(R.id.setup);
        shareconfig = findViewById(R.id.shareconfig);
        networkey = findViewById(R.id.networkey);
        selectbridge = findViewById(R.id.selectbridge);
        settings = findViewById(R.id.settings);
        database_manager = findViewById(R.id.database_manager);
        qr_code = findViewById(R.id.qr_code);
        loadconfig = findViewById(R.id.loadconfig);
        networkey_txt = findViewById(R.id.networkey_txt);
        show_network = findViewById(R.id.show_network);
        shareconfig.setOnClickListener(this);
        networkey.setOnClickListener(this);
        selectbridge.setOnClickListener(this);
        settings.setOnClickListener(this);
        database_manager.setOnClickListener(this);
        qr_code.setOnClickListener(this);
        loadconfig.setOnClickListener(this);
        // A null key selects the "set" label, and any non-null value, even empty, selects the
        // "reset" label.
        network_key = mController.getNetworkKeyPhrase();
        Log.e(TAG, "----> onStart");
        networkey_txt.setText(getString(network_key != null ? R.string.reset_network_key : R.string.set_network_key));
        show_network.setText(getString(R.string.curr_network_key, network_key));
    }

    private void setActionBarLayout() {
        actionBar = this.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            // Inflating with a throwaway parent but without attaching lets the layout's own
            // parameters apply before it becomes the custom action bar view.
            View customNav = LayoutInflater.from(this).inflate(R.layout.actionbar_layout, new LinearLayout(SetUpActivity.this), false);
            customNav.setBackgroundResource(R.drawable.actionbar_bottom_color);
            actionbarLeft = customNav.findViewById(R.id.actionbar_left);
            actionbarTitle = customNav.findViewById(R.id.actionbar_title);
            actionbarLeft.setImageResource(R.mipmap.header_back);
            actionbarLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            actionbarTitle.setText(getString(R.string.t_setup));
            actionBar.setCustomView(customNav);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.shareconfig) {
            shareConfiguration();

        } else if (v.getId() == R.id.networkey) {
            // When a key already exists, the user must confirm before the key screen opens to
            // replace it; with no key, the screen opens directly.
            if (network_key != null && !"".equals(network_key)) {
                ibuilder = new CustomDialog.Builder(SetUpActivity.this);
                ibuilder.setTitle(R.string.tips);
                ibuilder.setMessage(R.string.reset_network_key_msg);
                ibuilder.setNegativeButton(R.string.capital_NO, null);
                ibuilder.setPositiveButton(R.string.capital_YES, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(SetUpActivity.this, NetWorkKeyActivity.class);
                        intent.putExtra("enter", true);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
                ibuilder.create().show();
            } else {
                Intent intent = new Intent(this, NetWorkKeyActivity.class);
                intent.putExtra("enter", true);
                startActivity(intent);
            }
        } else if (v.getId() == R.id.selectbridge) {
            Intent intent = new Intent(this, SelectBridgeActivity.class);
            intent.putExtra("enter", false);
            startActivity(intent);
        } else if (v.getId() == R.id.settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.database_manager) {
            Intent intent = new Intent(this, DeleteDatabaseActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.qr_code) {
            Intent intent = new Intent(this, QRScanActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.loadconfig) {
            // Asks any installed file browser for an openable file; the chooser's result returns
            // through FILE_SELECT_CODE.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("file/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                startActivityForResult(
                        Intent.createChooser(intent, getString(R.string.select_a_json_file)),
                        FILE_SELECT_CODE);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(
                        this,
                        getString(R.string.installation_file_manager),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here routes connection callbacks from the controller to this screen each
        // time it becomes visible.
        mController.setBLEConnStateListener(this);
    }

    private void shareConfiguration() {
        String fileName = "CSRmesh_" + df.format(new Date()) + ".json";
        String configuration = mController.getDataBaseAsJson();
        // A null result is treated as a failed write, and no sharing screen is opened.
        tmpSharingFile = Utils.writeToSDFile(fileName, configuration);
        if (tmpSharingFile == null)
            Utils.toastShort(this, getString(R.string.error_share_configuration));
        else {
            Intent intent = new Intent(this, ShareActivity.class);
            intent.putExtra("fileName", fileName);
            intent.putExtra("configuration", configuration);
            // The JSON text travels in the intent as well as in the written file.
            startActivityForResult(intent, SHARING_RESULT_CODE);
        }
    }

    private void confirmReplacingDatabase(final String json) {
        CustomDialog.Builder ibuilder = new CustomDialog.Builder(this);
        ibuilder.setMessage(getString(R.string.confirm_replacing_db)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The import runs off the UI thread, and its outcome is posted back with
                // runOnUiThread because the toast and the activity start must happen on the UI
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final boolean success = HomeActivity.homeActivity.mDeviceStore.setConfigurationFromJson(json);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.toastShort(SetUpActivity.this, success ? getString(R.string.import_config_complete) : getString(R.string.import_config_error));
                                // These are this activity's own private preferences, so "lastID"
                                // is read from SetUpActivity's store. When the key is absent,
                                // Setting.UNKNOWN_ID is used.
                                SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
                                int lastIdUsed = activityPrefs.getInt("lastID", Setting.UNKNOWN_ID);
                                // restoreSettings is evaluated first, so it runs whether or not
                                // the import succeeded; the key screen opens only when both
                                // succeed.
                                if (HomeActivity.homeActivity.restoreSettings(lastIdUsed) && success) {
                                    Intent intent = new Intent(SetUpActivity.this, NetWorkKeyActivity.class);
                                    intent.putExtra("enter", true);
                                    startActivity(intent);
                                }
                            }
                        });
                    }
                }).start();
                // The dialog closes at once, while the import may still be running.
                dialog.dismiss();
            }
        }).setNegativeButton(getString(R.string.no), null).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "--->onActivityResult");
        if (requestCode == SHARING_RESULT_CODE) {
            // The temporary export is removed whatever result code came back.
            if (tmpSharingFile != null)
                tmpSharingFile.delete();
        } else if (requestCode == FILE_SELECT_CODE) {
            try {
                // If the picker was cancelled, data is null, and the resulting exception lands in
                // the catch below, which shows the no-file-selected message.
                Uri uri = data.getData();
                // A content address names its file only through its display name; a file address
                // (no provider, so no cursor) names it in its path.
                Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                File file = new File(cursor != null && cursor.moveToFirst() ? cursor.getString(0) : uri.getPath());
                if (cursor != null)
                    cursor.close();
                // Only the name is checked, and the comparison ignores case; the file content is
                // not validated here.
                if (!Utils.getFileExtension(file).equalsIgnoreCase(".json")) {
                    Utils.toastShort(this, getString(R.string.invalid_file_extension));
                } else {
                    StringBuilder json = new StringBuilder();
                    BufferedReader br;
                    try {
                        br = new BufferedReader(new InputStreamReader(getContentResolver().openInputStream(uri)));
                        String line;
                        while ((line = br.readLine()) != null) {
                            // Line breaks are dropped, which JSON tolerates because they only
                            // separate tokens.
                            json.append(line);
                        }
                        br.close();
                    } catch (IOException e) {
                        Utils.toastShort(this, getString(R.string.error_opening_file));
                        return;
                    }
                    // Nothing changes until the user confirms in the dialog.
                    confirmReplacingDatabase(json.toString());
                }
            } catch (Exception e) {
                Utils.toastShort(this, getString(R.string.no_select_file));
                e.printStackTrace();
            }
        } else if (requestCode == SCANCODE_RESULT_CODE) {
            if (resultCode == RESULT_OK) {
                // The scan text is read from the "SCAN_RESULT" extra and handled only when
                // resultCode is RESULT_OK.
                String url = data.getStringExtra("SCAN_RESULT");
                long auth = 0;
                UUID uuid = null;
                // The scanned code carries the device UUID (32 hex digits) and its auth code (16 hex digits)
                Uri myUri = Uri.parse(url); 
				String uuidS = myUri.getQueryParameter("UUID"); 
				String ac = myUri.getQueryParameter("AC");
				Log.e(TAG,(ac != null ? ac.length() : 0)+"-->"+(uuidS != null ? uuidS.length() : 0));
				if(uuidS != null && ac != null && uuidS.matches("[0-9A-Fa-f]{32}") && ac.matches("[0-9A-Fa-f]{16}")){
					// Each 32-bit piece is parsed from 8 hex digits, because Long.parseLong on 16
					// hex digits overflows above 7FFFFFFFFFFFFFFF; e.g.
					// 00112233445566778899AABBCCDDEEFF gives msb 0x0011223344556677 and lsb
					// 0x8899AABBCCDDEEFF.
					long uuidMsb = (Long.parseLong(uuidS.substring(0, 8), 16) & 0xFFFFFFFFL) << 32 | (Long.parseLong(uuidS.substring(8, 16), 16) & 0xFFFFFFFFL);
					long uuidLsb = (Long.parseLong(uuidS.substring(16, 24), 16) & 0xFFFFFFFFL) << 32 | (Long.parseLong(uuidS.substring(24), 16) & 0xFFFFFFFFL);
					// The 16-digit AC is split the same way, into two 8-digit halves joined into
					// one 64-bit long.
					auth = (Long.parseLong(ac.substring(0, 8), 16) & 0xFFFFFFFFL) << 32 | (Long.parseLong(ac.substring(8), 16) & 0xFFFFFFFFL);
					uuid = new UUID(uuidMsb, uuidLsb);
				} else {
					// This is the fallback when the UUID or AC query parameters are absent or are
					// not hex digits of the right length. It requires "&UUID=" followed directly by "&AC=", and
					// letter case of the hex digits does not matter.
					Pattern p = Pattern
							.compile(
									"&UUID=([0-9A-F]{8})([0-9A-F]{8})([0-9A-F]{8})([0-9A-F]{8})&AC=([0-9A-F]{8})([0-9A-F]{8})",
									Pattern.CASE_INSENSITIVE);
					// find accepts the pattern anywhere in the text; groups 1 to 4 are the UUID
					// quarters and groups 5 and 6 are the AC halves.
					Matcher m = p.matcher(url);
					if (m.find()) {
						long uuidMsb = (Long.parseLong(m.group(1), 16) & 0xFFFFFFFFL) << 32 | (Long.parseLong(m.group(2), 16) & 0xFFFFFFFFL);
						long uuidLsb = (Long.parseLong(m.group(3), 16) & 0xFFFFFFFFL) << 32 | (Long.parseLong(m.group(4), 16) & 0xFFFFFFFFL);
						uuid = new UUID(uuidMsb, uuidLsb);
						auth = (Long.parseLong(m.group(5), 16) & 0xFFFFFFFFL) << 32 | (Long.parseLong(m.group(6), 16) & 0xFFFFFFFFL);
					}
				}
				// The transaction id returned for the association is kept on HomeActivity; a
				// failed parse or a missing mesh service leads only to the failure toast.
				if(uuid != null && HomeActivity.homeActivity.mService != null)
					HomeActivity.homeActivity.mAssociationTransactionId = HomeActivity.homeActivity.mService.associateDevice(MeshService.getDeviceHashFromUuid(uuid), auth, true);
				else
					Toast.makeText(this, getString(R.string.qr_to_uuid_fail), Toast.LENGTH_LONG).show();
            }
        }
    }
	@Override
    public void bleConnState(boolean state, String msg) {
        hideProgress();
        handler.removeCallbacks(connectionTimeoutRunnable);
        Utils.toastShort(this, msg);
        if (!state) {
            connectingTip();//弹出连接提示对话框
        }
    }

	@Override
	public void disConn(String msg){
		Log.e(TAG, msg);
		Utils.toastShort(SetUpActivity.this, msg);
		showProgress(getString(R.string.connecting_bridge));
	}
	
	@Override
	public void getBluetoothConn(boolean isBLEConn) {
		setup.setEnabled(isBLEConn);
	}

    /**
     * Created on first use and reused, so repeated shows update one dialog instead of stacking new
     * ones.
     */
    public ProgressDialog mProgress = null;

    public void hideProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }
    /**
     * It cannot be cancelled, so it stays until hideProgress is called.
     */
    public void showProgress(String message) {
        if (mProgress == null) {
            mProgress = new ProgressDialog(this);
            mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgress.setIndeterminate(false);
            mProgress.setCancelable(false);
        }
        mProgress.setMessage(message);
        mProgress.show();
    }
    /**
     * Offers to open SelectBridgeActivity with "enter" false when the connection drops; NO only
     * closes the prompt.
     */
    private void connectingTip() {
        showAlertDialog(getResources().getString(R.string.tips), getResources().getString(R.string.equipment_dropped_tip_msg)).
                setNegativeButton(R.string.capital_NO, null).setPositiveButton(R.string.capital_YES,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(SetUpActivity.this, SelectBridgeActivity.class);
                        intent.putExtra("enter", false);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Stores a builder with title and message in ibuilder and returns it; the caller adds buttons,
     * then creates and shows the dialog.
     */
    public CustomDialog.Builder showAlertDialog(String title, String msg) {
        ibuilder = new CustomDialog.Builder(SetUpActivity.this);
        ibuilder.setTitle(title);
        ibuilder.setMessage(msg);
        return ibuilder;
    }
}
