/*
 * Keeps a history of Bluetooth seat devices in preferences under GLOBAL_KIDS_HISTORY_DEVICES. The
 * history is a JSON array of strings, each holding an address, a name and an image path behind
 * fixed labels. A static field tracks which address is currently connected, and every caller
 * shares it. replaceDevice writes records, and getSeatInfo, getDeviceList and formatDeviceNames
 * parse them back into SeatInfo objects by the position of each label. Any record whose address
 * equals the connected address is flagged as connected. The connected-device helpers and
 * showBleAvatar build on getSeatInfo through getConnectedSeatInfo.
 */
package com.drasavia.etzy.globalKids;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.blakequ.bluetooth_manager_lib.device.BluetoothLeDevice;
import com.drasavia.etzy.R;
import com.drasavia.etzy.constant.IConstant;
import com.drasavia.etzy.models.SeatInfo;
import com.drasavia.etzy.utils.ImageUtil;
import com.drasavia.etzy.utils.SharedPrefUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 历史设备管理器
 */
public class DeviceHistoryManager {

    /**
     * Starts empty: before any connection there is no connected record.
     */
    private static String connectedDeviceAddress = "";

    /**
     * Sets only the in-memory address and writes nothing to preferences, so it is empty again
     * after a process restart. A null address counts as no connection, since TextUtils.isEmpty
     * treats null as empty.
     */
    public static void setConnectedDeviceAddress(String address) {
        DeviceHistoryManager.connectedDeviceAddress = address;
    }

    public static String getConnectedDeviceAddress() {
        return connectedDeviceAddress;
    }

    /**
     * Returns "" when nothing is connected or no history record matches; otherwise returns the
     * name stored in history.
     */
    public static String getConnectedDeviceName(Context context) {
        SeatInfo seatInfo = getConnectedSeatInfo(context);
        String name = "";
        if (seatInfo != null) {
            name = seatInfo.getName();
        }
        return name;
    }

    /**
     * 获取当前连接设备的历史记录信息
     * @param context
     * @return
     */
    public static SeatInfo getConnectedSeatInfo(Context context) {
        // An empty address would match every record in getSeatInfo, so it finds none.
        return TextUtils.isEmpty(connectedDeviceAddress) ? null : getSeatInfo(context, connectedDeviceAddress);
    }

    /**
     * Scans every record and keeps the last one whose text contains deviceAddress, so a substring
     * match also counts. Returns null when the history is empty, nothing matches, or parsing
     * throws, because the exception is caught and ignored.
     */
    public static SeatInfo getSeatInfo(Context context, String deviceAddress) {
        SeatInfo seatInfo = null;

        try {
            String history = SharedPrefUtil.instance(context).getString(IConstant.GLOBAL_KIDS_HISTORY_DEVICES, "");
            if (!TextUtils.isEmpty(history)) {
                JSONArray historyArray = new JSONArray(history);

                if (historyArray != null && historyArray.length() > 0) {
                    for (int i=0; i<historyArray.length(); i++) {
                        String historyDevice = historyArray.getString(i);
                        if (historyDevice.contains(deviceAddress)) {
                            // Each label is two characters plus a colon, hence the +3 offsets. For
                            // "地址:AA:BB名称:Seat头像:/a.png", the address runs from after "地址:" up to
                            // "名称", giving AA:BB; the name runs up to "头像", giving Seat; the image
                            // path is the rest, /a.png.
                            int indexName = historyDevice.indexOf("名称");
                            int indexAddress = historyDevice.indexOf("地址");
                            int indexImage = historyDevice.indexOf("头像");
                            String remoteAddress = historyDevice.substring(indexAddress+3, indexName);
                            String remoteName = historyDevice.substring(indexName+3, indexImage);
                            String imagePath = historyDevice.substring(indexImage+3);
                            boolean isConnected = false;
                            // The flag is computed against the static connected address at read
                            // time; it is never stored in the record.
                            if (TextUtils.equals(remoteAddress, DeviceHistoryManager.getConnectedDeviceAddress())) {
                                isConnected = true;
                            }
                            seatInfo = new SeatInfo(imagePath, remoteName, remoteAddress, isConnected);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return seatInfo;
    }
    /**
     * Same lookup as getConnectedDeviceName but for any address; returns "" when no record
     * matches.
     */
    public static String getDeviceName(Context context, String deviceAddress) {
        String deviceName = "";
        SeatInfo seatInfo = getSeatInfo(context, deviceAddress);
        if (seatInfo != null) {
            deviceName = seatInfo.getName();
        }
        return deviceName;
    }

    /**
     * 新增或替换历史设备，记录存为JSON数组，每项格式：地址:地址名称:名字头像:头像路径
     * @param context
     * @param seatInfo
     * @return
     */
    public static boolean replaceDevice(Context context, SeatInfo seatInfo) {
        // A null seatInfo throws here and lands in the catch, which returns false without touching
        // preferences.
        try {
            String modName = seatInfo.getName();
            String modAddress = seatInfo.getBleAddress();
            String modImagePath = seatInfo.getImageUrl();

            String historyString = SharedPrefUtil.instance(context).getString(IConstant.GLOBAL_KIDS_HISTORY_DEVICES, "");
            String result = "";
            if (TextUtils.isEmpty(historyString)) {
                JSONArray jsonArray = new JSONArray();
                jsonArray.put("地址:"+modAddress+"名称:"+modName+"头像:"+modImagePath);
                result = jsonArray.toString();
            } else {
                JSONArray historyArray = new JSONArray(historyString);
                // The containment test runs on the raw JSON text. Each record that contains the
                // address is then rewritten, and all other records keep their order.
                if (historyString.contains(modAddress)) {
                    JSONArray jsonArray = new JSONArray();
                    for(int i=0; i<historyArray.length(); i++) {
                        String hisDeviceInfo = historyArray.getString(i);
                        if (hisDeviceInfo.contains(modAddress)) {
                            hisDeviceInfo = "地址:"+modAddress+"名称:"+modName+"头像:"+modImagePath;
                        }
                        // put(i, ...) writes to the same position, so the new array has exactly as
                        // many records as the old one.
                        jsonArray.put(i, hisDeviceInfo);
                    }
                    result = jsonArray.toString();
                } else {
                    // An unknown address is appended at the end, so the history keeps insertion
                    // order.
                    historyArray.put("地址:"+modAddress+"名称:"+modName+"头像:"+modImagePath);
                    result = historyArray.toString();
                }
            }
            // The whole array is written back each time. A return of false means building the
            // record or parsing the old history threw, and nothing was written.
            SharedPrefUtil.instance(context).putString(IConstant.GLOBAL_KIDS_HISTORY_DEVICES, result);

            return true;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Parses every record, in stored order, into a SeatInfo and flags the connected one. Never
     * returns null: if a record fails to parse, the records read before it are returned.
     */
    public static List<SeatInfo> getDeviceList(Context context) {
        List<SeatInfo> seatInfoList = new ArrayList<>();
        try {
            String history = SharedPrefUtil.instance(context).getString(IConstant.GLOBAL_KIDS_HISTORY_DEVICES, "");
            if (!TextUtils.isEmpty(history)) {
                JSONArray historyArray = new JSONArray(history);

                if (historyArray != null && historyArray.length() > 0) {
                    for (int i=0; i<historyArray.length(); i++) {
                        String historyDevice = historyArray.getString(i);
                        int indexName = historyDevice.indexOf("名称");
                        int indexAddress = historyDevice.indexOf("地址");
                        int indexImage = historyDevice.indexOf("头像");
                        String remoteAddress = historyDevice.substring(indexAddress+3, indexName);
                        String remoteName = historyDevice.substring(indexName+3, indexImage);
                        String imagePath = historyDevice.substring(indexImage+3);
                        boolean isConnected = false;
                        if (TextUtils.equals(remoteAddress, DeviceHistoryManager.getConnectedDeviceAddress())) {
                            isConnected = true;
                        }
                        SeatInfo seatInfo = new SeatInfo(imagePath, remoteName, remoteAddress, isConnected);
                        seatInfoList.add(seatInfo);
                    }
                }
            }
        } catch (Exception e) {
            return seatInfoList;
        }
        return seatInfoList;
    }

    /**
     * Builds one display entry per scanned device, in scan order, each with isConnected false. A
     * device found in history gets its stored name and image path; any other device gets its
     * advertised name and an empty path. A null or empty scan list returns null, not an empty
     * list.
     */
    public static List<SeatInfo> formatDeviceNames(Context context, List<BluetoothLeDevice> scannedList) {
        if (scannedList == null || scannedList.isEmpty()) {
            return null;
        }
        List<SeatInfo> deviceInfoList = new ArrayList<>();
        String remoteAddress = null;
        // 可获取设备的名称，地址和头像
        try {
            JSONArray historyArray = null;
            String history = SharedPrefUtil.instance(context).getString(IConstant.GLOBAL_KIDS_HISTORY_DEVICES, "");
            if (!TextUtils.isEmpty(history)) {
                historyArray = new JSONArray(history);
            }

            for(int i=0; i<scannedList.size(); i++) {
                String remoteName = "";
                remoteAddress = scannedList.get(i).getAddress();
                String imagePath = "";
                // A quick test on the raw history text skips the per-record loop for devices never
                // saved.
                if (historyArray == null || !history.contains(remoteAddress)) {
                    remoteName = scannedList.get(i).getName();
                } else {
                    for(int j=0; j<historyArray.length(); j++) {
                        String hisDeviceInfo = historyArray.getString(j);
                        // As in getSeatInfo, when several records contain the address, the last
                        // one wins.
                        if (hisDeviceInfo.contains(remoteAddress)) {
                            int indexName = hisDeviceInfo.indexOf("名称");
                            int indexImage = hisDeviceInfo.indexOf("头像");
                            remoteName = hisDeviceInfo.substring(indexName + 3, indexImage);
                            imagePath = hisDeviceInfo.substring(indexImage + 3);
                        }
                    }
                }
                deviceInfoList.add(new SeatInfo(imagePath, remoteName, remoteAddress, false));
            }
        } catch (Exception e) {
            // On a parse error the entries built so far are returned, so the list can be shorter
            // than the scan.
            return deviceInfoList;
        }
        return deviceInfoList;
    }

    /**
     * Loads the connected device's saved image from its path. Falls back to the default image when
     * nothing is connected, no record matches, or the record has no path.
     */
    public static void showBleAvatar(Context context, ImageView vAvatar) {
        String remotePath = "";
        SeatInfo seatInfo = DeviceHistoryManager.getConnectedSeatInfo(context);
        if(seatInfo != null) {
            remotePath = seatInfo.getImageUrl();
        }

        if(!TextUtils.isEmpty(remotePath)){
            vAvatar.setImageBitmap(ImageUtil.getBitmapFromPath(remotePath));
        }else{
            vAvatar.setImageResource(R.mipmap.gb_default_image);
        }
    }

}
