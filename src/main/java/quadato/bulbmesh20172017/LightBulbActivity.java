/*
 * Lists the added devices and groups on two swipeable pages (page 0 individual devices, page 1
 * groups) and keeps them in step with a shared mesh controller taken from
 * HomeActivity.homeActivity. onCreate builds the views and list adapters, onResume reloads both
 * lists from the controller, registers this screen for its callbacks and starts a status poll
 * every 6000 ms while connected. Controller callbacks mark devices on, off or offline, work out
 * each group's on/off state from its members, and pass updates on to the detail screen the user
 * opened last. Taps send power commands right away and flip the local flag; later reports that
 * disagree are ignored for 2000 ms. A 20000 ms timeout and a progress dialog cover the wait for a
 * bridge connection.
 */
package quadato.bulbmesh20172017;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import quadato.bulbmesh20172017.adapter.SwipeMenuListAdapterGroup;
import quadato.bulbmesh20172017.adapter.SwipeMenuListAdapterLight;
import quadato.bulbmesh20172017.entities.Device;
import quadato.bulbmesh20172017.entities.SingleDevice;
import quadato.bulbmesh20172017.listeners.BLEConnStateListener;
import quadato.bulbmesh20172017.listeners.ControlGroupDevice;
import quadato.bulbmesh20172017.listeners.DeviceStateListener;
import quadato.bulbmesh20172017.listeners.RemovedListener;
import quadato.bulbmesh20172017.listeners.SingleDeviceStateListener;

import com.csr.mesh.MeshService;
import com.csr.mesh.PowerModelApi;

import custom.view.CustomDialog;
import custom.view.MyPagerAdapter;
import custom.view.SwipeMenuListView;
import custom.view.lib.SwipeMenu;
import custom.view.lib.SwipeMenuCreator;
import custom.view.lib.SwipeMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * LightBulbActivity.java<br/>
 * 此类用于列表展示已经添加的设备和组
 */
public class LightBulbActivity extends Activity implements View.OnClickListener,
        RemovedListener, DeviceStateListener , BLEConnStateListener ,ControlGroupDevice {


    protected static final int MAX_DEVICE_NAME_LENGTH = 20;

    public static final String TAG = "LightBulbActivity";
    private ViewPager viewPager;
    /**
     * Holds exactly two pages in the order added in initFindViewById: index 0 is the individual
     * list and index 1 the group list, matching the values of defaultpage.
     */
    private List<View> viewList;
    private View viewLight;
    private View viewGroup;
    private TextView group;
    private TextView induvidual;
    private ImageView imageView;
    /**
     * Width of the navigation_bar bitmap, used together with offset to place the tab indicator and
     * to work out how far it slides.
     */
    private int bmpW;
    /**
     * Changed only by the tab clicks in onClick, and it decides whether the add button opens the
     * device scan or the group creation screen.
     */
    private int defaultpage = 0; //默认打开界面0.个别   1. 群组

    private ActionBar actionBar;
    private ImageView actionbarLeft;
    private TextView actionbarTitle;
    private ImageView actionbarRight;

    /**
     * Set at the end of onCreate. onDestroy clears it only while it still points to this instance.
     */
    public static LightBulbActivity lightBulb = null;

    private SwipeMenuListView group_list, induvidual_list;
    private SwipeMenuListAdapterLight lightadapter;
    private SwipeMenuListAdapterGroup groupadapter;

    /**
     * Taken from HomeActivity.homeActivity in onCreate, so that field must be non-null before this
     * screen is created. setActionBarLayout and onResume dereference it straight away.
     */
    private DeviceController mController;

    /**
     * 单个设备状态变化的监听(板子状态变化时候的回调主要展示UI)
     */
    private SingleDeviceStateListener stateListener;
    /**单个设备和分组设备信息集合*/
    private List<Device> singleDevices = new ArrayList<Device>();
    /**
     * Replaced as a whole by loadGroupDevices on each resume and after removals, so code should
     * read it through the field and not keep an older reference.
     */
    private List<Device> groupDevices = new ArrayList<Device>();

    // 弹框显示状态
    public ProgressDialog mProgress = null;

    // 滚动条动画偏移量
    private int offset = 0;

    // 具体选择某一个设备的ID
    private int selectedDeviceId = 0;

    // 在主页面上发送获取状态的时间常量
    private static final int TIME_SEND_GET_LIGHT_STATUS = 6000;


    /**
     * Created with the activity on the main thread, so both runnables run on the UI thread and may
     * touch the views and lists directly.
     */
    Handler handler = new Handler();


    /**
     * Polls the light status of every individual device and then schedules itself again, so one
     * post starts a chain that runs until removeCallbacks is called. Callers remove it before
     * posting so that two chains never run at once.
     */
    Runnable timingRunnable = new Runnable() {

        @Override
        public void run() {
            for(Device d : singleDevices){
                mController.getLightStatus(d.getDeviceId());
            }
            handler.postDelayed(timingRunnable, TIME_SEND_GET_LIGHT_STATUS);
        }

    };

    /**
     * Posted with a 20000 ms delay while connecting. bleConnState and onDestroy remove it, so it
     * only fires if no connection result arrives in time.
     */
    Runnable connectionTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            hideProgress();
            Toast.makeText(LightBulbActivity.this, getString(R.string.connection_failure), Toast.LENGTH_SHORT).show();
        }
    };

    public static final int UNKNOWN_BATTERY_LEVEL = -1;
    public static final int UNKNOWN_BATTERY_STATE = -1;


    /**
     * The order matters: the controller is needed for the action bar title, initFindViewById must
     * inflate viewLight and viewGroup before the list setup reads them, and imageView must exist
     * before the indicator is placed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lightbulb);

        mController = HomeActivity.homeActivity;

        setActionBarLayout();
        initFindViewById();

        initFindViewByIdLight();
        initFindViewByIdGroup();

        viewPager.setAdapter(new MyPagerAdapter(viewList));
        initCursorImageView();

        lightBulb = this;

    }

    /**
     * One dialog builder shared by every confirmation prompt. showAlertDialog creates it once and
     * only resets the title and message.
     */
    private  CustomDialog.Builder ibuilder = null;
    /**
     * 初始化群组View的方法
     */
    private void initFindViewByIdGroup() {
        // The adapter gets the current groupDevices list. loadGroupDevices later hands it the
        // replacement list through notifyDataSetChanged(list).
        group_list = viewGroup.findViewById(R.id.group_list);
        groupadapter = new SwipeMenuListAdapterGroup(this, groupDevices, this);
        group_list.setAdapter(groupadapter);

        SwipeMenuCreator groupMenuCreator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // Each menu has two items, index 0 for settings and index 1 for delete, each as
                // wide as the settings icon is high. The icon is decoded again every time a menu
                // is built.
                Bitmap settingIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.menu_setting);

                SwipeMenuItem item1 = new SwipeMenuItem(getApplicationContext());
                item1.setWidth(settingIcon.getHeight());
                item1.setIcon(R.mipmap.menu_setting);
                menu.addMenuItem(item1);

                SwipeMenuItem item2 = new SwipeMenuItem(getApplicationContext());
                item2.setWidth(settingIcon.getHeight());
                item2.setIcon(R.mipmap.menu_delete);
                menu.addMenuItem(item2);
            }
        };
        group_list.setMenuCreator(groupMenuCreator);

        group_list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {

                // The position indexes the current groupDevices list, which must match what the
                // adapter is showing.
                Device groupModel = groupDevices.get(position);
                switch (index) {
                    case 0:
                        Intent intent = new Intent(LightBulbActivity.this, GroupInfoActivity.class);
                        intent.putExtra("groupId", groupModel.getDeviceId());
                        // CONTROLDEVICE is added only for Socket or Light groups; a group of any
                        // other type opens GroupInfoActivity without it.
                        if ("Socket".equals(groupModel.deviceType)) {
                            intent.putExtra("CONTROLDEVICE", "Socket");
                        }else if("Light".equals(groupModel.deviceType)){
                            intent.putExtra("CONTROLDEVICE", "Light");
                        }
                        startActivity(intent);
                        break;
                    case 1:
                        deleteDeviceById(groupModel.getDeviceId(), true);
                        break;
                }
            }
        });

        group_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // The control screen depends on the group's own deviceType; a click on a group
                // that is neither Light nor Socket does nothing.
                Device groupdevice = groupDevices.get(position);
                if("Light".equals(groupdevice.deviceType)){
                    Intent intent = new Intent(LightBulbActivity.this, ControlLightActivity.class);
                    intent.putExtra("CONTROLTYPE", "GROUP");
                    intent.putExtra("groupId", groupDevices.get(position).getDeviceId());
                    // Passes the locally held on/off flag so the control screen starts in the
                    // state this list shows.
                    intent.putExtra("devicestate",groupDevices.get(position).isON);
                    startActivity(intent);
                }else if("Socket".equals(groupdevice.deviceType)){
                    Intent intent = new Intent(LightBulbActivity.this, AcPlugActivity.class);
                    intent.putExtra("CONTROLTYPE","GROUP");
                    intent.putExtra("groupId",groupDevices.get(position).getDeviceId());
                    intent.putExtra("devicestate",groupDevices.get(position).isON);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * 初始化个别View的方法
     */
    private void initFindViewByIdLight() {


        // Same swipe menu layout as the group list: index 0 opens the info screen and index 1
        // deletes.
        induvidual_list = viewLight.findViewById(R.id.induvidual_list);
        lightadapter = new SwipeMenuListAdapterLight(this, singleDevices, this);
        induvidual_list.setAdapter(lightadapter);


        SwipeMenuCreator menuCreator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                Bitmap settingIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.menu_setting);

                SwipeMenuItem item1 = new SwipeMenuItem(getApplicationContext());
                item1.setWidth(settingIcon.getHeight());
                item1.setIcon(R.mipmap.menu_setting);
                menu.addMenuItem(item1);

                SwipeMenuItem item2 = new SwipeMenuItem(getApplicationContext());
                item2.setWidth(settingIcon.getHeight());
                item2.setIcon(R.mipmap.menu_delete);
                menu.addMenuItem(item2);
            }
        };
        induvidual_list.setMenuCreator(menuCreator);

        /*	菜单监听  删除和编辑*/
        induvidual_list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {

                // Each element of singleDevices must be a SingleDevice, or this cast throws
                // ClassCastException.
                SingleDevice deviceModel = (SingleDevice) singleDevices.get(position);
                switch (index) {
                    case 0:
                        Intent intent = new Intent(LightBulbActivity.this, LightInfoActivity.class);
                        intent.putExtra("deviceId", deviceModel.getDeviceId());
                        if ("Socket".equals(deviceModel.deviceType)) {
                            intent.putExtra("CONTROLDEVICE", "Socket");
                        }else if("Light".equals(deviceModel.deviceType)){
                            intent.putExtra("CONTROLDEVICE", "Light");
                        }
                        startActivity(intent);
                        break;
                    case 1:
                        deleteDeviceById(deviceModel.getDeviceId(), false);
                        break;
                }
            }
        });

//	  点击后进入设备的操作列表
        induvidual_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                SingleDevice device = (SingleDevice) singleDevices.get(position);
                // Remembered so that deviceState and deviceNotOnline pass reports for this device
                // on to the detail screen that registers through setSingleDeviceListener.
                selectedDeviceId = device.getDeviceId();

                Log.e(TAG, "选择的设备的ID : "+ selectedDeviceId);

                // The target screen for an individual device depends on the controller's device
                // type, not on device.deviceType. Group clicks use the group's own type.
                if("Socket".equals(mController.getDeviceType())){
                    Intent intent = new Intent(LightBulbActivity.this, AcPlugActivity.class);
                    intent.putExtra("deviceId",device.getDeviceId());
                    intent.putExtra("devicestate",device.isON);
                    startActivity(intent);
                }else if("Light".equals(mController.getDeviceType())){
                    Intent intent = new Intent(LightBulbActivity.this, ControlLightActivity.class);
                    intent.putExtra("CONTROLTYPE", "INDUVIDUAL");
                    intent.putExtra("deviceId",device.getDeviceId());
                    intent.putExtra("devicestate",device.isON);
                    startActivity(intent);
                }
            }
        });

    }

    /**
     * Restarts polling with an immediate run if connected and stops it otherwise. It reloads both
     * lists, then registers for connection and device state callbacks, and asks the controller to
     * connect when there is no connection.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG , "---->onResume");

        if(mController.getConnected()){
            handler.removeCallbacks(timingRunnable);
            handler.post(timingRunnable);
        }else{
            handler.removeCallbacks(timingRunnable);
        }

        loadSingleDevices();
        loadGroupDevices();

        mController.setBLEConnStateListener(this);
        mController.setDeviceStateListener(this);

        if(!mController.getConnected()){
            mController.bleConnStyle(true , null);
        }

    }

    private void loadGroupDevices() {
        // The controller's list replaces the field, so deviceState and the adapters work on the
        // list returned here.
        groupDevices = mController.getGroups();
        groupadapter.notifyDataSetChanged(groupDevices);
    }

    private void loadSingleDevices() {
        singleDevices = mController.getDevices();
        lightadapter.notifyDataSetChanged(singleDevices);
    }

    /**
     * 初始化ImageView 控件并同时获得数据的方法
     **/

    private void initCursorImageView() {
        // Centres the indicator inside one tab that is half the screen wide. For example, with
        // screenW 1080 and bmpW 200, offset is (540 - 200) / 2 = 170.
        bmpW = BitmapFactory.decodeResource(getResources(),
                R.mipmap.navigation_bar).getWidth();// 获取图片宽度

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;// 获取分辨率宽度
        offset = (screenW / 2 - bmpW) / 2;// 计算偏移量
        Matrix matrix = new Matrix();
        matrix.postTranslate(offset, 0);
        imageView.setImageMatrix(matrix);// 设置动画初始位置
    }

    /**
     * onStart runs before onResume, so the connecting dialog and timeout are set up before
     * onResume asks the controller to connect.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Reset so that no detail screen opened earlier keeps getting forwarded state reports once
        // the list is visible again.
        selectedDeviceId = 0;
        viewPager.setCurrentItem(defaultpage);
        // Shows the connecting dialog with a 20000 ms timeout, which hides it and reports
        // failure if no connection result arrives first.
        if(!mController.getConnected()){
            handler.postDelayed(connectionTimeoutRunnable, 20000);
            showProgress(getString(R.string.connecting_bridge));
        }
    }

    /**
     * The pages are inflated without a parent and handed to the pager adapter in onCreate. Their
     * order fixes which index is which tab.
     */
    private void initFindViewById() {
        imageView = findViewById(R.id.imageView);
        viewPager = findViewById(R.id.viewpager);

        viewList = new ArrayList<View>();
        LayoutInflater mInflater = LayoutInflater.from(this);
        viewLight = mInflater.inflate(R.layout.induvidual, null);
        viewGroup = mInflater.inflate(R.layout.group, null);
        viewList.add(viewLight);
        viewList.add(viewGroup);

        group = findViewById(R.id.group);
        group.setOnClickListener(this);
        induvidual = findViewById(R.id.induvidual);
        induvidual.setOnClickListener(this);
    }

    private void setActionBarLayout() {
        actionBar = getActionBar();
        if (null != actionBar) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            View view = LayoutInflater.from(this).inflate(R.layout.actionbar_layout, new LinearLayout(this), false);
            view.setBackgroundResource(R.drawable.actionbar_bottom_color);

            actionbarLeft = view.findViewById(R.id.actionbar_left);
            actionbarRight = view.findViewById(R.id.actionbar_right);
            actionbarTitle = view.findViewById(R.id.actionbar_title);
            actionbarRight.setImageResource(R.mipmap.header_add);
            actionbarLeft.setImageResource(R.mipmap.header_back);
            // A null device type is treated as Light. Any type other than Light gives the AC plug
            // title.
            actionbarTitle.setText(TextUtils.equals("Light" , mController.getDeviceType() == null ? "Light" : mController.getDeviceType()) ? getString(R.string.t_light_bulb) : getString(R.string.ac_plug));
            actionBar.setCustomView(view);

            actionbarRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses defaultpage, not the pager's current item, so it follows the last tab
                    // that was clicked.
                    if (defaultpage == 0) {
//						跳转扫描设备界面
                        Intent intent = new Intent(LightBulbActivity.this, AddDeviceActivity.class);
                        startActivity(intent);
                    } else {
//						跳转添加组界面
                        Intent intent = new Intent(LightBulbActivity.this, AddGroupActivity.class);
                        startActivity(intent);
                    }
                }
            });
            actionbarLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LightBulbActivity.this.finish();
                }
            });
        }

    }

    /**
     * One tab's width is offset * 2 + bmpW. In the example above that is 170 * 2 + 200 = 540, half
     * the screen, so the indicator slides exactly one tab.
     */
    @Override
    public void onClick(View v) {
        // 页面移动偏移量
        int tabWidth = offset * 2 + bmpW;
        switch (v.getId()) {
            case R.id.induvidual:
                // Clicking the tab that is already selected does nothing, so the slide animation
                // never starts from the wrong side.
                if (defaultpage != 0) {//避免重复点击
                    defaultpage = 0;
                    movingSlider(0, tabWidth, 0);
                }
                break;
            case R.id.group:
                if (defaultpage != 1) {
                    defaultpage = 1;
                    movingSlider(1, 0, tabWidth);
                }
                break;
        }
    }

    /**
     * 实现滚动条和页面一起滚动的方法
     **/

    public void movingSlider(int page, int fromX, int toX) {
        // The page shown comes from defaultpage, which onClick sets before calling. The page
        // argument only picks the label colours: the selected tab gets daohang and the other gets
        // nav_title_color.
        viewPager.setCurrentItem(defaultpage);
        TranslateAnimation animation = new TranslateAnimation(fromX, toX, 0, 0);
        animation.setFillAfter(true);// True:图片停在动画结束位置
        animation.setDuration(300);
        imageView.startAnimation(animation);
        group.setTextColor(getResources().getColor(page == 0 ? R.color.nav_title_color : R.color.daohang));
        induvidual.setTextColor(getResources().getColor(page != 0 ? R.color.nav_title_color : R.color.daohang));
    }

    /*	个别的删除和群组的删除方法	*/
    public void deleteDeviceById(final int deviceId, final boolean isgroup) {
        // Groups and devices are removed the same way: the id is selected on the controller and
        // removeDevice is called with this screen as the RemovedListener, so the result arrives in
        // onDeviceRemoved. isgroup only changes the prompt text.
        showAlertDialog(getResources().getString(R.string.tips), getResources().getString(isgroup ? R.string.remove_a_group_msg:R.string.remove_a_device_msg))
                .setNegativeButton(R.string.capital_NO, null)
                .setPositiveButton(R.string.capital_YES, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // getDevice(deviceId) must return a device for this id, because
                                // its name is read for the progress message.
                                showProgress(getString(R.string.is_removing_device) + mController.getDevice(deviceId).getName());
                                mController.setSelectedDeviceId(deviceId);
                                mController.removeDevice(LightBulbActivity.this);
                                dialog.dismiss();
                            }
                        }
                ).create().show();
    }

    /**
     * A single dialog is reused. It cannot be cancelled, so it closes only through hideProgress.
     * If it is already showing, it is dismissed and shown again with the new message.
     */
    public void showProgress(String msg) {

        if (mProgress == null) {
            mProgress = new ProgressDialog(this);
            mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgress.setIndeterminate(false);
            mProgress.setCancelable(false);
        }

        mProgress.setMessage(msg);

        if(mProgress.isShowing()){
            mProgress.dismiss();
        }
        mProgress.show();
    }

    public void hideProgress() {
        if (null != mProgress) {
            mProgress.dismiss();
        }
    }


    /**
     * Both runnables are removed so that neither polls nor shows a toast after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(timingRunnable);
        handler.removeCallbacks(connectionTimeoutRunnable);
        hideProgress();
        // Left alone when a newer list screen has taken the field and the controller's reports.
        if (lightBulb == this) {
            lightBulb = null;
            mController.setDeviceStateListener(null);
        }
    }

    /**
     * 删除之后执行的方法
     */
    @Override
    public void onDeviceRemoved(int deviceId, boolean successful) {
        // After a successful removal both lists are reloaded, because removing a device can also
        // change what the group list contains. On failure the user is offered a removal from local
        // data only.
        hideProgress();
        if (successful) {
            loadGroupDevices();
            loadSingleDevices();
        } else {
            confirmRemoveLocal(deviceId);
        }
    }

    /**
     * 本地删除设备
     *
     * @param deviceId
     */
    private void confirmRemoveLocal(final int deviceId) {
        // On YES the device is removed only from the controller's local records, with no mesh
        // request, and both lists are reloaded at once.
        showAlertDialog(getResources().getString(R.string.tips), getResources().getString(R.string.confirm_remove_local))
                .setNegativeButton(R.string.capital_NO, null)
                .setPositiveButton(R.string.capital_YES, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mController.setSelectedDeviceId(deviceId);
                        mController.removeDeviceLocally(LightBulbActivity.this);
                        loadGroupDevices();
                        loadSingleDevices();
                        dialog.dismiss();
                    }
                }).create().show();
    }

    public void setSingleDeviceListener(Context context) {
        // The context must implement SingleDeviceStateListener, or this cast throws
        // ClassCastException.
        this.stateListener = (SingleDeviceStateListener) context;

        Log.e(TAG , "设置setSingleDeviceListener");
    }

    /**
     * 单个灯包括被选中后的灯的状态改变的时候触发此方法
     * @param bundle   蓝牙传过来的状态数据bean
     */
    @Override
    public void deviceState(Bundle bundle) {
        // POWERSTATE equal to 1 means on. Any other value means off.
        byte state = bundle.getByte("POWERSTATE");
        int deviceId = bundle.getInt("DEVICEID");
        Log.e(TAG , "接收到数据的设备ID  :"+deviceId+ "        DATA:" + bundle.toString());
        boolean stateChanged = false  , backOnline = false;
        for (int i = 0; i < singleDevices.size(); i++) {
            if (singleDevices.get(i).getDeviceId() == deviceId ) {  // 如果切换的单个状态发生改变
                // A report that disagrees with the local flag is ignored for 2000 ms after the
                // last tap. For example, after a tap at t=0 that set sendtime, a stale report at
                // t=1500 is dropped and one at t=2500 is applied.
                if((state == 1) != singleDevices.get(i).isON){  //如果两次对比时间小于2秒就要滤掉
                    if(System.currentTimeMillis() - singleDevices.get(i).sendtime >= 2000){
                        singleDevices.get(i).isON = state == 1;
                        stateChanged = true;
                    }
                }
            }
            // An offline device comes back online only outside the same 2000 ms window. Its
            // missed-message count resets to 0 and the scan stops, because the device has been
            // found.
            if(singleDevices.get(i).getDeviceId() == deviceId){     // 如果设备是不在线状态 将它重新变为 在线.
                if(!singleDevices.get(i).isOnline()){
                    if(System.currentTimeMillis() - singleDevices.get(i).sendtime >= 2000) {
                        backOnline = true;
                        singleDevices.get(i).setMsgnum(0);
                        singleDevices.get(i).setIsOnline(true);
                        break;     /**重新设为在线后跳出循环*/
                    }
                }
            }

        }
        // The adapter is refreshed once, and only if something visible changed.
        if(stateChanged || backOnline){
            lightadapter.notifyDataSetChanged(singleDevices);
        }

        /* *************分组的开关状态设置 **************/
        for(int i = 0; i < groupDevices.size(); i++){
            // A group tapped within the last 2000 ms keeps its local state. Exactly 2000 ms is
            // still skipped, because the test is strict.
            if(!(System.currentTimeMillis() - groupDevices.get(i).sendtime > 2000))   continue;
            boolean allOn = true;
            int num = 0;
            // Counts the members that are on, using each device's group membership list, and stops
            // at the first member that is off. For example, members A on and B off gives off, A
            // and B both on gives on, and a group with no members gives off.
            for (Device dev : singleDevices){
                SingleDevice deviceModel = (SingleDevice) dev;
                List<Integer> groupLight = deviceModel.getGroupMembershipValues();
                if(!groupLight.contains(groupDevices.get(i).getDeviceId())) continue;
                if(dev instanceof SingleDevice){    //无论是插座否  都要走
                    if(deviceModel.isON){
                        ++num;
                    }else{
                        allOn = false;
                        break;
                    }
                }
            }
            boolean wasOn = groupDevices.get(i).isON;
            /** 如果相关灯泡为空   ||    有一个是关闭的   将状态置为关闭
             *                                全为打开将状态置为打开*/
            if(num == 0 || !allOn){
                groupDevices.get(i).isON = false;
            }else if(num >= 1 && allOn){
                groupDevices.get(i).isON = true;
            }
            // The group adapter is refreshed only when this group's flag actually flipped.
            if(wasOn != groupDevices.get(i).isON)    groupadapter.notifyDataSetChanged(groupDevices);
        }

        // Only the screen that registered through setSingleDeviceListener hears about the device
        // picked last in the list. selectedDeviceId is reset to 0 in onStart.
        if(stateListener != null && selectedDeviceId == deviceId){
            // Any state report for the selected device also means it answered, so the detail
            // screen is told it is online.
            stateListener.deviceState(bundle);
            stateListener.online(true);
        }

    }

    /**
     * 个别灭的单开和关,并相应的更新UI
     */
    @Override
    public void controlDevice(int position) {
        // sendtime starts the 2000 ms window in which deviceState ignores reports that disagree.
        // The id is selected on the controller before setLightPower because that call takes no
        // target. The command is the opposite of the current flag, and the flag is then flipped
        // without waiting for a reply.
        singleDevices.get(position).sendtime = System.currentTimeMillis();
        mController.setSelectedDeviceId(singleDevices.get(position).getDeviceId());
        mController.setLightPower(singleDevices.get(position).isON ? PowerModelApi.PowerState.OFF : PowerModelApi.PowerState.ON);
        singleDevices.get(position).isON = !singleDevices.get(position).isON;
        lightadapter.notifyDataSetChanged();
    }

    /**
     * 打开关闭群组灯并更新UI
     * @param position
     */
    @Override
    public void controlGroup(int position) {
        // Same pattern as controlDevice, but the group id is the target. deviceState later
        // recomputes the group flag from its members once the 2000 ms window has passed.
        groupDevices.get(position).sendtime = System.currentTimeMillis();
        mController.setSelectedDeviceId(groupDevices.get(position).getDeviceId());
        mController.setLightPower(groupDevices.get(position).isON? PowerModelApi.PowerState.OFF : PowerModelApi.PowerState.ON);
        groupDevices.get(position).isON = !groupDevices.get(position).isON;
        groupadapter.notifyDataSetChanged();
    }

    @Override
    public void deviceNotOnline(int msgid , int id, int meshRequestId) {
        Log.e(TAG , "MSGID:" + msgid + "  --->  ID : " + id + "       online");
        // Only light-state messages count toward marking a device offline. Others are just logged.
        if(msgid == MeshService.MESSAGE_LIGHT_STATE) {
            for (int i = 0; i < singleDevices.size(); i++) {
                if (singleDevices.get(i).getDeviceId() == id) {
                    if(singleDevices.get(i).isOnline() && singleDevices.get(i).getMsgnum() >= 2){
                        singleDevices.get(i).setIsOnline(false);
                        lightadapter.notifyDataSetChanged(singleDevices);

                        if(stateListener != null && selectedDeviceId == id){
                            stateListener.online(false);
                        }
                        return;
                    }else{
                        Log.e(TAG, "ID : " + id + "   蓝牙灯掉线..." + singleDevices.get(i).getMsgnum()+ "    TIME:" + System.currentTimeMillis());
                        singleDevices.get(i).setMsgnum(singleDevices.get(i).getMsgnum() + 1);
                        return;
                    }
                }
            }
        }

    }

    @Override
    public void groupState(Bundle bundle) {
        deviceState(bundle);
    }

    /***
     * 回收状态
     * @param status         连接状态
     * @param msg            状态信息
     */
    @Override
    public void bleConnState(boolean status, String msg) {
        // Any result cancels the connection timeout. Failure offers to pick another bridge.
        // Success restarts polling with the first poll after 3888 ms, not the usual 6000 ms.
        hideProgress();
        handler.removeCallbacks(connectionTimeoutRunnable);
        Utils.toastShort(this, msg);
        Log.e(TAG, "state:" + status + "---->msg:" + msg);
        if(!status){
            Log.e(TAG, "bridge连接失败...");
            connectingTip();
        }else{
            handler.removeCallbacks(timingRunnable);
            handler.postDelayed(timingRunnable, 3888);
        }

    }

    @Override
    public void disConn(String msg) {
        /*	停止状态轮询	*/
        handler.removeCallbacks(timingRunnable);

        handler.postDelayed(connectionTimeoutRunnable, 20000);
        Utils.toastShort(this , msg);
        showProgress(getString(R.string.connecting_bridge));
    }

    /**
     * 提示是否重新选择bridge
     */
    private void connectingTip() {
        // On YES it opens bridge selection with enter set to false. On NO the dialog just closes
        // and the screen stays disconnected.
        showAlertDialog(getResources().getString(R.string.tips), getResources().getString(R.string.equipment_dropped_tip_msg))
                .setNegativeButton(R.string.capital_NO, null)
                .setPositiveButton(R.string.capital_YES, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(LightBulbActivity.this, SelectBridgeActivity.class);
                intent.putExtra("enter",false);
                startActivity(intent);

                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Returns the shared dialog builder with title and message set, creating it if it does not exist yet
     *
     * @param title
     * @param msg
     */
    public CustomDialog.Builder showAlertDialog(String title, String msg) {
        // Callers add the buttons and call create().show() on the returned builder.
        if (null == ibuilder) {
            ibuilder = new CustomDialog.Builder(this);
        }
        ibuilder.setTitle(title);
        ibuilder.setMessage(msg);
        return ibuilder;
    }


    @Override
    public void getBluetoothConn(boolean v) {

        // The pager and both tab labels follow the Bluetooth availability reported by the
        // controller.
        viewPager.setEnabled(v);
        induvidual.setEnabled(v);
        group.setEnabled(v);
    }

    @Override
    protected  void onPause() {
        // Only the connection listener is cleared here. The device state listener stays set until
        // onDestroy, and onResume registers both again.
        super.onPause();
        mController.setBLEConnStateListener(null);
    }


}
