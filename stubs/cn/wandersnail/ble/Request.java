/* Stand-in for EasyBLE's Request, which no registry serves. */
package cn.wandersnail.ble;

import java.util.UUID;

import cn.wandersnail.ble.callback.RequestCallback;

public class Request {
    public static final int FAIL_TYPE_REQUEST_REFUSED = 1;
    public static final int FAIL_TYPE_GATT_STATUS_FAILED = 2;
    public static final int FAIL_TYPE_REQUEST_TIMEOUT = 3;

    enum Type {
        READ_CHARACTERISTIC, WRITE_CHARACTERISTIC, SET_NOTIFICATION, SET_INDICATION, CHANGE_MTU
    }

    final Type type;
    final UUID service;
    final UUID characteristic;
    byte[] value;
    boolean enable;
    int mtu;
    String tag;
    int priority;
    RequestCallback callback;
    WriteOptions writeOptions;
    long sequence;
    int written;
    byte[] block;

    Request(Type type, UUID service, UUID characteristic) {
        this.type = type;
        this.service = service;
        this.characteristic = characteristic;
    }

    public String getTag() {
        return tag;
    }

    public void execute(Connection connection) {
        connection.execute(this);
    }
}
