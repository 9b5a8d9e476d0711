package com.heytap.nearx.http.detector;

import android.content.Context;

import com.heytap.nearx.http.detector.command.ShellExecutor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import kotlin.jvm.functions.Function0;

/**
 * Pings each target of a domain once, when the sampler lets the run through, and maps every target
 * to the text of its {@link com.heytap.nearx.http.detector.command.DetectResult}.
 */
final class Detector {
    private final ExecutorService threadPool;
    private final Function0<?> sampler;

    Detector(Context context, ExecutorService threadPool, Function0<?> sampler) {
        this.threadPool = threadPool;
        this.sampler = sampler;
    }

    /**
     * Runs on the calling thread; an unsampled run returns an empty map.
     */
    Map<String, String> detect(String domain, List<String> targetList) {
        // Anything but Boolean.TRUE, null included, counts as not sampled.
        if (!Boolean.TRUE.equals(sampler.invoke())) {
            return new LinkedHashMap<>();
        }
        return ping(targetList);
    }

    /**
     * Samples on the calling thread and pings on the thread pool; false when the run was not
     * sampled or the pool refused it, and the listener is then never called.
     */
    boolean detectWithListener(final String domain, final List<String> targetList, final DetectListener listener) {
        if (!Boolean.TRUE.equals(sampler.invoke())) {
            return false;
        }
        try {
            // The listener runs on a pool thread, and anything it throws is left to the pool.
            threadPool.execute(() -> listener.onDetected(domain, ping(targetList)));
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    private static Map<String, String> ping(List<String> targetList) {
        // Results keep the order of targetList. A repeated target ends up with one entry.
        Map<String, String> results = new LinkedHashMap<>();
        // Targets are pinged one after another, so each target that does not answer adds about 2
        // seconds.
        for (String target : targetList) {
            // One echo request, waiting at most 2 seconds for the reply.
            results.put(target, ShellExecutor.execute("ping -c 1 -W 2 " + target).toString());
        }
        return results;
    }
}
