/*
 * Holds one seat for a list. The Bluetooth address is fixed at construction, while the name,
 * picture path and selected flag can be changed.
 */
package com.drasavia.etzy.models;

/**
 * 座椅信息：头像路径、名称、蓝牙地址
 */
public class SeatInfo {
    private String mImageUrl;
    private String mName;
    private String mBleAddress;
    /*是否为当前连接的座椅，列表中以选中标记显示*/
    private boolean mSelect;

    public SeatInfo(String imageUrl, String name, String bleAddress, boolean select) {
        mImageUrl = imageUrl;
        mName = name;
        mBleAddress = bleAddress;
        mSelect = select;
    }

    /**
     * 新增的座椅，头像路径为空，显示默认头像
     */
    public SeatInfo(String name, String bleAddress) {
        // A new seat starts unselected, so adding one does not change which seat is marked as
        // connected.
        this("", name, bleAddress, false);
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getBleAddress() {
        return mBleAddress;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public boolean isSelect() {
        return mSelect;
    }

    public void setSelect(boolean select) {
        mSelect = select;
    }
}
