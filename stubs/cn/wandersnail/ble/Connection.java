/*
 * Stand-in for EasyBLE's Connection, which no registry serves: one device's link on Android's own
 * BluetoothGatt. It reports the link's states, runs the requests one at a time (the higher priority first)
 * and hands every answer on, on the main thread.
 */
package cn.wandersnail.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.Arrays;
import java.util.PriorityQueue;
import java.util.UUID;

import cn.wandersnail.ble.callback.IndicationChangeCallback;
import cn.wandersnail.ble.callback.MtuChangeCallback;
import cn.wandersnail.ble.callback.NotificationChangeCallback;
import cn.wandersnail.ble.callback.ReadCharacteristicCallback;

/**
 * Keeps one device's GATT link. connect opens the gatt and arms a timeout, and link and discovery
 * events move the device's state and reach the observers. execute queues requests, and next takes
 * them one at a time; each ends through answered, fail or the request timeout, and finish then
 * starts the following one. Gatt events are posted to easyBle's handler and dropped once the gatt
 * they came from has been closed.
 */
@SuppressWarnings("deprecation")
public class Connection {
    public static final int CONNECT_FAIL_TYPE_CONNECTION_FAILED = 1;
    public static final int CONNECT_FAIL_TYPE_SERVICE_DISCOVERY_FAILED = 2;
    public static final int CONNECT_FAIL_TYPE_CONNECT_TIMEOUT = 3;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final EasyBLE easyBle;
    final Device device;
    private final ConnectionConfiguration configuration;
    private final PriorityQueue<Request> queue = new PriorityQueue<>((a, b) -> a.priority != b.priority ?
            Integer.compare(b.priority, a.priority) : Long.compare(a.sequence, b.sequence));
    private long sequence;
    private Request current;
    private BluetoothGatt gatt;
    private BluetoothGattCallback originCallback = new BluetoothGattCallback() {
    };
    private int mtu = 23;
    private final Runnable connectTimeout = () -> connectFailed(CONNECT_FAIL_TYPE_CONNECT_TIMEOUT);
    private final Runnable requestTimeout = () -> fail(Request.FAIL_TYPE_REQUEST_TIMEOUT, 0);

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            originCallback.onConnectionStateChange(gatt, status, newState);
            post(gatt, () -> onLinkChanged(status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            originCallback.onServicesDiscovered(gatt, status);
            post(gatt, () -> {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    connectFailed(CONNECT_FAIL_TYPE_SERVICE_DISCOVERY_FAILED);
                } else if (device.connectionState == ConnectionState.CONNECTED) {
                    easyBle.handler.removeCallbacks(connectTimeout);
                    setState(ConnectionState.SERVICE_DISCOVERED);
                }
            });
        }

        @Override // before Android 13
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         byte[] value, int status) {
            originCallback.onCharacteristicRead(gatt, characteristic, value, status);
            post(gatt, () -> answered(Request.Type.READ_CHARACTERISTIC, status, value));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            originCallback.onCharacteristicWrite(gatt, characteristic, status);
            post(gatt, () -> answered(Request.Type.WRITE_CHARACTERISTIC, status, null));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            originCallback.onDescriptorWrite(gatt, descriptor, status);
            post(gatt, () -> answered(current != null && current.type == Request.Type.SET_INDICATION ?
                    Request.Type.SET_INDICATION : Request.Type.SET_NOTIFICATION, status, null));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            originCallback.onMtuChanged(gatt, mtu, status);
            post(gatt, () -> answered(Request.Type.CHANGE_MTU, status, mtu));
        }

        @Override // before Android 13
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            originCallback.onCharacteristicChanged(gatt, characteristic, value);
            post(gatt, () -> {
                for (EventObserver observer : easyBle.observers) {
                    observer.onCharacteristicChanged(device, characteristic.getService().getUuid(),
                            characteristic.getUuid(), value);
                }
            });
        }
    };

    Connection(EasyBLE easyBle, Device device, ConnectionConfiguration configuration) {
        this.easyBle = easyBle;
        this.device = device;
        this.configuration = configuration;
    }

    /** Handles an event of the gatt on the main thread, unless that gatt has been closed by then. */
    private void post(BluetoothGatt from, Runnable runnable) {
        easyBle.handler.post(() -> {
            if (from == gatt) {
                runnable.run();
            }
        });
    }

    private void setState(ConnectionState state) {
        device.connectionState = state;
        for (EventObserver observer : easyBle.observers) {
            observer.onConnectionStateChanged(device);
        }
    }

    void connect() {
        easyBle.runOnMain(() -> {
            setState(ConnectionState.CONNECTING);
            gatt = device.originDevice.connectGatt(easyBle.application, false, gattCallback);
            easyBle.handler.postDelayed(connectTimeout, configuration.connectTimeoutMillis);
        });
    }

    private void onLinkChanged(int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            setState(ConnectionState.CONNECTED);
            if (!gatt.discoverServices()) {
                connectFailed(CONNECT_FAIL_TYPE_SERVICE_DISCOVERY_FAILED);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (device.connectionState == ConnectionState.CONNECTING && status != BluetoothGatt.GATT_SUCCESS) {
                connectFailed(CONNECT_FAIL_TYPE_CONNECTION_FAILED);
                return;
            }
            clearRequests();
            if (configuration.autoReconnect) {
                setState(ConnectionState.SCANNING_FOR_RECONNECTION);
                gatt.connect();
            } else {
                setState(ConnectionState.DISCONNECTED);
            }
        }
    }

    private void connectFailed(int failType) {
        closeGatt();
        setState(ConnectionState.DISCONNECTED);
        for (EventObserver observer : easyBle.observers) {
            observer.onConnectFailed(device, failType);
        }
    }

    /** Disconnects and closes the gatt; the observers hear of it where the link was in use. */
    void release() {
        easyBle.runOnMain(() -> {
            boolean inUse = device.connectionState != ConnectionState.DISCONNECTED;
            closeGatt();
            if (inUse) {
                setState(ConnectionState.DISCONNECTED);
            }
        });
    }

    private void closeGatt() {
        easyBle.handler.removeCallbacks(connectTimeout);
        clearRequests();
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    private void clearRequests() {
        easyBle.handler.removeCallbacks(requestTimeout);
        queue.clear();
        current = null;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public void setBluetoothGattCallback(BluetoothGattCallback callback) {
        originCallback = callback;
    }

    public int getMtu() {
        return mtu;
    }

    private BluetoothGattCharacteristic getCharacteristic(UUID service, UUID characteristic) {
        BluetoothGattService gattService = gatt == null ? null : gatt.getService(service);
        return gattService == null ? null : gattService.getCharacteristic(characteristic);
    }

    public boolean hasProperty(UUID service, UUID characteristic, int property) {
        BluetoothGattCharacteristic gattCharacteristic = getCharacteristic(service, characteristic);
        return gattCharacteristic != null && (gattCharacteristic.getProperties() & property) != 0;
    }

    private boolean hasClientConfig(UUID service, UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic gattCharacteristic = getCharacteristic(service, characteristic);
        BluetoothGattDescriptor descriptor = gattCharacteristic == null ? null :
                gattCharacteristic.getDescriptor(CLIENT_CONFIG);
        return descriptor != null && Arrays.equals(descriptor.getValue(), value);
    }

    public boolean isNotificationEnabled(UUID service, UUID characteristic) {
        return hasClientConfig(service, characteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public boolean isIndicationEnabled(UUID service, UUID characteristic) {
        return hasClientConfig(service, characteristic, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    public void execute(Request request) {
        easyBle.runOnMain(() -> {
            request.sequence = ++sequence;
            queue.add(request);
            next();
        });
    }

    private void next() {
        if (current != null || (current = queue.poll()) == null) {
            return;
        }
        Request request = current;
        sendLater(request, request.writeOptions == null ? 0 : request.writeOptions.requestWriteDelayMillis);
    }

    private void sendLater(Request request, int delayMillis) {
        easyBle.handler.postDelayed(() -> {
            if (request == current) {
                send(request);
            }
        }, delayMillis);
    }

    /** Sends the request, or the next package of a write, and waits for the answer. */
    private void send(Request request) {
        easyBle.handler.removeCallbacks(requestTimeout);
        easyBle.handler.postDelayed(requestTimeout, configuration.requestTimeoutMillis);
        BluetoothGattCharacteristic characteristic = getCharacteristic(request.service, request.characteristic);
        boolean sent;
        if (request.type == Request.Type.CHANGE_MTU) {
            sent = gatt != null && gatt.requestMtu(request.mtu);
        } else if (characteristic == null) {
            sent = false;
        } else if (request.type == Request.Type.READ_CHARACTERISTIC) {
            sent = gatt.readCharacteristic(characteristic);
        } else if (request.type == Request.Type.WRITE_CHARACTERISTIC) {
            WriteOptions options = request.writeOptions;
            request.block = Arrays.copyOfRange(request.value, request.written,
                    Math.min(request.written + options.packageSize, request.value.length));
            characteristic.setWriteType(options.writeType);
            characteristic.setValue(request.block);
            sent = gatt.writeCharacteristic(characteristic);
            if (sent && !options.waitWriteResult) {
                packageWritten(request);
                return;
            }
        } else {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
            sent = descriptor != null && gatt.setCharacteristicNotification(characteristic, request.enable)
                    && descriptor.setValue(!request.enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE :
                    request.type == Request.Type.SET_NOTIFICATION ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
                            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) && gatt.writeDescriptor(descriptor);
        }
        if (!sent) {
            fail(Request.FAIL_TYPE_REQUEST_REFUSED, 0);
        }
    }

    /** A package of the write is written: the observers hear of it, then the next one goes. */
    private void packageWritten(Request request) {
        request.written += request.block.length;
        for (EventObserver observer : easyBle.observers) {
            observer.onCharacteristicWrite(request, request.block);
        }
        if (request.written >= request.value.length) {
            finish();
        } else {
            sendLater(request, request.writeOptions.waitWriteResult ? 0 : request.writeOptions.packageWriteDelayMillis);
        }
    }

    /** The device's answer to the current request, where that request is of this type. */
    private void answered(Request.Type type, int status, Object value) {
        Request request = current;
        if (request == null || request.type != type) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail(Request.FAIL_TYPE_GATT_STATUS_FAILED, status);
            return;
        }
        switch (type) {
            case WRITE_CHARACTERISTIC:
                if (request.writeOptions.waitWriteResult) {
                    packageWritten(request);
                }
                return;
            case READ_CHARACTERISTIC:
                if (request.callback instanceof ReadCharacteristicCallback) {
                    ((ReadCharacteristicCallback) request.callback).onCharacteristicRead(request, (byte[]) value);
                }
                break;
            case CHANGE_MTU:
                mtu = (Integer) value;
                if (request.callback instanceof MtuChangeCallback) {
                    ((MtuChangeCallback) request.callback).onMtuChanged(request, mtu);
                }
                break;
            case SET_NOTIFICATION:
                if (request.callback instanceof NotificationChangeCallback) {
                    ((NotificationChangeCallback) request.callback).onNotificationChanged(request, request.enable);
                } else {
                    for (EventObserver observer : easyBle.observers) {
                        observer.onNotificationChanged(request, request.enable);
                    }
                }
                break;
            default:
                if (request.callback instanceof IndicationChangeCallback) {
                    ((IndicationChangeCallback) request.callback).onIndicationChanged(request, request.enable);
                } else {
                    for (EventObserver observer : easyBle.observers) {
                        observer.onIndicationChanged(request, request.enable);
                    }
                }
        }
        finish();
    }

    private void finish() {
        easyBle.handler.removeCallbacks(requestTimeout);
        current = null;
        next();
    }

    private void fail(int failType, int gattStatus) {
        Request request = current;
        if (request != null && request.callback != null) {
            request.callback.onRequestFailed(request, failType, gattStatus, null);
        }
        finish();
    }
}
