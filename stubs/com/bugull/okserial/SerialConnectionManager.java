// Stand-in for the okserial library's connection manager (the real library can't be had here):
// frames what arrives on a serial port's input stream with the given parser, hands each SerialData
// to the receiver on the main looper, and writes what is sent to the output stream.
package com.bugull.okserial;

import android.os.Handler;
import android.os.Looper;

import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class SerialConnectionManager {
    public interface Receiver {
        void onReceive(SerialData data);
    }

    private final InputStream in;
    private final OutputStream out;
    private final IParser parser;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SerialConnectionManager(InputStream in, OutputStream out, IParser parser) {
        this.in = in;
        this.out = out;
        this.parser = parser;
    }

    /** Starts reading; what arrived before stays in the stream, so no frame is lost. */
    public void setReceiver(final Receiver receiver) {
        Thread reader = new Thread(() -> {
            ByteBuffer buf = ByteBuffer.allocate(64 * 1024);
            byte[] chunk = new byte[1024];
            try {
                int n;
                while ((n = in.read(chunk)) > 0) {
                    buf.put(chunk, 0, n);
                    List<SerialData> frames = parser.parse(buf);
                    if (frames != null) {
                        for (SerialData frame : frames) {
                            mainHandler.post(() -> receiver.onReceive(frame));
                        }
                    }
                }
            } catch (IOException closed) {
                // the port is gone: stop reading
            }
        }, "serial-reader");
        reader.setDaemon(true);
        reader.start();
    }

    public void send(ISendable sendable) {
        try {
            out.write(sendable.parse());
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
