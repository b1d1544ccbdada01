/*
 * Stand-in for the failure half of EasyBLE's request callbacks, which no registry serves. The stand-in
 * calls the form with the gatt status, which by default hands on to the shorter one.
 */
package cn.wandersnail.ble.callback;

import cn.wandersnail.ble.Request;

public interface RequestCallback {
    default void onRequestFailed(Request request, int failType, Object value) {
    }

    default void onRequestFailed(Request request, int failType, int gattStatus, Object value) {
        onRequestFailed(request, failType, value);
    }
}
