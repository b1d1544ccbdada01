/* Stand-in for EasyBLE's ScanConfiguration, which no registry serves. */
package cn.wandersnail.ble;

public class ScanConfiguration {
    ScannerType scannerType = ScannerType.LE;

    public ScanConfiguration setScannerType(ScannerType scannerType) {
        this.scannerType = scannerType;
        return this;
    }
}
