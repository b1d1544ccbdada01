/* Stand-in for EasyBLE's EventObserver, which no registry serves. */
package cn.wandersnail.ble;

import java.util.UUID;

public interface EventObserver {
    default void onConnectFailed(Device device, int failType) {
    }

    default void onConnectionStateChanged(Device device) {
    }

    default void onCharacteristicChanged(Device device, UUID service, UUID characteristic, byte[] value) {
    }

    default void onNotificationChanged(Request request, boolean enabled) {
    }

    default void onIndicationChanged(Request request, boolean enabled) {
    }

    default void onCharacteristicWrite(Request request, byte[] value) {
    }
}
