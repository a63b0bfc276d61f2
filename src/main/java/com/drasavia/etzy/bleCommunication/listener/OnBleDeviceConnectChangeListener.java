/*
 * Callback that reports a Bluetooth device's connection state as a boolean.
 */
package com.drasavia.etzy.bleCommunication.listener;

public interface OnBleDeviceConnectChangeListener {
    void onConnectChange(boolean isConnected);
}
