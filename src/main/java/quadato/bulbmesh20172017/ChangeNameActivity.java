/*
 * Renames either a device or a group, depending on the ChangeNameType extra, which also selects
 * which id and current-name extras are read. onResume fills the input with the current name. Done
 * trims the new name, rejects it if it is too short or if Utils.sqlInjection flags it, and after
 * confirmation passes the id and name to setDeviceName, closes the screen and shows a success
 * toast. A hint is visible only while the input has focus.
 */
package quadato.bulbmesh20172017;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import custom.view.CustomDialog;
import custom.view.EditTextWithDel;

public class ChangeNameActivity extends Activity {
    private DeviceController mController;
    private TextView cancel,done,actionbarTitle,tip ;
    private ActionBar actionBar;
    public String changeNameType;
    public static final String TAG="ChangeNameActivity";
    private EditTextWithDel inputName;
    private int deviceId;
    private String deviceName;
    private CustomDialog.Builder ibuilder=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changename);
        mController = HomeActivity.homeActivity;
        changeNameType=getIntent().getStringExtra("ChangeNameType");
        // For any other ChangeNameType value, deviceId stays 0 and deviceName stays null;
        // confirming then calls nothing but still closes the screen and shows the success toast.
        if ("DEVICE".equals(changeNameType)) {
            // Falls back to 65536 when the id extra is missing.
            deviceId=getIntent().getIntExtra("deviceId",65536);
            deviceName=getIntent().getStringExtra("deviceName");
        }else if("GROUP".equals(changeNameType)){
            deviceId=getIntent().getIntExtra("groupId",65536);
            deviceName=getIntent().getStringExtra("groupName");
        }
        setActionBarLayout();
        initFindViewById();
    }
    private void initFindViewById() {
        cancel=findViewById(R.id.cancel);
        done=findViewById(R.id.done);
        inputName=findViewById(R.id.inputname);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tip=findViewById(R.id.tip);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String name=inputName.getText().toString().trim();
                // The same trimmed-length and Utils.sqlInjection checks as when adding a group,
                // read from the same minimum-length resource.
                if(name.length()<getResources().getInteger(R.integer.group_device_name_minlength)){
                    tips(getString(R.string.at_least_two_bytes)).setPositiveButton(R.string.ok,null).create().show();
                }else if(Utils.sqlInjection(name)){
                    tips(getString(R.string.sql_verification)).setPositiveButton(R.string.ok,null).create().show();
                }else{
                    tips(getString(R.string.change_name)).setPositiveButton(R.string.capital_YES, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both modes call setDeviceName with the id read in onCreate, so a
                            // group id is renamed through the same controller method as a device
                            // id.
                            if("DEVICE".equals(changeNameType)){
                                mController.setDeviceName(deviceId,name);
                            }else if("GROUP".equals(changeNameType)){
                                mController.setDeviceName(deviceId,name);
                            }
                            // The toast uses this activity as its context and is raised right
                            // after finish().
                            finish();
                            Utils.toastShort(ChangeNameActivity.this,getString(R.string.name_changed_success));
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.capital_NO,null).create().show();
                }
            }
        });
        inputName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The hint shows while the field has focus and disappears once focus leaves it.
                tip.setVisibility(hasFocus? View.VISIBLE : View.GONE);
            }
        });
    }
    private void setActionBarLayout() {
        actionBar=getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            LayoutInflater inflater = LayoutInflater.from(this);
            View customView = inflater.inflate(R.layout.actionbar_layout,new LinearLayout(this), false);
            customView.setBackgroundResource(R.drawable.actionbar_bottom_color);
            actionbarTitle = customView.findViewById(R.id.actionbar_title);
            actionbarTitle.setText(getString(R.string.t_name));// name
            actionBar.setCustomView(customView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so any text typed before leaving the screen is replaced by the
        // original name.
        inputName.setText(deviceName);
    }

    private CustomDialog.Builder tips(String msg){
        // The builder is created once and reused, with its title and message reset on each call.
        if(ibuilder==null){
            ibuilder=new CustomDialog.Builder(this);
        }
        ibuilder.setTitle(R.string.tips);
        ibuilder.setMessage(msg);
        return ibuilder;
    }
}
