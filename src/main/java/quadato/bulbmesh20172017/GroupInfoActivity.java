/*
 * Lists the devices that belong to one mesh group and lets the user remove one with a swipe, open
 * a member's control screen, rename the group or add devices. It also reacts to bridge connection
 * changes. All data comes from the DeviceController held by HomeActivity. onResume registers this
 * activity as a listener and rebuilds groupDevices, which feeds the adapter. A removal edits the
 * device's membership list and sends it through the controller, and groupsUpdated then drops the
 * row and closes the progress dialog. disConn and bleConnState share one Handler timeout and the
 * single mProgress dialog.
 */
package quadato.bulbmesh20172017;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import quadato.bulbmesh20172017.adapter.GroupChooseDeviceAdapter;
import quadato.bulbmesh20172017.entities.Device;
import quadato.bulbmesh20172017.entities.SingleDevice;
import quadato.bulbmesh20172017.listeners.BLEConnStateListener;
import quadato.bulbmesh20172017.listeners.DeviceStateListener;
import quadato.bulbmesh20172017.listeners.GroupListener;

import com.csr.mesh.MeshService;

import custom.view.CustomDialog;
import custom.view.SwipeMenuListView;
import custom.view.lib.SwipeMenu;
import custom.view.lib.SwipeMenuCreator;
import custom.view.lib.SwipeMenuItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Group update
 */
public class GroupInfoActivity extends Activity implements View.OnClickListener, GroupListener, DeviceStateListener,BLEConnStateListener{

	private static final String TAG="GroupInfoActivity";
	/**
	 * Id of the group being shown, read from the intent, with 0x10000 when the extra is absent; it
	 * is also the id used to fetch the group itself through getDevice.
	 */
	public int groupId;
	/**
	 * Group entry set in loadGroupInfo; its name fills groupName and goes to the rename screen,
	 * and its device id is matched against each device's membership values.
	 */
	public Device groupDevice;
	private GroupChooseDeviceAdapter chooseDeviceAdapter;
	private SwipeMenuListView chooseDeviceListView;
	private RelativeLayout adddevice;
	private RelativeLayout changename;
	public TextView deviceTypeTXT;
	public TextView groupName;
	/**
	 * CONTROLDEVICE extra; only "Socket" and "Light" change the type label, and the value is
	 * passed on to the add-device screen.
	 */
	private String deviceType;
	/**
	 * Holds at most one dialog, and is null whenever hideProgress has run.
	 */
	public ProgressDialog mProgress;
	/**
	 * Group members rebuilt in loadGroupInfo; list view positions index straight into it in the
	 * click and swipe handlers.
	 */
	private List<Device> groupDevices=new ArrayList<Device>();
	private DeviceController mController;
	private ImageView actionbarLeft;
	private TextView actionbarTitle;
	private ActionBar actionBar;
	private int delIndex=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_groupinfo);
		// 获取controller
		groupId=getIntent().getIntExtra("groupId", 0x10000);
		deviceType=getIntent().getStringExtra("CONTROLDEVICE");
		// Taken from HomeActivity's static homeActivity field, which must be set before this
		// screen opens, because the adapter and every later step call it.
		mController=HomeActivity.homeActivity;
		setActionBarLayout();
		initFindViewById();
	}
	private void initFindViewById() {
		deviceTypeTXT=findViewById(R.id.deviceType);
		groupName=findViewById(R.id.groupName);
		adddevice=findViewById(R.id.adddevice);
		changename=findViewById(R.id.changename);
		// 初始化控件
		chooseDeviceListView = findViewById(R.id.groupDevice);
		// The adapter gets the same list object that loadGroupInfo, deviceState and groupsUpdated
		// change, and each change is followed by notifyDataSetChanged(groupDevices).
		chooseDeviceAdapter = new GroupChooseDeviceAdapter(GroupInfoActivity.this,groupDevices,mController);
		chooseDeviceListView.setAdapter(chooseDeviceAdapter);
		adddevice.setOnClickListener(this);
		changename.setOnClickListener(this);
		SwipeMenuCreator creator=new SwipeMenuCreator() {
			
			@Override
			public void create(SwipeMenu menu) {
				// The setting icon is decoded only for its height, which becomes the delete item's
				// width.
				Bitmap settingIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.menu_setting);
				SwipeMenuItem deleteItem=new SwipeMenuItem(getApplicationContext());
				deleteItem.setWidth(settingIcon.getHeight());
				deleteItem.setIcon(R.mipmap.menu_delete);
				menu.addMenuItem(deleteItem);
			}
		};
		//菜单创建器
		chooseDeviceListView.setMenuCreator(creator);
		chooseDeviceListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			
			@Override
			public void onMenuItemClick(final int position, SwipeMenu menu, int index) {
				//移除设备
				showAlertDialog(getResources().getString(R.string.tips), getResources().getString(R.string.remove_device_from_group_msg))
				.setNegativeButton(R.string.capital_NO, null)
				.setPositiveButton(R.string.capital_YES, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The progress dialog is opened before the request, and groupsUpdated
						// closes it when the result arrives.
						showProgress(getString(R.string.group_update));
						removeDeviceFromGroup(position);
						Log.e(TAG, "id:-->"+groupDevices.get(position).getDeviceId()+"----groupId-->"+groupId);
						dialog.dismiss();	
					}
				}).create().show();				
			}
		});
		chooseDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// Every entry was cast to SingleDevice in loadGroupInfo. The socket model is tested
				// before the light model, so a device supporting both opens the plug screen. A
				// device supporting neither opens nothing.
				SingleDevice device = (SingleDevice) groupDevices.get(position);
				if (device.isModelSupported(MeshService.MODEL_SOCKET)) {
					Intent gotoAc=new Intent(GroupInfoActivity.this, AcPlugActivity.class);
					gotoAc.putExtra("CONTROLTYPE", "INDUVIDUAL");
					gotoAc.putExtra("CONTROLDEVICE", "Socket");
					gotoAc.putExtra("deviceId", device.getDeviceId());
					gotoAc.putExtra("devicestate", device.isON);
					startActivity(gotoAc);						
				} else if (device.isModelSupported(MeshService.MODEL_LIGHT)){
					Intent gotolight=new Intent(GroupInfoActivity.this, ControlLightActivity.class);
					gotolight.putExtra("CONTROLTYPE", "INDUVIDUAL");
					gotolight.putExtra("CONTROLDEVICE", "Light");
					gotolight.putExtra("deviceId", device.getDeviceId());
					gotolight.putExtra("devicestate", device.isON);
					startActivity(gotolight);						
				}
			}
		});
		
	}
	/**从群组中移除设备
	 * @param position 设备在列表中的位置
	 */
	public void removeDeviceFromGroup(int position){
		// The device is fetched from the controller by id instead of using the list entry, and its
		// membership list is then edited in place.
		SingleDevice device = (SingleDevice)mController.getDevice(groupDevices.get(position).getDeviceId());
		List<Integer> groups = device.getGroupMembership();
		for (int j = 0; j < groups.size(); j++) {
			if(groups.get(j)==groupId){
				Log.e(TAG, "GroupId=="+groupId);
				delIndex=j;
				// groups.get(j) is an Integer, so remove(Object) is chosen and the first element
				// equal to groupId is removed by value, not index j. Example: groups [3, 7] with
				// groupId 7 matches at j=1 and becomes [3].
				groups.remove(groups.get(j));
				Log.e(TAG, "singleDeviceId=="+device.getDeviceId());
			}
		}
		// The device is marked as selected before setDeviceGroups gets the shortened list. This
		// activity is passed with it, and its groupsUpdated handles the outcome.
		mController.setSelectedDeviceId(device.getDeviceId());
		mController.setDeviceGroups(groups,this);
	}

	@Override
	public void onClick(View v) {
		// Both cases pass groupId; rename also passes the current group name, and add-device
		// passes the device type.
		Intent intent=new Intent();
		switch (v.getId()) {
		case R.id.changename:
			intent.putExtra("ChangeNameType", "GROUP");
			intent.putExtra("groupId", groupId);
			intent.putExtra("groupName", groupDevice.getName());
			intent.setClass(GroupInfoActivity.this, ChangeNameActivity.class);
			break;
		case R.id.adddevice:
			intent.putExtra("groupId", groupId);
			intent.putExtra("CONTROLDEVICE", deviceType);
			intent.setClass(GroupInfoActivity.this, AddDeviceGroupActivity.class);
			break;
		default:
			break;
		}
		startActivity(intent);
		
	}
	private void setActionBarLayout() {
		// If the theme gives no action bar, the custom bar and its back button are skipped.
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
					GroupInfoActivity.this.finish();
				}
			});
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Any other deviceType leaves the label as the layout defines it.
		if("Socket".equals(deviceType)){
			deviceTypeTXT.setText(getString(R.string.ac_plug));
		}else if("Light".equals(deviceType)){
			deviceTypeTXT.setText(getString(R.string.light_bulb));
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The listeners are registered again on each resume, and the list is rebuilt so that
		// changes made on the rename or add screens show on return.
		mController.setBLEConnStateListener(this);
		mController.setDeviceStateListener(this);
		loadGroupInfo();
	}
	@Override
	public void deviceState(Bundle data) {
		// POWERSTATE 0x01 means on and any other byte means off, and every row with a matching
		// DEVICEID is updated. Example: DEVICEID 5 with POWERSTATE 0 sets isON false for device 5.
		byte b = data.getByte("POWERSTATE");
		int deviceId=data.getInt("DEVICEID");
		for (int i = 0; i < groupDevices.size(); i++) {
			if(groupDevices.get(i).getDeviceId()==deviceId){
				groupDevices.get(i).isON = b == 0x01;
			}		
		}
		chooseDeviceAdapter.notifyDataSetChanged(groupDevices);
	}
	@Override
	public void groupState(Bundle data) {
	}
	@Override
	public void deviceNotOnline(int messageId, int deviceHardwareNo,int meshRequestid) {
	}
	private void loadGroupInfo() {		
		groupDevice = mController.getDevice(groupId);
		groupName.setText(groupDevice.getName());
		
		// Clearing first keeps repeated resumes from duplicating rows.
		groupDevices.clear();
		List<Device> devices=mController.getDevices();
		for(Device d:devices){
			SingleDevice dev=(SingleDevice)d;
			// A device is a member when its membership values contain the group's device id, and a
			// getLightStatus request is issued for each member found.
			if(dev.getGroupMembershipValues().contains(groupDevice.getDeviceId())&& dev instanceof SingleDevice){
				groupDevices.add(dev);
				mController.getLightStatus(d.getDeviceId());
			}
		}
		chooseDeviceAdapter.notifyDataSetChanged(groupDevices);
	}
	
	public void showProgress(String message) {
		// A call while a dialog exists is ignored, new message included; hideProgress nulls the
		// field, so the next call builds a fresh dialog.
		if (this.mProgress == null) {
			this.mProgress = new ProgressDialog(this);
			this.mProgress.setMessage(message);
			// Back can cancel the dialog, but a touch outside cannot.
			this.mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.mProgress.setIndeterminate(true);
			this.mProgress.setCancelable(true);
			this.mProgress.setCanceledOnTouchOutside(false);		
			this.mProgress.show();
		}
	}
	public void hideProgress() {
		if (this.mProgress != null){
			this.mProgress.dismiss();
			this.mProgress = null;
			}
	}
	@Override
	public void groupsUpdated(int deviceId, boolean success, String errorMessage) {
		Log.e(TAG, deviceId+"---->"+success+"------"+errorMessage);
		// The message is shown only on failure.
		if (errorMessage!=null&&!success) {
			Toast.makeText(this, errorMessage,Toast.LENGTH_LONG).show();
		}
		if(success){
			try {	
				// Removing through the iterator avoids the ConcurrentModificationException that a
				// list remove inside a for-each would raise; every row with the reported id is
				// dropped.
				Iterator<Device> iterator=groupDevices.iterator();
				while(iterator.hasNext()){
					if(iterator.next().getDeviceId()==deviceId){
						iterator.remove();
					}
				}
				chooseDeviceAdapter.notifyDataSetChanged(groupDevices);
			}catch (Exception e) {
			}
			}
		// The dialog closes on both success and failure.
		hideProgress();
	
	}
	private CustomDialog.Builder ibuilder=null;
	/**
	 * Builds a new builder on each call; callers add the buttons and then call create().show().
	 */
	public CustomDialog.Builder showAlertDialog(String title, String message) {
		ibuilder = new CustomDialog.Builder(this);
		ibuilder.setTitle(title);
		ibuilder.setMessage(message);
		return ibuilder;
	}
	@Override
	public void bleConnState(boolean isBridgeConn, String netInfo) {
		// A connection report ends the wait that disConn started, so the dialog closes and the
		// timeout is cancelled. If the bridge is still not connected, the user is offered the
		// bridge selection screen.
		hideProgress();
		handler.removeCallbacks(connectionTimeoutRunnable);
		Utils.toastShort(this, netInfo);
		if (!isBridgeConn) {
			connectingTip();
		} 
	}
	/**
	 * Created during activity construction on the main thread, so the timeout runnable runs there.
	 */
	Handler handler=new Handler();
	Runnable connectionTimeoutRunnable=new Runnable() {
		@Override
		public void run() {
			hideProgress();
			Toast.makeText(GroupInfoActivity.this, getString(R.string.connection_failure), Toast.LENGTH_SHORT).show();			
			}
	};
	@Override
	public void disConn(String msg) {
		Utils.toastShort(this, msg);
		// If bleConnState does not arrive within 20000 ms (20 s), the timeout hides the dialog
		// and reports connection failure.
		handler.postDelayed(connectionTimeoutRunnable, 20000);
		showProgress(getString(R.string.connecting_bridge));	
		}
	
	private void connectingTip() {
		showAlertDialog(getResources().getString(R.string.tips),getResources().getString(R.string.equipment_dropped_tip_msg)).setNegativeButton(R.string.capital_NO, null)
		  .setPositiveButton(R.string.capital_YES, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(GroupInfoActivity.this, SelectBridgeActivity.class);
				intent.putExtra("enter", false);
				startActivity(intent);
				dialog.dismiss();
				}
		  }).create().show();
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any pending timeout and closes the dialog so that neither outlives the activity.
		handler.removeCallbacks(connectionTimeoutRunnable);
		hideProgress();
	}
	@Override
	public void getBluetoothConn(boolean isBluetooth) {
		// With isBluetooth false, the list, add and rename controls are disabled; a true call
		// enables them again.
		chooseDeviceListView.setEnabled(isBluetooth);
		adddevice.setEnabled(isBluetooth);
		changename.setEnabled(isBluetooth);
	}
	
}
