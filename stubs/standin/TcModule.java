// Stand-in for the self-developed temperature-controller module on one serial port (a device,
// not here): gives the streams for a SerialConnectionManager over java.nio.channels.Pipe, reads
// the pad's frames and answers ack, info, query and set from the fields and values it holds.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TcModule {
    /** The pad's frames as received, oldest first. */
    public final List<JsonObject> received = Collections.synchronizedList(new ArrayList<JsonObject>());
    private final Pipe toPad = Pipe.open();
    private final Pipe toModule = Pipe.open();
    private final OutputStream out = Channels.newOutputStream(toPad.sink());
    private final Map<String, String> info = new LinkedHashMap<>();
    private final Map<String, String> values = new HashMap<>();
    private int msgId;

    public TcModule(String bluetoothMac, String mcuVer, String msisdn) throws IOException {
        info.put("Bluetooth_Mac", bluetoothMac);
        info.put("Mcu_VER", mcuVer);
        values.put("GPO_Compressor", "1");
        values.put("GPO_Fan", "1");
        values.put("GPO_Dry", "0");
        values.put("GPO_Beep", "0");
        values.put("msisdn", msisdn);
        Thread reader = new Thread(this::read, "tc-module");
        reader.setDaemon(true);
        reader.start();
    }

    public InputStream padInput() {
        return Channels.newInputStream(toPad.source());
    }

    public OutputStream padOutput() {
        return Channels.newOutputStream(toModule.sink());
    }

    public void powerOn() {
        write("syn", null, null);
    }

    public void pressKey(int key) {
        write("report", null, key);
    }

    private void read() {
        StringBuilder text = new StringBuilder();
        try (Reader in = new InputStreamReader(Channels.newInputStream(toModule.source()), StandardCharsets.UTF_8)) {
            int c;
            while ((c = in.read()) >= 0) {
                text.append((char) c);
                int end = text.indexOf(";ETX>");
                if (end >= 0) {
                    // payload: after "<STX;" LLLL ";", before ";" CCCC ";ETX>"
                    answer(JsonParser.parseString(text.substring(text.indexOf("<STX;") + 10, end - 5)).getAsJsonObject());
                    text.setLength(0);
                }
            }
        } catch (IOException closed) {
            // the pad is gone
        }
    }

    private void answer(JsonObject frame) {
        received.add(frame);
        switch (frame.get("cmd").getAsString()) {
            case "ack":
                write("nak", null, null);
                break;
            case "info":
                write("info", info, null);
                break;
            case "query":
                Map<String, String> asked = new LinkedHashMap<>();
                for (JsonElement name : frame.getAsJsonArray("params")) {
                    asked.put(name.getAsString(), values.getOrDefault(name.getAsString(), ""));
                }
                write("query", asked, null);
                break;
            case "set":
                for (Map.Entry<String, JsonElement> entry : frame.getAsJsonObject("params").entrySet()) {
                    values.put(entry.getKey(), entry.getValue().getAsString());
                }
                write("set", null, null);
                break;
            default:
        }
    }

    private synchronized void write(String cmd, Object params, Integer keyValue) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("cmd", cmd);
        data.put("msgId", msgId++);
        data.put("params", params);
        data.put("keyValue", keyValue);
        byte[] payload = new Gson().toJson(data).getBytes(StandardCharsets.UTF_8);
        int xor = 0;
        for (byte b : payload) {
            xor ^= b;
        }
        String frame = String.format("<STX;%04X;%s;%04X;ETX>", payload.length + 20, new String(payload, StandardCharsets.UTF_8), xor & 0xFF);
        try {
            out.write(frame.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
