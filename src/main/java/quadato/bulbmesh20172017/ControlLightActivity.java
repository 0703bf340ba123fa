/*
 * Screen that controls one light or one group, chosen by the CONTROLTYPE extra, through the shared
 * DeviceController taken from HomeActivity.homeActivity. Four widgets send commands: an on/off
 * switch (checked means off), a mode switch (checked means white mode, unchecked means RGB), the
 * colour wheel and a brightness seek bar. In white mode the cursor's x position picks one of three
 * bands across getCanvasMin(): a cool colour, a white level, or a warm colour. In RGB mode the
 * colour is the wheel pixel under the cursor. Device state reported back moves the cursor and seek
 * bar, and connection callbacks show a progress dialog that has a timeout.
 */
package quadato.bulbmesh20172017;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import quadato.bulbmesh20172017.listeners.BLEConnStateListener;
import quadato.bulbmesh20172017.listeners.SingleDeviceStateListener;

import com.csr.mesh.PowerModelApi;

import custom.view.CustomDialog;
import custom.view.HSVCircle;
import custom.view.SwitchButton;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * 设备控制界面
 *
 */
public class ControlLightActivity extends Activity implements BLEConnStateListener,// 蓝牙连接状态监听
        SingleDeviceStateListener {// 设备状态监听

    public static final String TAG = "ControlLightActivity";
    // 当前RGB颜色
    private int mCurrentColor = Color.rgb(0, 0, 0);
    /**
     * Sent as a plain colour when the white-mode cursor is in the right third of the wheel;
     * whiteColorRight below is used for the left third.
     */
    private int whiteColorLeft = Color.rgb(255, 253, 76);
    private int whiteColorRight = Color.rgb(150, 220, 255);
    /**
     * US symbols keep '.' as the decimal separator, so Double.parseDouble can read the formatted
     * text whatever the device locale is.
     */
    private DecimalFormat mLevelFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * While false, seek bar changes send nothing. deviceState clears it so that the setProgress
     * calls it makes are not echoed back to the device. Touching the seek bar sets it again.
     */
    private boolean mEnableEvents = true;
    private HSVCircle hsvCircle;
    private ActionBar actionBar;
    private ImageView actionbarLeft;
    private TextView actionbarTitle;
    private SwitchButton switchof,switchbg;
    private SeekBar brightChange;
    /**
     * Stays 65536 when the id extra is missing, and the power switch then sends no command. It
     * stays 0 if CONTROLTYPE matches neither value.
     */
    public int deviceId;
    public boolean switchState;
    public String controlType;
    /**
     * Last cursor position in RGB mode and in white mode. (0,0) counts as unset and is replaced by
     * the wheel centre when that mode is entered.
     */
    private Point rgbPoint = new Point();
    private Point whitePoint = new Point();
    /**
     * Times of the last accepted mode and power toggles, used for the debounce windows.
     */
    private long modeClickTime = 0;
    private long powerClickTime = 0;
    private DeviceController mController;
    /**
     * Set only by a touch in the middle white band, then reused by the switch, mode and seek bar
     * handlers.
     */
    private int whiteLevel = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_controlight);
        // This static must already be set, because every command in this screen goes through it.
        mController =  HomeActivity.homeActivity;
        setActionBarLayout();
        // The extras must be read before initFindViewById, since the switch's starting state comes
        // from switchState.
        controlType = getIntent().getStringExtra("CONTROLTYPE");
        if ("INDUVIDUAL".equals(controlType)) {
            deviceId = getIntent().getIntExtra("deviceId", 65536);
            switchState = getIntent().getBooleanExtra("devicestate", true);
        } else if ("GROUP".equals(controlType)) {
            deviceId = getIntent().getIntExtra("groupId", 65536);
            switchState = getIntent().getBooleanExtra("devicestate", true);
        }
        // 设备状态监听器
        LightBulbActivity.lightBulb.setSingleDeviceListener(this);
        initFindViewById();
        // Commands sent through mController afterwards are aimed at this id.
        mController.setSelectedDeviceId(deviceId);
    }

    @Override
    protected void onStart() {
        // The connection listener is registered again on each start, after the views exist,
        // because its callbacks touch hsvCircle and the switches.
        super.onStart();
        // 蓝牙连接状态监听
        mController.setBLEConnStateListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initFindViewById() {
        switchof = findViewById(R.id.switchof);
        switchbg = findViewById(R.id.switchbg);
        brightChange = findViewById(R.id.brightChange);
        // The switch is inverted: a light that is on shows as unchecked.
        switchof.setChecked(!switchState);
        // 开关
        switchof.setCheckStateListener(new SwitchButton.CheckStateListener() {
            @Override
            public void checkedStateChanged(SwitchButton button, boolean isCheck) {
                // Toggles within 240 ms of the last accepted one are undone and ignored.
                // powerClickTime only advances on accepted toggles, so rapid tapping cannot keep
                // pushing the window forward.
                if (System.currentTimeMillis() - powerClickTime <= 240) {
                    Log.e(TAG, "操作太过于频繁....");
                    button.checked(!isCheck);
                    return;
                }

                powerClickTime = System.currentTimeMillis();
                // A checked switch sends OFF and an unchecked switch sends ON.
                if (deviceId != 65536) {
                    mController.setLightPower(isCheck ? PowerModelApi.PowerState.OFF : PowerModelApi.PowerState.ON);
                }


                //开灯按钮
                if (isCheck) {
                    Log.e(TAG, "灭灯....");
                } else {
                    // When the light is turned on in white mode, the current white band is sent
                    // again. In RGB mode only the power command goes out.
                    if (switchbg.isChecked()) {
                        // The bands use integer division. For example, getCanvasMin() = 600 gives
                        // x 0–199 cool, 200–399 level, 400–599 warm. An x of 600 or more sends
                        // nothing.
                        if (whitePoint.x < hsvCircle.getCanvasMin() / 3) {
                            Log.e(TAG, "---->冷光...... : " + hsvCircle.getCanvasMin());
                            mController.setLightColor(whiteColorRight, brightChange.getProgress());
                        } else if (whitePoint.x < hsvCircle.getCanvasMin() * 2 / 3) {
                            Log.e(TAG, "---->LEVEL...... :  " + hsvCircle.getCanvasMin());
                            mController.setLightWhite(whiteLevel, brightChange.getProgress());
                        } else if (whitePoint.x < hsvCircle.getCanvasMin()) {
                            Log.e(TAG, "---->暖光...... :  " + hsvCircle.getCanvasMin());
                            mController.setLightColor(whiteColorLeft, brightChange.getProgress());
                        }
                    }
                }

            }
        });

        hsvCircle = findViewById(R.id.hsvcircle);
        hsvCircle.setOnTouchListener(colorWheelTouch);
        switchbg.setCheckStateListener(new SwitchButton.CheckStateListener() {
            @Override
            public void checkedStateChanged(SwitchButton button, boolean isCheck) {
                // Toggles within 1500 ms are reverted. modeClickTime moves only on accepted
                // toggles.
                if (System.currentTimeMillis() - modeClickTime <= 1500) {
                    button.checked(!isCheck);
                } else {
                    modeClickTime = System.currentTimeMillis();
                    //切换显示背景
                    hsvCircle.setHsvCircle(!isCheck);

                    // Changing mode also shows the light as on.
                    if (switchof.isChecked()) {
                        switchof.setChecked(false);
                    }

                    if (switchbg.isChecked()) {
                        //白光模式
                        if (whitePoint.x == 0 && whitePoint.y == 0) {
                            // A new white mode starts with the cursor at the wheel centre, which
                            // falls in the middle (level) band.
                            whitePoint.set(hsvCircle.getCanvasMin() / 2, hsvCircle.getCanvasMin() / 2);
                        }
                        hsvCircle.setCursor(whitePoint.x, whitePoint.y);
                        //白光模式下
                        if (whitePoint.x < hsvCircle.getCanvasMin() / 3) {
                            mController.setLightColor(whiteColorRight, brightChange.getProgress());
                        } else if (whitePoint.x < hsvCircle.getCanvasMin() * 2 / 3) {
                            mController.setLightWhite(whiteLevel, brightChange.getProgress());
                        } else if (whitePoint.x < hsvCircle.getCanvasMin()) {
                            mController.setLightColor(whiteColorLeft, brightChange.getProgress());
                        }
                    } else {
                        if (rgbPoint.x == 0 && rgbPoint.y == 0) {
                            rgbPoint.set(hsvCircle.getCanvasMin() / 2, hsvCircle.getCanvasMin() / 2);
                        }
                        hsvCircle.setCursor(rgbPoint.x, rgbPoint.y);
                        // The colour is read back from the wheel at the stored point, and the
                        // alpha channel is dropped.
                        final int pixel = hsvCircle.getPixelColorAt(rgbPoint.x, rgbPoint.y);
                        mCurrentColor = Color.rgb(Color.red(pixel), Color.green(pixel), Color.blue(pixel));
                        //RGB 模式
                        mController.setLightColor(mCurrentColor, brightChange.getProgress());
                    }
                    hsvCircle.invalidate();
                }
            }
        });


        // 进度条改变监听
        brightChange.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mEnableEvents) {
                    if (switchof.isChecked()) {
                        switchof.setChecked(false);
                    }

                    if (switchbg.isChecked()) {
                        if (whitePoint.x < hsvCircle.getCanvasMin() / 3) {
                            mController.setLightColor(whiteColorRight, progress);
                        } else if (whitePoint.x < hsvCircle.getCanvasMin() * 2 / 3) {
                            mController.setLightWhite(whiteLevel, progress);
                        } else if (whitePoint.x < hsvCircle.getCanvasMin()) {
                            mController.setLightColor(whiteColorLeft, progress);
                        }
                    } else {
                        // In RGB mode the last colour picked on the wheel is resent with the new
                        // brightness.
                        mController.setLightColor(mCurrentColor, progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Both tracking callbacks turn events back on, so any drag by the user sends
                // commands even after deviceState has turned them off.
                mEnableEvents = true;
                Log.e(TAG, "------->onStartTrackingTouch");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mEnableEvents = true;
                Log.e(TAG, "------->onStopTrackingTouch");
            }
        });

    }

    /**
     * 取色器触摸监听事件
     */
    protected View.OnTouchListener colorWheelTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.e(TAG, "----->colorWheelTouch");
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Touch coordinates are truncated to whole pixels before the wheel bitmap is
                    // sampled.
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    HSVCircle circle = (HSVCircle) v;
                    int pixel;
                    try {
                        // A touch outside the wheel's bitmap is consumed and ignored.
                        pixel = circle.getPixelColorAt(x, y);
                    } catch (IndexOutOfBoundsException e) {
                        return true;
                    }
                    // 透明像素不处理
                    if (Color.alpha(pixel) < 255) {
                        return true;
                    }
                    // Touching the wheel while the light shows as off flips the switch and sends a
                    // local power ON before the colour is sent.
                    if (switchof.isChecked()) {
                        Log.e(TAG, "switchState:" + switchState);
                        switchof.setChecked(false);
                        mController.setLocalLightPower(PowerModelApi.PowerState.ON);
                    }
                    Log.e(TAG, "CanvasMin : " + hsvCircle.getCanvasMin());
                    // The cursor moves in both modes, and the point is then stored only in the
                    // active mode's field.
                    hsvCircle.setCursor(x, y);
                    hsvCircle.invalidate();
                    if (switchbg.isChecked()) {
                        //白光模式下

                        whitePoint.set(x, y);
                        if (whitePoint.x < hsvCircle.getCanvasMin() / 3) {
                            Log.e(TAG, " ----> 浅蓝1");
                            mController.setLightColor(whiteColorRight, brightChange.getProgress());
                        } else if (whitePoint.x < hsvCircle.getCanvasMin() * 2 / 3) {
                            Log.e(TAG, " ----> Level1");
                            // The level is x / 10 with the fraction cut off. For example, x = 257
                            // gives "25.7", which becomes 25. It is kept for the switch, mode and
                            // brightness changes that follow.
                            whiteLevel = (int) Double.parseDouble(mLevelFormat.format((x / 10.0)));
                            mController.setLightWhite(whiteLevel, brightChange.getProgress());
                        } else if (whitePoint.x < hsvCircle.getCanvasMin()) {
                            Log.e(TAG, " ----> 浅黄1");
                            mController.setLightColor(whiteColorLeft, brightChange.getProgress());
                        }
                    } else {
                        // Pixels that reach here are fully opaque, so only RGB is kept.
                        rgbPoint.set(x, y);
                        mCurrentColor = Color.rgb(Color.red(pixel), Color.green(pixel), Color.blue(pixel));
                        // RGB 模式
                        mController.setLightColor(mCurrentColor, brightChange.getProgress());
                    }
                    return true;

            }
            // Other actions, such as ACTION_UP, are not consumed.
            return false;
        }
    };

    Handler handler = new Handler();
    /**
     * Posted by disConn with a 20 s delay, and removed when bleConnState arrives or the screen is
     * destroyed.
     */
    Runnable connectionTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            hideProgress();
            Toast.makeText(ControlLightActivity.this, getString(R.string.connection_failure), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * 设置自定义actionBar对应的view
     */
    private void setActionBarLayout() {
        //设置自定义的标题栏
        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            // A throwaway parent supplies layout params without attaching the bar view to it.
            View view = LayoutInflater.from(this).inflate(R.layout.actionbar_layout, new LinearLayout(this), false);
            view.setBackgroundResource(R.drawable.actionbar_bottom_color);
            actionbarLeft = view.findViewById(R.id.actionbar_left);
            actionbarTitle = view.findViewById(R.id.actionbar_title);
            actionbarLeft.setImageResource(R.mipmap.header_back);
            actionbarLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ControlLightActivity.this.finish();
                }
            });
            actionbarTitle.setText(getString(R.string.t_control));
            //使自定义的普通View能在title栏显示
            actionBar.setCustomView(view);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pending timeout is cancelled and the dialog dismissed here, so neither outlives the
        // activity.
        hsvCircle.onDestroyView();
        handler.removeCallbacks(connectionTimeoutRunnable);
        hideProgress();
        // The list screen forwards its device's state here until this screen is gone.
        if (LightBulbActivity.lightBulb != null) {
            LightBulbActivity.lightBulb.setSingleDeviceListener(null);
        }
    }

    @Override
    public void bleConnState(boolean conn, String notice) {
        hideProgress();
        handler.removeCallbacks(connectionTimeoutRunnable);
        Utils.toastShort(this, notice);
        if (!conn) {
            // 灯泡失联了。
            connectingTip();
        }
    }

    public void hideProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    @Override
    public void disConn(String notice) {
        Utils.toastShort(this, notice);
        // The spinner stays up until bleConnState arrives or 20 s pass, whichever comes first.
        handler.postDelayed(connectionTimeoutRunnable, 20 * 1000);
        showProgress(getString(R.string.connecting_bridge));
    }

    /**
     * Created on first use, then reused with a new message each time it is shown.
     */
    public ProgressDialog mProgress = null;

    /**
     * 弹出进度条
     */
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

    /**
     * 连接提示框
     */
    private void connectingTip() {
        // YES opens SelectBridgeActivity with enter=false. NO only closes the dialog.
        showAlertDialog(getResources().getString(R.string.tips), getResources().getString(R.string.equipment_dropped_tip_msg))
                .setNegativeButton(R.string.capital_NO, null)
                .setPositiveButton(R.string.capital_YES, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(ControlLightActivity.this, SelectBridgeActivity.class);
                        // 是否进入选择页面
                        intent.putExtra("enter", false);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                }).create().show();
    }

    private CustomDialog.Builder ibuilder = null;

    /**
     * The builder is kept and reused. Each call overwrites its title and message, and the caller
     * adds the buttons and shows the dialog.
     */
    public CustomDialog.Builder showAlertDialog(String title, String msg) {
        if (ibuilder == null) {
            ibuilder = new CustomDialog.Builder(this);
        }
        ibuilder.setTitle(title);
        ibuilder.setMessage(msg);
        return ibuilder;
    }

    @Override
    public void deviceState(Bundle bundle) {
        Log.e(TAG, bundle.toString());
        // 屏蔽数据的再次更新，再根据接收到的设备状态更新界面
        mEnableEvents = false;

        // powerState is read but not used. Only a report for the current deviceId changes the
        // views.
        final byte powerState = bundle.getByte("POWERSTATE");
        final int nodeId = bundle.getInt("DEVICEID");
        if (switchbg.isChecked()) {
            //白光模式下
            if (deviceId == nodeId) {
                // The 0–255 level is scaled to a 0–100 seek bar. For example, 128 gives 12800 /
                // 255 = 50.
                final int level = (bundle.getByte("LEVEL") & 0xFF);
                brightChange.setProgress(level * 100 / 255);

            }
        } else {
            if (deviceId == nodeId) {
                final int red = bundle.getByte("RED") & 0xFF;
                final int green = bundle.getByte("GREEN") & 0xFF;
                final int blue = bundle.getByte("BLUE") & 0xFF;
                final float[] hsv = new float[3];
                // Hue and saturation set the cursor, and the value (0–1) becomes brightness. For
                // example, (255, 128, 0) has V = 1, which gives progress 100.
                Color.RGBToHSV(red, green, blue, hsv);
                hsvCircle.setCursor(hsv[0], hsv[1]);
                Log.e(TAG, "进度条 长度 ： " + (int) (hsv[2] * 100));
                brightChange.setProgress((int) (hsv[2] * 100));
                hsvCircle.invalidate();
            }
        }
    }

    @Override
    public void online(boolean state) {
        // All four controls follow the device's online state, and the user is told when the device
        // is offline.
        hsvCircle.setEnabled(state);
        switchof.setEnabled(state);
        switchbg.setEnabled(state);
        brightChange.setEnabled(state);
        if (state) {
            Log.e(TAG, "STATE : 设备在线");
        } else {
            Toast.makeText(this, getString(R.string.devices_is_not_online), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void getBluetoothConn(boolean ble) {
        // The same four controls follow the Bluetooth link state, with no message.
        hsvCircle.setEnabled(ble);
        switchbg.setEnabled(ble);
        switchof.setEnabled(ble);
        brightChange.setEnabled(ble);
    }

}
