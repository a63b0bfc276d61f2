// Stand-in for the BLE manager library that is not served (com.blakequ bluetooth_manager_lib):
// written from this app's calls, over Android's own BLE scanner (BluetoothLeScanner).
package com.blakequ.bluetooth_manager_lib.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.blakequ.bluetooth_manager_lib.scan.bluetoothcompat.ScanCallbackCompat;
import com.blakequ.bluetooth_manager_lib.scan.bluetoothcompat.ScanResultCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for one scan period, then stops, pauses and tells the ScanOverListener. Android delivers
 * the scan callbacks on the main thread.
 */
public class BluetoothScanManager {

    // how long one scan runs, in ms
    private static final long SCAN_PERIOD = 10000;

    private static BluetoothScanManager sInstance;

    private final BluetoothAdapter mBluetoothAdapter;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ScanCallbackCompat mScanCallbackCompat;
    private ScanOverListener mScanOverListener;
    private boolean mScanning;
    private boolean mPaused;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (mScanCallbackCompat != null) {
                mScanCallbackCompat.onScanResult(callbackType, new ScanResultCompat(result));
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            if (mScanCallbackCompat != null) {
                List<ScanResultCompat> list = new ArrayList<>();
                for (ScanResult result : results) {
                    list.add(new ScanResultCompat(result));
                }
                mScanCallbackCompat.onBatchScanResults(list);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            mHandler.removeCallbacks(mScanOverRunnable);
            mScanning = false;
            if (mScanCallbackCompat != null) {
                mScanCallbackCompat.onScanFailed(errorCode);
            }
        }
    };

    // ends the scan period
    private final Runnable mScanOverRunnable = new Runnable() {
        @Override
        public void run() {
            stopLeScan();
            mPaused = true;
            if (mScanOverListener != null) {
                mScanOverListener.onScanOver();
            }
        }
    };

    private BluetoothScanManager(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
    }

    public static synchronized BluetoothScanManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BluetoothScanManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public void setScanCallbackCompat(ScanCallbackCompat callback) {
        mScanCallbackCompat = callback;
    }

    public void setScanOverListener(ScanOverListener listener) {
        mScanOverListener = listener;
    }

    /**
     * Starts a scan period now; a scan already running starts over.
     */
    public void startScanNow() {
        BluetoothLeScanner scanner = getScanner();
        if (scanner == null) {
            return;
        }
        mHandler.removeCallbacks(mScanOverRunnable);
        if (mScanning) {
            scanner.stopScan(mScanCallback);
        }
        mScanning = true;
        mPaused = false;
        mHandler.postDelayed(mScanOverRunnable, SCAN_PERIOD);
        scanner.startScan(mScanCallback);
    }

    /**
     * Stops the scan and its period; no pause follows.
     */
    public void stopCycleScan() {
        mHandler.removeCallbacks(mScanOverRunnable);
        stopLeScan();
        mPaused = false;
    }

    public boolean isScanning() {
        return mScanning;
    }

    /**
     * True after a scan period has run out and before the next start.
     */
    public boolean isPauseScanning() {
        return mPaused;
    }

    private void stopLeScan() {
        if (mScanning) {
            BluetoothLeScanner scanner = getScanner();
            if (scanner != null) {
                scanner.stopScan(mScanCallback);
            }
            mScanning = false;
        }
    }

    // null while Bluetooth is off
    private BluetoothLeScanner getScanner() {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return null;
        }
        return mBluetoothAdapter.getBluetoothLeScanner();
    }
}
