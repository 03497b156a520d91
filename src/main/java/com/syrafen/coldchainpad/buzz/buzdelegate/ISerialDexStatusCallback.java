package com.syrafen.coldchainpad.buzz.buzdelegate;

/**
 * Implemented by the host: a port's check has started, or has ended with the given outcome.
 */
public interface ISerialDexStatusCallback {
    void start(int pos);

    /**
     * end can come more than once after one start, once per upload answer.
     */
    void end(boolean success, int pos);
}
