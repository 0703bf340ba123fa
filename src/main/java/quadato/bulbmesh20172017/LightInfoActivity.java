/*
 * Shows the name and type label of one device and opens the rename screen for it, and handles
 * bridge connection loss the same way the group screen does. onResume re-reads the device by
 * deviceId from the HomeActivity controller and registers for connection callbacks, so a name
 * changed elsewhere shows on return. disConn starts a 20-second timeout and a progress dialog, and
 * either bleConnState or the timeout ends that wait.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import quadato.bulbmesh20172017.entities.Device;
import quadato.bulbmesh20172017.listeners.BLEConnStateListener;

import custom.view.CustomDialog;

/**
 * Light update
 */
public class LightInfoActivity extends Activity implements BLEConnStateListener{

	public static final String TAG="LightInfoActivity";
	private RelativeLayout changename;
	/**
	 * Device id from the intent, with 0x10000 when the extra is absent.
	 */
	public int deviceId; 	
	private TextView lightName;
	private String deviceType;
	private TextView deviceTypeTXT;
	/**
	 * Set in onResume; the rename click passes its id and name to ChangeNameActivity.
	 */
	public Device deviceInfo;
	private ActionBar actionBar;
	private ImageView actionbarLeft;
	private TextView actionbarTitle;
	/**
	 * Created on the main thread with the activity, so the timeout runs there and can be cancelled
	 * by bleConnState or onDestroy.
	 */
	Handler handler=new Handler();
	Runnable connectionTimeoutRunnable=new Runnable() {
		@Override
		public void run() {
			hideProgress();
			Toast.makeText(LightInfoActivity.this, getString(R.string.connection_failure), Toast.LENGTH_SHORT).show();			
			}
	};
	private CustomDialog.Builder ibuilder=null;
	private DeviceController mController;
	/**
	 * One dialog reused across calls; hideProgress dismisses it but keeps the instance.
	 */
	public ProgressDialog mProgress = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lightinfo);
		mController=HomeActivity.homeActivity;		
		// Read before the views are set up; the device itself is looked up only in onResume.
		deviceId=getIntent().getIntExtra("deviceId", 0x10000);
		deviceType=getIntent().getStringExtra("CONTROLDEVICE");
		setActionBarLayout();
		initFindViewById();
	}

	private void initFindViewById() {
		changename = findViewById(R.id.changename);
		deviceTypeTXT=findViewById(R.id.deviceType);
		changename.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent refreshName=new Intent(LightInfoActivity.this, ChangeNameActivity.class);
				refreshName.putExtra("ChangeNameType", "DEVICE");
				refreshName.putExtra("deviceId", deviceInfo.getDeviceId());
				refreshName.putExtra("deviceName", deviceInfo.getName());
				startActivity(refreshName);
				}
			});		
		lightName = findViewById(R.id.lightName);
	}
	private void setActionBarLayout() {
		actionBar = getActionBar();
		if (actionBar != null) {
			// 设置显示定制的布局
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			// 加载自定义布局
			View mActionBarView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout,new LinearLayout(this), false);
			// 设定布局属性
			mActionBarView.setBackgroundResource(R.drawable.actionbar_bottom_color);
			// 获取控件
			actionbarLeft = mActionBarView.findViewById(R.id.actionbar_left);
			actionbarTitle = mActionBarView.findViewById(R.id.actionbar_title);
			// 设置actonbar控件属性值
			actionbarLeft.setImageResource(R.mipmap.header_back);
			actionbarTitle.setText(getString(R.string.t_information));
			actionBar.setCustomView(mActionBarView);
			// 设置返回按键的监听事件
			actionbarLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LightInfoActivity.this.finish();
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mController.setBLEConnStateListener(this);
		// Fetched again on every resume, so a rename made on another screen appears when the user
		// returns.
		deviceInfo = mController.getDevice(deviceId);
        lightName.setText(deviceInfo.getName());
        // Other CONTROLDEVICE values leave the label as laid out.
        if("Socket".equals(deviceType)){
			deviceTypeTXT.setText(getString(R.string.ac_plug));
		}else if("Light".equals(deviceType)){
			deviceTypeTXT.setText(getString(R.string.light_bulb));
		}
	}
	@Override
	public void bleConnState(boolean isBridgeConn, String netInfo) {
		// Closes the dialog and cancels the timeout, then offers the bridge selection screen if
		// the bridge is still not connected.
		hideProgress();
		handler.removeCallbacks(connectionTimeoutRunnable);
		Utils.toastShort(this, netInfo);
		if (!isBridgeConn) {
			connectingTip();			
		}
	}	
	@Override
	public void disConn(String msg) {		
		Utils.toastShort(this, msg);
		// If bleConnState does not arrive within 20000 ms, the timeout hides the dialog and shows
		// a failure toast.
		handler.postDelayed(connectionTimeoutRunnable, 20000);
		showProgress(getString(R.string.connecting_bridge));	
	}
	public void showProgress(String message) {
		// The dialog is built once and cannot be cancelled with Back. It takes the new message on
		// each call before being shown again.
		if (this.mProgress == null) {
			this.mProgress = new ProgressDialog(this);
			this.mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.mProgress.setIndeterminate(false);
			this.mProgress.setCancelable(false);
		}
		this.mProgress.setMessage(message);
		this.mProgress.show();		
	}
	public void hideProgress() {
		// Only a showing dialog is dismissed, and the field is kept for reuse.
		if ((this.mProgress != null) && (this.mProgress.isShowing()))
			this.mProgress.dismiss();
	}
	private void connectingTip() {
		showAlertDialog(getResources().getString(R.string.tips),getResources().getString(R.string.equipment_dropped_tip_msg)).setNegativeButton(R.string.capital_NO, null)
		  .setPositiveButton(R.string.capital_YES, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(LightInfoActivity.this, SelectBridgeActivity.class);
				intent.putExtra("enter", false);
				startActivity(intent);
				dialog.dismiss();
				}
		  }).create().show();
		
	}
	public CustomDialog.Builder showAlertDialog(String title, String message) {		
		ibuilder = new CustomDialog.Builder(this);
		ibuilder.setTitle(title);
		ibuilder.setMessage(message);
		return ibuilder;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a pending timeout and closes the dialog before the activity is gone.
		handler.removeCallbacks(connectionTimeoutRunnable);
		hideProgress();
	}
	@Override
	public void getBluetoothConn(boolean isBluetooth) {
		// Rename is enabled only while isBluetooth is true.
		changename.setEnabled(isBluetooth);
	}
}
