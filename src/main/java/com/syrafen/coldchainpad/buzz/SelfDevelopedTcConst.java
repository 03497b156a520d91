/*
 * Holds the slot count of four, which sizes the per-port key table and is the default key count.
 */
package com.syrafen.coldchainpad.buzz;

public class SelfDevelopedTcConst {
    public static final int SERIAL_COUNT = 4;
}
