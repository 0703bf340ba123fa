/*
 * Screen with a single delete control that clears the app's database after the user confirms.
 * Tapping it builds a dialog, and its OK button calls deleteDataBase on the shared controller and
 * shows a toast for success or failure.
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

/**
 * 数据库管理界面
 *
 */
public class DeleteDatabaseActivity extends Activity implements View.OnClickListener {

    private ActionBar actionBar;
    private ImageView actionbarLeft;
    private TextView actionbarTitle ;
    private TextView delete;
    private CustomDialog.Builder ibuilder = null;
    private DeviceController mController;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deletedatabase);

        setActionBarLayout();

        initFindViewById();

        // Set after the click listener is attached. It is read only inside the dialog's OK
        // callback, which runs later.
        mController = HomeActivity.homeActivity;

    }
    /**
     * 设置自定义actionBar对应的view
     */
    private void setActionBarLayout() {
        //设置自定义的标题栏
        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            // A throwaway parent gives the inflated bar layout params without attaching it.
            View view = LayoutInflater.from(this).inflate(R.layout.actionbar_layout, new LinearLayout(this), false);
            view.setBackgroundResource(R.drawable.actionbar_bottom_color);
            actionbarLeft = view.findViewById(R.id.actionbar_left);
            actionbarTitle = view.findViewById(R.id.actionbar_title);
            actionbarLeft.setImageResource(R.mipmap.header_back);
            actionbarLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeleteDatabaseActivity.this.finish();
                }
            });
            actionbarTitle.setText(getString(R.string.database_manager));
            //使自定义的普通View能在title栏显示
            actionBar.setCustomView(view);
        }

    }

    private void initFindViewById(){
        delete = findViewById(R.id.delete);
        delete.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.delete:
                // A new builder is made on each tap, so the dialog's buttons never carry over from
                // another dialog.
                ibuilder = new CustomDialog.Builder(this);
                ibuilder.setTitle(R.string.delete_database);
                ibuilder.setMessage(R.string.delete_database_msg);
                ibuilder.setNegativeButton(R.string.cancel,null);
                ibuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The returned flag picks which toast message is shown. The dialog is then
                        // dismissed.
                        boolean deleted = mController.deleteDataBase();
                        Utils.toastShort(DeleteDatabaseActivity.this,getString(deleted ? R.string.delete_database_success : R.string.delete_database_fail));
                        dialog.dismiss();
                    }
                });
                ibuilder.create().show();
                break;
        }
    }
    /**
     * Returns a fresh builder with only a title and message, and replaces ibuilder. The caller
     * adds buttons and shows the dialog.
     */
    public CustomDialog.Builder showAlertDialog(String title, String msg) {
        ibuilder = new CustomDialog.Builder(this);
        ibuilder.setTitle(title);
        ibuilder.setMessage(msg);
        return ibuilder;
    }

}
