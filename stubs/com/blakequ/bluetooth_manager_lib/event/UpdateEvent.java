// Stand-in for the BLE manager library that is not served (com.blakequ bluetooth_manager_lib):
// written from this app's calls. An EventBus event the app posts on scan and GATT updates.
package com.blakequ.bluetooth_manager_lib.event;

public class UpdateEvent {

    public enum Type {
        SCAN_UPDATE,
        BLE_DATA
    }

    private final Type mType;
    private final Object mObj;
    private final String mMsg;

    public UpdateEvent(Type type) {
        this(type, null, null);
    }

    public UpdateEvent(Type type, Object obj, String msg) {
        mType = type;
        mObj = obj;
        mMsg = msg;
    }
}
