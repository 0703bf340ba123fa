/*
 * Scans for unassociated mesh devices, lists only those whose advertised name matches the
 * controller's device type, and associates the ones the user selects one at a time. Discovery
 * callbacks feed two stages. newUuid records every UUID seen, and newAppearance moves matching
 * records into the visible list and caches their appearance by uuidHash. A self-repeating check
 * every 10 s drops stale entries from that list. Pressing done starts a chain in which each
 * deviceAssociated callback starts the next queued device until the queue is empty and the screen
 * closes. Connection loss handling mirrors the plug screen: a spinner, a 20 s timeout and a bridge
 * selection prompt.
 */
package quadato.bulbmesh20172017;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import quadato.bulbmesh20172017.adapter.DevicesAdapter;
import quadato.bulbmesh20172017.entities.AddDeviceScanInfo;
import quadato.bulbmesh20172017.entities.Appearance;
import quadato.bulbmesh20172017.listeners.AssociationListener;
import quadato.bulbmesh20172017.listeners.AssociationStartedListener;
import quadato.bulbmesh20172017.listeners.BLEConnStateListener;

import custom.view.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

/**
 * 添加设备Activity
 */
public class AddDeviceActivity extends Activity implements AssociationListener, AssociationStartedListener, BLEConnStateListener {
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is alive.
     */
    public static AddDeviceActivity addDeviceActivity;
    private static String TAG = "AddDeviceActivity";

    /**
     * Every device reported by newUuid, whether or not its type matches. done reads selections
     * from here, relying on the list entries being these same objects.
     */
    private ArrayList<AddDeviceScanInfo> mScannedDevices = new ArrayList<>();

    /**
     * The subset shown in the list: devices whose appearance name matched the controller's device
     * type.
     */
    private ArrayList<AddDeviceScanInfo> newDevices = new ArrayList<>();
    /**
     * Appearance cache keyed by uuidHash, so a device whose appearance arrived first gets it when
     * its UUID is reported later.
     */
    private HashMap<Integer, Appearance> mAppearances = new HashMap<>();
    /**
     * Queue of selected devices still waiting to be associated. Index 0 is the next one started.
     */
    private ArrayList<AddDeviceScanInfo> chooseDevices = new ArrayList<>();

    private ActionBar actionBar;
    private TextView actionbarTitle, selectall, done;
    private ListView deviceListView;
    private DevicesAdapter devicesAdapter;
    private DeviceController mController;

    private ProgressDialog mProgress = null;
    private ProgressDialog mScanProgress = null;
    Handler handler = new Handler();
    /**
     * 10 s between stale entry sweeps of the visible list.
     */
    private static final int CHECKING_SCAN_INFO_TIME_MS = 10000;
    private Runnable checkScanInfoRunnable = new Runnable() {

        @Override
        public void run() {
            // Removes entries whose scan info is no longer valid, refreshes the list, then reposts
            // itself on the mesh handler, so it repeats until stopCheckingScanInfo removes it.
            Iterator<AddDeviceScanInfo> iterator = newDevices.iterator();
            while (iterator.hasNext()) {
                AddDeviceScanInfo currentDevice = iterator.next();
                if (!currentDevice.isInfoValid()) {
                    iterator.remove();
                }
            }
            devicesAdapter.notifyDataSetChanged(newDevices);
            HomeActivity.homeActivity.getMeshHandler().postDelayed(checkScanInfoRunnable, CHECKING_SCAN_INFO_TIME_MS);
        }
    };

    /**
     * If no matching device shows up within 20 s of onCreate, the scan spinner closes with a scan
     * complete toast. Finding a match or pressing done cancels this earlier.
     */
    Runnable scanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(AddDeviceActivity.this, getString(R.string.device_scan_complete), Toast.LENGTH_SHORT).show();
            hideScanProgress();
        }
    };
    /**
     * Reconnect timeout posted by disConn and cancelled by bleConnState or when the activity is destroyed.
     */
    Runnable connectionTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            hideProgress();
            Toast.makeText(AddDeviceActivity.this, getString(R.string.connection_failure), Toast.LENGTH_SHORT).show();
        }
    };
    private CustomDialog.Builder ibuilder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adddevice);
        mController = HomeActivity.homeActivity;
        addDeviceActivity = this;
        setActionBarLayout();
        initFindViewById();
        showDeviceProgress(getString(R.string.scan_device));
        handler.postDelayed(scanTimeoutRunnable, 20 * 1000);
    }

    private void initFindViewById() {
        deviceListView = findViewById(R.id.devices);
        devicesAdapter = new DevicesAdapter(this, newDevices);
        deviceListView.setAdapter(devicesAdapter);
        selectall = findViewById(R.id.selectall);
        done = findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selections are read from mScannedDevices. isChoose is set on newDevices entries,
                // so this works only because those are the same objects.
                for (AddDeviceScanInfo deviceScanInfo : mScannedDevices) {
                    if (deviceScanInfo.isChoose) {
                        chooseDevices.add(deviceScanInfo);
                    }
                }
                // Only the first device is started here. The rest are started one by one from
                // deviceAssociated. With nothing chosen, the user is asked to choose a device.
                if (chooseDevices.size() > 0) {
                    int uuidHash = chooseDevices.get(0).uuidHash;
                    showProgress(null);
                    mController.associateDevice(uuidHash, null);
                    chooseDevices.remove(0);
                } else {
                    Utils.toastShort(AddDeviceActivity.this, getString(R.string.choose_device));
                }
                // Runs whether or not anything was chosen, so the scan timeout toast will not fire
                // after done has been pressed.
                handler.removeCallbacks(scanTimeoutRunnable);
            }
        });
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row toggles its selection mark.
                if (newDevices.get(position).isChoose) {
                    newDevices.get(position).isChoose = false;
                } else {
                    newDevices.get(position).isChoose = true;
                }
                devicesAdapter.notifyDataSetChanged(newDevices);
            }
        });
        selectall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks every listed device. No deselect-all is offered, so rows must be tapped
                // one by one to undo.
                for (int i = 0; i < newDevices.size(); i++) {
                    newDevices.get(i).isChoose = true;
                }
                devicesAdapter.notifyDataSetChanged(newDevices);
            }
        });
    }

    /**
     * Method to stop checking scan info.
     */
    private void stopCheckingScanInfo() {
        // Asks the controller to remove the periodic stale entry check that onResume posted on the
        // mesh handler.
        mController.removeRunnable(checkScanInfoRunnable);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Discovery restarts with this activity as the listener each time the screen resumes.
        // onStop turns it off.
        mController.discoverDevices(true, this);
        // Each resume posts one new check chain, and the matching onStop removes it.
        HomeActivity.homeActivity.getMeshHandler().postDelayed(checkScanInfoRunnable, CHECKING_SCAN_INFO_TIME_MS);
        mController.setBLEConnStateListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops discovery and clears the listener so no scan callbacks arrive while the screen is
        // hidden.
        mController.discoverDevices(false, null);
        stopCheckingScanInfo();
    }

    /**
     * 设置ActionBar的样式
     */
    private void setActionBarLayout() {
        actionBar = getActionBar();
        if (null != actionBar) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            View v = LayoutInflater.from(this).inflate(R.layout.actionbar_layout, new LinearLayout(this), false);
            v.setBackgroundResource(R.drawable.actionbar_bottom_color);
            actionbarTitle = v.findViewById(R.id.actionbar_title);
            actionbarTitle.setText(getString(R.string.add_a_device));
            actionBar.setCustomView(v);
        }
    }

    @Override
    public void newUuid(UUID uuid, int uuidHash, int rssi, int ttl) {
        // Known UUIDs are matched case-insensitively against the stored uppercase strings and only
        // refreshed: signal strength, TTL, any cached appearance, and the update mark.
        boolean exists = false;
        for (AddDeviceScanInfo device : mScannedDevices) {
            if (device.uuid.equalsIgnoreCase(uuid.toString())) {
                device.rssi = rssi;
                device.ttl = ttl;
                if (mAppearances.containsKey(uuidHash)) {
                    device.setAppearance(mAppearances.get(uuidHash));
                }
                device.updated();
                exists = true;
                break;
            }
        }
        if (!exists) {
            // A new device is stored with an uppercased UUID. It stays out of the visible list
            // until newAppearance confirms its type.
            AddDeviceScanInfo current = new AddDeviceScanInfo(uuid.toString().toUpperCase(), rssi, uuidHash, ttl);
            if (mAppearances.containsKey(uuidHash)) {
                current.setAppearance(mAppearances.get(uuidHash));
            }
            mScannedDevices.add(current);
        }

    }

    @Override
    public void newAppearance(int uuidHash, byte[] appearance, String deviceName) {
        // A non-null deviceName is required here.
        if (deviceName.trim() != null) {
            for (AddDeviceScanInfo device : mScannedDevices) {
                Log.e(TAG, "shortName:" + deviceName.trim() + "--->" + mController.getDeviceType());
                if (device.uuidHash == uuidHash) {
                    // Only a device whose trimmed name equals the controller's device type is
                    // accepted. Others keep their record but never reach the visible list.
                    if (mController.getDeviceType().equals(deviceName.trim())) {
                        Appearance app = new Appearance(appearance, deviceName);
                        device.setAppearance(app);
                        device.updated();
                        boolean isNew = true;
                        // Skips adding an entry whose uuid reference is already in the list, so
                        // repeated appearance reports do not duplicate rows.
                        for (AddDeviceScanInfo newDevice : newDevices) {
                            if (newDevice.uuid == device.uuid) {
                                isNew = false;
                                break;
                            }
                        }
                        if (isNew) {
                            newDevices.add(device);
                            devicesAdapter.notifyDataSetChanged(newDevices);
                        }
                        // The first matching device ends the scan wait: the timeout is cancelled
                        // and the scan spinner closes.
                        handler.removeCallbacks(scanTimeoutRunnable);
                        hideScanProgress();
                        break;
                    }
                }
            }
            // Cached for every report, matching or not, so a later newUuid with this hash can
            // attach it.
            mAppearances.put(uuidHash, new Appearance(appearance, deviceName));
        }
    }

    @Override
    public void deviceAssociated(boolean success, String message) {
        // The success flag is not checked; the next queued device starts either way. Example with
        // A, B and C chosen: done starts A, leaving [B, C]. The first callback starts B and
        // removes it from the list, leaving [C]. The second starts C, leaving []. The third clears
        // the list, closes the progress dialog and finishes the screen.
        if (chooseDevices.size() > 0) {
            int uuidHash = chooseDevices.get(0).uuidHash;
            mController.associateDevice(uuidHash, null);
            newDevices.remove(chooseDevices.get(0));
            chooseDevices.remove(0);
            devicesAdapter.notifyDataSetChanged(newDevices);
        } else {
            newDevices.clear();
            devicesAdapter.notifyDataSetChanged(newDevices);
            hideProgress();
            finish();
        }
        if (message != null) {
            Utils.toastShort(AddDeviceActivity.this, message);
        }
    }

    @Override
    public void associationProgress(final int progress, String message) {
        // Values outside 0 to 100 are ignored, and so is progress that arrives when the
        // association dialog is not showing. The update is posted to the UI thread.
        if (progress >= 0 && progress <= 100) {
            if (mProgress != null && mProgress.isShowing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgress.setProgress(progress);
                    }
                });
            }
        }
    }

    @Override
    public void associationStarted() {
    }

    private void showProgress(String msg) {
        // A single horizontal dialog is built once and shared by association and bridge reconnect.
        // A null message shows the send association request text.
        if (mProgress == null) {
            mProgress = new ProgressDialog(this);
            mProgress.setMessage(getString(R.string.associating));
            mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgress.setIndeterminate(false);
            mProgress.setCancelable(false);
        }
        mProgress.show();
        mProgress.setMessage(msg == null ? getString(R.string.send_association_request) : msg);
    }


    @Override
    public void bleConnState(boolean success, String message) {
        // Closes whichever message the shared dialog shows and cancels the reconnect timeout
        // before reporting the result.
        hideProgress();
        handler.removeCallbacks(connectionTimeoutRunnable);
        Utils.toastShort(AddDeviceActivity.this, message);

        if (!success) {
            connectingTip();
        }
    }

    @Override
    public void disConn(String message) {
        Utils.toastShort(this, message);
        // The reconnect wait reuses the association dialog with a connecting message, and the 20 s
        // timeout closes it if no bleConnState arrives.
        handler.postDelayed(connectionTimeoutRunnable, 20 * 1000);
        showProgress(getString(R.string.connecting_bridge));
    }

    private void connectingTip() {
        showAlertDialog(getResources().getString(R.string.tips), getResources().getString(R.string.equipment_dropped_tip_msg)).setNegativeButton(R.string.capital_NO, null).setPositiveButton(R.string.capital_YES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(AddDeviceActivity.this, SelectBridgeActivity.class);
                intent.putExtra("enter", false);
                startActivity(intent);
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * 展示提示对话框
     */
    public CustomDialog.Builder showAlertDialog(String title, String message) {
        ibuilder = new CustomDialog.Builder(this);
        ibuilder.setTitle(title);
        ibuilder.setMessage(message);
        return ibuilder;
    }

    @Override
    public void getBluetoothConn(boolean enabled) {
        // Blocks selection and association while Bluetooth is unavailable.
        deviceListView.setEnabled(enabled);
        selectall.setEnabled(enabled);
        done.setEnabled(enabled);
    }

    private void showDeviceProgress(String message) {
        // The scan spinner can be dismissed with Back but not by touching outside it.
        if (mScanProgress == null) {
            mScanProgress = new ProgressDialog(this);
            mScanProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mScanProgress.setIndeterminate(true);
            mScanProgress.setCancelable(true);
            mScanProgress.setCanceledOnTouchOutside(false);
        }
        mScanProgress.setMessage(message);
        mScanProgress.show();
    }

    private void hideProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    private void hideScanProgress() {
        if (mScanProgress != null && mScanProgress.isShowing()) {
            mScanProgress.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both timeouts are removed and both dialogs closed so nothing runs against this activity
        // after it is destroyed.
        handler.removeCallbacks(scanTimeoutRunnable);
        handler.removeCallbacks(connectionTimeoutRunnable);
        hideProgress();
        hideScanProgress();
        // Clears the static reference so it no longer points at the destroyed activity.
        addDeviceActivity = null;
    }
}
