/*
 * Constants for the speech recognition service: its three credential strings and the integer code
 * that marks a successful wake-up.
 */
package com.drasavia.etzy.asr.params;

/**
 * 说明：语音识别所用的常量
 */
public interface AsrConstant {

    /*语音识别服务*/
    public static final String APP_ID   = "YOUR_APP_ID";
    public static final String APP_KEY  = "YOUR_APP_KEY";
    public static final String APP_SECRET_KEY = "YOUR_APP_SECRET_KEY";
    /*唤醒成功*/
    public static final int WAKE_UP_SUCCESS = 10099;

}
