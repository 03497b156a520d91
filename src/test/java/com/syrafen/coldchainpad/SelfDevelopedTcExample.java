/*
 * Wires one delegate to two TcModule ports. It prints every progress line, status change and
 * broadcast, and answers each dtuResultUp2 upload at once through DtuServer. Frames arrive on the
 * Robolectric main looper, so the test thread keeps running that looper until both ports hold a
 * final outcome.
 */
package com.syrafen.coldchainpad;

import android.os.Looper;

import com.bugull.okserial.SerialConnectionManager;
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexStatusCallback;
import com.syrafen.coldchainpad.buzz.buzdelegate.SerialDexDelegateImpl;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.SelfDevelopedTCSender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;

import standin.DtuServer;
import standin.TcModule;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the pad app's part for two ports, each on a TcModule stand-in. The module on
 * port 1 has no msisdn, so its first upload fails; then the MSISDN is set on that port and the
 * new upload passes. Run with: mvn -B -q test -Dtest=SelfDevelopedTcExample
 */
@RunWith(RobolectricTestRunner.class)
public class SelfDevelopedTcExample {
    @Test
    public void run() throws Exception {
        final SerialConnectionManager[] ports = new SerialConnectionManager[2];
        // Null means the port has not ended yet. Boolean rather than boolean keeps "not yet" apart
        // from "failed".
        final Boolean[] outcome = new Boolean[2];
        // A one-element array so the anonymous callback can change it. Port 1 retries only once,
        // so a second failure becomes its outcome.
        final boolean[] msisdnSet = {false};
        SerialDexDelegateImpl delegate = new SerialDexDelegateImpl();
        delegate.setUiValueCallback((value, pos) -> System.out.println("[port " + pos + "] " + value.first.first + " (" + value.first.second + ")"));
        delegate.setStatusCallback(new ISerialDexStatusCallback() {
            @Override
            public void start(int pos) {
                System.out.println("[port " + pos + "] start");
            }

            @Override
            public void end(boolean success, int pos) {
                System.out.println("[port " + pos + "] end: " + (success ? "passed" : "failed"));
                // Only port 1's first failure is intercepted. Every other end, including port 0's,
                // falls through to record the outcome.
                if (!success && pos == 1 && !msisdnSet[0]) {
                    msisdnSet[0] = true;
                    System.out.println("[port 1] setting the MSISDN");
                    // The set command changes the module's msisdn. As SerialDexDelegateImplTest
                    // shows, the delegate then queries and uploads again, and that upload's end
                    // lands in the else branch.
                    ports[1].send(new SelfDevelopedTCSender().sendSetMsisdnCmd("1440012345678"));
                } else {
                    outcome[pos] = success;
                }
            }
        });
        delegate.setNetCallback((action, params, pos, listener) -> {
            if (action.equals("broadcast")) {
                System.out.println("[port " + pos + "] broadcast " + params.get("broadcast_action") + " imei " + params.get("imei"));
            } else if (action.equals("dtuResultUp2")) {
                listener.netSuccess(DtuServer.dtuResultUp2(params), pos);
            }
        });
        HashMap<String, String> params = new HashMap<>();
        params.put("KEY_COUNT", "2");
        params.put("TASK_ID", "T-20261212");
        params.put("Mcu_VER", "MCU版本");
        delegate.init(params);

        TcModule[] modules = {new TcModule("AA:BB:CC:00:00:01", "V1.0", "1440000000001"), new TcModule("AA:BB:CC:00:00:02", "V1.0", "")};
        for (int pos = 0; pos < 2; pos++) {
            // The pad reads what the module writes and writes to what the module reads. Each port
            // gets its own parser from the delegate.
            ports[pos] = new SerialConnectionManager(modules[pos].padInput(), modules[pos].padOutput(), delegate.provideParser());
            delegate.attach(pos, ports[pos]);
            modules[pos].powerOn();
            // With KEY_COUNT 2 the key check expects keys 1 and 2, so pressing both lets the check
            // pass.
            modules[pos].pressKey(1);
            modules[pos].pressKey(2);
        }
        // Wall-time limit. If either port has not ended within 30 s, the assertion fails the test.
        long deadline = System.currentTimeMillis() + 30000;
        while (outcome[0] == null || outcome[1] == null) {
            assertTrue("both ports should end within 30 s", System.currentTimeMillis() < deadline);
            // idleFor moves the main looper's clock by 100 ms, so timed work such as the key poll
            // falls due. The sleep gives the reader threads time to post frames.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        for (int pos = 0; pos < 2; pos++) {
            // Both entries are non-null once the loop exits, so unboxing here cannot throw.
            System.out.println("port " + pos + ": " + (outcome[pos] ? "passed" : "failed") + (pos == 1 ? " after the MSISDN was set" : ""));
        }
    }
}
