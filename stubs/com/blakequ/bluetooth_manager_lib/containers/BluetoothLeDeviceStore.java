// Stand-in for the BLE manager library that is not served (com.blakequ bluetooth_manager_lib):
// written from this app's calls. Scanned devices, one per address, in the order first seen.
package com.blakequ.bluetooth_manager_lib.containers;

import com.blakequ.bluetooth_manager_lib.device.BluetoothLeDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BluetoothLeDeviceStore {

    private final Map<String, BluetoothLeDevice> mDeviceMap = new LinkedHashMap<>();

    /**
     * A device seen again replaces its earlier entry and keeps its place.
     */
    public void addDevice(BluetoothLeDevice device) {
        if (device == null) {
            return;
        }
        mDeviceMap.put(device.getAddress(), device);
    }

    public List<BluetoothLeDevice> getDeviceList() {
        return new ArrayList<>(mDeviceMap.values());
    }

    public void clear() {
        mDeviceMap.clear();
    }
}
