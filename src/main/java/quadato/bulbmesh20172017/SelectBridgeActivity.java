/*
 * Lets the user pick a mesh bridge from nearby Bluetooth LE devices and connect to it. On creation
 * it starts an LE scan behind a spinner, and the scan callback adds each matching device once to
 * mScanResults, then messages the handler, which refreshes the list on the main thread. Tapping a
 * row marks one entry as selected and remembers its index. The done button stops scanning and asks
 * the controller taken from HomeActivity to connect, guarded by a 20 s timeout. The controller
 * answers through the BLEConnStateListener methods, registered from onResume to onPause. On
 * success the activity finishes, first opening AddDeviceActivity when the "enter" extra was true.
 */
package quadato.bulbmesh20172017;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import quadato.bulbmesh20172017.adapter.SelectBridgeAdapter;
import quadato.bulbmesh20172017.entities.ScanInfo;
import quadato.bulbmesh20172017.listeners.BLEConnStateListener;

import custom.view.CustomDialog;

import java.util.ArrayList;
import java.util.HashSet;

public class SelectBridgeActivity extends Activity implements View.OnClickListener, BLEConnStateListener {

    public static final String TAG = "SelectBridgeActivity";
    /**
     * A device is listed only when its scan record holds UUID_1 at INDEX_UUID_1 and UUID_2 at
     * INDEX_UUID_2.
     */
    private static final byte UUID_1 = (byte) 0xf1;
    private static final byte UUID_2 = (byte) 0xfe;
    private static final int INDEX_UUID_1 = 5;
    private static final int INDEX_UUID_2 = 6;
    private ActionBar actionBar;
    private ImageView actionbarLeft;
    private TextView actionbarTitle;

    private ProgressDialog mScanProgress;
    private ProgressDialog mConnProgress;
    private DeviceController mController;

	private CustomDialog.Builder ibuilder;

    private ListView bridges;
    public SelectBridgeAdapter bridgeAdapter;
    private TextView done;

    private BluetoothAdapter mBtAdapter = null;
    private BluetoothManager btManager = null;

    /**
     * mScanResults backs the adapter, and bridgeIndex indexes into it; mScanAddresses holds the
     * addresses already added, so each device appears once.
     */
    public ArrayList<ScanInfo> mScanResults = new ArrayList<>();
    public HashSet<String> mScanAddresses = new HashSet<>();
    /**
     * -1 means no row has been tapped yet; onClick refuses to connect while it stays -1.
     */
    private int bridgeIndex = -1;
    /**
     * Read from the launching intent; when true, a successful connection opens AddDeviceActivity
     * before this activity finishes.
     */
    private boolean enter = false;

    /**
     * Runs when the scan window expires: it stops scanning, hides the spinner and asks whether to
     * scan again, with a "fails" message only when nothing was found.
     */
    Runnable scanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            /**
             * 超过扫描时间
             */
            mBtAdapter.stopLeScan(mLeScanCallback);
            mScanProgress.dismiss();
            String msg = getString(R.string.bridge_scan_successful_msg);
            if( mScanResults.isEmpty()){
                msg = getString(R.string.bridge_scan_fails_msg);
            }
            connectingTip(msg);
        }
    };
    /**
     * Connection timeout posted from onClick. scanLeDevice(false) removes it, which the success
     * path calls before the 20 s elapse; a reported failure removes it too.
     */
    Runnable connectionTimeoutRunnable = new Runnable() {
        @Override
        public void run() {

            mConnProgress.dismiss();
			if( ibuilder==null )
				ibuilder = new CustomDialog.Builder(SelectBridgeActivity.this);
			ibuilder.setTitle(R.string.tips);
            ibuilder.setMessage(R.string.bridge_conn_failed);
            ibuilder.setPositiveButton(R.string.ok, null);
            ibuilder.create().show();
        }
    };

    /**
     * Built on the main thread, so handleMessage runs there and may touch the adapter and dialogs;
     * message 1 comes from the scan callback for each new bridge.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    mScanProgress.dismiss();
                    bridgeAdapter.notifyDataSetChanged(mScanResults);
                    // The first bridge found ends the spinner and cancels the pending timeout, but
                    // the scan keeps running, so later bridges still reach the list until done is
                    // pressed or the activity is destroyed.
                    handler.removeCallbacks(scanTimeoutRunnable);
                    break;
            }
        }
    };
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                	Log.e(TAG,"扫描设备 ： " +rssi);
                    // A device is added only once: its address goes into mScanAddresses, so later
                    // advertisements from it are ignored. Only DEVICE_TYPE_LE passes, so dual-mode
                    // devices are skipped.
                    if( !mScanAddresses.contains(device.getAddress())
                    	&& device.getType() == BluetoothDevice.DEVICE_TYPE_LE
                        && scanRecord[INDEX_UUID_1] == UUID_1 && scanRecord[INDEX_UUID_2] == UUID_2
                        ) {

                        // ScanInfo keeps the name, address and RSSI for display and also the
                        // BluetoothDevice itself, which onClick later hands to the controller.
                        ScanInfo scanResult = new ScanInfo(device.getName(),
                                device.getAddress(), rssi);
                        scanResult.setBridgeDevice(device);
                        mScanAddresses.add(device.getAddress());
                        mScanResults.add(scanResult);
                        // The list is refreshed through the handler rather than here, so the
                        // adapter is updated on the main thread.
                        Message message = handler.obtainMessage();
                        message.what = 1;
                        handler.sendMessage(message);
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectbridge);
        // Read from a static field of HomeActivity, so it must be set before this activity starts;
        // onResume and onPause call it directly.
        mController = HomeActivity.homeActivity;
        enter = getIntent().getBooleanExtra("enter", false);

        // mBtAdapter serves every scan start and stop below.
        btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = btManager.getAdapter();

        setActionBarLayout();
        initFindView();
    }

    /*******************************
     * actionbar 样式修改
     ********************************/
    private void setActionBarLayout() {
        actionBar = getActionBar();
        if (actionBar != null) {
            // Shows only the custom view, which replaces the default title layout.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            LayoutInflater inflater = (LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.actionbar_layout, new LinearLayout(this),
                    false);
            v.setBackgroundResource(R.drawable.actionbar_bottom_color);
            actionbarLeft = v.findViewById(R.id.actionbar_left);
            actionbarTitle = v.findViewById(R.id.actionbar_title);
            actionbarLeft.setImageResource(R.mipmap.header_back);
            actionbarLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back arrow finishes the activity; onDestroy then stops the scan and
                    // clears both timeouts.
                    finish();
                }
            });
            actionbarTitle.setText(getString(R.string.selectbridge));
            actionBar.setCustomView(v);
        }
    }

    private void initFindView() {

        bridges = findViewById(R.id.bridges);
        done = findViewById(R.id.done);
        done.setOnClickListener(this);

        bridgeAdapter = new SelectBridgeAdapter(this, mScanResults);
        bridges.setAdapter(bridgeAdapter);

        bridges.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Clearing every flag first keeps exactly one row selected. For example, tapping
                // row 2 after row 0 unselects 0, selects 2 and sets bridgeIndex to 2.
                for( int i=0;i<mScanResults.size();i++)
                {
                    mScanResults.get(i).setSelect(false);
                }
                mScanResults.get(position).setSelect(true);
                bridgeAdapter.notifyDataSetChanged(mScanResults);
                bridgeIndex = position;
            }
        });

        mScanProgress = new ProgressDialog(this);
        mScanProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mScanProgress.setIndeterminate(true);
        // Both dialogs close on the back key but not on a touch outside them.
        mScanProgress.setCancelable(true);
        mScanProgress.setCanceledOnTouchOutside(false);
        mScanProgress.setMessage(getString(R.string.scanning_bridge));

        mConnProgress = new ProgressDialog(this);
        mConnProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mConnProgress.setIndeterminate(true);
        mConnProgress.setCancelable(true);
        mConnProgress.setCanceledOnTouchOutside(false);
        mConnProgress.setMessage(getString(R.string.connecting_bridge));
        // scanLeDevice(true) posts the same runnable again for 15 s, so two copies are queued. The
        // 10 s one runs first and calls connectingTip, which removes the other copy.
        handler.postDelayed(scanTimeoutRunnable, 10000);
        scanLeDevice(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered only while the activity is in the foreground; onPause sets it
        // back to null.
        mController.setBLEConnStateListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mController.setBLEConnStateListener(null);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.done:
                // With no row tapped, only a toast asking for a selection appears.
                if ( bridgeIndex == -1 ) {
                    Utils.toastShort(this, getString(R.string.selectbridge));
                } else {
                    // Scanning stops before the connection attempt starts. If no result arrives
                    // within 20 s, connectionTimeoutRunnable shows the failure dialog.
                    handler.removeCallbacks(scanTimeoutRunnable);
                    mBtAdapter.stopLeScan(mLeScanCallback);
                    mConnProgress.show();
                    mController.bleConnStyle(false, mScanResults.get(bridgeIndex).getBridgeDevice());
                    handler.postDelayed(connectionTimeoutRunnable, 20000);
                }
                break;
        }
    }

    /**
     * true shows the spinner, posts a 15 s timeout and starts scanning. false undoes all of that
     * and also cancels the connection timeout, which is why the success path calls it.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            mScanProgress.show();

            handler.postDelayed(scanTimeoutRunnable,15000);
            mBtAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanProgress.dismiss();
            handler.removeCallbacks(scanTimeoutRunnable);
            handler.removeCallbacks(connectionTimeoutRunnable);
            mBtAdapter.stopLeScan(mLeScanCallback);
        }
    }

    @Override
    protected void onDestroy() {
        // Stopping the scan keeps scan results and timeouts from reaching a destroyed activity.
        super.onDestroy();
        scanLeDevice(false);
    }

    @Override
    public void bleConnState(boolean isConn, String msg) {

        if (isConn) {
            mController.setBLEConnStateListener(null);
            mConnProgress.setMessage(getString(R.string.connection_success));
            // scanLeDevice(false) runs on its own thread here; it dismisses the scan spinner and
            // removes both timeouts from the handler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    scanLeDevice(false);
                }
            }).start();
            // The 2 s delay keeps the success message on screen before the activity finishes.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mConnProgress.dismiss();
                    if (enter) {
                        Intent intent = new Intent(SelectBridgeActivity.this, AddDeviceActivity.class);
                        startActivity(intent);
                    }
                    finish();
                }
            }, 2000);
        } else {
            Utils.toastShort(SelectBridgeActivity.this, msg);
            handler.removeCallbacks(connectionTimeoutRunnable);
            mScanProgress.dismiss();
            connfail();
        }
    }

    /**
     * Reuses the shared builder, so its title, message and positive button replace whatever an
     * earlier dialog set.
     */
    private void connfail() {
			if( ibuilder==null )
				ibuilder = new CustomDialog.Builder(this);
			ibuilder.setTitle(R.string.tips);
        ibuilder.setMessage(R.string.bridge_conn_failed);
        ibuilder.setPositiveButton(R.string.ok, null);
        ibuilder.create().show();
        mConnProgress.dismiss();
    }
    @Override
    public void disConn(String msg) {
        Log.e(TAG, msg);
        mConnProgress.dismiss();
        mScanProgress.dismiss();
    }
    @Override
    public void getBluetoothConn(boolean state) {
        bridges.setEnabled(state);
        done.setEnabled(state);
    }

    /**
     * Removes the pending scan timeout, then asks whether to rescan. YES restarts the scan with a
     * fresh 15 s timeout and the spinner. Earlier results stay, and mScanAddresses keeps already
     * listed bridges from being added twice.
     */
    private void connectingTip(String msg){
        handler.removeCallbacks(scanTimeoutRunnable);
        showAlertDialog(getResources().getString(R.string.tips),msg)
                .setNegativeButton(R.string.capital_NO,null)
                .setPositiveButton(R.string.capital_YES,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mBtAdapter.startLeScan(mLeScanCallback);
                        handler.postDelayed(scanTimeoutRunnable,15000);
                        mScanProgress.show();
                    }
                }).create().show();
    }

    /**
     * Returns the shared builder with only the title and message set, leaving the buttons and
     * create().show() to the caller.
     */
    public CustomDialog.Builder showAlertDialog(String title, String msg){
        if( ibuilder==null )
            ibuilder = new CustomDialog.Builder(this);
        ibuilder.setTitle(title);
        ibuilder.setMessage(msg);
        return ibuilder;
    }
}
