/*
 * Builds commands with one sender and decodes each frame by hand. It checks the framing and the
 * JSON a module would receive.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.parser;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SelfDevelopedTCSenderTest {
    /** Reads a frame back: checks its header, length, checksum and trailer, gives its payload. */
    private static JsonObject payload(byte[] frame) {
        String text = new String(frame, StandardCharsets.UTF_8);
        // charAt(9) is the ';' that follows the four-digit length after "<STX;".
        assertTrue(text, text.startsWith("<STX;") && text.charAt(9) == ';' && text.endsWith(";ETX>"));
        // The length field counts the whole frame: the payload plus 20 bytes of head and tail.
        assertEquals(frame.length, Integer.parseInt(text.substring(5, 9), 16));
        // Strips the 10-character head "<STX;LLLL;" and the 10-character tail ";CCCC;ETX>".
        byte[] json = text.substring(10, text.length() - 10).getBytes(StandardCharsets.UTF_8);
        // The checksum is the low byte of the payload's xor, written as four hex digits.
        assertEquals(SelfDevelopedTCParser.xor(json, 0, json.length) & 0xFF, Integer.parseInt(text.substring(text.length() - 9, text.length() - 5), 16));
        return JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @Test
    public void commandsCarryTheirNamesParamsAndCountingIds() {
        SelfDevelopedTCSender sender = new SelfDevelopedTCSender();
        JsonObject ack = payload(sender.sendConnectCmd().parse());
        assertEquals("ack", ack.get("cmd").getAsString());
        assertEquals(0, ack.get("msgId").getAsInt());
        // Null params and keyValue are left out, since Gson omits null fields by default.
        assertFalse(ack.has("params") || ack.has("keyValue"));
        JsonObject info = payload(sender.sendGetInfoCmd().parse());
        assertEquals("info", info.get("cmd").getAsString());
        // msgId counts up per sender: ack 0, info 1, query 2.
        assertEquals(1, info.get("msgId").getAsInt());
        JsonObject query = payload(sender.sendQueryCmd().parse());
        assertEquals("query", query.get("cmd").getAsString());
        assertEquals(2, query.get("msgId").getAsInt());
        assertEquals("[\"GPO_Compressor\",\"GPO_Fan\",\"GPO_Dry\",\"GPO_Beep\",\"msisdn\"]", query.get("params").toString());
        // resetMsgId puts the counter back to 0, so the next command carries msgId 0.
        sender.resetMsgId();
        JsonObject set = payload(sender.sendSetMsisdnCmd("1440012345678").parse());
        assertEquals("set", set.get("cmd").getAsString());
        assertEquals(0, set.get("msgId").getAsInt());
        assertEquals("{\"msisdn\":\"1440012345678\"}", set.get("params").toString());
    }
}
