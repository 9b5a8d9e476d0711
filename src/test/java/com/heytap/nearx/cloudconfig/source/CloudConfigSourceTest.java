/*
 * Drives CloudConfig end to end against a local ConfigServer. The paths covered are a bundled
 * asset package, signature checks inside and outside the test environment, updates pulled from the
 * server, and the failure codes for a stopped server or a forged download. A fresh server starts
 * before each test and stops after it, and ConfigPackages points the client at it through a system
 * property. start blocks until the hub reports ready, and DemoService reads demo_config rows as
 * Entry objects by key.
 */
package com.heytap.nearx.cloudconfig.source;

import static com.heytap.nearx.cloudconfig.source.ConfigPackages.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.heytap.common.Logger;
import com.heytap.nearx.cloudconfig.CloudConfig;
import com.heytap.nearx.cloudconfig.annotation.Config;
import com.heytap.nearx.cloudconfig.annotation.DataColumn;
import com.heytap.nearx.cloudconfig.annotation.Query;
import com.heytap.nearx.cloudconfig.bean.ConfigEntity;
import com.heytap.nearx.cloudconfig.observable.Observable;
import com.heytap.nearx.cloudconfig.server.ConfigServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class CloudConfigSourceTest {
    /**
     * A row of demo_config, with the key taken from column 1 and the value from column 2.
     */
    public static class Entry {
        @DataColumn(index = 1)
        public String key;
        @DataColumn(index = 2)
        public String value;
    }

    @Config(configId = "demo_config")
    public interface DemoService {
        /**
         * Returns the row whose key column matches, or null when no installed config holds one.
         */
        Entry entry(@Query("key") String key);

        /**
         * Delivers matching rows to subscribers, now and again after the config is updated.
         */
        Observable<Entry> observeEntry(@Query("key") String key);
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private ConfigServer server;

    @Before
    public void startServer() throws Exception {
        server = ConfigPackages.startServer();
    }

    @After
    public void stopServer() {
        ConfigPackages.stopServer(server);
    }

    private CloudConfig start(boolean testEnv) {
        // Product "test" with the single asset package demo_config.cfg; testEnv decides which
        // signing key the packages must pass.
        CloudConfig cloud = new CloudConfig(context, "test", List.of("cloudconfig/demo_config.cfg"), List.of(), testEnv, new Logger());
        // Waits while running main-looper work, so tests never see a half-loaded hub.
        await(cloud::isReady);
        return cloud;
    }

    @Test
    public void assetPackageIsVerifiedCopiedTracedAndRead() {
        CloudConfig cloud = start(true);
        ConfigEntity trace = cloud.getConfigEntity("demo_config");
        assertEquals(1, trace.getStatus());
        assertEquals(1, trace.configVersion());
        // The asset is copied into the app's database directory under the same file name as the
        // trace's path.
        assertTrue(context.getDatabasePath(new File(trace.getPath()).getName()).exists());
        assertEquals("Hello from the asset config", cloud.create(DemoService.class).entry("welcome").value);
    }

    @Test
    public void assetPackageWithBadSignatureIsLeftOut() {
        // outside the test environment the packages must pass the fixed production key
        CloudConfig cloud = start(false);
        // A second DataSource for the same product checks out nothing, which shows the unsigned
        // asset was never installed.
        assertTrue(new DataSource(context, "test").checkoutConfigs().isEmpty());
        assertNull(cloud.create(DemoService.class).entry("welcome"));
    }

    @Test
    public void startUpdateInstallsNewerVersionAndObserverGetsIt() throws Exception {
        CloudConfig cloud = start(true);
        // A concurrent list lets deliveries from another thread overlap with the reads made by
        // await.
        List<String> values = new CopyOnWriteArrayList<>();
        cloud.create(DemoService.class).observeEntry("welcome").subscribe(e -> {
            values.add(e.value);
            return Unit.INSTANCE;
        }, null);
        // Publishes version 2 (type 1) whose two-column database maps welcome to the server text;
        // the asset holds version 1.
        server.publish(ConfigPackages.build("demo_config", 1, 2, ConfigPackages.database(context.getCacheDir(), 2, "welcome", "Hello from the server")));

        // Returns true because demo_config is already traced.
        assertTrue(cloud.getSource().startUpdate(context, List.of("demo_config")));
        ConfigEntity trace = cloud.getConfigEntity("demo_config");
        await(() -> values.contains("Hello from the server"));
        assertEquals(101, trace.getStatus());
        assertEquals(2, trace.configVersion());
        // The installed version is persisted in the DataSource as well as on the trace.
        assertEquals(2, DataSource.getConfigVersion(new DataSource(context, "test"), "demo_config"));
    }

    @Test
    public void requestUpdateOfUnknownIdAsksServer() throws Exception {
        CloudConfig cloud = start(true);
        // A type 2 package whose payload is raw bytes, for an id that no asset provides.
        server.publish(ConfigPackages.build("remote_file", 2, 3, "from the server".getBytes()));
        cloud.getSource().requestUpdate(context, "remote_file");
        ConfigEntity trace = cloud.getConfigEntity("remote_file");
        await(() -> trace.getStatus() == 101);
        // The installed file at the trace's path holds exactly the published payload bytes.
        assertEquals("from the server", new String(Files.readAllBytes(new File(trace.getPath()).toPath())));
    }

    @Test
    public void serverDownFailsTheCheckedConfigs() {
        CloudConfig cloud = start(true);
        server.stop();
        // Starting still succeeds with the server stopped; the failure arrives later on the trace.
        assertTrue(cloud.getSource().startUpdate(context, List.of("demo_config")));
        ConfigEntity trace = cloud.getConfigEntity("demo_config");
        await(() -> trace.getStatus() == 200);
        assertEquals(-4, trace.step());
        // Step -4 marks the network failure, and the version stays at the asset's 1.
        assertEquals(1, trace.configVersion());
    }

    @Test
    public void downloadWithBadSignatureIsRefused() throws Exception {
        CloudConfig cloud = start(true);
        byte[] signed = ConfigPackages.database(context.getCacheDir(), 2, "welcome", "signed");
        // The package carries the forged database, but its signature was made over the signed one,
        // so verification must fail.
        server.publish(ConfigPackages.build("demo_config", 1, 2, ConfigPackages.database(context.getCacheDir(), 2, "welcome", "forged"), signed));
        cloud.getSource().startUpdate(context, List.of("demo_config"));
        ConfigEntity trace = cloud.getConfigEntity("demo_config");
        await(() -> trace.getStatus() == 200);
        assertEquals(-3, trace.step());
        // Step -3 marks the refused signature, and reads still come from the asset copy.
        assertEquals("Hello from the asset config", cloud.create(DemoService.class).entry("welcome").value);
    }

    @Test
    public void failTimedOutConfigsFailsEveryTrace() {
        CloudConfig cloud = start(true);
        // Asking for the entity creates a trace, so other_config is also failed below.
        ConfigEntity other = cloud.getConfigEntity("other_config");
        cloud.getSource().failTimedOutConfigs();
        assertEquals(200, cloud.getConfigEntity("demo_config").getStatus());
        assertEquals(-4, other.step());
        // startUpdate returns false for an id that has no trace.
        assertFalse(cloud.getSource().startUpdate(context, List.of("not_traced")));
    }
}
