/*
 * Callback that delivers scan results as one list of BluetoothLeDevice entries.
 */
package com.drasavia.etzy.bleCommunication.listener;

import com.blakequ.bluetooth_manager_lib.device.BluetoothLeDevice;

import java.util.List;

public interface OnScanBleDeviceResultListener {

    void onScanDeviceList(List<BluetoothLeDevice> deviceList);

}
