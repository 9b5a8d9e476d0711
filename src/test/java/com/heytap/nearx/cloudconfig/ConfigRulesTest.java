/*
 * Checks three rules of the config read path. The first is when an Observable query delivers on
 * subscribe, given the hub's enabled switch and the trace's status. The second is how
 * CoreEntityConverter turns a CoreEntity row into a Fruit, int or boolean and maps query keys to
 * column indexes. The third is how ConfigStateManager moves a trace through its statuses while
 * recording type, version and path. Fixtures such as PRODUCT, writeFruits, start and idle come
 * from ConfigReadTest.
 */
package com.heytap.nearx.cloudconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.heytap.nearx.cloudconfig.bean.ConfigData;
import com.heytap.nearx.cloudconfig.bean.ConfigEntity;
import com.heytap.nearx.cloudconfig.bean.CoreEntity;
import com.heytap.nearx.cloudconfig.service.ConfigStateManager;
import com.heytap.nearx.cloudconfig.service.CoreEntityConverter;
import com.heytap.nearx.cloudconfig.source.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The rules the read side rests on: when observers fire, how rows and queries convert, how traces move. */
@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Built on ConfigReadTest.PRODUCT, so the paths it computes, such as the fruit file written
     * below, are the ones the started hub reads.
     */
    final DataSource dataSource = new DataSource(context, ConfigReadTest.PRODUCT);

    /**
     * Fills only data1 and data2, with id 0 and every other column null, which is all the
     * converter tests need.
     */
    static CoreEntity row(String data1, String data2) {
        return new CoreEntity(0, data1, data2, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null);
    }

    /** Whether subscribing to an Observable method delivers at once, for the hub's switch and the trace's state. */
    static boolean firesOnSubscribe(CloudConfig cloudConfig, boolean enabled, int state) {
        cloudConfig.setEnabled(enabled);
        // The status is set on the hub's own fruit trace before subscribing, so the Observable
        // sees it at subscription time.
        cloudConfig.getConfigEntity("fruit").setState(state);
        List<ConfigReadTest.Fruit> got = new ArrayList<>();
        cloudConfig.create(ConfigReadTest.FruitService.class).observe("apple").subscribe(got::add);
        // Runs posted work so that a delivery made asynchronously lands in got before it is
        // checked.
        ConfigReadTest.idle();
        return !got.isEmpty();
    }

    @Test
    public void observableFiresOnSubscribeByStatus() {
        // Writes a local apple row with count 3 before the hub starts, so there is a copy that a
        // subscriber can receive.
        ConfigReadTest.writeFruits(new File(dataSource.configFilePath("fruit", 1, 1, "")), "apple", "3");
        CloudConfig cloudConfig = ConfigReadTest.start(context);
        assertTrue(firesOnSubscribe(cloudConfig, true, 1));      // cached, an update may follow
        assertTrue(firesOnSubscribe(cloudConfig, true, 40));     // loading
        assertTrue(firesOnSubscribe(cloudConfig, true, 200));    // failed: the local copy
        assertTrue(firesOnSubscribe(cloudConfig, true, 101));    // updated: the newest data
        // Of the seven cases, only a disabled hub with status 40 stays silent; every other pairing
        // delivers at once.
        assertEquals(false, firesOnSubscribe(cloudConfig, false, 40)); // disabled: pending ignored
        assertTrue(firesOnSubscribe(cloudConfig, false, 1));
        assertTrue(firesOnSubscribe(cloudConfig, false, 200));
    }

    @Test
    public void converterParsesRowsAndMapsQueryKeys() {
        CloudConfig cloudConfig = ConfigReadTest.start(context);
        Annotation[] none = new Annotation[0];
        CoreEntityConverter<ConfigReadTest.Fruit> fruits =
                new CoreEntityConverter<>(ConfigReadTest.Fruit.class, none, cloudConfig);
        // The text "7x" does not parse as a number, so count keeps its default of 0 while name is
        // still set.
        ConfigReadTest.Fruit fruit = (ConfigReadTest.Fruit) fruits.convert(row("kiwi", "7x"));
        assertEquals("kiwi", fruit.name);
        assertEquals(0, fruit.count);   // unparsable: left at its default
        // Field names become their column index as a string, so name becomes 1 and count becomes
        // 2; color matches no Fruit column and is dropped.
        assertEquals(Map.of("1", "kiwi", "2", "2"), fruits.convertMap(Map.of("name", "kiwi", "count", "2", "color", "red")));

        assertEquals(12, new CoreEntityConverter<>(int.class, none, cloudConfig).convert(row("12", null)));
        // For a bare int target, an unparsable data1 gives null rather than the 0 a Fruit field
        // keeps.
        assertNull(new CoreEntityConverter<>(int.class, none, cloudConfig).convert(row("abc", null)));
        // The upper-case TRUE still converts to true.
        assertEquals(true, new CoreEntityConverter<>(boolean.class, none, cloudConfig).convert(row("TRUE", null)));
        // With a String target, keys that are already column numbers pass through unchanged.
        assertEquals(Map.of("2", "5"), new CoreEntityConverter<>(String.class, none, cloudConfig).convertMap(Map.of("2", "5")));
    }

    @Test
    public void stateManagerMovesTraces() {
        CloudConfig cloudConfig = ConfigReadTest.start(context);
        ConfigStateManager states = new ConfigStateManager(cloudConfig.getSource(), dataSource, cloudConfig.getLogger());
        ConfigEntity trace = states.getOrCreateTrace("x");
        List<Integer> seen = new ArrayList<>();
        // The listener is a Kotlin function type, so it must return Unit.INSTANCE.
        trace.addListener(state -> {
            seen.add(state);
            return kotlin.Unit.INSTANCE;
        });
        states.onConfigVersionChecking("x");
        states.onConfigNewVersion(2, "x", 3);
        states.onConfigLoading("x", 3);
        states.onConfigUpdated(2, "x", 3, "/data/x@3");
        // Each callback fires the listener once, in order: checking 10, new version 20, loading
        // 40, updated 101.
        assertEquals(List.of(10, 20, 40, 101), seen);
        assertEquals(2, trace.getType());
        assertEquals(3, trace.configVersion());
        assertEquals("/data/x@3", trace.getPath());
        // onConfigUpdated also stores version 3 in the DataSource, not only on the trace.
        assertEquals(3, DataSource.getConfigVersion(dataSource, "x"));

        states.onConfigLoadFailed(2, "x", -4, null);
        assertEquals(200, trace.getStatus());
        // A failed load sets status 200 and records the error code -4 as the step.
        assertEquals(-4, trace.step());

        states.onConfigBuild(List.of("z"));
        // A cached entry gets status 1 and a path that the DataSource computes from its id and
        // numbers.
        states.onCacheLoaded(List.of(new ConfigData("y", 1, 5)));
        ConfigEntity cached = states.getOrCreateTrace("y");
        assertEquals(1, cached.getStatus());
        assertEquals(dataSource.configFilePath("y", 5, 1, ""), cached.getPath());
        List<String> ids = states.getAllConfigIds();
        assertEquals("z", ids.get(0));   // build list first
        // The three ids are z from the build list, x and y; only z's position is fixed.
        assertEquals(3, ids.size());
    }
}
