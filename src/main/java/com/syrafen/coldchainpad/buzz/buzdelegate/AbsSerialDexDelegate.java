/*
 * Base of the delegate a host drives. The host calls init, sets the three callbacks and then calls
 * attach once per port. Per-port state lives in two arrays indexed by the port position and sized
 * SERIAL_COUNT. Subclasses supply the framing parser, the sender factory and the frame handler;
 * this class only stores what the host hands in and routes each received frame to parse.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import android.util.Pair;

import com.bugull.okserial.SerialConnectionManager;
import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;

import java.util.HashMap;

import static com.syrafen.coldchainpad.buzz.SelfDevelopedTcConst.SERIAL_COUNT;

/**
 * What the host loads: it hands in the params, the callbacks and each port's connection; every
 * frame received on a port reaches parse on the main thread with that port's own sender.
 */
public abstract class AbsSerialDexDelegate {
    protected HashMap<String, String> params;
    /**
     * Indexed by port position. A pos outside 0 to SERIAL_COUNT-1 makes attach throw
     * ArrayIndexOutOfBoundsException before any receiver is set.
     */
    protected SerialConnectionManager[] managers = new SerialConnectionManager[SERIAL_COUNT];
    protected ISendable[] senders = new ISendable[SERIAL_COUNT];
    protected ISerialDexStatusCallback statusCallback;
    protected ISerialDexUiValueCallback uiValueCallback;
    protected ISerialDexNetCallback netCallback;

    public abstract IParser provideParser();

    public abstract ISendable provideSender();

    public abstract void manualResult(Pair<String, String> checkResult, Integer pos);

    protected abstract void parse(SerialData data, int pos, SerialConnectionManager scm, ISendable sender);

    public void init(HashMap<String, String> params) {
        this.params = params;
    }

    public void setStatusCallback(ISerialDexStatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    public void setUiValueCallback(ISerialDexUiValueCallback uiValueCallback) {
        this.uiValueCallback = uiValueCallback;
    }

    public void setNetCallback(ISerialDexNetCallback netCallback) {
        this.netCallback = netCallback;
    }

    public void attach(final int pos, final SerialConnectionManager scm) {
        managers[pos] = scm;
        // provideSender runs once per attach, so each port gets a sender of its own whenever the
        // subclass returns a new instance each call.
        senders[pos] = provideSender();
        // The lambda reads senders[pos] on every frame rather than capturing the sender, so a
        // later change to that slot changes what parse receives.
        scm.setReceiver(data -> parse(data, pos, scm, senders[pos]));
    }
}
