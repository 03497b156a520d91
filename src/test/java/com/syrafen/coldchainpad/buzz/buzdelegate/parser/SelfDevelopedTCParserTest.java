/*
 * Feeds the parser byte chunks through one shared buffer, kept in write mode as a reader would
 * leave it. The tests check which frames come out, that consumed bytes leave the buffer and that
 * incomplete frames wait for the next call.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.parser;

import com.bugull.okstream.pojo.SerialData;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SelfDevelopedTCParserTest {
    /**
     * Framed as CommonData.combineToBytes does. For SYN, 002B is 43: the 23-byte payload plus the
     * 20 bytes of head and tail.
     */
    private static final String SYN = "<STX;002B;{\"cmd\":\"syn\",\"msgId\":0};0040;ETX>";
    private static final String REPORT = "<STX;003B;{\"cmd\":\"report\",\"msgId\":1,\"keyValue\":2};0033;ETX>";
    private final SelfDevelopedTCParser parser = new SelfDevelopedTCParser();
    private final ByteBuffer buf = ByteBuffer.allocate(1024);

    /** Appends a read to the buffer and names the frames that come out ("raw" for a plain SerialData). */
    private String read(String bytes) {
        buf.put(bytes.getBytes(StandardCharsets.UTF_8));
        List<SerialData> frames = parser.parse(buf);
        if (frames == null) {
            return null;
        }
        StringBuilder names = new StringBuilder();
        for (SerialData frame : frames) {
            names.append(frame instanceof CommonData ? ((CommonData<?>) frame).getCmd() : "raw").append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void wholeFrameGivesItsCommand() {
        buf.put(REPORT.getBytes(StandardCharsets.UTF_8));
        List<SerialData> frames = parser.parse(buf);
        assertEquals(1, frames.size());
        assertEquals("report", ((CommonData<?>) frames.get(0)).getCmd());
        assertEquals(Integer.valueOf(2), ((CommonData<?>) frames.get(0)).getKeyValue());
        // Position 0 shows the whole frame was consumed from the buffer.
        assertEquals(0, buf.position());
    }

    @Test
    public void framesComeOutInOrderAndPartialOnesWait() {
        // Leading junk is dropped, and a frame cut after 12 bytes gives null until its rest
        // arrives.
        assertNull(read("xy" + SYN.substring(0, 12)));
        assertEquals("syn", read(SYN.substring(12)));
        // One read can yield several frames in order, while a trailing partial frame stays
        // buffered.
        assertEquals("syn report", read(SYN + REPORT + SYN.substring(0, 20)));
        assertEquals("syn", read(SYN.substring(20)));
    }

    @Test
    public void skipsJunkBadHeadersAndWrongTrailersAndKeepsNonJson() {
        // The scan skips a length with a non-hex digit, a length below the 20-byte minimum and a
        // length not followed by ';'. A frame whose trailer is not ;ETX> yields nothing.
        String badHeaders = "xy<STX;00G0;<STX;0005;<STX;002Bx";
        String wrongTrailer = SYN.replace("ETX>", "ETY>");
        assertEquals("report", read(badHeaders + wrongTrailer + REPORT));
        // 0019 is 25, which is 20 plus the five bytes of hello. A well-framed payload that is not
        // a command's JSON comes out as a plain SerialData instead of being dropped.
        assertEquals("raw", read("<STX;0019;hello;0062;ETX>"));
    }
}
