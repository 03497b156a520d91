/*
 * Each test attaches ports, drives TcModule frames into them and reads back what the delegate
 * reported. lines collects UI text and status events in arrival order, imeis collects the
 * broadcasts and uploads holds each dtuResultUp2 request. Reader threads post frames to the main
 * looper, so waitFor polls with idle, which runs posted work without moving the clock, while tick
 * moves the clock to fire the one-second key poll. Uploads are answered at once through DtuServer,
 * and the latest listener is kept so a test can inject network errors afterwards.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import android.os.Looper;

import com.bugull.okserial.SerialConnectionManager;
import com.google.gson.JsonObject;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.SelfDevelopedTCSender;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import standin.DtuServer;
import standin.TcModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The joined path: TcModule -> SerialConnectionManager -> SelfDevelopedTCParser ->
 * SerialDexDelegateImpl -> callbacks, with this test as the host.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialDexDelegateImplTest {
    private final SerialDexDelegateImpl delegate = new SerialDexDelegateImpl();
    private final SerialConnectionManager[] ports = new SerialConnectionManager[2];
    /** UI lines as "pos text level", and "pos start", "pos end success". */
    private final List<String> lines = new ArrayList<>();
    private final List<String> imeis = new ArrayList<>();
    private final List<HashMap<String, String>> uploads = new ArrayList<>();
    private ISerialDexNetListener listener;

    @Before
    public void setUp() {
        delegate.setUiValueCallback((value, pos) -> lines.add(pos + " " + value.first.first + " " + value.first.second));
        delegate.setStatusCallback(new ISerialDexStatusCallback() {
            @Override
            public void start(int pos) {
                lines.add(pos + " start");
            }

            @Override
            public void end(boolean success, int pos) {
                lines.add(pos + " end " + success);
            }
        });
        delegate.setNetCallback((action, params, pos, listener) -> {
            if (action.equals("broadcast")) {
                imeis.add(params.get("imei"));
            } else if (action.equals("dtuResultUp2")) {
                // A copy keeps this upload's values as they were at the call, whatever later
                // happens to the map the delegate passed.
                uploads.add(new HashMap<>(params));
                this.listener = listener;
                listener.netSuccess(DtuServer.dtuResultUp2(params), pos);
            }
        });
    }

    private void init(String keyCount) {
        HashMap<String, String> params = new HashMap<>();
        // Null leaves KEY_COUNT out, which keyCheckWaitsForEveryKeyFourWhenNotGiven uses to get a
        // check that needs all four keys.
        if (keyCount != null) {
            params.put("KEY_COUNT", keyCount);
        }
        params.put("TASK_ID", "T1");
        params.put("Mcu_VER", "MCU版本");
        delegate.init(params);
    }

    private TcModule attach(int pos, String msisdn) throws IOException {
        TcModule module = new TcModule("MAC" + pos, "V1.0", msisdn);
        // Each port gets a parser of its own, so partial frames on one port never mix with
        // another's bytes.
        ports[pos] = new SerialConnectionManager(module.padInput(), module.padOutput(), delegate.provideParser());
        delegate.attach(pos, ports[pos]);
        return module;
    }

    /** Runs the main looper, without moving its clock, until the line is shown. */
    private void waitFor(String line) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!lines.contains(line)) {
            // The limit is ten seconds of wall time. The failure message lists every line seen so
            // far, showing where the flow stopped.
            assertTrue("waiting for " + line + " in " + lines, System.currentTimeMillis() < deadline);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the key poll tick the given number of times. */
    private static void tick(int seconds) {
        for (int i = 0; i < seconds; i++) {
            // Each step moves the main looper's clock by one second and runs what falls due, so
            // tick(30) spans a 30 s key-check timeout.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void synStartsTheSessionAndRestartsThePort() throws Exception {
        init("2");
        TcModule module = attach(0, "1440");
        module.powerOn();
        module.pressKey(1);
        module.pressKey(2);
        // Under KEY_COUNT 2, keys 1 and 2 are enough. Waiting for this line confirms the syn was
        // handled.
        waitFor("0 串口通信正常 1");
        assertEquals("0 start", lines.get(0));
        // The pad answers syn with ack, and the sender's counter starts at 0.
        JsonObject ack = module.received.get(0);
        assertEquals("ack 0", ack.get("cmd").getAsString() + " " + ack.get("msgId").getAsInt());

        lines.clear();
        // A second syn restarts the port: start is reported again, and the next frame the module
        // receives carries msgId 0 again.
        module.powerOn();
        waitFor("0 串口通信正常 1");
        assertEquals("0 start", lines.get(0));
        assertEquals(0, module.received.get(1).get("msgId").getAsInt());
        // the keys pressed before the restart and the earlier key poll are gone
        tick(29);
        assertFalse(lines.toString().contains("按键校验"));
        // The check fails exactly 30 s after the second syn, showing the poll started over with
        // it.
        tick(1);
        assertTrue(lines.contains("0 按键校验失败 0"));
        // A failed key check stops the flow before module info is requested.
        assertFalse(lines.contains("0 正在获取模块信息 2"));
    }

    @Test
    public void keyCheckWaitsForEveryKeyFourWhenNotGiven() throws Exception {
        init(null);
        TcModule module = attach(0, "1440");
        module.powerOn();
        // Three keys are not enough when KEY_COUNT is absent, even after a poll tick.
        for (int key = 1; key <= 3; key++) {
            module.pressKey(key);
        }
        waitFor("0 正在获取按键信息,请依次按下按键 2");
        tick(1);
        assertFalse(lines.contains("0 按键校验通过 1"));

        // A new syn starts over, and with all four keys pressed the check passes and info follows.
        module.powerOn();
        for (int key = 1; key <= 4; key++) {
            module.pressKey(key);
        }
        lines.clear();
        waitFor("0 串口通信正常 1");
        tick(1);
        assertTrue(lines.contains("0 按键校验通过 1"));
        waitFor("0 Bluetooth_Mac:MAC0 1");
    }

    @Test
    public void infoAndQueryAreShownAndUploaded() throws Exception {
        // KEY_COUNT 0 skips the key check. No key prompt is shown, and the flow goes straight to
        // info, query and upload.
        init("0");
        TcModule module = attach(0, "1440");
        module.powerOn();
        waitFor("0 end true");
        assertFalse(lines.contains("0 正在获取按键信息,请依次按下按键 2"));
        assertTrue(lines.containsAll(Arrays.asList("0 MCU版本:V1.0 1", "0 Bluetooth_Mac:MAC0 1", "0 msisdn:1440 1", "0 上报成功 1")));
        assertEquals(Collections.singletonList("MAC0"), imeis);
        // The module receives ack, then info, then query as the third frame.
        assertEquals("query", module.received.get(2).get("cmd").getAsString());
        HashMap<String, String> upload = uploads.get(0);
        // The MAC fills both MAC and Gsm_Imei. GPO_Fan is 1, the value the module answers to
        // query.
        assertEquals(Arrays.asList("MAC0", "MAC0", "V1.0", "T1", "1440", "1"),
                Arrays.asList(upload.get("MAC"), upload.get("Gsm_Imei"), upload.get("VERSION"), upload.get("TASK_ID"), upload.get("msisdn"), upload.get("GPO_Fan")));
    }

    @Test
    public void failedUploadsShowWhyAndEndFalse() throws Exception {
        init("0");
        // An empty msisdn fails that check item in DtuServer, so the result is false and the
        // failing item is shown.
        attach(0, "").powerOn();
        waitFor("0 end false");
        assertTrue(lines.containsAll(Arrays.asList("0 上报失败 1", "0 失败原因:msisdn   1")));

        lines.clear();
        // An UnknownHostException is shown as a network fault, and any other exception with its
        // message; each also ends the port as failed.
        listener.netError(new UnknownHostException("dtu"), 0);
        listener.netError(new IOException("timeout"), 0);
        assertEquals(Arrays.asList("0 上报失败,网络连接故障 2", "0 end false", "0 上报失败 timeout 2", "0 end false"), lines);
    }

    @Test
    public void setMsisdnQueriesAgainAndUploadsTheNewValue() throws Exception {
        init("0");
        attach(0, "").powerOn();
        waitFor("0 end false");
        // Setting msisdn after a failure leads the delegate to query and upload again, and the
        // second upload carries the new value.
        ports[0].send(new SelfDevelopedTCSender().sendSetMsisdnCmd("1441"));
        waitFor("0 end true");
        assertEquals("1441", uploads.get(1).get("msisdn"));
    }

    @Test
    public void portsSideBySideKeepTheirOwnState() throws Exception {
        init("2");
        TcModule first = attach(0, "1440");
        TcModule second = attach(1, "1441");
        first.powerOn();
        first.pressKey(1);
        first.pressKey(2);
        second.powerOn();
        second.pressKey(2);
        waitFor("0 串口通信正常 1");
        waitFor("1 串口通信正常 1");
        tick(1);
        waitFor("0 end true");
        // Port 1 pressed only key 2, so its check cannot pass and only port 0 uploads.
        assertFalse(lines.contains("1 按键校验通过 1"));
        assertEquals(1, uploads.size());

        // Restarting port 1 alone must not touch port 0. Every new line is checked to carry port
        // 1's prefix.
        second.powerOn();
        second.pressKey(1);
        second.pressKey(2);
        lines.clear();
        waitFor("1 串口通信正常 1");
        tick(1);
        waitFor("1 end true");
        assertEquals(Arrays.asList("MAC1", "1441"), Arrays.asList(uploads.get(1).get("MAC"), uploads.get(1).get("msisdn")));
        for (String line : lines) {
            assertTrue(line, line.startsWith("1 "));
        }
    }
}
