/*
 * Full-screen activity that shows the back camera preview and returns the first non-empty barcode
 * decoded from preview frames, but only after the user presses scan. startCameraIfPossible is
 * called from onCreate, onResume, the surface callbacks, the permission result and the scan
 * button. Its guards (surface present, permission granted, detector built, not finished, preview
 * not yet running) make repeat calls harmless. Each preview frame is wrapped as an NV21 Frame with
 * the computed rotation and passed to the detector. A hit posts completeScan to the UI thread,
 * which stops the camera and returns RESULT_OK; cancel, back, permission denial or camera failure
 * return RESULT_CANCELED. The test-preview extra skips all camera and detector setup.
 */
package pos.bralato.virtuapos;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.app.R;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import functions.DialogFunctions;

import java.nio.ByteBuffer;
import java.util.List;

import pos.bralato.Prefs;

public class DeviceBarcodeCaptureActivity extends Activity implements SurfaceHolder.Callback {
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 2201;
    public static final String EXTRA_TEST_PREVIEW = "test_preview";

    private SurfaceView barcodeView;
    private Button flashButton;
    private Button scanButton;
    private Button cancelButton;
    private TextView hintText;

    private Camera camera;
    private BarcodeDetector barcodeDetector;
    private Camera.Size previewSize;

    /**
     * Result extra key chosen by the caller in resolveResponseCode; "barcode" when none is given.
     */
    private String responseCode = "barcode";
    private boolean flashOn = false;
    /**
     * Set by the scan button and cleared on pause or completion; frames are decoded only while it
     * is true.
     */
    private boolean scanRequested = false;
    private boolean scanCompleted = false;
    private boolean surfaceCreated = false;
    private boolean previewStarted = false;
    /**
     * Prevents a new frame from being decoded while the previous detect call is still running.
     */
    private boolean processingFrame = false;
    /**
     * Quarter turns (0–3) handed to the detector, computed in configureCameraRotation.
     */
    private int frameRotation = 0;
    private boolean testPreview = false;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The orientation follows the stored preference and defaults to landscape when it is
        // unset.
        setRequestedOrientation(Prefs.get(this).getBoolean("prefPantallaGrande", true)
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_device_barcode_capture);

        barcodeView = findViewById(R.id.barcode_scanner);
        flashButton = findViewById(R.id.button_toggle_flash);
        scanButton = findViewById(R.id.button_scan_code);
        cancelButton = findViewById(R.id.button_cancel_scan);
        hintText = findViewById(R.id.text_scan_hint);

        testPreview = getIntent() != null
                && getIntent().getBooleanExtra(EXTRA_TEST_PREVIEW, false);
        responseCode = resolveResponseCode(getIntent());
        hintText.setText(getString(R.string.qr_reader_camera_hint));
        flashButton.setOnClickListener(view -> toggleFlash());
        scanButton.setOnClickListener(view -> requestScan());
        cancelButton.setOnClickListener(view -> cancelAndFinish());

        // Test mode returns before registering the surface callback and building the detector, so
        // the camera never opens; onPause and onResume skip camera work too.
        if (testPreview) {
            barcodeView.setBackgroundColor(getResources().getColor(R.color.ui_camera_preview_background));
            flashButton.setVisibility(View.VISIBLE);
            flashButton.setEnabled(true);
            scanButton.setEnabled(true);
            return;
        }

        barcodeView.getHolder().addCallback(this);

        configureDetector();
        updateFlashButtonVisibility();
        updateScanButtonState();
        ensureCameraPermissionAndStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the preview stopped by onPause; if the surface is not back yet, surfaceCreated
        // starts it instead.
        if (!testPreview && !scanCompleted && hasCameraPermission()) {
            startCameraIfPossible();
        }
    }

    @Override
    protected void onPause() {
        if (testPreview) {
            super.onPause();
            return;
        }
        // Pausing cancels a pending scan request, so the user must press scan again after
        // returning.
        scanRequested = false;
        updateScanButtonState();
        stopCameraPreview();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        stopCameraPreview();
        if (barcodeDetector != null) {
            barcodeDetector.release();
            barcodeDetector = null;
        }
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CAMERA_PERMISSION_REQUEST_CODE) {
            return;
        }
        // An empty grantResults array (an interrupted request) is treated like a denial and closes
        // the activity.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCameraIfPossible();
        } else {
            DialogFunctions.showToast(this, R.string.qr_reader_camera_permission_required);
            cancelAndFinish();
        }
    }

    private void configureDetector() {
        barcodeDetector = new BarcodeDetector.Builder(getApplicationContext()).build();
        // A detector that cannot run shows a toast and closes the activity with RESULT_CANCELED.
        if (!barcodeDetector.isOperational()) {
            DialogFunctions.showToast(this, R.string.qr_reader_camera_not_available);
            cancelAndFinish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceCreated = true;
        startCameraIfPossible();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        // Once the preview is running, the previewStarted guard makes this a no-op on size or
        // format changes.
        startCameraIfPossible();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The flag is cleared first so that no call can reopen the camera until a new surface
        // exists.
        surfaceCreated = false;
        stopCameraPreview();
    }

    private void startCameraIfPossible() {
        if (!surfaceCreated || !hasCameraPermission() || scanCompleted
                || previewStarted || barcodeDetector == null) {
            return;
        }
        try {
            openAndStartCamera();
        } catch (Exception exception) {
            DialogFunctions.showToast(this, R.string.qr_reader_camera_not_available);
            cancelAndFinish();
        }
    }

    @SuppressWarnings("deprecation")
    private void openAndStartCamera() throws Exception {
        int cameraId = findBackCameraId();
        if (cameraId < 0) {
            throw new IllegalStateException("Back camera not found");
        }

        camera = Camera.open(cameraId);
        if (camera == null) {
            throw new IllegalStateException("Unable to open camera");
        }

        Camera.Parameters parameters = camera.getParameters();
        previewSize = selectPreviewSize(parameters.getSupportedPreviewSizes());
        if (previewSize != null) {
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        }
        // NV21 matches the format declared when each frame is wrapped for the detector.
        parameters.setPreviewFormat(ImageFormat.NV21);
        applyFocusMode(parameters);
        applyFlashMode(parameters, flashOn);
        frameRotation = configureCameraRotation(camera, parameters, cameraId);
        camera.setParameters(parameters);
        camera.setPreviewDisplay(barcodeView.getHolder());
        // The callback fires for every preview frame; processPreviewFrame filters them by state.
        camera.setPreviewCallback((data, cameraInstance) -> processPreviewFrame(data, cameraInstance));
        camera.startPreview();
        // Set only after startPreview succeeds, so a failed start can be retried by the next
        // startCameraIfPossible.
        previewStarted = true;
    }

    private void processPreviewFrame(byte[] data, Camera frameCamera) {
        // Frames that arrive before scan is pressed, after completion or during an earlier detect
        // call are dropped without decoding.
        if (scanCompleted || !scanRequested || processingFrame || data == null || barcodeDetector == null) {
            return;
        }
        // Falls back to the camera's own current preview size when selectPreviewSize returned
        // null.
        Camera.Size size = previewSize;
        if (size == null && frameCamera != null) {
            try {
                size = frameCamera.getParameters().getPreviewSize();
            } catch (Exception ignored) {
            }
        }
        if (size == null) {
            return;
        }

        processingFrame = true;
        try {
            Frame frame = new Frame.Builder()
                    .setImageData(ByteBuffer.wrap(data), size.width, size.height,
                            ImageFormat.NV21)
                    .setRotation(frameRotation)
                    .build();
            SparseArray<Barcode> barcodes = barcodeDetector.detect(frame);
            if (barcodes != null && barcodes.size() > 0) {
                // Only the first detected barcode is considered; a whitespace-only value is
                // ignored and the next frame is tried, while an accepted value is returned
                // untrimmed.
                Barcode barcode = barcodes.valueAt(0);
                if (barcode != null && barcode.rawValue != null
                        && !barcode.rawValue.trim().isEmpty()) {
                    final String rawValue = barcode.rawValue;
                    // Posted to the UI thread; if several frames post results, the scanCompleted
                    // guard keeps only the first.
                    runOnUiThread(() -> completeScan(rawValue));
                }
            }
        } catch (Exception ignored) {
            // A single bad frame should not stop the scanner session.
        } finally {
            processingFrame = false;
        }
    }

    private void completeScan(String value) {
        if (scanCompleted) {
            return;
        }
        // Setting this first blocks further frames and any later camera restart before the result
        // is returned.
        scanCompleted = true;
        scanRequested = false;
        updateScanButtonState();
        stopCameraPreview();
        Intent data = new Intent();
        // The value goes under the caller's key and also under "data", with "scan" set to "ok".
        data.putExtra(responseCode, value);
        data.putExtra("scan", "ok");
        data.putExtra("data", value);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Returns the first back-facing camera; if none exists, camera 0 when any camera exists, else
     * -1, which openAndStartCamera rejects.
     */
    private int findBackCameraId() {
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return cameraCount > 0 ? 0 : -1;
    }

    /**
     * Picks the size whose pixel area is closest to 1280×720 = 921600: 640×480 (distance 614400)
     * beats 1920×1080 (distance 1152000); on a tie the earlier size stays because the comparison
     * is strict.
     */
    private Camera.Size selectPreviewSize(List<Camera.Size> supportedSizes) {
        if (supportedSizes == null || supportedSizes.isEmpty()) {
            return null;
        }
        Camera.Size selected = supportedSizes.get(0);
        int targetArea = 1280 * 720;
        int bestScore = Integer.MAX_VALUE;
        for (Camera.Size size : supportedSizes) {
            int score = Math.abs((size.width * size.height) - targetArea);
            if (score < bestScore) {
                selected = size;
                bestScore = score;
            }
        }
        return selected;
    }

    /**
     * Prefers continuous picture focus, then continuous video, then auto; if none is listed, the
     * camera default is left unchanged.
     */
    private void applyFocusMode(Camera.Parameters parameters) {
        List<String> supportedModes = parameters.getSupportedFocusModes();
        if (supportedModes == null || supportedModes.isEmpty()) {
            return;
        }
        if (supportedModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (supportedModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (supportedModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
    }

    /**
     * Torch when enabled, off otherwise; an unsupported mode leaves the parameters unchanged.
     */
    private void applyFlashMode(Camera.Parameters parameters, boolean enabled) {
        List<String> supportedModes = parameters.getSupportedFlashModes();
        if (supportedModes == null || supportedModes.isEmpty()) {
            return;
        }
        String nextMode = enabled
                ? Camera.Parameters.FLASH_MODE_TORCH
                : Camera.Parameters.FLASH_MODE_OFF;
        if (supportedModes.contains(nextMode)) {
            parameters.setFlashMode(nextMode);
        }
    }

    @SuppressWarnings("deprecation")
    private int configureCameraRotation(Camera targetCamera, Camera.Parameters parameters, int cameraId) {
        int degrees;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            case Surface.ROTATION_0:
            default:
                degrees = 0;
                break;
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        int rotation, displayOrientation;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotation = (cameraInfo.orientation + degrees) % 360;
            displayOrientation = (360 - rotation) % 360;
        } else {
            rotation = (cameraInfo.orientation - degrees + 360) % 360;
            displayOrientation = rotation;
        }
        targetCamera.setDisplayOrientation(displayOrientation);
        parameters.setRotation(rotation);
        return rotation / 90;
    }

    /**
     * Safe to call repeatedly. The callback is removed before stopping so that no frame reaches a
     * released camera, errors are swallowed so release still runs, and previewSize is cleared so
     * the next open selects again.
     */
    private void stopCameraPreview() {
        previewStarted = false;
        processingFrame = false;
        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
                camera.stopPreview();
            } catch (Exception ignored) {
            }
            try {
                camera.release();
            } catch (Exception ignored) {
            }
            camera = null;
        }
        previewSize = null;
    }

    private void ensureCameraPermissionAndStart() {
        if (hasCameraPermission()) {
            startCameraIfPossible();
            return;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                CAMERA_PERMISSION_REQUEST_CODE);
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Also tries to start the camera, in case the preview is not yet running when scan is pressed.
     */
    private void requestScan() {
        if (scanCompleted) {
            return;
        }
        scanRequested = true;
        updateScanButtonState();
        startCameraIfPossible();
    }

    private void updateScanButtonState() {
        if (scanButton == null) {
            return;
        }
        scanButton.setText(scanRequested ? R.string.qr_reader_scanning : R.string.qr_reader_scan);
    }

    /**
     * The flag is flipped first and reverted if the camera rejects the change; with no camera
     * open, the new state is applied by openAndStartCamera. The label shows the action the next
     * press will do.
     */
    private void toggleFlash() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            return;
        }
        flashOn = !flashOn;
        if (camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                applyFlashMode(parameters, flashOn);
                camera.setParameters(parameters);
            } catch (Exception ignored) {
                flashOn = !flashOn;
            }
        }
        flashButton.setText(flashOn ? R.string.qr_reader_flash_off : R.string.qr_reader_flash_on);
    }

    /**
     * Without flash hardware the button is disabled and dimmed; toggleFlash checks the same
     * feature as well.
     */
    private void updateFlashButtonVisibility() {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            flashButton.setText(R.string.qr_reader_flash_on);
        } else {
            flashButton.setEnabled(false);
            flashButton.setAlpha(0.40f);
        }
    }

    private void cancelAndFinish() {
        scanRequested = false;
        stopCameraPreview();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        cancelAndFinish();
    }

    /**
     * Reads "reponsecode" first and then "responsecode"; missing or blank values fall back to
     * "barcode", e.g. " code " becomes "code".
     */
    private String resolveResponseCode(Intent intent) {
        if (intent == null) {
            return "barcode";
        }
        String value = intent.getStringExtra("reponsecode");
        if (value == null || value.trim().isEmpty()) {
            value = intent.getStringExtra("responsecode");
        }
        if (value == null || value.trim().isEmpty()) {
            return "barcode";
        }
        return value.trim();
    }

}
