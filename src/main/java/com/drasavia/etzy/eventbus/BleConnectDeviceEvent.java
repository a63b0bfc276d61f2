/*
 * Carries the name and address of the device the user tapped, posted to request a connection.
 */
package com.drasavia.etzy.eventbus;

public class BleConnectDeviceEvent {
    public String deviceName;
    public String deviceAddress;
    public BleConnectDeviceEvent(String name, String address) {
        this.deviceName = name;
        this.deviceAddress = address;
    }
}
