/*
 * Callback for each scanned Bluetooth device, its RSSI and raw scan record.
 */
package com.drasavia.etzy.bleCommunication.listener;

import android.bluetooth.BluetoothDevice;

public interface OnScanBleDeviceListener {
    void onScanDevice(BluetoothDevice device, int rssi, byte[] scanRecord);
}
