// Stand-in for the BLE manager library that is not served (com.blakequ bluetooth_manager_lib):
// written from this app's calls, over Android's own BLE classes. A scanned device.
package com.blakequ.bluetooth_manager_lib.device;

import android.bluetooth.BluetoothDevice;

public class BluetoothLeDevice {

    private final BluetoothDevice mDevice;
    // the name the device advertised (may be null)
    private final String mName;

    public BluetoothLeDevice(BluetoothDevice device, String name) {
        mDevice = device;
        mName = name;
    }

    public String getAddress() {
        return mDevice.getAddress();
    }

    public String getName() {
        return mName;
    }
}
