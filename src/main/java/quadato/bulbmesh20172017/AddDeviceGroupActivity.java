/*
 * Lets the user pick which devices of one type belong to a group, then pushes the new memberships
 * to them one device at a time. onResume reloads the list from the controller and pre-checks
 * devices already in groupId. Taps toggle the checks, and Done moves the checked devices into
 * chosenDevices. updateNextDeviceInGroup sends an update for the head of that queue, and each
 * reply arrives in groupsUpdated, which starts the next send or closes the screen. A 20-second
 * timeout guards every wait, and the BLE listener methods enable or disable the controls and show
 * reconnect progress or a bridge prompt.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import quadato.bulbmesh20172017.adapter.AddDeviceGroupAdapter;
import quadato.bulbmesh20172017.entities.Device;
import quadato.bulbmesh20172017.entities.SingleDevice;
import quadato.bulbmesh20172017.listeners.BLEConnStateListener;
import quadato.bulbmesh20172017.listeners.GroupListener;

import custom.view.CustomDialog;

import java.util.ArrayList;
import java.util.List;

public class AddDeviceGroupActivity extends Activity implements GroupListener,BLEConnStateListener {

    private DeviceController mController;
    private TextView  done,actionbarTitle,selectall;
    private ActionBar actionBar;
    private AddDeviceGroupAdapter deviceGroupAdapter;
    /**
     * Shared with the adapter, which is told to redraw after every change; each entry pairs one
     * device with its checked state.
     */
    private List<CheckedListItem> checkedListItems =new ArrayList<CheckedListItem>();
    /**
     * List handed to the controller on each send; it starts as just groupId and is replaced by
     * each device's membership plus groupId.
     */
    private List<Integer> groups = new ArrayList<>();
    private int groupId;
    private String deviceType;
    public static final int UNKNOWN_BATTERY_LEVEL = -1;
    public static final int UNKNOWN_BATTERY_STATE = -1;
    public ProgressDialog mProgress;
    private ListView groupDevicesListView;
    /**
     * Queue of devices still to update; the head is sent next and removed right after its send.
     */
    private List<Device> chosenDevices = new ArrayList<>();

    /**
     * Timeout for the update chain. It is posted when Done sends an update and for each next
     * device, and removed by groupsUpdated, so it fires only if a reply does not arrive within 20
     * seconds.
     */
    Runnable updateTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Utils.toastShort(AddDeviceGroupActivity.this, getString(R.string.device_update_fails));
            hideProgress();
        }
    };
    /**
     * Created while the activity is constructed on the main thread, so the timeout runnable also
     * runs there.
     */
    Handler  handler=new Handler();
    private CustomDialog.Builder ibuilder=null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adevicegroup);
        // The controller comes from a static field of HomeActivity, so that activity must already
        // have set it.
        mController = HomeActivity.homeActivity;
        // Falls back to 65536 when the extra is missing.
        groupId = getIntent().getIntExtra("groupId", 65536);// which group your click
        // loadGroupDevice calls equals on this value, so the extra must be present.
        deviceType = getIntent().getStringExtra("CONTROLDEVICE");
        groups.add(groupId);
        setActionBarLayout();
        initFindViewById();
    }

    private void initFindViewById() {
        groupDevicesListView=findViewById(R.id.groupdevices);
        done=findViewById(R.id.done);
        selectall=findViewById(R.id.selectall);
        deviceGroupAdapter=new AddDeviceGroupAdapter(AddDeviceGroupActivity.this,checkedListItems);
        groupDevicesListView.setAdapter(deviceGroupAdapter);
        groupDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Checking a row also selects that device on the controller and turns attention
                // on; unchecking only clears the row.
                if (checkedListItems.get(position).isChecked()) {
                    checkedListItems.get(position).setChecked(false);
                } else {
                    checkedListItems.get(position).setChecked(true);
                    mController.setSelectedDeviceId(checkedListItems.get(position).getDevice().getDeviceId());
                    mController.setAttentionEnabled(true);
                }
                deviceGroupAdapter.notifyDataSetChanged(checkedListItems);
            }
        });
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only checked devices get an update; unchecking a current member sends nothing
                // for it.
                for (CheckedListItem checkedListItem : checkedListItems) {
                    if (checkedListItem.isChecked()) {
                        chosenDevices.add(checkedListItem.getDevice());
                    }
                }
                // The progress is shown first so that updateNextDeviceInGroup can hide it again
                // when nothing is checked.
                showProgress(getString(R.string.group_update));
                boolean updatesMade = updateNextDeviceInGroup();
                if (!updatesMade) {
                    Utils.toastShort(AddDeviceGroupActivity.this, getString(R.string.group_no_changes));
                } else {
                    // The timeout is posted only when a send actually went out, since an empty
                    // queue gives no reply to wait for.
                    handler.postDelayed(updateTimeoutRunnable,20*1000);
                }
            }
        });
        selectall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike a single tap, select all checks rows without selecting any device on the
                // controller.
                for (CheckedListItem checkedListItem : checkedListItems) {
                    checkedListItem.setChecked(true);
                }
                deviceGroupAdapter.notifyDataSetChanged(checkedListItems);
            }
        });
    }

    /**
     * If more than one bulb has been selected then the calls to update the group must be made
     * in sequence.  As soon as one finishes the next can start
     */
    private boolean updateNextDeviceInGroup() {
        // Returns false and hides the progress only when nothing is left to send. Each call sends
        // for the device at the head of chosenDevices and removes it. The loop goes on only when a
        // send reports false, and sendGroupUpdate always returns true.
        boolean sentUpdate = false;
        if (chosenDevices.size() > 0) {
            do {
                // The device is looked up again through the controller by id to read its current
                // group membership.
                SingleDevice singleDevice = (SingleDevice)mController.getDevice(chosenDevices.get(0).getDeviceId());
                groups  = singleDevice.getGroupMembership();// add first
                groups.add(groupId);// add second
                sentUpdate = sendGroupUpdate(chosenDevices.get(0).getDeviceId());
                chosenDevices.remove(0);
            } while (!sentUpdate && chosenDevices.size() > 0);
            return sentUpdate;
        }
        hideProgress();
        return sentUpdate;
    }

    /**
     * Sends the current group selections to the given device.
     *
     * @param deviceid Id of the device to update
     *
     * @return Always true, the update is always sent.
     */
    private boolean sendGroupUpdate(int deviceid) {
        mController.setSelectedDeviceId(deviceid);
        mController.setDeviceGroups(groups,this);
        return true;
    }

    private void setActionBarLayout() {
        actionBar=getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            LayoutInflater inflater = LayoutInflater.from(this);
            View customView = inflater.inflate(R.layout.actionbar_layout,new LinearLayout(this), false);
            customView.setBackgroundResource(R.drawable.actionbar_bottom_color);
            actionbarTitle = customView.findViewById(R.id.actionbar_title);
            actionbarTitle.setText(getString(R.string.add_a_device)); // add a device
            actionBar.setCustomView(customView);
        }
    }

    @Override
    public void groupsUpdated(int deviceId, boolean success, String msg) {
        // Starts as true so that a failed reply, which skips the success branch, ends the screen
        // as well.
        boolean done = true;

        if (success) {
            // Example with devices A and B checked: Done sends A and posts the timeout; A's reply
            // finds B queued, sends it, and sets done to false; B's reply finds the queue empty
            // and finishes.
            if(chosenDevices.size()==0){
                done = true;
            } else if(!updateNextDeviceInGroup()){
                done = true;
            } else {
                done = false;
            }
        }

        // Every reply, success or not, cancels the timeout; it is posted again for the next device.
        handler.removeCallbacks(updateTimeoutRunnable);
        if (!done)
            handler.postDelayed(updateTimeoutRunnable,20*1000);

        if (done) {
            // On the last reply or on a failure, the screen closes and the reply message, if any,
            // is shown as a long toast.
            finish();
            if(msg!=null)
                Toast.makeText(AddDeviceGroupActivity.this, msg, Toast.LENGTH_LONG).show();
            hideProgress();
        }
    }

    @Override
    protected void onResume() {
        // The listener is registered before super.onResume so connection callbacks reach this
        // screen while it is visible.
        mController.setBLEConnStateListener(this);
        super.onResume();
        // Reloading on every resume resets the checks to the devices' current membership.
        loadGroupDevice();
    }

    private void loadGroupDevice() {
        checkedListItems.clear();
        List<Device> devices = mController.getDevices();
        for (Device dev : devices) {
            SingleDevice device=(SingleDevice) dev;
            // Only devices whose deviceType equals the type from the intent are listed.
            if (deviceType.equals(device.deviceType)) {
                CheckedListItem checkedListItem = new CheckedListItem();
                checkedListItem.setDevice(device);
                List<Integer> list = device.getGroupMembershipValues();
                // A row starts checked when the device's membership values already contain
                // groupId.
                if(list.contains(groupId)&&(device instanceof SingleDevice)){
                    checkedListItem.setChecked(true);
                }else{
                    checkedListItem.setChecked(false);
                }
                checkedListItems.add(checkedListItem);
            }
        }
        deviceGroupAdapter.notifyDataSetChanged(checkedListItems);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The dialog is built once; each call sets the message and shows it again.
     * It can be cancelled with back but not by touching outside. Cancelling does not stop pending
     * sends or the timeout.
     */
    public void showProgress(String message) {
        if (mProgress == null) {
            mProgress = new ProgressDialog(this);
            mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgress.setIndeterminate(true);
            mProgress.setCancelable(true);
            mProgress.setCanceledOnTouchOutside(false);
        }
        mProgress.setMessage(message);
        mProgress.show();
    }

    public void hideProgress() {
        if (mProgress != null&&mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    @Override
    public void bleConnState(boolean state, String msg) {
        // Any connection change dismisses the progress, including an update's progress, and a lost
        // connection also asks whether to pick a bridge.
        hideProgress();
        Utils.toastShort(this,msg);
        if(!state){
            connectingTip();
        }
    }

    @Override
    public void disConn(String msg) {
        Utils.toastShort(this,msg);
        // The connecting progress stays up until bleConnState hides it.
        showProgress(getString(R.string.connecting_bridge));
    }

    private void connectingTip() {
        showAlertDialog(getResources().getString(R.string.tips),getResources().getString(R.string.equipment_dropped_tip_msg)).
                setNegativeButton(R.string.capital_NO,null).
                setPositiveButton(R.string.capital_YES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens bridge selection with the enter extra set to false.
                        Intent intent=new Intent(AddDeviceGroupActivity.this,SelectBridgeActivity.class);
                        intent.putExtra("enter",false);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                }).create().show();
    }

    public CustomDialog.Builder showAlertDialog(String title, String msg){
        // A new builder is made on every call, so each dialog starts without buttons from an
        // earlier one.
        ibuilder= new CustomDialog.Builder(this);
        ibuilder.setTitle(title);
        ibuilder.setMessage(msg);
        return ibuilder;
    }

    @Override
    public void getBluetoothConn(boolean ble) {
        // While Bluetooth is down, the list, select all and Done are all disabled.
        groupDevicesListView.setEnabled(ble);
        selectall.setEnabled(ble);
        done.setEnabled(ble);
    }
}
