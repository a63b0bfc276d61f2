/*
 * Field-less signal posted when the add-seat screen closes to stop scanning.
 */
package com.drasavia.etzy.eventbus;

public class BleStopScanEvent {
    public BleStopScanEvent() {
    }
}
