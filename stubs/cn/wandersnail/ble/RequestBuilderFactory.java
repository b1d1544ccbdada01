/* Stand-in for EasyBLE's RequestBuilderFactory, which no registry serves. */
package cn.wandersnail.ble;

import java.util.UUID;

import cn.wandersnail.ble.callback.IndicationChangeCallback;
import cn.wandersnail.ble.callback.MtuChangeCallback;
import cn.wandersnail.ble.callback.NotificationChangeCallback;
import cn.wandersnail.ble.callback.ReadCharacteristicCallback;
import cn.wandersnail.ble.callback.RequestCallback;

public class RequestBuilderFactory {
    public RequestBuilder<ReadCharacteristicCallback> getReadCharacteristicBuilder(UUID service, UUID characteristic) {
        return new RequestBuilder<>(Request.Type.READ_CHARACTERISTIC, service, characteristic);
    }

    public RequestBuilder<NotificationChangeCallback> getSetNotificationBuilder(UUID service, UUID characteristic,
                                                                                boolean enable) {
        return getClientConfigBuilder(Request.Type.SET_NOTIFICATION, service, characteristic, enable);
    }

    public RequestBuilder<IndicationChangeCallback> getSetIndicationBuilder(UUID service, UUID characteristic,
                                                                            boolean enable) {
        return getClientConfigBuilder(Request.Type.SET_INDICATION, service, characteristic, enable);
    }

    private <T extends RequestCallback> RequestBuilder<T> getClientConfigBuilder(Request.Type type, UUID service,
                                                                                 UUID characteristic, boolean enable) {
        RequestBuilder<T> builder = new RequestBuilder<>(type, service, characteristic);
        builder.request.enable = enable;
        return builder;
    }

    public WriteCharacteristicBuilder getWriteCharacteristicBuilder(UUID service, UUID characteristic, byte[] value) {
        return new WriteCharacteristicBuilder(service, characteristic, value);
    }

    public RequestBuilder<MtuChangeCallback> getChangeMtuBuilder(int mtu) {
        RequestBuilder<MtuChangeCallback> builder = new RequestBuilder<>(Request.Type.CHANGE_MTU, null, null);
        builder.request.mtu = mtu;
        return builder;
    }
}
