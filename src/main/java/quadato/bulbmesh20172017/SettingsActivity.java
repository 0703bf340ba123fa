/*
 * Shows and edits the connection settings held by the shared DeviceController taken from
 * HomeActivity. onCreate binds the views, onStart fills them from a fresh Setting, and onResume
 * registers this screen for BLE callbacks. Each save or selector click checks the input, forwards
 * it to the controller and reports the result in a dialog. BLE callbacks drive a spinner with a
 * 20-second timeout, offer to reconnect through SelectBridgeActivity, and enable or disable every
 * save and selector control.
 */
package quadato.bulbmesh20172017;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import quadato.bulbmesh20172017.entities.Setting;
import quadato.bulbmesh20172017.listeners.BLEConnStateListener;

import custom.view.CustomDialog;

/**
 * One onClick serves all nine clickable controls, dispatched by view id, while the
 * BLEConnStateListener methods react to link changes reported by the controller.
 */
public class SettingsActivity extends Activity implements View.OnClickListener, BLEConnStateListener {

    private EditText host_id, retry_interval, retry_count;
    private TextView save_host, save_interval, save_count;
    private RadioButton auto_manual, auto_one, auto_two;
    private RadioButton mode_scan, mode_scan_notification, mode_notification;
    /**
     * Re-read in every onStart, so returning to this screen shows the controller's current values,
     * not the ones first loaded.
     */
    private Setting setting;

    /**
     * Every save and selector change goes through this controller; this screen keeps no settings
     * of its own.
     */
    private DeviceController mController;
    Handler handler = new Handler();
    /**
     * Posted by disConn with a 20000 ms delay and removed in bleConnState, so it only runs if no
     * connection result arrives within 20 seconds; then it closes the spinner and shows a failure
     * toast.
     */
    Runnable connectionTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            hideProgress();
            Toast.makeText(SettingsActivity.this, getString(R.string.connection_failure), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        mController = HomeActivity.homeActivity;
        setActionBarLayout();
        initFindViewById();
    }

    /**
     * The three text fields are only read when their save button is pressed; they have no
     * listeners of their own.
     */
    private void initFindViewById() {
        host_id = findViewById(R.id.host_id);
        retry_interval = findViewById(R.id.retry_interval);
        retry_count = findViewById(R.id.retry_count);

        save_host = findViewById(R.id.save_host);
        save_interval = findViewById(R.id.save_interval);
        save_count = findViewById(R.id.save_count);
        auto_manual = findViewById(R.id.auto_manual);
        auto_one = findViewById(R.id.auto_one);
        auto_two = findViewById(R.id.auto_two);

        mode_scan = findViewById(R.id.mode_scan);
        mode_scan_notification = findViewById(R.id.mode_scan_notification);
        mode_notification = findViewById(R.id.mode_notification);

        save_host.setOnClickListener(this);
        save_interval.setOnClickListener(this);
        save_count.setOnClickListener(this);
        auto_manual.setOnClickListener(this);
        auto_one.setOnClickListener(this);
        auto_two.setOnClickListener(this);
        mode_scan.setOnClickListener(this);
        mode_scan_notification.setOnClickListener(this);
        mode_notification.setOnClickListener(this);

    }

    /**
     * Compares raw char ranges, so only ASCII 0-9, a-f and A-F pass. For example "1aF" returns
     * true and "1G" stops at 'G' and returns false. An empty string returns true because the loop
     * never runs.
     */
    private boolean isHex(String value) {
        boolean isHexadecimal = true;
        char chars[] = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char s = chars[i];
            if (!(s >= 'a' && s <= 'f') && !(s >= 'A' && s <= 'F') && !(s >= '0' && s <= '9')) {
                isHexadecimal = false;
                break;
            }
        }
        return isHexadecimal;
    }

    @Override
    protected void onStart() {
        super.onStart();
        setting = mController.getSetting();
        // A stored 0 is shown as an empty field rather than "0". The host ID is formatted as
        // upper-case hex, so 255 shows as "FF".
        host_id.setText(setting.getHostControllerID() == 0 ? "" : Integer.toHexString(setting.getHostControllerID()).toUpperCase());
        retry_interval.setText(setting.getRetryInterval() == 0 ? "" : "" + setting.getRetryInterval());
        retry_count.setText(setting.getRetryCount() == 0 ? "" : "" + setting.getRetryCount());
        // silent=true repaints the selection without showing the success dialog.
        updateListeningMode(setting.getListeningMode(), true);
        // The concurrent-connection count picks which of auto_manual, auto_one or auto_two is
        // highlighted.
        updateAutoManual(setting.getConcurrentConnections(), true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_host:
                String host = host_id.getText().toString().trim();
                boolean hostSaved = false;
                // Accepts 1 to 4 hex digits (at most FFFF = 65535). The length check rejects blank
                // input before isHex runs.
                if (host.length() > 0 && host.length() <= 4 && isHex(host)) {
                    // The controller takes the hex text itself, and its boolean result alone
                    // decides between the success and rule messages.
                    hostSaved = mController.setHostId(host);
                }
                saveStateAlertDialog(getResources().getString(hostSaved ? R.string.host_id_msg_success : R.string.host_id_msg_rule));

                break;
            case R.id.save_interval:
                boolean intervalSaved = false;
                try {
                    // parseInt throws on blank, non-numeric or out-of-int-range text. The catch
                    // leaves intervalSaved false, so the rule message is shown.
                    int number = Integer.parseInt(retry_interval.getText().toString().trim());
                    // Both ends are inclusive. For example "1000000" is saved, while "1000001"
                    // parses but fails the range and shows the rule message.
                    if (number >= 0 && number <= 1000000) {
                        mController.setInterval(number);
                        intervalSaved = true;
                    }
                } catch (Exception ex) {

                }

                saveStateAlertDialog(getResources().getString(intervalSaved ? R.string.retry_interval_save_success : R.string.retry_interval_rule));

                break;
            case R.id.save_count:
                boolean countSaved = false;
                try {
                    // Same pattern as the interval with a 0 to 100 range. For example "100" is
                    // saved, while "101" or "abc" shows the rule message.
                    int retry_count_number = Integer.parseInt(retry_count.getText().toString().trim());
                    if (retry_count_number >= 0 && retry_count_number <= 100) {
                        mController.setRetryCount(retry_count_number);
                        countSaved = true;
                    }

                } catch (NumberFormatException ex) {

                }

                saveStateAlertDialog(getResources().getString(countSaved ? R.string.retry_count_save_success : R.string.retry_count_rule));

                break;
            case R.id.auto_manual:
                // For each selector the highlight and confirmation dialog are applied before the
                // value is passed to the controller, with values 0, 1 and 2 matching the left,
                // middle and right buttons.
                updateAutoManual(0, false);
                mController.setAutoConn(0);
                break;
            case R.id.auto_one:
                updateAutoManual(1, false);
                mController.setAutoConn(1);
                break;
            case R.id.auto_two:
                updateAutoManual(2, false);
                mController.setAutoConn(2);
                break;
            case R.id.mode_scan:
                updateListeningMode(0, false);
                mController.setListeningMode(0);
                break;
            case R.id.mode_scan_notification:
                updateListeningMode(1, false);
                mController.setListeningMode(1);
                break;
            case R.id.mode_notification:
                updateListeningMode(2, false);
                mController.setListeningMode(2);
                break;
        }
    }

    /**
     * Builds a titled dialog with a single button labelled capital_YES and no click action
     * attached.
     */
    private void saveStateAlertDialog(String msg) {
        showAlertDialog(getResources().getString(R.string.tips), msg)
                .setNegativeButton(R.string.capital_YES, null)
                .create().show();
    }

    /**
     * Highlights exactly one of the three buttons for mode 0, 1 or 2 using the pressed drawable
     * and white text, and resets the others to the normal drawable and the daohang color. Any
     * other mode leaves all three unhighlighted.
     */
    private void updateListeningMode(int mode, boolean silent) {
        mode_scan.setBackgroundResource(mode == 0 ? R.drawable.left_prs : R.drawable.left_nor);
        mode_scan.setTextColor(mode == 0 ? Color.WHITE : getResources().getColor(R.color.daohang));
        mode_scan_notification.setBackgroundResource(mode == 1 ? R.drawable.left_right_prs : R.drawable.left_right_nor);
        mode_scan_notification.setTextColor(mode == 1 ? Color.WHITE : getResources().getColor(R.color.daohang));
        mode_notification.setBackgroundResource(mode == 2 ? R.drawable.right_prs : R.drawable.right_nor);
        mode_notification.setTextColor(mode == 2 ? Color.WHITE : getResources().getColor(R.color.daohang));

        // Only user-triggered changes (silent=false) show the confirmation dialog.
        if (!silent)
            saveStateAlertDialog(getResources().getString(R.string.listening_mode_successful_msg));
    }

    /**
     * Same three-button highlighting as updateListeningMode, applied to the auto-connect buttons.
     */
    private void updateAutoManual(int mode, boolean silent) {
        auto_manual.setBackgroundResource(mode == 0 ? R.drawable.left_prs : R.drawable.left_nor);
        auto_manual.setTextColor(mode == 0 ? Color.WHITE : getResources().getColor(R.color.daohang));
        auto_one.setBackgroundResource(mode == 1 ? R.drawable.left_right_prs : R.drawable.left_right_nor);
        auto_one.setTextColor(mode == 1 ? Color.WHITE : getResources().getColor(R.color.daohang));
        auto_two.setBackgroundResource(mode == 2 ? R.drawable.right_prs : R.drawable.right_nor);
        auto_two.setTextColor(mode == 2 ? Color.WHITE : getResources().getColor(R.color.daohang));

        if (!silent)
            saveStateAlertDialog(getResources().getString(R.string.autoconnect_successful_msg));
    }

    private ImageView actionbarLeft;
    private TextView actionbarTitle;
    private ActionBar actionBar;

    /**
     * Replaces the title bar with a custom view whose back arrow finishes this activity. Nothing
     * is set up when the theme provides no action bar.
     */
    private void setActionBarLayout() {
        actionBar = this.getActionBar();
        if (null != actionBar) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            // The throwaway LinearLayout parent with attach=false lets the inflated root's layout
            // params resolve without adding it to that parent.
            View view = LayoutInflater.from(this).inflate(R.layout.actionbar_layout, new LinearLayout(this), false);
            view.setBackgroundResource(R.drawable.actionbar_bottom_color);
            actionbarLeft = view.findViewById(R.id.actionbar_left);
            actionbarTitle = view.findViewById(R.id.actionbar_title);
            actionbarLeft.setImageResource(R.mipmap.header_back);
            actionbarLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            actionbarTitle.setText(getString(R.string.system_settings));
            actionBar.setCustomView(view);
        }
    }

    /**
     * Holds only the most recently created builder; each showAlertDialog call replaces it.
     */
    private CustomDialog.Builder ibuilder = null;

    /**
     * Returns the builder so callers can chain buttons and then create().show().
     */
    public CustomDialog.Builder showAlertDialog(String title, String msg) {
        ibuilder = new CustomDialog.Builder(this);
        ibuilder.setTitle(title);
        ibuilder.setMessage(msg);
        return ibuilder;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume so that connection callbacks reach this screen while it is in
        // the foreground.
        mController.setBLEConnStateListener(this);
    }

    @Override
    public void bleConnState(boolean connected, String result) {
        hideProgress();
        handler.removeCallbacks(connectionTimeoutRunnable);
        Utils.toastShort(this, result);
        if (!connected) {
            connectingTip();
        }
    }

    @Override
    public void disConn(String result) {
        Utils.toastShort(this, result);
        // The timeout is posted before the spinner appears, so the spinner is closed either by a
        // later bleConnState call or by connectionTimeoutRunnable.
        handler.postDelayed(connectionTimeoutRunnable, 20000);
        showProgress(getString(R.string.connecting_bridge));
    }


    /**
     * Created lazily on first use and reused afterwards, with only its message changed. It is not
     * cancelable, so only hideProgress closes it.
     */
    public ProgressDialog mProgress = null;

    public void showProgress(String msg) {
        if (mProgress == null) {
            mProgress = new ProgressDialog(this);
            mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgress.setIndeterminate(false);
            mProgress.setCancelable(false);
        }
        mProgress.setMessage(msg);
        mProgress.show();
    }

    public void hideProgress() {
        // Safe to call when nothing is showing, as both bleConnState and the timeout may call it.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    private void connectingTip() {
        showAlertDialog(getResources().getString(R.string.tips), getResources().getString(R.string.equipment_dropped_tip_msg))
                .setNegativeButton(R.string.capital_NO, null)
                .setPositiveButton(R.string.capital_YES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The "enter" extra is set to false when opening the bridge picker from
                        // here. Choosing capital_NO just leaves the dialog with no action.
                        Intent intent = new Intent(SettingsActivity.this, SelectBridgeActivity.class);
                        intent.putExtra("enter", false);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    @Override
    public void getBluetoothConn(boolean ble) {
        save_host.setEnabled(ble);
        save_interval.setEnabled(ble);
        save_count.setEnabled(ble);
        auto_manual.setEnabled(ble);
        auto_one.setEnabled(ble);
        auto_two.setEnabled(ble);
        mode_scan.setEnabled(ble);
        mode_scan_notification.setEnabled(ble);
        mode_notification.setEnabled(ble);
    }
}
