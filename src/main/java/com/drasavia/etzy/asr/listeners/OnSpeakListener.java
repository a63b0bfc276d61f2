package com.drasavia.etzy.asr.listeners;

import com.baidu.tts.client.SpeechError;

/**
 * 说明：一句话的播报进度，在主线程回调
 */
public interface OnSpeakListener {

    /*开始播报*/
    void onStart(String utteranceId);

    /*播报完成*/
    void onFinish(String utteranceId);

    /*播报出错*/
    void onError(String utteranceId, SpeechError error);
}
