/*
 * The host's answer to one net call, tagged with port index.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

public interface ISerialDexNetListener {
    void netSuccess(Object data, Integer pos);

    void netError(Throwable throwable, Integer pos);
}
