/*
 * Collects a name for a new group and asks the controller to create it with a type label. The
 * label is derived from the device type the controller reports when the screen is created. Done
 * trims the name, rejects it if it is shorter than the minimum-length resource or if
 * Utils.sqlInjection flags it, and otherwise asks for confirmation before calling addLightGroup
 * and closing. Cancel and the back arrow in the action bar just close the screen.
 */
package quadato.bulbmesh20172017;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import custom.view.CustomDialog;
import custom.view.EditTextWithDel;

public class AddGroupActivity extends Activity implements View.OnClickListener {

	private EditTextWithDel inputname;
	private TextView cancel, done, actionbarTitle ,deviceType;
	private DeviceController mController;
	private ActionBar actionBar;
    private ImageView actionbarLeft;
	/**
	 * Read from the controller in onCreate; onStart and the confirm handler compare it with
	 * "Light".
	 */
	private String chosenType = null;
	private CustomDialog.Builder ibuilder=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addgroup);
		setActionBarLayout();
		mController = HomeActivity.homeActivity;
		initFindViewById();
		chosenType=mController.getDeviceType();
	}

	private void initFindViewById() {
        deviceType=findViewById(R.id.deviceType);
		cancel = findViewById(R.id.cancel);
		done = findViewById(R.id.done);
		inputname = findViewById(R.id.inputname);
		done.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}
	private void setActionBarLayout() {
        actionBar=getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            LayoutInflater inflater = LayoutInflater.from(this);
            View customView = inflater.inflate(R.layout.actionbar_layout,new LinearLayout(this), false);
            customView.setBackgroundResource(R.drawable.actionbar_bottom_color);
            actionbarLeft = customView.findViewById(R.id.actionbar_left);
            actionbarTitle = customView.findViewById(R.id.actionbar_title);
            actionbarLeft.setImageResource(R.mipmap.header_back);
            actionbarTitle.setText(getString(R.string.t_add_group));
            actionBar.setCustomView(customView);
            actionbarLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
	}
    @Override
    protected void onStart() {
        super.onStart();
        // onStart always runs after onCreate, so chosenType is already set; any type other than
        // "Light", including null, shows the AC group label.
        deviceType.setText("Light".equals(chosenType)? getString(R.string.light_group) : getString(R.string.ac_group));
    }
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cancel) {
			finish();
		} else if (v.getId() == R.id.done) {
			final String name = inputname.getText().toString().trim();
			// The name is trimmed first, so surrounding spaces do not count toward the minimum
			// length.
			if(name.length()<getResources().getInteger(R.integer.group_device_name_minlength)){
				tips(getString(R.string.at_least_two_bytes)).setPositiveButton(R.string.ok,null).create().show();
			}else if(Utils.sqlInjection(name)){
				tips(getString(R.string.sql_verification)).setPositiveButton(R.string.ok,null).create().show();
			}else{
				tips(getString(R.string.add_to_group)).setPositiveButton(R.string.capital_YES, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// A "Light" type creates the group with the light label, and every other
						// type uses the socket label.
						mController.addLightGroup(name,"Light".equals(chosenType)?getString(R.string.light):getString(R.string.socket));
						finish();
					}
				}).setNegativeButton(R.string.capital_NO,null).create().show();
			}
		}
	}

	private CustomDialog.Builder tips(String msg){
		// One builder is kept and reused, so only its title and message are reset on each call.
		if(ibuilder==null){
			ibuilder=new CustomDialog.Builder(this);
		}
		ibuilder.setTitle(R.string.tips);
		ibuilder.setMessage(msg);
		return ibuilder;
	}
}
