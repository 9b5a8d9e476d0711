/*
 * Keeps one ConfigEntity trace per config id and moves it through states as the update callbacks
 * arrive: new version, checking, loading, updated and failed, plus batches of cached and
 * asset-copied configs. Most callbacks first create a bare trace when the id is unknown, then read
 * it back from the map and set its fields and state. New-version, updated and failed events are
 * also passed on to the CloudConfigSource. The build list filled by onConfigBuild flags traces as
 * excluded and puts its ids first in getAllConfigIds.
 */
package com.heytap.nearx.cloudconfig.service;

import com.heytap.common.Logger;
import com.heytap.nearx.cloudconfig.api.ConfigResultCallback;
import com.heytap.nearx.cloudconfig.api.WritableDataSource;
import com.heytap.nearx.cloudconfig.bean.ConfigEntity;
import com.heytap.nearx.cloudconfig.bean.ConfigData;
import com.heytap.nearx.cloudconfig.bean.ConfigStatus;
import com.heytap.nearx.cloudconfig.source.CloudConfigSource;
import com.heytap.nearx.cloudconfig.source.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ConfigStateManager implements ConfigResultCallback {
    /**
     * Concurrent map; getOrCreateTrace and the callbacks that create a bare trace use putIfAbsent,
     * so a trace handed out is never replaced by one of them.
     */
    private final ConcurrentHashMap<String, ConfigEntity> traces;
    /**
     * Receives the status reports, loaded-config notices and load failures forwarded from the
     * callbacks.
     */
    private final CloudConfigSource callback;
    /**
     * Build list in arrival order; onConfigBuild never re-adds an id already present, and traces
     * whose id is listed are created or updated with the excluded flag set.
     */
    private final List<String> excludedIds;
    private final Logger logger;
    /**
     * Handed to every trace this class creates, and given new config versions by onConfigUpdated
     * and onCacheLoaded.
     */
    private final DataSource dirConfig;

    public ConfigStateManager(CloudConfigSource callback, DataSource dirConfig, Logger logger) {
        this.callback = callback;
        this.dirConfig = dirConfig;
        this.logger = logger;
        this.excludedIds = new ArrayList<String>();
        this.traces = new ConcurrentHashMap<>();
    }

    private void logState(String stateMsg) {
        // Every state message of this class goes through here under the ConfigState tag.
        Logger.log(logger, "ConfigState", stateMsg, null, null, 12);
    }

    /**
     * Ids of the build list first, followed by every other traced id.
     */
    public final List<String> getAllConfigIds() {
        // Example: build list [a, b] and traces {b, c} give [a, b, c], so build ids appear even
        // without a trace, while the order of the other ids follows map iteration.
        List<String> otherIds = new ArrayList<>();
        for (String configId : this.traces.keySet()) {
            if (!this.excludedIds.contains(configId)) {
                otherIds.add(configId);
            }
        }
        return CollectionsKt.plus(this.excludedIds, otherIds);
    }

    @Override
    public final void onConfigNewVersion(int productId, String configId, int configVersion) {
        // A bare trace is created first so the state set below is not lost; reading back after
        // putIfAbsent picks up whichever trace was stored if another thread inserted one.
        if (this.traces.get(configId) == null) {
            this.traces.putIfAbsent(configId,
                    new ConfigEntity(this.dirConfig, configId, 0, 0, false, false, null, 508));
            this.logState("new Trace[" + configId + "] is create when onConfigNewVersion....");
        }

        ConfigEntity trace = this.traces.get(configId);

        if (trace != null) {
            trace.setProductId(productId);
            trace.setState(ConfigStatus.NEW_VERSION);
        }

        // Reported even when no trace was found, using the version from the event.
        this.callback.reportStatus(configId, productId, configVersion);
    }

    @Override
    public final void onConfigVersionChecking(String configId) {

        // Unlike the other bare traces, this one takes its excluded flag from the build list.
        if (this.traces.get(configId) == null) {
            this.traces.putIfAbsent(configId,
                    new ConfigEntity(this.dirConfig, configId, 0, 0, false, this.excludedIds.contains(configId), null, 476));
            this.logState("new Trace[" + configId + "] is create when onConfigVersionChecking....");
        }

        ConfigEntity trace = this.traces.get(configId);

        if (trace != null) {
            trace.setState(ConfigStatus.CHECKING);
        }

    }

    @Override
    public final void onConfigLoading(String configId, int productVersion) {

        if (this.traces.get(configId) == null) {
            this.traces.putIfAbsent(configId, new ConfigEntity(this.dirConfig, configId, 0, 0, false, false, null, 508));
            this.logState("new Trace[" + configId + "] is create when onConfigLoading....");
        }

        ConfigEntity trace = this.traces.get(configId);

        if (trace != null) {
            // The step field here holds the product version passed in.
            trace.setStep(productVersion);
            trace.setState(ConfigStatus.LOADING);
        }

    }

    @Override
    public final void onConfigUpdated(int productId, String configId, int configVersion, String path) {
        logState("onConfig updated .. [" + configId + ", " + productId + ", " + configVersion + "] -> " + path );
        // Only a non-empty path records the new version in the data source; the trace and the
        // loaded notice below are updated either way.
        if (path.length() > 0) {
            dirConfig.updateConfigVersion( configId, configVersion );
        }
        if (this.traces.get(configId) == null) {
            this.traces.putIfAbsent(configId, new ConfigEntity(this.dirConfig, configId, 0, 0, false, false, null, 508));
            this.logState("new Trace[" + configId + "] is create when onConfigUpdated....");
        }

        ConfigEntity trace = this.traces.get(configId);

        if (trace != null) {
            trace.setProductId(productId);
            trace.setConfigVersion(configVersion);
            trace.setPath(path);
            logState("before changed state.... ");
            trace.setState(ConfigStatus.UPDATED);
        }

        // Listeners learn of the load even when the path was empty.
        this.callback.onConfigLoaded(new ConfigData(configId, productId, configVersion));
    }

    @Override
    public final void onConfigLoadFailed(int productId, String configId, int step, Throwable throwable) {
        logState("onConfig loading failed.. [" + configId + ", " + productId + "] -> " + step + ", message: " + throwable);
        // No trace is created on failure; an unknown id only skips the state change and still
        // reaches the failure callback.
        ConfigEntity trace = this.traces.get(configId);

        if (trace != null) {
            trace.setStep(step);
            trace.setState(ConfigStatus.FAILED);
        }

        Throwable failure;
        // A null throwable is replaced by an IllegalStateException naming the step, so
        // onLoadFailure always receives a non-null cause.
        if (throwable == null) {
            failure = new IllegalStateException("downlaod failed, current step is " + step);
        } else {
            failure = throwable;
        }

        this.callback.onLoadFailure(failure);
    }

    /**
     * Each cached entry updates the data source version, creates or refreshes its trace with the
     * type as product id, then points the path at the cached file and sets CACHED.
     */
    public final void onCacheLoaded(List<ConfigData> configList) {
        logState("onConfig cached loaded.. " + configList);

        for (ConfigData data : configList) {
            dirConfig.updateConfigVersion( data.getConfigId(), data.getConfigVersion() );
            if (traces.get(data.getConfigId()) == null) {

                // Here the check is followed by a plain put rather than putIfAbsent.
                traces.put(data.getConfigId(), new ConfigEntity(this.dirConfig, data.getConfigId(), data.getType(), data.getConfigVersion(), false, this.excludedIds.contains(data.getConfigId()), null, 464));

                this.logState("new Trace[" + data.getConfigId() + "] is create when onCacheConfigLoaded....");
            } else {
                ConfigEntity existing = this.traces.get(data.getConfigId());
                if (existing == null) {
                    Intrinsics.throwNpe();
                }
                existing.setProductId(data.getType());
                existing.setConfigVersion(data.getConfigVersion());
                existing.setExcluded(this.excludedIds.contains(data.getConfigId()));
            }
            ConfigEntity configEntity = this.traces.get(data.getConfigId());
            if (configEntity != null) {
                // The path is built by the data source's config file path helper from id, version
                // and type.
                configEntity.setPath(WritableDataSource.Defaults.configFilePath(configEntity.getDirConfig(), data.getConfigId(), data.getConfigVersion(), data.getType(), null, 8));
                configEntity.setState(ConfigStatus.CACHED);
            }
        }

    }
    /**
     * Asset copies mark traces as hard-coded, through the constructor flag for a new trace or
     * markHardCoded for an existing one; unlike onCacheLoaded, no path, state or data-source
     * version is set.
     */
    public final void onAssetCopied(List<ConfigData> configList) {

        logState("onConfig asset copied and preload.. " + configList);

        for (ConfigData data : configList) {
            if (this.traces.get(data.getConfigId()) == null) {
                this.traces.put(data.getConfigId(), new ConfigEntity(this.dirConfig, data.getConfigId(), data.getType(), data.getConfigVersion(), true, this.excludedIds.contains(data.getConfigId()), null, 448));
                this.logState("new Trace[" + data.getConfigId() + "] is create when onHardCodeLoaded....");
            } else {
                ConfigEntity existing = this.traces.get(data.getConfigId());
                if (existing == null) {
                    Intrinsics.throwNpe();
                }

                existing.setProductId(data.getType());
                existing.setConfigVersion(data.getConfigVersion());
                existing.markHardCoded();
                existing.setExcluded(this.excludedIds.contains(data.getConfigId()));

            }
        }

    }



    /**
     * Ids not yet in the build list get their traces flagged and are appended to it.
     */
    public final void onConfigBuild(List<String> configIdList) {

        this.logState("onConfigBuild and preload.. " + configIdList);

        // Example: with build list [a], a call with [a, b] keeps only b, flags b's trace if it
        // exists, and the list becomes [a, b].
        List<String> newIds = new ArrayList<>();
        for (String configId : configIdList) {
            if (!this.excludedIds.contains(configId)) {
                newIds.add(configId);
            }
        }
        for (String configId : newIds) {
            ConfigEntity trace = this.traces.get(configId);
            if (trace != null) {
                trace.setExcluded(true);
            }
        }
        CollectionsKt.addAll(this.excludedIds, newIds);
    }

    /**
     * Returns the stored trace or a bare one; when two callers race, both return the trace
     * putIfAbsent kept and the other new trace is dropped, though each logs a creation.
     */
    public final ConfigEntity getOrCreateTrace(String configId) {
        ConfigEntity trace = this.traces.get(configId);
        if (trace == null) {

            trace = new ConfigEntity(this.dirConfig, configId, 0, 0, false, false, null, 508);
            this.logState("new Trace[" + configId +  "] is create....");
            ConfigEntity existing = this.traces.putIfAbsent(configId, trace);
            if (existing != null) {
                trace = existing;
            }
        }

        return trace;
    }
}
