// Stand-in for the BLE manager library that is not served (com.blakequ bluetooth_manager_lib):
// written from this app's calls, over Android's own BLE classes (connectGatt, BluetoothGatt).
package com.blakequ.bluetooth_manager_lib.connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Connects to one device at a time by address (connecting another lets the one held go, with no
 * events from it after), discovers its services once connected and applies the subscribe data
 * when asked. State changes go to the ConnectStateListeners and every GATT event to the callback
 * set with setBluetoothGattCallback, all on the main thread.
 */
public class BluetoothConnectManager {

    // the client characteristic configuration descriptor, written to turn notifications on
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static BluetoothConnectManager sInstance;

    private final Context mContext;
    private final BluetoothAdapter mBluetoothAdapter;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // the GATT of the device held, from connect until disconnect
    private final Map<String, BluetoothGatt> mGattMap = new HashMap<>();
    private final List<ConnectStateListener> mStateListeners = new ArrayList<>();
    private final List<BluetoothSubScribeData> mSubscribeList = new ArrayList<>();
    // subscriptions still to apply, one GATT operation at a time
    private final LinkedList<BluetoothSubScribeData> mSubscribeQueue = new LinkedList<>();
    private BluetoothGatt mSubscribeGatt;
    // true while a subscription's read or descriptor write awaits its callback
    private boolean mSubscribeWaiting;
    private BluetoothGattCallback mGattCallback;
    private UUID mServiceUUID;

    private final BluetoothGattCallback mInnerCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            runOnMain(gatt, new Runnable() {
                @Override
                public void run() {
                    String address = gatt.getDevice().getAddress();
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        notifyState(address, ConnectState.CONNECTED);
                    } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                        notifyState(address, ConnectState.CONNECTING);
                    } else {
                        notifyState(address, ConnectState.NORMAL);
                    }
                    if (mGattCallback != null) {
                        mGattCallback.onConnectionStateChange(gatt, status, newState);
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // a lost link is not kept: connect again makes a new GATT
                        mGattMap.remove(address);
                        if (mSubscribeGatt == gatt) {
                            mSubscribeQueue.clear();
                            mSubscribeGatt = null;
                        }
                        gatt.close();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            runOnMain(gatt, new Runnable() {
                @Override
                public void run() {
                    if (mGattCallback != null) {
                        mGattCallback.onServicesDiscovered(gatt, status);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            characteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            characteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            runOnMain(gatt, new Runnable() {
                @Override
                public void run() {
                    if (mGattCallback != null) {
                        mGattCallback.onCharacteristicWrite(gatt, characteristic, status);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            characteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            characteristicChanged(gatt, characteristic, value);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            runOnMain(gatt, new Runnable() {
                @Override
                public void run() {
                    if (mGattCallback != null) {
                        mGattCallback.onDescriptorWrite(gatt, descriptor, status);
                    }
                    subscribeDone(gatt);
                }
            });
        }
    };

    private BluetoothConnectManager(Context context) {
        mContext = context;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
    }

    public static synchronized BluetoothConnectManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BluetoothConnectManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public void addConnectStateListener(ConnectStateListener listener) {
        if (listener != null && !mStateListeners.contains(listener)) {
            mStateListeners.add(listener);
        }
    }

    public void removeConnectStateListener(ConnectStateListener listener) {
        mStateListeners.remove(listener);
    }

    /**
     * Receives every GATT event of every device, on the main thread.
     */
    public void setBluetoothGattCallback(BluetoothGattCallback callback) {
        mGattCallback = callback;
    }

    /**
     * Starts connecting; false when Bluetooth is off, the address is bad or no GATT could be
     * made. True at once when the address is already connecting or connected.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()
                || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        if (mGattMap.containsKey(address)) {
            return true;
        }
        // one seat at a time: the one held before is let go first
        for (String held : new ArrayList<>(mGattMap.keySet())) {
            disconnect(held);
        }
        notifyState(address, ConnectState.CONNECTING);
        BluetoothGatt gatt = mBluetoothAdapter.getRemoteDevice(address)
                .connectGatt(mContext, false, mInnerCallback);
        if (gatt == null) {
            notifyState(address, ConnectState.NORMAL);
            return false;
        }
        mGattMap.put(address, gatt);
        return true;
    }

    /**
     * The GATT of that address, or null when it is not connecting or connected.
     */
    public BluetoothGatt getBluetoothGatt(String address) {
        return mGattMap.get(address);
    }

    public void disconnect(String address) {
        BluetoothGatt gatt = mGattMap.remove(address);
        if (gatt == null) {
            return;
        }
        if (mSubscribeGatt == gatt) {
            mSubscribeQueue.clear();
            mSubscribeGatt = null;
        }
        gatt.disconnect();
        gatt.close();
        notifyState(address, ConnectState.NORMAL);
    }

    /**
     * The service whose characteristics the subscribe data name.
     */
    public void setServiceUUID(String serviceUUID) {
        mServiceUUID = UUID.fromString(serviceUUID);
    }

    public void cleanSubscribeData() {
        mSubscribeList.clear();
    }

    public void addBluetoothSubscribeData(BluetoothSubScribeData data) {
        if (data != null) {
            mSubscribeList.add(data);
        }
    }

    /**
     * Applies the subscribe data to gatt in order: notify subscriptions turn notifications on
     * (and write the client config descriptor), read subscriptions read the characteristic.
     */
    public void startSubscribe(BluetoothGatt gatt) {
        mSubscribeQueue.clear();
        mSubscribeQueue.addAll(mSubscribeList);
        mSubscribeGatt = gatt;
        runNextSubscribe();
    }

    private void runNextSubscribe() {
        mSubscribeWaiting = false;
        BluetoothGatt gatt = mSubscribeGatt;
        while (gatt != null && !mSubscribeQueue.isEmpty()) {
            BluetoothSubScribeData data = mSubscribeQueue.poll();
            BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, data.getCharacteristicUUID());
            if (characteristic == null) {
                continue;
            }
            // waiting is set first: the callback may come before the call returns
            mSubscribeWaiting = true;
            if (data.isNotify()) {
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (gatt.writeDescriptor(descriptor)) {
                        return;
                    }
                }
            } else if (gatt.readCharacteristic(characteristic)) {
                return;
            }
            mSubscribeWaiting = false;
        }
    }

    // a subscription's operation finished: go on with the next
    private void subscribeDone(BluetoothGatt gatt) {
        if (mSubscribeWaiting && gatt == mSubscribeGatt) {
            runNextSubscribe();
        }
    }

    private BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, UUID characteristicUUID) {
        if (mServiceUUID == null || characteristicUUID == null) {
            return null;
        }
        BluetoothGattService service = gatt.getService(mServiceUUID);
        return service == null ? null : service.getCharacteristic(characteristicUUID);
    }

    private void characteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                    final byte[] value, final int status) {
        runOnMain(gatt, new Runnable() {
            @Override
            public void run() {
                if (value != null) {
                    characteristic.setValue(value);
                }
                if (mGattCallback != null) {
                    mGattCallback.onCharacteristicRead(gatt, characteristic, status);
                }
                subscribeDone(gatt);
            }
        });
    }

    private void characteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                       final byte[] value) {
        runOnMain(gatt, new Runnable() {
            @Override
            public void run() {
                // the value of this notification, even if a later one came meanwhile
                if (value != null) {
                    characteristic.setValue(value);
                }
                if (mGattCallback != null) {
                    mGattCallback.onCharacteristicChanged(gatt, characteristic);
                }
            }
        });
    }

    private void notifyState(String address, ConnectState state) {
        for (ConnectStateListener listener : new ArrayList<>(mStateListeners)) {
            listener.onConnectStateChanged(address, state);
        }
    }

    // GATT callbacks come on a binder thread on a phone; those of a GATT let go are dropped
    private void runOnMain(final BluetoothGatt gatt, final Runnable runnable) {
        Runnable held = new Runnable() {
            @Override
            public void run() {
                if (mGattMap.get(gatt.getDevice().getAddress()) == gatt) {
                    runnable.run();
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            held.run();
        } else {
            mHandler.post(held);
        }
    }
}
