/*
 * Shows a single on/off screen for one mesh plug device or group and keeps its switch image in
 * step with the real power state. The target id and starting state come from the launching Intent.
 * Taps flip the switch image and send the matching power state through PowerModelApi. Power
 * reports that arrive through DeviceStateListener.deviceState update the image. Bridge drop and
 * reconnect events from the shared DeviceController show a spinner with a 20 s timeout, and a
 * failed reconnect offers a jump to SelectBridgeActivity.
 */
package quadato.bulbmesh20172017;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import quadato.bulbmesh20172017.listeners.BLEConnStateListener;
import quadato.bulbmesh20172017.listeners.DeviceStateListener;

import com.csr.mesh.PowerModelApi;

import custom.view.CustomDialog;

/**
 * 插座控制界面Activity
 */
public class AcPlugActivity extends Activity implements BLEConnStateListener, DeviceStateListener {
    private static final String TAG = "AcPlugActi";
    private ActionBar actionBar;
    private ImageView actionbarLeft;
    private TextView actionbarTitle;
    private TextView ac_plug, ac_switch;
    private DeviceController mController;
    private CustomDialog.Builder ibuilder = null;
    Handler handler = new Handler();
    /**
     * Runs only if disConn posted it and neither bleConnState nor onDestroy removed it within 20
     * s; it closes the spinner and reports the failure.
     */
    Runnable connectionTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            hideProgress();
            Toast.makeText(AcPlugActivity.this, getString(R.string.connection_failure), Toast.LENGTH_SHORT).show();
        }
    };
    public ProgressDialog mProgress = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acplug);
        // The controller is HomeActivity's static instance, so if that field is null, the listener
        // registration in onResume throws.
        mController = HomeActivity.homeActivity;
        setActionBarLayout();
        initFindViewById();
        // The id is looked up as "deviceId", then "groupId", then 65536, so a group launch reuses
        // the same deviceId field.
        deviceId = getIntent().getIntExtra("deviceId", getIntent().getIntExtra("groupId", 65536));
        // A missing extra counts as on, so the switch image starts visible.
        switchState = getIntent().getBooleanExtra("devicestate", true);

    }

    public int deviceId;
    public boolean switchState;

    private void initFindViewById() {
        ac_plug = findViewById(R.id.ac_plug);
        ac_switch = findViewById(R.id.ac_switch);
        ac_plug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Visibility doubles as the stored state: GONE becomes on, VISIBLE becomes off.
                // Any other visibility leaves switchState unchanged, and that unchanged state is
                // still sent.
                int state = ac_switch.getVisibility();
                if (state == View.GONE) {
                    ac_switch.setVisibility(View.VISIBLE);
                    switchState = true;
                } else if (state == View.VISIBLE) {
                    ac_switch.setVisibility(View.GONE);
                    switchState = false;
                }
                // 65536 means no device id was passed in
                if (deviceId != 65536) {
                    PowerModelApi.setState(deviceId, switchState ? PowerModelApi.PowerState.ON : PowerModelApi.PowerState.OFF, false);
                }
            }
        });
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
            actionbarLeft = v.findViewById(R.id.actionbar_left);
            actionbarTitle = v.findViewById(R.id.actionbar_title);
            actionbarLeft.setImageResource(R.mipmap.header_back);
            actionbarLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            actionbarTitle.setText(getString(R.string.t_control));
            actionBar.setCustomView(v);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering in onResume makes this screen the controller's current receiver of
        // connection and power callbacks each time it comes to the front.
        mController.setBLEConnStateListener(this);
        mController.setDeviceStateListener(this);
        // Re-applies switchState so the image matches the value from the Intent or from the last
        // deviceState report.
        if (switchState) {
            ac_switch.setVisibility(View.VISIBLE);
        } else {
            ac_switch.setVisibility(View.GONE);
        }
    }

    @Override
    public void bleConnState(boolean success, String message) {
        // A finished reconnect attempt, whether it succeeded or failed, cancels the pending
        // timeout so its failure toast cannot appear afterwards.
        hideProgress();
        handler.removeCallbacks(connectionTimeoutRunnable);
        Utils.toastShort(AcPlugActivity.this, message);
        if (!success) {
            connectingTip();
        }
    }

    private void connectingTip() {
        // NO only closes the dialog. YES opens bridge selection with "enter" set to false.
        showAlertDialog(getResources().getString(R.string.tips), getResources().getString(R.string.equipment_dropped_tip_msg)).setNegativeButton(R.string.capital_NO, null).setPositiveButton(R.string.capital_YES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(AcPlugActivity.this, SelectBridgeActivity.class);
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
        // Each call replaces ibuilder, so the field holds only the most recent dialog builder.
        ibuilder = new CustomDialog.Builder(this);
        ibuilder.setTitle(title);
        ibuilder.setMessage(message);
        return ibuilder;
    }

    @Override
    public void disConn(String message) {
        Utils.toastShort(this, message);
        // If bleConnState is not called within 20 s, the timeout closes the dialog and reports a
        // connection failure.
        handler.postDelayed(connectionTimeoutRunnable, 20 * 1000);
        showProgress(getString(R.string.connecting_bridge));
    }

    public void showProgress(String message) {
        // The dialog is built once and reused. Later calls only change the message and show it
        // again.
        if (mProgress == null) {
            mProgress = new ProgressDialog(this);
            mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgress.setIndeterminate(false);
            mProgress.setCancelable(false);
        }

        mProgress.setMessage(message);
        mProgress.show();
    }

    public void hideProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending timeout so it cannot touch this finished activity's dialog or
        // context after destruction.
        handler.removeCallbacks(connectionTimeoutRunnable);
        hideProgress();
    }

    @Override
    public void groupState(Bundle bundle) {

    }

    @Override
    public void getBluetoothConn(boolean enabled) {
        // Disables taps on the plug and switch while Bluetooth is unavailable.
        ac_plug.setEnabled(enabled);
        ac_switch.setEnabled(enabled);
    }

    @Override
    public void deviceNotOnline(int expectedMsg, int id, int meshRequestId) {

    }

    @Override
    public void deviceState(Bundle bundle) {
        // Reports for other ids are ignored. Only a POWERSTATE of exactly 1 counts as on, so 0 or
        // any other byte hides the switch.
        byte state = bundle.getByte("POWERSTATE");
        int device = bundle.getInt("DEVICEID");
        if (deviceId == device) {
            switchState = state == 1;
            ac_switch.setVisibility(switchState ? View.VISIBLE : View.GONE);
        }
    }
}
