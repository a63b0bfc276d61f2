// Stand-in for the BLE manager library that is not served (com.blakequ bluetooth_manager_lib):
// written from this app's calls. The advertisement of a scan result, over Android's ScanRecord.
package com.blakequ.bluetooth_manager_lib.scan.bluetoothcompat;

import android.bluetooth.le.ScanRecord;

public class ScanRecordCompat {

    // null when the result carried no advertisement
    private final ScanRecord mRecord;

    public ScanRecordCompat(ScanRecord record) {
        mRecord = record;
    }

    /**
     * The advertised local name, or null.
     */
    public String getDeviceName() {
        return mRecord == null ? null : mRecord.getDeviceName();
    }
}
