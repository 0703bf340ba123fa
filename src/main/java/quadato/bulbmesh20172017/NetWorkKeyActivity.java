/*
 * Lets the user set or change the mesh network key phrase, checks it, and applies it through the
 * DeviceController that HomeActivity publishes. On each resume it registers itself as the
 * connection-state listener and reloads the stored key. That key sets the title and picks which
 * confirmation dialog the next-step button shows. Confirming a first key applies it and then,
 * depending on the "enter" and "connected" extras, finishes, opens device adding, or starts a
 * Bluetooth connection whose outcome arrives in bleConnState. Confirming a changed key resets all
 * devices before applying it, and one dialog builder is reused across all dialogs.
 */
package quadato.bulbmesh20172017;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import quadato.bulbmesh20172017.listeners.BLEConnStateListener;

import custom.view.CustomDialog;
import custom.view.EditTextWithDel;

public class NetWorkKeyActivity extends Activity implements View.OnClickListener, BLEConnStateListener {

    public static final String TAG = "NetWorkKeyActivity";

    public EditTextWithDel networkey;
    private TextView actionbarTitle, nextstep;
    private ActionBar actionBar;
    private CustomDialog.Builder ibuilder;
    private ProgressDialog mProgress;
    /**
     * Not created here: it is the controller instance held by HomeActivity, so HomeActivity must
     * have been created before this screen opens.
     */
    private DeviceController mController;
    /**
     * Read from the controller in onResume; null or empty means no key has been set yet, and
     * onClick compares the entered text against it.
     */
    private String storedKey = null;
    /**
     * Both come from intent extras and are false when absent; they decide where a confirmed
     * first-time key leads.
     */
    private boolean connected = false;
    private boolean enter = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_networkkey);
        mController = HomeActivity.homeActivity;
        enter = getIntent().getBooleanExtra("enter", false);
        connected = getIntent().getBooleanExtra("connected", false);
        setActionBarLayout();
        initFindViewById();
    }

    @Override
    protected void onResume() {
        // Registered again on every resume, so this screen receives the bleConnState, disConn and
        // getBluetoothConn callbacks while it is in front.
        mController.setBLEConnStateListener(this);
        super.onResume();
        // Reloaded on each resume so the field and title match the controller's current key; for
        // example, an empty key gives the set-key title.
        storedKey = mController.getNetworkKeyPhrase();
        networkey.setText(storedKey);
        if (storedKey == null || "".equals(storedKey))
            actionbarTitle.setText(getString(R.string.set_network_key));
        else
            actionbarTitle.setText(getString(R.string.reset_network_key));
    }

    private void setActionBarLayout() {
        actionBar = getActionBar();
        if (null != actionBar) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            View actionbarView = LayoutInflater.from(this).inflate(
                    R.layout.actionbar_layout, new LinearLayout(this), false);
            actionbarView.setBackgroundResource(R.drawable.actionbar_bottom_color);
            actionbarTitle = actionbarView.findViewById(R.id.actionbar_title);
            actionbarTitle.setText(getString(R.string.t_network_key));
            actionBar.setCustomView(actionbarView);
        }
    }

    //初始化控件
    private void initFindViewById() {
        networkey = findViewById(R.id.networkey);
        nextstep = findViewById(R.id.nextstep);
        nextstep.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private boolean verificationPass(String password) {
        // Each check passes if at least one matching character appears anywhere; "Abc123" passes
        // all three, while "abc123" fails for lack of an uppercase letter.
        boolean hasUpper = password.matches("^*.*[A-Z]+.*$");//密码是否包含大写字符
        boolean hasLower = password.matches("^*.*[a-z]+.*$");//密码是否包含小写字符
        boolean hasDigit = password.matches("^*.*[0-9]+.*$");//密码是否包含数字
        return hasUpper && hasLower && hasDigit;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nextstep:
                // Surrounding spaces are trimmed before any check, so " Abc123 " is validated and
                // stored as "Abc123".
                final String pass = networkey.getText().toString().trim();
                // The injection check runs first, so its message wins over the key-rule message
                // when input fails both.
                if (Utils.sqlInjection(pass)) {
                    tips(getString(R.string.sql_verification));
                } else {
                    // Needs at least six characters after trimming plus the character mix; "Ab12c"
                    // fails on length, while "Ab12cd" passes both.
                    if ("".equals(pass) || pass.length() < 6 || !verificationPass(pass)) {
                        tips(getString(R.string.network_key_rule));
                    } else {
                        // A stored non-empty key that differs leads to the reset-all-devices
                        // warning. A null or empty stored key means first-time setup. An unchanged
                        // key only shows a notice.
                        if (storedKey != null && !"".equals(storedKey) && !pass.equals(storedKey)) {
                            if (ibuilder == null)
                                ibuilder = new CustomDialog.Builder(this);
                            ibuilder.setTitle(R.string.tips);
                            ibuilder.setMessage(R.string.reset_network_key_msg);
                            ibuilder.setNegativeButton(R.string.lowercase_cancel,
                                    null);
                            ibuilder.setPositiveButton(R.string.lowercase_confirm,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The success toast depends on the reset result, but
                                            // the new key and TTL are applied and the screen
                                            // finishes either way.
                                            if (mController.resetAllDevice()) {
                                                Utils.toastShort(NetWorkKeyActivity.this, getString(R.string.device_reset_success));
                                            }
                                            mController.setSecurity(pass, true);
                                            mController.setTTLForMCP(100);
                                            dialog.dismiss();
                                            NetWorkKeyActivity.this.finish();
                                        }
                                    });
                            ibuilder.create().show();
                        } else if (storedKey == null || "".equals(storedKey)) {
                            if (ibuilder == null)
                                ibuilder = new CustomDialog.Builder(this);
                            ibuilder.setTitle(R.string.tips);
                            ibuilder.setMessage(R.string.to_change_again_network_key);
                            ibuilder.setNegativeButton(R.string.lowercase_cancel,
                                    null);
                            ibuilder.setPositiveButton(R.string.lowercase_confirm,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The key is applied before any navigation below, so
                                            // it is in place whichever path follows.
                                            mController.setSecurity(pass, true);
                                            mController.setTTLForMCP(100);
                                            // "enter" takes priority over "connected"; with
                                            // neither set, a connection is started and the screen
                                            // stays open until bleConnState reports.
                                            if (enter) {
                                                if(storedKey != null && !"".equals(storedKey)){
                                                    Toast.makeText(NetWorkKeyActivity.this, getString(R.string.network_key_no_change), Toast.LENGTH_SHORT).show();
                                                }else
                                                    Toast.makeText(NetWorkKeyActivity.this, getString(R.string.network_key_set_success), Toast.LENGTH_SHORT).show();
                                                NetWorkKeyActivity.this.finish();
                                            } else if (connected) {
                                                // When connected with no devices it opens
                                                // AddDeviceActivity; with devices it only finishes.
                                                if (mController.getDevices().size() <= 0) {
                                                    Intent intent = new Intent(NetWorkKeyActivity.this, AddDeviceActivity.class);
                                                    startActivity(intent);
                                                }
                                                NetWorkKeyActivity.this.finish();
                                            } else {
                                                showProgress(getString(R.string.connecting));
                                                // The outcome arrives later in bleConnState, which
                                                // hides this spinner.
                                                mController.bleConnStyle(true, null);
                                            }
                                            dialog.dismiss();
                                        }
                                    });
                            ibuilder.create().show();
                        } else {
                            // Only the unchanged-key case can reach here, because the branches
                            // above handle a differing stored key and an empty one.
                            if (pass.equals(storedKey)) {
                                if (ibuilder == null)
                                    ibuilder = new CustomDialog.Builder(this);
                                ibuilder.setTitle(R.string.tips);
                                ibuilder.setMessage(R.string.network_key_not_changed);
                                ibuilder.setNegativeButton(R.string.capital_YES, null);
                                // No confirm button of an earlier dialog stays on the notice.
                                ibuilder.setPositiveButton((String) null, null);
                                ibuilder.create().show();
                            }
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Hides any spinner first so the message dialog does not sit behind it.
     */
    private void tips(String msg) {
        hideProgress();
        if (ibuilder == null)
            ibuilder = new CustomDialog.Builder(this);
        ibuilder.setTitle(R.string.tips);
        ibuilder.setMessage(msg);
        ibuilder.setPositiveButton(R.string.ok, null);
        ibuilder.create().show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void showProgress(String message) {
        // Created once and reused; Back can cancel it, but a touch outside cannot.
        if (mProgress == null) {
            mProgress = new ProgressDialog(this);
            mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgress.setIndeterminate(true);
            mProgress.setCancelable(true);
            mProgress.setCanceledOnTouchOutside(false);
        }

        // A dialog that is already showing is dismissed, then shown again with the new message.
        if (mProgress.isShowing()) {
            mProgress.dismiss();
        }
        mProgress.setMessage(message);
        mProgress.show();
    }

    private void hideProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    @Override
    public void bleConnState(boolean state, String msg) {
        // Every result clears the connecting spinner and shows the controller's message as a
        // toast.
        hideProgress();
        Utils.toastShort(this, msg);
        if (state) {
            Intent intent = new Intent();
            // On success the next screen depends on the devices. With devices and a non-null
            // device type it opens LightBulbActivity, with devices but a null type it only
            // finishes, and with no devices it opens AddDeviceActivity.
            if (mController.getDevices().size() > 0) {
                if(mController.getDeviceType() == null){
                    NetWorkKeyActivity.this.finish();
                    return;
                }
                intent.setClass(this, LightBulbActivity.class);
            } else {
                Log.e(TAG, "------------------>1-1");
                intent.setClass(this, AddDeviceActivity.class);
            }
            startActivity(intent);
            this.finish();
        } else {
            // On failure the user can cancel and stay here, or confirm to open
            // SelectBridgeActivity with "enter" set and close this screen.
            if (ibuilder == null)
                ibuilder = new CustomDialog.Builder(this);
            ibuilder.setTitle(R.string.tips);
            ibuilder.setMessage(R.string.auto_connecting_fail_msg);
            ibuilder.setNegativeButton(
                    R.string.lowercase_cancel, null);
            ibuilder.setPositiveButton(
                    R.string.lowercase_confirm,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(NetWorkKeyActivity.this, SelectBridgeActivity.class);
                            intent.putExtra("enter", true);
                            startActivity(intent);
                            finish();
                        }
                    });
            ibuilder.create().show();
        }
    }

    @Override
    public void disConn(String msg) {
        // Only the spinner is cleared; the message is not shown.
        hideProgress();
    }

    @Override
    public void getBluetoothConn(boolean ble) {
        // The next-step button is enabled only while the controller reports Bluetooth as
        // available.
        nextstep.setEnabled(ble);
    }
}
