/* Stand-in for EasyBLE's IndicationChangeCallback, which no registry serves. */
package cn.wandersnail.ble.callback;

import cn.wandersnail.ble.Request;

public interface IndicationChangeCallback extends RequestCallback {
    void onIndicationChanged(Request request, boolean isEnabled);
}
