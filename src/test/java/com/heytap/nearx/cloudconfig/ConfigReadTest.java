/*
 * Tests CloudConfig reading configs written straight to the paths a DataSource gives, before
 * CloudConfig starts. Each test writes a config (an SQLite table, a manifest with a plugin file,
 * or a plain file), starts CloudConfig and waits until it is ready. It then calls methods of
 * annotated service interfaces that CloudConfig creates and checks the results. Updates are
 * simulated by writing a newer version and moving the config's trace with updated. idle runs
 * queued main-looper work before asserts that depend on it.
 */
package com.heytap.nearx.cloudconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.heytap.nearx.cloudconfig.annotation.Config;
import com.heytap.nearx.cloudconfig.annotation.DataColumn;
import com.heytap.nearx.cloudconfig.annotation.Like;
import com.heytap.nearx.cloudconfig.annotation.Query;
import com.heytap.nearx.cloudconfig.bean.ConfigEntity;
import com.heytap.nearx.cloudconfig.bean.PluginInfo;
import com.heytap.nearx.cloudconfig.bean.TapManifest;
import com.heytap.nearx.cloudconfig.observable.Observable;
import com.heytap.nearx.cloudconfig.source.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A host's CloudConfig reading configs installed where its data source keeps them. */
@RunWith(RobolectricTestRunner.class)
public class ConfigReadTest {

    /**
     * Data column n reads column datan of the table writeFruits builds: name from data1, count
     * from data2 and origin from data20.
     */
    public static class Fruit {
        @DataColumn(index = 1)
        String name;
        /**
         * data2 holds text; the tests expect banana's "5" back as the int 5.
         */
        @DataColumn(index = 2)
        int count;
        @DataColumn(index = 20)
        String origin;
    }

    @Config(configId = "fruit")
    public interface FruitService {
        String first();

        Fruit byName(@Query("name") String name);

        List<Fruit> like(@Like("name") String part);

        /**
         * "2" names the second data column. The unannotated argument is what the test expects back
         * when no row matches.
         */
        String nameOfCount(@Query("2") String count, String fallback);

        Observable<Fruit> observe(@Query("name") String name);
    }

    @Config(configId = "plugin", type = 3)
    public interface PluginService {
        TapManifest manifest();
    }

    @Config(configId = "note", type = 2)
    public interface NoteService {
        File file();
    }

    /**
     * The same product id goes to the DataSource and to CloudConfig, so configs written through
     * one are found by the other.
     */
    static final String PRODUCT = "demo";
    Context context;
    DataSource dataSource;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        dataSource = new DataSource(context, PRODUCT);
    }

    static void writeFruits(File file, String... rows) {
        file.getParentFile().mkdirs();
        // Each call builds a fresh CoreEntity table. Rows come as name and count pairs, and data20
        // is always farm.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE CoreEntity (id INTEGER PRIMARY KEY, data1 TEXT, data2 TEXT, data20 TEXT)");
        for (int i = 0; i < rows.length; i += 2) {
            db.execSQL("INSERT INTO CoreEntity (data1, data2, data20) VALUES (?, ?, 'farm')", new Object[]{rows[i], rows[i + 1]});
        }
        db.close();
    }

    /**
     * Treats the config path as a directory holding a TapManifest and the plugin's .so file. It
     * returns that file so a test can compare it with the path the manifest reports.
     */
    static File writeZip(File dir, String artifact, int version, String plugin) throws Exception {
        dir.mkdirs();
        TapManifest manifest = new TapManifest(artifact, version,
                Collections.singletonList(new PluginInfo(plugin, "md5", 4L, null)), null, false, 0);
        Files.write(new File(dir, "TapManifest").toPath(), TapManifest.ADAPTER.encode(manifest));
        File pluginFile = new File(dir, plugin + ".so");
        Files.write(pluginFile.toPath(), new byte[]{1, 2, 3, 4});
        return pluginFile;
    }

    CloudConfig start() {
        return start(context);
    }

    static CloudConfig start(Context context) {
        CloudConfig cloudConfig = new CloudConfig(context, PRODUCT);
        // isReady is polled for up to ten seconds; the assert fails the test if CloudConfig never
        // gets ready.
        long end = System.currentTimeMillis() + 10000;
        while (!cloudConfig.isReady() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        assertTrue(cloudConfig.isReady());
        return cloudConfig;
    }

    static void idle() {
        // Robolectric does not run queued main-looper work by itself; this runs it so work queued
        // there has happened before the next assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As ConfigStateManager.onConfigUpdated moves a trace once a new version is installed. */
    static void updated(ConfigEntity trace, int version, String path) {
        trace.setConfigVersion(version);
        trace.setPath(path);
        trace.setState(101);
    }

    @Test
    public void serviceQueriesDatabaseConfig() {
        // The second argument is the version and the third follows the config type: 1 here for
        // fruit, 3 for plugin and 2 for note. The rows are apple 3, banana 5 and pineapple 7.
        writeFruits(new File(dataSource.configFilePath("fruit", 1, 1, "")), "apple", "3", "banana", "5", "pineapple", "7");
        CloudConfig cloudConfig = start();
        FruitService service = cloudConfig.create(FruitService.class);

        // A String return gives the first row's name.
        assertEquals("apple", service.first());
        assertEquals(5, service.byName("banana").count);
        assertEquals("farm", service.byName("banana").origin);
        // No matching row gives null, not an exception.
        assertNull(service.byName("cherry"));
        List<Fruit> like = service.like("apple");
        // The like match finds apple and pineapple, in insert order.
        assertEquals(2, like.size());
        assertEquals("pineapple", like.get(1).name);
        assertEquals("banana", service.nameOfCount("5", "none"));
        assertEquals("none", service.nameOfCount("9", "none"));

        ConfigEntity trace = cloudConfig.getConfigEntity("fruit");
        int state = trace.state();
        // With the trace's state set to -1 the same service returns null, and restoring the state
        // restores the answer.
        trace.setState(-1);
        assertNull(service.first());
        trace.setState(state);
        assertEquals("apple", service.first());
    }

    @Test
    public void observableDeliversOnSubscribeAndOnUpdate() {
        writeFruits(new File(dataSource.configFilePath("fruit", 1, 1, "")), "apple", "3");
        CloudConfig cloudConfig = start();
        List<Integer> counts = new ArrayList<>();
        // The subscriber is expected to see apple's count 3 only after idle has run.
        cloudConfig.create(FruitService.class).observe("apple").subscribe(fruit -> counts.add(fruit.count));
        idle();
        assertEquals(Collections.singletonList(3), counts);

        String v2 = dataSource.configFilePath("fruit", 2, 1, "");
        writeFruits(new File(v2), "apple", "4");
        // Version 2 is written to its own path. Moving the trace is what makes the existing
        // subscriber receive 4.
        updated(cloudConfig.getConfigEntity("fruit"), 2, v2);
        idle();
        assertEquals(List.of(3, 4), counts);

        List<Integer> late = new ArrayList<>();
        // A subscriber added after the update gets only the current value, 4, and not the earlier
        // 3.
        cloudConfig.create(FruitService.class).observe("apple").subscribe(fruit -> late.add(fruit.count));
        idle();
        assertEquals(Collections.singletonList(4), late);
    }

    @Test
    public void manifestStoreListsPluginsAndFileServiceTellsObservers() throws Exception {
        File plugin = writeZip(new File(dataSource.configFilePath("plugin", 1, 3, "")), "plugin", 1, "libcore");
        CloudConfig cloudConfig = start();

        // The manifest is expected to come from the TapManifest that writeZip wrote, valid, with
        // the plugin's path resolved to the file in that directory.
        TapManifest manifest = cloudConfig.create(PluginService.class).manifest();
        assertEquals("plugin", manifest.getArtifactId());
        assertTrue(manifest.getValid());
        assertEquals(plugin.getAbsolutePath(), manifest.getPluginList().get(0).getPath());

        List<File> dirs = new ArrayList<>();
        cloudConfig.getFileService().observeFile("plugin").subscribe(dirs::add);
        File v2 = new File(dataSource.configFilePath("plugin", 2, 3, ""));
        writeZip(v2, "plugin", 2, "libcore");
        updated(cloudConfig.getConfigEntity("plugin"), 2, v2.getPath());
        List<File> second = new ArrayList<>();
        cloudConfig.getFileService().observeFile("plugin").subscribe(second::add);
        // No idle comes first, so the file observers are expected to have been called already. The
        // first has the old and new directories; the later one has only the current directory.
        assertEquals(List.of(plugin.getParentFile(), v2), dirs);
        assertEquals(Collections.singletonList(v2), second);
        assertEquals(2, cloudConfig.create(PluginService.class).manifest().getArtifactVersion());

        // Without its manifest file, the version 2 directory gives a manifest marked not valid
        // rather than an exception.
        Files.delete(new File(v2, "TapManifest").toPath());
        assertFalse(cloudConfig.create(PluginService.class).manifest().getValid());
    }

    @Test
    public void fileProviderGivesFileConfig() throws Exception {
        File note = new File(dataSource.configFilePath("note", 3, 2, ""));
        note.getParentFile().mkdirs();
        Files.write(note.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        // The service's File holds the bytes written above for version 3 of note.
        File file = start().create(NoteService.class).file();
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
    }
}
