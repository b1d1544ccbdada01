/* Stand-in for EasyBLE's ReadCharacteristicCallback, which no registry serves. */
package cn.wandersnail.ble.callback;

import cn.wandersnail.ble.Request;

public interface ReadCharacteristicCallback extends RequestCallback {
    void onCharacteristicRead(Request request, byte[] value);
}
