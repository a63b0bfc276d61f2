/*
 * Wraps one BluetoothGatt link for a client that binds to the service. initialize looks up the
 * adapter, connect opens or reuses the link, and the GATT callback turns connection changes,
 * finished service discovery and characteristic notifications into broadcasts. The client then
 * reads the services, turns on notifications and writes commands through the same mBluetoothGatt,
 * which each method checks for null before use. Only one device address is tracked, so connecting
 * to another address closes the previous link. Unbinding also closes the link.
 */
package com.drasavia.etzy;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * Connects to one seat through BluetoothGatt and broadcasts its state and notified data.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = "BluetoothLeService";

    /**
     * Each action is sent with sendBroadcast from the GATT callback, and only
     * ACTION_DATA_AVAILABLE carries EXTRA_DATA.
     */
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    /** The notified bytes (byte[]) of ACTION_DATA_AVAILABLE. */
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Address of the last connectGatt call, which connect uses to choose between reconnecting and
     * opening a new link. close clears the GATT but keeps this address, so a later connect to the
     * same address opens a fresh link because mBluetoothGatt is null.
     */
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;

    /**
     * Each callback only broadcasts, so receivers do the work. The status of
     * onConnectionStateChange is not checked, so a failed attempt that ends in STATE_DISCONNECTED
     * is reported as ACTION_GATT_DISCONNECTED.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
                // Discovery starts right after connecting, and its result comes later through
                // onServicesDiscovered. The logged boolean only says whether the request was
                // accepted.
                Log.i(TAG, "Connected, discovering services: " + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery broadcasts nothing, so the client never gets
            // ACTION_GATT_SERVICES_DISCOVERED for that connection.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            // The bytes are the characteristic's value as read when this notification arrived.
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
            sendBroadcast(intent);
        }
    };

    /**
     * Lets a client in the same process reach this service object through the IBinder that onBind
     * returns.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // When the last client unbinds, the GATT link is closed, so a client that binds again must
        // call connect again.
        close();
        return super.onUnbind(intent);
    }

    /**
     * @return false when the device has no Bluetooth adapter
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter gives null on devices without Bluetooth, and connect refuses while the
        // adapter is null.
        mBluetoothAdapter = bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * Connects to the seat at this address; the result comes as ACTION_GATT_CONNECTED.
     * @return whether the connection was started
     */
    public boolean connect(String address) {
        // Returns false without trying when initialize was not called or found no adapter.
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // The same seat again: reconnect its GATT.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            // Reuses the existing GATT object. The result only says whether the reconnect was
            // started.
            return mBluetoothGatt.connect();
        }
        // Another seat: drop the old one first.
        close();
        // With autoConnect false, the connection is attempted directly now. getRemoteDevice throws
        // IllegalArgumentException for a malformed address.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        // true means the attempt started, not that the seat is connected; a connection is reported
        // later as ACTION_GATT_CONNECTED.
        return true;
    }

    public void disconnect() {
        if (mBluetoothGatt == null) {
            return;
        }
        // Keeps the GATT object, so a later connect with the same address can reconnect it. The
        // drop is reported as ACTION_GATT_DISCONNECTED.
        mBluetoothGatt.disconnect();
    }

    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        // Clearing the field makes the other methods return early until the next connect.
        mBluetoothGatt = null;
    }

    /**
     * @return the seat's services once ACTION_GATT_SERVICES_DISCOVERED came, null when not connected
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) {
            return null;
        }
        return mBluetoothGatt.getServices();
    }

    /**
     * Turns notifications of this characteristic on or off, on the phone and (through its
     * client-config descriptor) on the seat.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt == null) {
            return;
        }
        // This only enables local delivery to onCharacteristicChanged. The seat is told to send
        // through the descriptor write below.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // A characteristic without the client-config descriptor gets only the local setting.
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Writes the bytes to the characteristic; nothing is sent before the write characteristic is found.
     */
    public void writeData(BluetoothGattCharacteristic characteristic, byte[] data) {
        if (mBluetoothGatt == null || characteristic == null) {
            return;
        }
        // The value is set on the characteristic object that is passed in, then written with that
        // characteristic's current write type.
        characteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(characteristic);
    }
}
