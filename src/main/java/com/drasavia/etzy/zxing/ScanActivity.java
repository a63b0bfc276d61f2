/*
 * Runs the camera preview and decodes one frame at a time as a QR code until a frame holds one of
 * the five company values. onCreate hooks the preview surface and asks for the camera permission
 * when needed. startScan is reached from onResume or from the permission answer; it opens the
 * shared CameraManager camera and requests a single frame. onPreviewFrame decodes that frame and
 * either hands a company code to openCompany or requests the next frame. onPause closes the
 * camera, so onResume opens it again and restarts the frame loop.
 */
package com.drasavia.etzy.zxing;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.drasavia.etzy.MainActivity;
import com.drasavia.etzy.R;
import com.drasavia.etzy.constant.IConstant;
import com.drasavia.etzy.globalKids.GlobalKidsAdActivity;
import com.drasavia.etzy.utils.LanguageUtil;
import com.drasavia.etzy.utils.SharedPrefUtil;
import com.drasavia.etzy.utils.SystemUtil;
import com.drasavia.etzy.zxing.camera.CameraManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * 扫描公司二维码：a company code is saved as SP_COMPANY and opens that company's start; any other
 * code shows a toast and scanning goes on.
 */
public class ScanActivity extends Activity {

    private static final String TAG = "ScanActivity";
    /**
     * Request code matched in onRequestPermissionsResult; answers with other codes are passed to
     * the superclass only.
     */
    private static final int REQUEST_CAMERA = 150;

    private SurfaceView vPreview;
    /**
     * Decides whether the camera gets the surface when it opens, or later in surfaceCreated.
     */
    private boolean mHasSurface = false;
    private final QRCodeReader mReader = new QRCodeReader();
    /** The last code that was not a company's, toasted once rather than on every frame. */
    private String mLastInvalidText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageUtil.initLanguage(this);
        setContentView(R.layout.activity_scan);
        vPreview = findViewById(R.id.preview_view);
        // Registered before the camera opens, so surfaceCreated can give the surface to a camera
        // that was opened without one.
        vPreview.getHolder().addCallback(mSurfaceCallback);

        // init keeps its first instance, built on the application context, so later scans reuse
        // it.
        CameraManager.init(this);
        // When checkNeedPermission returns false, the system dialog is shown and scanning waits
        // for onRequestPermissionsResult. When it returns true, onResume starts scanning.
        if (!SystemUtil.checkNeedPermission(this, Manifest.permission.CAMERA)) {
            SystemUtil.requestPermission(this, REQUEST_CAMERA, Manifest.permission.CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (SystemUtil.checkNeedPermission(this, Manifest.permission.CAMERA)) {
            startScan();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        CameraManager.get().closeDriver();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA) {
            if (SystemUtil.verifyNecessaryPermissions(permissions, grantResults)) {
                startScan();
            } else {
                // A refusal leaves the camera closed and requests no frame; only the dialog with
                // the camera message is shown.
                SystemUtil.showSetPermissionDialog(this, getString(R.string.scan_camera_permission), false, true);
            }
        }
    }

    /**
     * Opens the camera (once) and asks for a frame.
     */
    private void startScan() {
        try {
            // openDriver leaves an already open camera as it is, so arriving here from both
            // onResume and the permission answer opens the camera once.
            CameraManager.get().openDriver(mHasSurface ? vPreview.getHolder() : null);
        } catch (IOException e) {
            Log.e(TAG, "camera preview", e);
        }
        // The callback is one-shot, so every frame has to be asked for; onPreviewFrame asks for
        // the next one itself.
        CameraManager.get().requestPreviewFrame(mPreviewCallback);
    }

    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mHasSurface = true;
            try {
                // This is for a camera opened while mHasSurface was false. If the camera is not
                // open yet, CameraManager ignores the call, and openDriver later receives the
                // holder directly.
                CameraManager.get().setPreviewDisplay(holder);
            } catch (IOException e) {
                Log.e(TAG, "camera preview", e);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Only the flag changes; the camera stays open until onPause closes it.
            mHasSurface = false;
        }
    };

    /**
     * Decodes each frame (NV21: its first width*height bytes are the luminance) as a QR code.
     */
    private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            // The whole frame is searched, with no crop and no mirroring. The bytes keep the
            // camera's own orientation, because setDisplayOrientation turns only the shown
            // preview.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    0, 0, size.width, size.height, false);
            String text = null;
            try {
                // decode throws when the frame holds no readable code, which leaves text null for
                // the steps below.
                text = mReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            } catch (ReaderException e) {
                // No QR code in this frame.
            } finally {
                mReader.reset();
            }

            // A company code ends the loop: no further frame is requested and the activity
            // finishes.
            if (isCompany(text)) {
                openCompany(text);
                return;
            }
            // A null text leaves mLastInvalidText unchanged. So HELLO, then frames with no code,
            // then HELLO again gives one toast, while a different code after HELLO toasts again.
            if (text != null && !text.equals(mLastInvalidText)) {
                mLastInvalidText = text;
                Toast.makeText(ScanActivity.this, R.string.scan_not_company, Toast.LENGTH_SHORT).show();
            }
            CameraManager.get().requestPreviewFrame(this);
        }
    };

    private static boolean isCompany(String text) {
        // Exact, case-sensitive matches against the five constants; null matches none of them.
        return IConstant.COMPANY_GLOBALKIDS.equals(text) || IConstant.COMPANY_A.equals(text)
                || IConstant.COMPANY_B.equals(text) || IConstant.COMPANY_VOLKSWAGEN.equals(text)
                || IConstant.COMPANY_BENTLEY.equals(text);
    }

    /**
     * Saves the company and opens its start (GlobalKids: its start page; the others: the web app,
     * which reads SP_COMPANY), in place of the screens already open.
     */
    private void openCompany(String company) {
        // Saved before the next activity starts, so that activity already finds SP_COMPANY.
        SharedPrefUtil.instance(this).putString(IConstant.SP_COMPANY, company);
        Class<?> start = IConstant.COMPANY_GLOBALKIDS.equals(company) ? GlobalKidsAdActivity.class : MainActivity.class;
        Intent intent = new Intent(this, start);
        // CLEAR_TASK together with NEW_TASK empties the task first, so back from the started
        // activity does not return to the screens open before the scan.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
