// Stand-in for the BLE manager library that is not served (com.blakequ bluetooth_manager_lib):
// written from this app's calls. One scan result, over Android's ScanResult.
package com.blakequ.bluetooth_manager_lib.scan.bluetoothcompat;

import android.bluetooth.le.ScanResult;

import com.blakequ.bluetooth_manager_lib.device.BluetoothLeDevice;

public class ScanResultCompat {

    private final ScanRecordCompat mScanRecord;
    private final BluetoothLeDevice mLeDevice;

    public ScanResultCompat(ScanResult result) {
        mScanRecord = new ScanRecordCompat(result.getScanRecord());
        mLeDevice = new BluetoothLeDevice(result.getDevice(), mScanRecord.getDeviceName());
    }

    /**
     * Never null; its device name is null when nothing was advertised.
     */
    public ScanRecordCompat getScanRecord() {
        return mScanRecord;
    }

    public BluetoothLeDevice getLeDevice() {
        return mLeDevice;
    }
}
