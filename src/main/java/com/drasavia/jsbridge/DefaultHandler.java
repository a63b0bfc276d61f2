package com.drasavia.jsbridge;

/**
 * Handles a call whose name has no handler: answers an empty string, so the page's callback still fires.
 */
public class DefaultHandler implements BridgeHandler {

    @Override
    public void handler(String data, CallBackFunction function) {
        // The page's data is ignored; the answer is always the empty string.
        function.onCallBack("");
    }
}
