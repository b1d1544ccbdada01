/* Stand-in for EasyBLE's ScannerType, which no registry serves. */
package cn.wandersnail.ble;

public enum ScannerType {
    LEGACY, LE, CLASSIC
}
