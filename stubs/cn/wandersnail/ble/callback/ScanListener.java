/* Stand-in for EasyBLE's ScanListener, which no registry serves. */
package cn.wandersnail.ble.callback;

import cn.wandersnail.ble.Device;

public interface ScanListener {
    int ERROR_LACK_LOCATION_PERMISSION = 0;
    int ERROR_BLUETOOTH_OFF = 1;
    int ERROR_LACK_SCAN_PERMISSION = 3;
    int ERROR_LACK_CONNECT_PERMISSION = 4;

    void onScanStart();

    void onScanStop();

    void onScanResult(Device device, boolean isConnectedBySys);

    void onScanError(int errorCode, String errorMsg);
}
