// Stand-in for the BLE manager library that is not served (com.blakequ bluetooth_manager_lib):
// written from this app's calls. Android's ScanCallback, with results as ScanResultCompat.
package com.blakequ.bluetooth_manager_lib.scan.bluetoothcompat;

import java.util.List;

public abstract class ScanCallbackCompat {

    public void onScanResult(int callbackType, ScanResultCompat result) {
    }

    public void onBatchScanResults(List<ScanResultCompat> results) {
    }

    /**
     * errorCode is one of Android's ScanCallback.SCAN_FAILED_* values.
     */
    public void onScanFailed(int errorCode) {
    }
}
