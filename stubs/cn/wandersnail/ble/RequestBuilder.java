/* Stand-in for EasyBLE's RequestBuilder, which no registry serves. */
package cn.wandersnail.ble;

import java.util.UUID;

import cn.wandersnail.ble.callback.RequestCallback;

public class RequestBuilder<T extends RequestCallback> {
    final Request request;

    RequestBuilder(Request.Type type, UUID service, UUID characteristic) {
        request = new Request(type, service, characteristic);
    }

    public RequestBuilder<T> setTag(String tag) {
        request.tag = tag;
        return this;
    }

    public RequestBuilder<T> setPriority(int priority) {
        request.priority = priority;
        return this;
    }

    public RequestBuilder<T> setCallback(T callback) {
        request.callback = callback;
        return this;
    }

    public Request build() {
        return request;
    }
}
