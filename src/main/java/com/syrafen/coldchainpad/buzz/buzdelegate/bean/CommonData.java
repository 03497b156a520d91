package com.syrafen.coldchainpad.buzz.buzdelegate.bean;

import com.bugull.okstream.pojo.SerialData;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.SelfDevelopedTCParser;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * One command of the module's protocol; its JSON is the payload of a frame
 * "&lt;STX;" LLLL ";" payload ";" CCCC ";ETX&gt;", LLLL the frame's length and CCCC the payload's
 * xor, both in four hex digits.
 */
public class CommonData<T> extends SerialData {
    private String cmd;
    private int msgId;
    private T params;
    /**
     * Only set from received JSON, such as a report's key; the constructor leaves it null.
     */
    private Integer keyValue;

    public CommonData(String cmd, int msgId, T params) {
        // A command has no raw bytes; combineToBytes writes its fields as JSON.
        super(null);
        this.cmd = cmd;
        this.msgId = msgId;
        this.params = params;
    }

    /**
     * Reads a frame's payload; throws when it isn't a command's JSON.
     */
    public static CommonData<HashMap<String, String>> getInstance(Gson gson, byte[] payload) {
        CommonData<HashMap<String, String>> data = gson.fromJson(new String(payload, StandardCharsets.UTF_8),
                new TypeToken<CommonData<HashMap<String, String>>>() {
                }.getType());
        // Gson gives null for an empty payload. That case and JSON without cmd both count as not a
        // command.
        if (data == null || data.cmd == null) {
            throw new JsonParseException("no cmd in payload");
        }
        return data;
    }

    public byte[] combineToBytes(Gson gson) {
        byte[] payload = gson.toJson(this).getBytes(StandardCharsets.UTF_8);
        // 20 is the fixed framing: "<STX;" 5 + LLLL 4 + ";" 1 + ";" 1 + CCCC 4 + ";ETX>" 5. For
        // example, {"cmd":"syn","msgId":0} is 23 bytes, so LLLL is 002B (43).
        String head = String.format("<STX;%04X;", payload.length + 20);
        // Only the xor's low byte is sent, so CCCC is always 0000 to 00FF.
        String tail = String.format(";%04X;ETX>", SelfDevelopedTCParser.xor(payload, 0, payload.length) & 0xFF);
        // Lengths are counted in UTF-8 bytes, not chars, so a non-ASCII payload fills the buffer
        // exactly.
        return ByteBuffer.allocate(payload.length + 20).put(head.getBytes(StandardCharsets.US_ASCII))
                .put(payload).put(tail.getBytes(StandardCharsets.US_ASCII)).array();
    }

    public String getCmd() {
        return cmd;
    }

    public T getParams() {
        return params;
    }

    public Integer getKeyValue() {
        return keyValue;
    }
}
