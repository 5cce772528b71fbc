/*
 * Receives a probe's outcome: the connected protocol, or a failure message.
 */
package com.milato.hihz.protocol;

public interface ProtocolCallback {
    void onSuccess(IDeviceProtocol protocol);

    void onFailure(String msg);
}
