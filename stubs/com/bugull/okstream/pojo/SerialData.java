// Stand-in for the okstream serial library's received-data type (the real library can't be had here).
package com.bugull.okstream.pojo;

public class SerialData {
    private final byte[] data;

    public SerialData(byte[] data) {
        this.data = data;
    }
}
