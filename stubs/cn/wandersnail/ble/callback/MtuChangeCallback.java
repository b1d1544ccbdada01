/* Stand-in for EasyBLE's MtuChangeCallback, which no registry serves. */
package cn.wandersnail.ble.callback;

import cn.wandersnail.ble.Request;

public interface MtuChangeCallback extends RequestCallback {
    void onMtuChanged(Request request, int mtu);
}
