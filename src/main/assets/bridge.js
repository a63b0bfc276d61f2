// The page's side of com.drasavia.jsbridge.BridgeWebView.
// callHandler(name, data, callback): calls window.NativeBridge.call(name, data, callbackId) (all strings);
// the app answers with window.NativeBridge_onCallBack(callbackId, data), which hands data to the callback.
(function () {
    var callbacks = {};
    var nextId = 1;

    window.callHandler = function (name, data, callback) {
        var id = 'cb_' + (nextId++);
        if (callback) {
            callbacks[id] = callback;
        }
        if (window.NativeBridge) {
            window.NativeBridge.call(String(name), data == null ? '' : String(data), id);
        } else if (window.console) {
            console.log('no NativeBridge: ' + name + '(' + data + ')');
        }
    };

    window.NativeBridge_onCallBack = function (id, data) {
        var callback = callbacks[id];
        if (callback) {
            delete callbacks[id];
            callback(data == null ? '' : String(data));
        }
    };
})();
