// Stand-in for the Baidu TTS SDK's error value, which is not served: written from this app's
// calls. The app's own TtsManager (over Android's TextToSpeech) fills it in.
package com.baidu.tts.client;

public class SpeechError {

    public int code;
    public String description;

    public SpeechError() {
    }

    public SpeechError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return "SpeechError(" + code + ", " + description + ")";
    }
}
