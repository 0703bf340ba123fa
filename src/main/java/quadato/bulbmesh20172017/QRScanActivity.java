/*
 * Shows two buttons that each confirm with a dialog and then open the camera scanner, using a
 * request code that identifies the action. For an add scan, onActivityResult takes a 128-bit UUID
 * and a 64-bit link key from the scanned text. It reads them first as URI query parameters and
 * otherwise by a pattern search of the raw text. It then asks the mesh service held by
 * HomeActivity to associate the device and stores the returned transaction id on HomeActivity. A
 * reset scan's result is only logged.
 */
package quadato.bulbmesh20172017;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import quadato.bulbmesh20172017.zxing.activity.CaptureActivity;

import com.csr.mesh.MeshService;

import custom.view.CustomDialog;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QRScanActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "QRScanActivity";

    /**
     * Passed to the scanner and matched in onActivityResult to tell an add scan from a reset scan.
     */
    private final int ADD_SCAN_CODE = 1;
    private final int RESET_SCAN_CODE = 2;

    private TextView actionbarTitle, add, reset;
    private ImageView actionbarLeft;
    private ActionBar actionBar;
    private CustomDialog.Builder ibuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrscan);
        setActionBarLayout();
        initFindViewById();
    }

    //初始化控件
    private void initFindViewById() {
        add = findViewById(R.id.add);
        add.setOnClickListener(this);
        reset = findViewById(R.id.reset);
        reset.setOnClickListener(this);
    }

    private void setActionBarLayout() {
        actionBar = getActionBar();
        if (null != actionBar) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            View actionbarView = LayoutInflater.from(this).inflate(
                    R.layout.actionbar_layout, new LinearLayout(this), false);
            actionbarView.setBackgroundResource(R.drawable.actionbar_bottom_color);
            // The left icon becomes a back arrow that simply closes this screen.
            actionbarLeft = actionbarView.findViewById(R.id.actionbar_left);
            actionbarTitle = actionbarView.findViewById(R.id.actionbar_title);
            actionbarLeft.setImageResource(R.mipmap.header_back);
            actionbarLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QRScanActivity.this.finish();
                }
            });
            actionbarTitle.setText(getString(R.string.qr_scan));
            actionBar.setCustomView(actionbarView);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.reset:
                tips(getString(R.string.qr_scan_code), RESET_SCAN_CODE);
                break;
            case R.id.add:
                tips(getString(R.string.qr_scan_code), ADD_SCAN_CODE);
                break;

            default:

                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed scans are ignored without any message; only RESULT_OK is handled.
        if(resultCode == RESULT_OK){
            if(requestCode == ADD_SCAN_CODE){
                Bundle bundle = data.getExtras();
                // The scanner returns its decoded text in the "result" extra.
                String scanResult = bundle.getString("result");
                UUID uuid = null;
                // Stays 0 unless a link key is parsed, while uuid stays null; a null uuid is what
                // triggers the failure toast below.
                long linkKey = 0 ;
                Uri uri = Uri.parse(scanResult);
                // Only a hierarchical URI has a query; an opaque one ("WIFI:...") would throw.
                String uuidText = uri.isHierarchical() ? uri.getQueryParameter("UUID") : null;
                String acText = uri.isHierarchical() ? uri.getQueryParameter("AC") : null;
                // Preferred format is URI query parameters: UUID with 32 hex digits and AC with
                // 16.
                if (uuidText != null && acText != null && uuidText.matches("[0-9A-Fa-f]{32}") && acText.matches("[0-9A-Fa-f]{16}"))
                {
                    // Each 8-digit hex chunk is masked to 32 bits and two chunks are joined. For
                    // example, chunks 00000001 and 00000002 give 0x0000000100000002. The first 16
                    // digits form the high bits and the last 16 the low bits.
                    long mostSignificantBits = (Long.parseLong(uuidText.substring(0, 8), 16) & 0xffffffffL) << 32 | (Long.parseLong(uuidText.substring(8, 16), 16) & 0xffffffffL);
                    long leastSignificantBits = (Long.parseLong(uuidText.substring(16, 24), 16) & 0xffffffffL) << 32 | (Long.parseLong(uuidText.substring(24), 16) & 0xffffffffL);
                    // The 16-digit AC value is turned into the link key the same way.
                    linkKey = (Long.parseLong(acText.substring(0, 8), 16) & 0xffffffffL) << 32 | (Long.parseLong(acText.substring(8), 16) & 0xffffffffL);
                    uuid = new UUID(mostSignificantBits, leastSignificantBits);
                }
                else
                { // fall back to matching the parameters in the raw scan text
                    // Requires "&UUID=" directly followed by 32 hex digits and then "&AC=" with 16
                    // more, in either letter case; find() accepts this anywhere in the text.
                    Pattern uuidPattern = Pattern.compile("&UUID=([0-9A-F]{8})([0-9A-F]{8})([0-9A-F]{8})([0-9A-F]{8})&AC=([0-9A-F]{8})([0-9A-F]{8})", Pattern.CASE_INSENSITIVE);
                    Matcher matcher = uuidPattern.matcher(scanResult);
                    if (matcher.find())
                    {
                        // Groups 1 to 4 are the UUID's four 32-bit words and groups 5 and 6 the
                        // link key's, joined as in the branch above.
                        long mostSignificantBits = (Long.parseLong(matcher.group(1), 16) & 0xffffffffL) << 32 | (Long.parseLong(matcher.group(2), 16) & 0xffffffffL);
                        long leastSignificantBits = (Long.parseLong(matcher.group(3), 16) & 0xffffffffL) << 32 | (Long.parseLong(matcher.group(4), 16) & 0xffffffffL);
                        uuid = new UUID(mostSignificantBits, leastSignificantBits);
                        linkKey = (Long.parseLong(matcher.group(5), 16) & 0xffffffffL) << 32 | (Long.parseLong(matcher.group(6), 16) & 0xffffffffL);
                    }
                }
                // Association needs both a parsed UUID and a running mesh service; if either is
                // missing, the same failure toast is shown.
                if (uuid != null && HomeActivity.homeActivity.mService != null)
                {
                    // Sends the device hash derived from the UUID together with the link key, and
                    // keeps the returned transaction id on HomeActivity.
                    HomeActivity.homeActivity.mAssociationTransactionId = HomeActivity.homeActivity.mService.associateDevice(MeshService.getDeviceHashFromUuid(uuid), linkKey, true);
                }else{
                    Toast.makeText(this, getString(R.string.qr_to_uuid_fail), Toast.LENGTH_LONG).show();
                }

            }else if(requestCode == RESET_SCAN_CODE){
                Bundle bundle = data.getExtras();
                String scanResult = bundle.getString("result");
                // Reset scans are only logged; nothing is sent to the mesh.
                Log.e(TAG,scanResult);
            }
        }

    }

    /**
     * requestCode is final so the listener can pass it to startActivityForResult. A fresh builder is
     * made on each call.
     */
    private void tips(String msg, final int requestCode){
        ibuilder = new CustomDialog.Builder(this);
        ibuilder.setTitle(R.string.tips);
        ibuilder.setMessage(msg);
        ibuilder.setNegativeButton(R.string.cancel, null);
        ibuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent openCameraIntent = new Intent(QRScanActivity.this, CaptureActivity.class);
                startActivityForResult(openCameraIntent, requestCode);
                dialog.dismiss();
            }
        });
        ibuilder.create().show();
    }

}
