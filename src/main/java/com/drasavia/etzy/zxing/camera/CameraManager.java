package com.drasavia.etzy.zxing.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The back camera for QR scanning: init once, then get().
 */
public class CameraManager {

    private static CameraManager sCameraManager;

    private final Context mContext;
    private Camera mCamera;

    private CameraManager(Context context) {
        mContext = context;
    }

    public static void init(Context context) {
        if (sCameraManager == null) {
            // Uses the application context, so the singleton holds no activity; later init calls
            // keep the first instance.
            sCameraManager = new CameraManager(context.getApplicationContext());
        }
    }

    public static CameraManager get() {
        // Null until init.
        return sCameraManager;
    }

    /**
     * Opens the back camera and starts its preview; does nothing when it is already open.
     * @param holder the preview surface, or null while it does not exist yet (see setPreviewDisplay)
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        if (mCamera != null) {
            return;
        }
        // Opens the first back-facing camera.
        mCamera = Camera.open();
        // The back camera's frames are landscape: turn them upright on a portrait screen.
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // This turns only the shown preview; frames passed to preview callbacks stay
            // landscape.
            mCamera.setDisplayOrientation(90);
        }
        if (holder != null) {
            mCamera.setPreviewDisplay(holder);
        }
        mCamera.startPreview();
    }

    /**
     * Gives a preview started without a surface its surface (Camera allows this once).
     */
    public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
        if (mCamera != null) {
            mCamera.setPreviewDisplay(holder);
        }
    }

    /**
     * The next preview frame (NV21, the preview size) goes to the callback, on the looper of the
     * thread that opened the camera.
     */
    public void requestPreviewFrame(Camera.PreviewCallback callback) {
        // Needs an open camera: before openDriver, or after closeDriver, mCamera is null.
        mCamera.setOneShotPreviewCallback(callback);
    }

    public void closeDriver() {
        if (mCamera == null) {
            return;
        }
        mCamera.stopPreview();
        mCamera.release();
        // Cleared so the next openDriver opens the camera anew instead of returning early.
        mCamera = null;
    }
}
