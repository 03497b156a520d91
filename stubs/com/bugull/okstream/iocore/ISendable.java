// Stand-in for the okstream serial library's outgoing-data type (the real library can't be had here).
package com.bugull.okstream.iocore;

public interface ISendable {
    /** The bytes to write to the port. */
    byte[] parse();
}
