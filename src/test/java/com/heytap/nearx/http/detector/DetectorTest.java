/*
 * Tests NetworkDetector against config pushed from a local ConfigServer. Detection stays off until
 * a network_detector package with a nonzero sample ratio is installed; it then pings the loopback
 * address and reports results, and a later ratio of 0 turns it off again. The remaining tests
 * cover trySample's counter in SharedPreferences, and ShellExecutor's exit codes, message
 * formatting and output larger than a pipe buffer. cloud() builds a hub with no asset packages in
 * the test environment and waits until it is ready.
 */
package com.heytap.nearx.http.detector;

import static com.heytap.nearx.cloudconfig.source.ConfigPackages.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.heytap.common.Logger;
import com.heytap.nearx.cloudconfig.CloudConfig;
import com.heytap.nearx.cloudconfig.server.ConfigServer;
import com.heytap.nearx.cloudconfig.source.ConfigPackages;
import com.heytap.nearx.http.detector.command.DetectResult;
import com.heytap.nearx.http.detector.command.ShellExecutor;
import com.heytap.nearx.http.detector.command.SpNames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DetectorTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Only the loopback address is used, so the ping needs no outside network.
     */
    private final List<String> loopback = List.of("127.0.0.1");
    private ConfigServer server;

    @Before
    public void startServer() throws Exception {
        server = ConfigPackages.startServer();
    }

    @After
    public void stopServer() {
        ConfigPackages.stopServer(server);
    }

    private CloudConfig cloud() {
        CloudConfig cloud = new CloudConfig(context, "test", List.of(), List.of(), true, new Logger());
        await(cloud::isReady);
        return cloud;
    }

    private NetworkDetector detector(CloudConfig cloud) {
        return new NetworkDetector(context, "test", cloud, Executors.newSingleThreadExecutor(), (byte) 0);
    }

    /** Serves the detector config: sample ratio, update period 10 s, daily cap. */
    private void publish(int version, String ratio, String cap) throws Exception {
        // Version rises between calls so that the second publish supersedes the first as an
        // update.
        server.publish(ConfigPackages.build("network_detector", 1, version,
                ConfigPackages.database(context.getCacheDir(), 3, ratio, "10000", cap)));
    }

    @Test
    public void detectsWithTheSettingsTheConfigPushes() throws Exception {
        publish(1, "100000", "1000");
        CloudConfig cloud = cloud();
        NetworkDetector detector = detector(cloud);
        // Before any update there is no detector config, so detect returns an empty map.
        assertTrue(detector.detect("loopback", loopback).isEmpty());
        assertTrue(cloud.checkUpdate());
        // A one-element array lets the lambda keep the last result for the assertion after await.
        Map<String, String>[] found = new Map[1];
        await(() -> !(found[0] = detector.detect("loopback", loopback)).isEmpty());
        // The value is a DetectResult's text; the pattern demands exit code 0 and ping output with
        // 1 received, and the actual text is shown as the failure message.
        assertTrue(found[0].get("127.0.0.1"), found[0].get("127.0.0.1").matches("Result\\(code=0 successMsg=PING 127\\.0\\.0\\.1.* 1 received.*"));

        BlockingQueue<Map<String, String>> heard = new LinkedBlockingQueue<>();
        // Returns true when detection is accepted; the listener receives the domain and a map
        // keyed by address.
        assertTrue(detector.detectWithListener("loopback", loopback, (domain, results) -> heard.add(results)));
        assertEquals(loopback, List.copyOf(heard.poll(10, TimeUnit.SECONDS).keySet()));

        publish(2, "0", "1000");
        assertTrue(cloud.checkUpdate());
        // After the ratio 0 package installs, detect turns empty again.
        await(() -> detector.detect("loopback", loopback).isEmpty());
        // The listener variant refuses and returns false once sampling is off.
        assertFalse(detector.detectWithListener("loopback", loopback, (domain, results) -> heard.add(results)));
    }

    @Test
    public void trySampleCountsTodayUpToTheCapAndDropsOtherDays() {
        NetworkDetector detector = detector(cloud());
        // The same preferences file the detector uses, named by SpNames for product "test".
        SharedPreferences counts = context.getSharedPreferences(SpNames.getSpName(context, "test"), 0);
        counts.edit().putInt("12_1_TAP_DETECT_FIX", 5).apply();
        // A ratio of 0 refuses the sample, yet the call still removes the preset count of 5.
        assertFalse(NetworkDetector.trySample(detector, 0, 2));
        assertFalse(counts.contains("12_1_TAP_DETECT_FIX"));
        assertTrue(NetworkDetector.trySample(detector, 100000, 2));
        assertTrue(NetworkDetector.trySample(detector, 100000, 2));
        // With ratio 100000 and cap 2, two samples are counted and the third is refused.
        assertFalse(NetworkDetector.trySample(detector, 100000, 2));
        // Raising the cap to 3 admits one more, so the count of 2 was kept.
        assertTrue(NetworkDetector.trySample(detector, 100000, 3));
    }

    @Test
    public void shellExecutorReturnsCodeAndOutput() {
        DetectResult ok = ShellExecutor.execute("echo a:b");
        assertEquals(0, ok.getCode());
        assertEquals("a:b", ok.getSuccessMsg());
        // toString writes the colon as #, so the output a:b reads a#b, while getSuccessMsg keeps
        // the raw text.
        assertEquals("Result(code=0 successMsg=a#b errorMsg=)", ok.toString());
        DetectResult failed = ShellExecutor.execute("ls /no-such-dir");
        assertTrue(failed.getCode() > 0);
        // A failing command gives a positive exit code and its stderr in the error message.
        assertTrue(failed.getErrorMsg().contains("no-such-dir"));
        // A blank command yields code -1 with empty messages.
        assertEquals(new DetectResult(-1, "", ""), ShellExecutor.execute("  "));
    }

    @Test(timeout = 20000)
    public void shellExecutorReadsOutputLargerThanThePipe() {
        // The 20 s timeout catches a hang if output were not drained while the process runs.
        DetectResult result = ShellExecutor.execute("seq 1 30000");
        assertEquals(0, result.getCode());
        // Lines are joined without a separator, so 29999 and 30000 run together at the end.
        assertTrue(result.getSuccessMsg().endsWith("2999930000"));
    }
}
