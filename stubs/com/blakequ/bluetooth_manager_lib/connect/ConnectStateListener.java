// Stand-in for the BLE manager library that is not served (com.blakequ bluetooth_manager_lib):
// written from this app's calls.
package com.blakequ.bluetooth_manager_lib.connect;

public interface ConnectStateListener {

    /**
     * Called on the main thread when the device at address changes state.
     */
    void onConnectStateChanged(String address, ConnectState state);
}
