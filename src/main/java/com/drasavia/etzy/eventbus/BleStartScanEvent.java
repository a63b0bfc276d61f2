/*
 * Field-less signal posted to request a scan for nearby Bluetooth devices.
 */
package com.drasavia.etzy.eventbus;

public class BleStartScanEvent {
    public BleStartScanEvent() {
    }
}
