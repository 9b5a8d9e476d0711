/*
 * Gates and runs network detections for one product. Cloud-configured sampling settings arrive
 * through a subscribed observable and are stored in volatile fields. A lazily built Detector gets
 * a callback that applies trySample with the current ratio and daily cap. The DetectorService, the
 * product's SharedPreferences and the Detector are each created on first use through Kotlin Lazy
 * holders, and detect and detectWithListener only delegate to the Detector. Daily record counts
 * are kept in SharedPreferences under a month-and-day key, so the cap starts over when the date
 * changes.
 */
package com.heytap.nearx.http.detector;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.heytap.nearx.cloudconfig.CloudConfig;
import com.heytap.nearx.cloudconfig.observable.Observable;
import com.heytap.nearx.cloudconfig.observable.Scheduler;
import com.heytap.nearx.http.detector.command.SpNames;
import com.heytap.nearx.http.detector.config.DetectorEntity;
import com.heytap.nearx.http.detector.config.DetectorService;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class NetworkDetector {
    private final Context context;
    private final String productId;
    private final CloudConfig cloudConfig;
    private final ExecutorService threadPool;
    private final boolean localOnly = false;

    /**
     * Overwritten by the update period of each config entity that is delivered.
     */
    private volatile int updatePeriod = 10000; // In millisecond

    private volatile long lastUpdateTime;

    private final Lazy service;
    private final Lazy spConfig;
    private final Lazy detector;

    /**
     * Chance of sampling out of 100000; it stays 0 until a config entity arrives, so trySample
     * returns false before then.
     */
    private volatile int sampleRatio;
    /**
     * Daily cap passed to trySample; volatile because the listener writes it on the scheduler
     * thread while the sampling callback reads it.
     */
    private volatile int maxRecordsNum = 1000;


    private NetworkDetector(Context context, String productId, CloudConfig cloudConfig, ExecutorService threadPool) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(productId, "productId");
        Intrinsics.checkNotNullParameter(cloudConfig, "cloudConfig");
        Intrinsics.checkNotNullParameter(threadPool, "threadPool");

        this.context = context;
        this.productId = productId;
        this.cloudConfig = cloudConfig;
        this.threadPool = threadPool;

        // The service holder must be assigned before getService() is called below, or that call
        // would read a null field.
        service = LazyKt.lazy(new ServiceLazy());
        if (localOnly) {
            lastUpdateTime = SystemClock.uptimeMillis();
        } else {
            // Subscribing here creates the service at construction; each entity it emits is
            // delivered on the default scheduler to EntityListener.
            Observable<DetectorEntity> config = getService().observeEntity();
            config.observeOn(Scheduler.Companion.defaultScheduler()).subscribe(new EntityListener());
        }

        spConfig = LazyKt.lazy(new SpLazy());

        detector = LazyKt.lazy(new DetectorFactory());
    }

    /**
     * Public entry point; the marker byte is ignored and only tells this signature apart from the
     * private constructor.
     */
    public NetworkDetector(Context context, String productId, CloudConfig cloudConfig, ExecutorService threadPool, byte marker) {
        this(context, productId, cloudConfig, threadPool);
    }

    /**
     * The first call to either detect method builds the Detector through DetectorFactory.
     */
    public final Map<String, String> detect(String domain, List<String> targetList) {
        Intrinsics.checkNotNullParameter(domain, "domain");
        Intrinsics.checkNotNullParameter(targetList, "targetList");
        return getDetector().detect(domain, targetList);
    }

    public final boolean detectWithListener(String domain, List<String> targetList, DetectListener listener) {
        Intrinsics.checkNotNullParameter(domain, "domain");
        Intrinsics.checkNotNullParameter(targetList, "targetList");
        Intrinsics.checkNotNullParameter(listener, "listener");
        return getDetector().detectWithListener(domain, targetList, listener);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }

    public static final Companion Companion = new Companion((byte) 0);

    private DetectorService getService() {
        return (DetectorService) this.service.getValue();
    }

    // Samples with a ratio out of 100000 and limits the number of records per day.
    public static final boolean trySample(NetworkDetector networkDetector, int sampleRatio, int maxRecordsNum) {
        // Calendar.MONTH counts from 0, so the month part of the key is one less than the calendar
        // month.
        Calendar calendar = Calendar.getInstance();
        String key = calendar.get(Calendar.MONTH) + "_" + calendar.get(Calendar.DAY_OF_MONTH) + "_TAP_DETECT_FIX";
        // A value of -1 means nothing has been recorded yet under today's key.
        int count = networkDetector.getSpConfig().getInt(key, -1);
        // With maxRecordsNum 1000, stored counts go from 0 to 999; once 999 is read back this
        // check fails, so at most 1000 samples pass per day.
        if (count >= maxRecordsNum - 1)
            return false;
        // The first call of a new day wipes the whole preference file, dropping earlier days'
        // counters; count stays -1, so the first write stores 0.
        if (count < 0)
            networkDetector.getSpConfig().edit().clear().apply();

        // Ratios of 100000 or more always sample and still count toward the daily cap.
        if (sampleRatio >= 100000) {
            SharedPreferences.Editor editor = networkDetector.getSpConfig().edit();
            if (editor != null) {
                SharedPreferences.Editor updated = editor.putInt(key, count + 1);
                if (updated != null) {
                    updated.apply();
                }
            }
            return true;
        } else if (sampleRatio <= 0) {
            return false;
        } else {
            // nextInt(100000) yields 0 to 99999, so a ratio of 500 passes about 500 calls in
            // 100000 (0.5%); only sampled calls raise the counter.
            boolean sampled = new Random().nextInt(100000) < sampleRatio;
            if (sampled) {
                SharedPreferences.Editor editor = networkDetector.getSpConfig().edit();
                if (editor != null) {
                    SharedPreferences.Editor updated = editor.putInt(key, count + 1);
                    if (updated != null) {
                        updated.apply();
                    }
                }
            }
            return sampled;
        }
    }
    private SharedPreferences getSpConfig() {
        return (SharedPreferences) this.spConfig.getValue();
    }

    private Detector getDetector() {
        return (Detector) this.detector.getValue();
    }

    private final class ServiceLazy extends Lambda implements Function0 {
        ServiceLazy() {
            super(0);
        }

        @Override
        public Object invoke() {
            return cloudConfig.create(DetectorService.class);
        }
    }

    private final class EntityListener extends Lambda implements Function1 {
        EntityListener() {
            super(1);
        }

        @Override
        public Object invoke(Object obj) {
            // Copies the entity's cap, period and ratio into the volatile fields that the sampling
            // callback reads on its next call.
            DetectorEntity detectorEntity = (DetectorEntity) obj;
            Intrinsics.checkNotNullParameter(detectorEntity, "it");
            maxRecordsNum = detectorEntity.getMaxRecordsNum();
            updatePeriod = detectorEntity.getUpdatePeriod();
            sampleRatio = detectorEntity.getSampleRatio();
            return Unit.INSTANCE;
        }
    }

    private final class SpLazy extends Lambda implements Function0 {
        SpLazy() {
            super(0);
        }

        @Override
        public Object invoke() {
            // SpNames derives the file name from this context and product, so each product keeps
            // its own daily counters.
            return context.getSharedPreferences(SpNames.getSpName(context, productId), Context.MODE_PRIVATE);
        }
    }

    private final class DetectorFactory extends Lambda implements Function0 {
        DetectorFactory() {
            super(0);
        }

        @Override
        public Object invoke() {
            // The callback captures this instance and reads the volatile fields each time it runs,
            // so config changes take effect without rebuilding the Detector.
            return new Detector(context, threadPool, new Function0() {
                @Override
                public final Object invoke() {
                    if (localOnly) {
                        DetectorEntity entity = getService().getEntity();
                        if (entity != null && entity.getSampleRatio() != 0) {
                            sampleRatio = entity.getSampleRatio();
                            updatePeriod = entity.getUpdatePeriod();
                            maxRecordsNum = entity.getMaxRecordsNum();
                        }
                        if (SystemClock.uptimeMillis() - lastUpdateTime > updatePeriod) {
                            cloudConfig.checkUpdate();
                            lastUpdateTime = SystemClock.uptimeMillis();
                        }
                    }
                    // The ratio and cap are read at call time, not when the Detector is built.
                    return trySample(NetworkDetector.this, sampleRatio, maxRecordsNum);
                }
            });
        }
    }
}
