/*
 * Reports whether a connection attempt succeeded, with a message; success makes the add-seat
 * screen open the main screen.
 */
package com.drasavia.etzy.eventbus;

public class BleConnectResultEvent {
    public boolean isSuccess;
    public String message;
    public BleConnectResultEvent(boolean isSuccess, String msg) {
        this.isSuccess = isSuccess;
        this.message = msg;
    }
}
