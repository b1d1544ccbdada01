/*
 * Stand-in for EasyBLE's entry point, which no registry serves: scans with the chosen scanner and keeps the
 * connections, on Android's own Bluetooth API. Listeners and observers are called on the main thread.
 */
package cn.wandersnail.ble;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.wandersnail.ble.callback.ScanListener;

public class EasyBLE {
    private static final EasyBLE instance = new EasyBLE();
    public final ScanConfiguration scanConfiguration = new ScanConfiguration();
    final List<EventObserver> observers = new CopyOnWriteArrayList<>();
    private final List<ScanListener> scanListeners = new CopyOnWriteArrayList<>();
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    Handler handler;
    Application application;
    private ScannerType runningScanner;

    private final ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            found(result.getDevice(), record == null ? null : record.getDeviceName(), result.getRssi());
        }
    };
    private final BluetoothAdapter.LeScanCallback legacyScanCallback =
            (device, rssi, scanRecord) -> found(device, null, rssi);
    private final BroadcastReceiver classicScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            found(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE),
                    intent.getStringExtra(BluetoothDevice.EXTRA_NAME),
                    intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
        }
    };

    public static EasyBLE getInstance() {
        return instance;
    }

    public synchronized void initialize(Application application) {
        if (this.application == null) {
            this.application = application;
            handler = new Handler(Looper.getMainLooper());
        }
    }

    public boolean isInitialized() {
        return application != null;
    }

    /** Stops scanning, releases every connection and forgets the listeners and observers. */
    public synchronized void release() {
        stopScanQuietly();
        for (Connection connection : connections.values()) {
            connection.release();
        }
        connections.clear();
        scanListeners.clear();
        observers.clear();
        application = null;
    }

    public void registerObserver(EventObserver observer) {
        observers.add(observer);
    }

    public void unregisterObserver(EventObserver observer) {
        observers.remove(observer);
    }

    public void addScanListener(ScanListener listener) {
        scanListeners.add(listener);
    }

    /** Runs now where this is the main thread, else posts to it. */
    void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    private BluetoothAdapter getAdapter() {
        return ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private boolean lacks(String permission) {
        return application.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
    }

    public void startScan() {
        runOnMain(() -> {
            if (!isInitialized() || runningScanner != null) {
                return;
            }
            int error = -1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (lacks(Manifest.permission.BLUETOOTH_SCAN)) {
                    error = ScanListener.ERROR_LACK_SCAN_PERMISSION;
                } else if (lacks(Manifest.permission.BLUETOOTH_CONNECT)) {
                    error = ScanListener.ERROR_LACK_CONNECT_PERMISSION;
                }
            } else if (lacks(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                    Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION)) {
                error = ScanListener.ERROR_LACK_LOCATION_PERMISSION;
            }
            BluetoothAdapter adapter = getAdapter();
            if (error < 0 && (adapter == null || !adapter.isEnabled())) {
                error = ScanListener.ERROR_BLUETOOTH_OFF;
            }
            if (error >= 0) {
                for (ScanListener listener : scanListeners) {
                    listener.onScanError(error, "Scan not started: error " + error);
                }
                return;
            }
            runningScanner = scanConfiguration.scannerType;
            for (ScanListener listener : scanListeners) {
                listener.onScanStart();
            }
            switch (runningScanner) {
                case LE:
                    adapter.getBluetoothLeScanner().startScan(leScanCallback);
                    break;
                case CLASSIC:
                    application.registerReceiver(classicScanReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
                    adapter.startDiscovery();
                    break;
                default:
                    adapter.startLeScan(legacyScanCallback);
            }
        });
    }

    public void stopScan() {
        runOnMain(() -> {
            if (stopScanner()) {
                for (ScanListener listener : scanListeners) {
                    listener.onScanStop();
                }
            }
        });
    }

    public void stopScanQuietly() {
        runOnMain(this::stopScanner);
    }

    private boolean stopScanner() {
        ScannerType scanner = runningScanner;
        if (scanner == null) {
            return false;
        }
        runningScanner = null;
        BluetoothAdapter adapter = getAdapter();
        switch (scanner) {
            case LE:
                if (adapter.getBluetoothLeScanner() != null) {
                    adapter.getBluetoothLeScanner().stopScan(leScanCallback);
                }
                break;
            case CLASSIC:
                adapter.cancelDiscovery();
                application.unregisterReceiver(classicScanReceiver);
                break;
            default:
                adapter.stopLeScan(legacyScanCallback);
        }
        return true;
    }

    private void found(BluetoothDevice bluetoothDevice, String name, int rssi) {
        Device device = new Device(bluetoothDevice, name == null ? bluetoothDevice.getName() : name, rssi);
        handler.post(() -> {
            if (runningScanner != null) {
                for (ScanListener listener : scanListeners) {
                    listener.onScanResult(device, false);
                }
            }
        });
    }

    /** Connects to the device, or gives its connection where one is still in use. */
    public Connection connect(Device device, ConnectionConfiguration configuration) {
        Connection connection = connections.get(device.getAddress());
        if (connection != null && connection.device.connectionState != ConnectionState.DISCONNECTED) {
            return connection;
        }
        if (connection != null) {
            connection.release();
        }
        connection = new Connection(this, device, configuration);
        connections.put(device.getAddress(), connection);
        connection.connect();
        return connection;
    }

    public Connection getConnection(Device device) {
        return device == null ? null : connections.get(device.getAddress());
    }

    public void releaseConnection(Device device) {
        Connection connection = device == null ? null : connections.remove(device.getAddress());
        if (connection != null) {
            connection.release();
        }
    }
}
