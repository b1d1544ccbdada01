/* Stand-in for EasyBLE's WriteCharacteristicBuilder, which no registry serves. */
package cn.wandersnail.ble;

import java.util.UUID;

import cn.wandersnail.ble.callback.RequestCallback;

public class WriteCharacteristicBuilder extends RequestBuilder<RequestCallback> {
    WriteCharacteristicBuilder(UUID service, UUID characteristic, byte[] value) {
        super(Request.Type.WRITE_CHARACTERISTIC, service, characteristic);
        request.value = value;
        request.writeOptions = new WriteOptions.Builder().build();
    }

    public WriteCharacteristicBuilder setWriteOptions(WriteOptions writeOptions) {
        request.writeOptions = writeOptions;
        return this;
    }
}
