/* Stand-in for EasyBLE's NotificationChangeCallback, which no registry serves. */
package cn.wandersnail.ble.callback;

import cn.wandersnail.ble.Request;

public interface NotificationChangeCallback extends RequestCallback {
    void onNotificationChanged(Request request, boolean isEnabled);
}
