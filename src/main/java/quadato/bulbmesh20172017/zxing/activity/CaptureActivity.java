/*
 * Scans a QR code with the back camera and returns the code's text. The camera opens only when the
 * preview surface exists and the permission is granted, so onResume, surfaceCreated and a granted
 * permission all call openCamera; whichever call arrives once the other conditions already hold
 * opens it. Frames are requested one at a time with a one-shot callback and decoded with ZXing,
 * and a frame without a code requests the next. onPause releases the camera, and the next onResume
 * opens it again.
 */
package quadato.bulbmesh20172017.zxing.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.List;

import quadato.bulbmesh20172017.R;

/**
 * Shows the camera preview and decodes its frames as QR codes. The first decoded code is
 * returned with RESULT_OK under the extra "result"; no camera gives RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final int CAMERA_PERMISSION_CODE = 1;

    private SurfaceHolder mHolder;
    /**
     * Set and cleared by the surface callbacks; openCamera waits for it because the preview needs
     * a surface to draw on.
     */
    private boolean mHasSurface = false;
    /**
     * Null whenever no camera is held, so openCamera and closeCamera can each be called again
     * without harm.
     */
    private Camera mCamera;
    private final QRCodeReader mReader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        SurfaceView previewView = findViewById(R.id.preview_view);
        mHolder = previewView.getHolder();
        mHolder.addCallback(this);
        // From Android 6 on, the camera can only be opened once the user allowed it.
        if (!hasCameraPermission()) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_CODE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The surface survives a pause that leaves the screen visible: no surfaceCreated follows.
        openCamera();
    }

    @Override
    protected void onPause() {
        // The camera is released before super.onPause so that no camera is held while the screen
        // is hidden.
        closeCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != CAMERA_PERMISSION_CODE)
            return;
        // An empty result array means the request was interrupted, and it cancels the scan just as
        // a denial does.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is not released here; closeCamera in onPause does that.
        mHasSurface = false;
    }

    /**
     * Decodes one NV21 frame of the preview size of the given camera. A frame without a readable
     * code asks the open camera for the next one.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The size comes from the camera parameters because the byte array carries none; the whole
        // frame is used as the crop, without mirroring.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // Only the first decoded frame counts: finishing and returning here skips re-arming
            // the frame callback.
            setResult(RESULT_OK, new Intent().putExtra("result", result.getText()));
            finish();
            return;
        } catch (NotFoundException | ChecksumException | FormatException e) {
            // no code in this frame: keep previewing
        } finally {
            // This runs on every path, including success, so the reader carries no state from one
            // frame into the next.
            mReader.reset();
        }
        // One frame at a time: frames are not queued while one is being decoded.
        if (mCamera != null)
            mCamera.setOneShotPreviewCallback(this);
    }

    private boolean hasCameraPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the back camera and starts the preview once the surface exists and the camera is
     * allowed; finishes with RESULT_CANCELED when there is no camera to open.
     */
    private void openCamera() {
        // Any unmet condition returns silently, and a later callback that completes the set calls
        // again; the isFinishing check stops a reopen after a cancel.
        if (mCamera != null || !mHasSurface || !hasCameraPermission() || isFinishing())
            return;
        try {
            // Camera.open returns null when there is no back-facing camera, and it throws when the
            // camera can't be opened; both cases end in a cancel.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            mCamera = null;
        }
        if (mCamera == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            mCamera.setPreviewDisplay(mHolder);
        } catch (IOException e) {
            // The camera is already open at this point, so it is released before the scan is
            // cancelled.
            closeCamera();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The screen is held in portrait, the camera sensor lies in landscape.
        mCamera.setDisplayOrientation(90);
        Camera.Parameters parameters = mCamera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // The focus mode is changed only when it is listed as supported; otherwise the camera's
        // default stays.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(parameters);
        }
        mCamera.startPreview();
        // This requests the first frame, and onPreviewFrame requests each frame after it.
        mCamera.setOneShotPreviewCallback(this);
    }

    private void closeCamera() {
        if (mCamera == null)
            return;
        // The callback is removed before stopping and releasing, so onPreviewFrame is never handed
        // a released camera.
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

}
