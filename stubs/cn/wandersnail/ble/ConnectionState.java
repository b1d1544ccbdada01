/* Stand-in for EasyBLE's ConnectionState, which no registry serves. */
package cn.wandersnail.ble;

public enum ConnectionState {
    DISCONNECTED, CONNECTING, SCANNING_FOR_RECONNECTION, CONNECTED, SERVICE_DISCOVERED
}
