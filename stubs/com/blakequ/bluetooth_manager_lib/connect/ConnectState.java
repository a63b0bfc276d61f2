// Stand-in for the BLE manager library that is not served (com.blakequ bluetooth_manager_lib):
// written from this app's calls.
package com.blakequ.bluetooth_manager_lib.connect;

public enum ConnectState {
    // not connected (also after a disconnect or a failed connect)
    NORMAL,
    CONNECTING,
    CONNECTED
}
