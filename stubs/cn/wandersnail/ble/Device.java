/* Stand-in for EasyBLE's Device, which no registry serves. */
package cn.wandersnail.ble;

import android.bluetooth.BluetoothDevice;

public class Device {
    final BluetoothDevice originDevice;
    private final String name;
    private int rssi;
    ConnectionState connectionState = ConnectionState.DISCONNECTED;

    Device(BluetoothDevice originDevice, String name, int rssi) {
        this.originDevice = originDevice;
        this.name = name == null ? "" : name;
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return originDevice.getAddress();
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Device && getAddress().equals(((Device) o).getAddress());
    }

    @Override
    public int hashCode() {
        return getAddress().hashCode();
    }
}
