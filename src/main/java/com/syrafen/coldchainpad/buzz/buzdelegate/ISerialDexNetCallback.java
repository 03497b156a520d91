package com.syrafen.coldchainpad.buzz.buzdelegate;

import java.util.HashMap;

/**
 * Implemented by the host: does the network call or broadcast named by action and answers the
 * listener, when one is given.
 */
public interface ISerialDexNetCallback {
    /**
     * Actions used by the tests: broadcast, with broadcast_action and imei, and dtuResultUp2.
     */
    void net(String action, HashMap<String, String> params, int pos, ISerialDexNetListener listener);
}
