package com.syrafen.coldchainpad.buzz.buzdelegate;

import android.util.Pair;

/**
 * Implemented by the host: shows a progress line of a port; the Integer is the line's level
 * (0 failed, 1 done, 2 in progress).
 */
public interface ISerialDexUiValueCallback {
    /**
     * The tests read value.first.first as the text and value.first.second as the level.
     */
    void delieveUiValue(Pair<Pair<String, Integer>, String> value, int pos);
}
