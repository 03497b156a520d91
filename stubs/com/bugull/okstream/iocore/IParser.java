// Stand-in for the okstream serial library's parser type (the real library can't be had here).
package com.bugull.okstream.iocore;

import com.bugull.okstream.pojo.SerialData;

import java.nio.ByteBuffer;
import java.util.List;

public interface IParser {
    /** Takes the bytes received so far (write mode) and returns the whole frames found, or null. */
    List<SerialData> parse(ByteBuffer buf);
}
