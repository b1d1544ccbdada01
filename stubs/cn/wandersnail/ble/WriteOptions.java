/* Stand-in for EasyBLE's WriteOptions, which no registry serves. */
package cn.wandersnail.ble;

import android.bluetooth.BluetoothGattCharacteristic;

public class WriteOptions {
    int packageSize = 20;
    int packageWriteDelayMillis;
    int requestWriteDelayMillis;
    boolean waitWriteResult = true;
    int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;

    public static class Builder {
        private final WriteOptions options = new WriteOptions();

        public Builder setPackageSize(int packageSize) {
            options.packageSize = packageSize;
            return this;
        }

        public Builder setPackageWriteDelayMillis(int packageWriteDelayMillis) {
            options.packageWriteDelayMillis = packageWriteDelayMillis;
            return this;
        }

        public Builder setRequestWriteDelayMillis(int requestWriteDelayMillis) {
            options.requestWriteDelayMillis = requestWriteDelayMillis;
            return this;
        }

        public Builder setWaitWriteResult(boolean waitWriteResult) {
            options.waitWriteResult = waitWriteResult;
            return this;
        }

        public Builder setWriteType(int writeType) {
            options.writeType = writeType;
            return this;
        }

        public WriteOptions build() {
            return options;
        }
    }
}
