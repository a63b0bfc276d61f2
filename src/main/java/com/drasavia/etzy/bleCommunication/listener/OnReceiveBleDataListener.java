package com.drasavia.etzy.bleCommunication.listener;

public interface OnReceiveBleDataListener {
    /**
     * 接收到的数据
     * @param data 接收到的数据
     */
    void onReceiveData(String data);
}
