package com.drasavia.etzy;

/**
 * UUIDs of the seat's serial-over-BLE characteristics (service 0000ffe0).
 */
public class SampleGattAttributes {
    /** The seat notifies its data on this characteristic. */
    public static final String NOTIFY_DATA = "0000ffe1-0000-1000-8000-00805f9b34fb";
    /** Commands are written to this characteristic. */
    public static final String WRITE_DATA = "0000ffe2-0000-1000-8000-00805f9b34fb";
    /** Client characteristic configuration descriptor, written to turn notifications on. */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
