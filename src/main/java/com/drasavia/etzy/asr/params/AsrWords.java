/*
 * Fixed Chinese reply phrases for voice interaction, grouped as wake-up, notices and command
 * replies.
 */
package com.drasavia.etzy.asr.params;

/**
 * 说明：语音交互的响应词
 */
public interface AsrWords {

    /*唤醒成功*/
    String RESPONSE_WAKE_UP_SUCCESS = "主人，在的";
    /*温馨提示*/
    String RESPONSE_NOT_UNDERSTAND = "主人，没有听明白您的意思";
    String RESPONSE_DISCONNECT_BLUETOOTH = "主人，请连接蓝牙！";
    String RESPONSE_LEAVE = "主人，您的蓝牙连接已断开，请确认不要将宝宝单独留在车内";
    String RESPONSE_GOODBYE = "主人，再见";
    /*收到命令*/
    String RESPONSE_WELCOME = "主人，您好！我们又见面啦，小沃很开心为您服务！";
    /**
     * Unlike the full replies above, this one and the next stop before any value or closing
     * punctuation.
     */
    String RESPONSE_COMMAND_FINISH = "主人，已经为您调节到";
    String RESPONSE_COMMAND_CLOSE = "主人，已经为您";
}
