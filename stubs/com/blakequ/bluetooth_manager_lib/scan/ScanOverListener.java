// Stand-in for the BLE manager library that is not served (com.blakequ bluetooth_manager_lib):
// written from this app's calls.
package com.blakequ.bluetooth_manager_lib.scan;

public interface ScanOverListener {

    /**
     * Called on the main thread when a scan period has run out.
     */
    void onScanOver();
}
