package com.heytap.nearx.cloudconfig.bean;

import com.heytap.nearx.cloudconfig.api.WritableDataSource;
import com.heytap.nearx.cloudconfig.source.DataSource;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The trace of one config: its type, version, installed path, the step it reached and its state
 * (see ConfigStatus); listeners are told of each state change.
 */
public final class ConfigEntity {

    /** Told of a config's state and file by whoever changes them outside a version check. */
    public interface StateListener {
        void onConfigStateChanged(String configId, int state, File file);
    }

    private final DataSource dirConfig;
    private final String configId;
    /**
     * Copy-on-write, so setState can iterate while listeners are added or removed.
     */
    private final CopyOnWriteArrayList<Function1<Integer, Unit>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Holds the config type: getType returns it and setProductId sets it.
     */
    private volatile int productId;
    private volatile int version;
    private volatile boolean hardCoded;
    private volatile boolean excluded;
    /**
     * Never null. "" means unset, and configPath then falls back to the data source.
     */
    private volatile String path;
    private volatile int state;
    private volatile int step;

    /**
     * Bits of mask leave arguments at their defaults (0, false, no path): 4 productId, 8 version,
     * 16 hardCoded, 32 excluded, 64 path.
     */
    public ConfigEntity(DataSource dirConfig, String configId, int productId, int version, boolean hardCoded,
                        boolean excluded, String path, int mask) {
        this.dirConfig = dirConfig;
        this.configId = configId;
        // For example, mask 12 gives productId 0 and version 0 whatever was passed.
        this.productId = (mask & 4) != 0 ? 0 : productId;
        this.version = (mask & 8) != 0 ? 0 : version;
        // A set mask bit forces false; a clear bit keeps the argument.
        this.hardCoded = (mask & 16) == 0 && hardCoded;
        this.excluded = (mask & 32) == 0 && excluded;
        this.path = (mask & 64) != 0 || path == null ? "" : path;
    }

    public String configId() {
        return configId;
    }

    public DataSource getDirConfig() {
        return dirConfig;
    }

    /** The config type: 1 database, 2 file, 3 zip. */
    public int getType() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getVersion() {
        return version;
    }

    /**
     * setVersion and setConfigVersion write the same field.
     */
    public void setVersion(int version) {
        this.version = version;
    }

    public int configVersion() {
        return version;
    }

    public void setConfigVersion(int version) {
        this.version = version;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path == null ? "" : path;
    }

    /** The installed copy: the path set, else where the data source keeps this version. */
    public String configPath() {
        if (!path.isEmpty()) {
            return path;
        }
        // Mask 8 drops the suffix, so the default path has none. For type 3 this is the unpacked
        // zip's directory.
        return WritableDataSource.Defaults.configFilePath(dirConfig, configId, version, productId, null, 8);
    }

    public int step() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getStatus() {
        return state;
    }

    public int state() {
        return state;
    }

    /**
     * Listeners run on the caller's thread after the field is written, so they read the new state.
     * They run even when the state is unchanged.
     */
    public void setState(int state) {
        this.state = state;
        for (Function1<Integer, Unit> listener : listeners) {
            listener.invoke(state);
        }
    }

    public boolean isStatus(int state) {
        return this.state == state;
    }

    public void setExcluded(boolean excluded) {
        this.excluded = excluded;
    }

    public void markHardCoded() {
        this.hardCoded = true;
    }

    public String getErrorMessage() {
        return "config " + configId + " (type " + productId + ", version " + version + ") unavailable: state " + state
                + ", step " + step + (hardCoded ? ", hard-coded" : "") + (excluded ? ", excluded" : "");
    }

    public void addListener(Function1<Integer, Unit> listener) {
        // addIfAbsent compares with equals, so adding the same listener object twice registers it
        // once.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(Function1<Integer, Unit> listener) {
        listeners.remove(listener);
    }

    /** Sets the state (and the file as path) of this config when told of it. */
    public StateListener stateListener() {
        // Reports for other ids are ignored. For this id, file must not be null.
        return (id, newState, file) -> {
            if (configId.equals(id)) {
                // The path is set before the state, so listeners reading configPath already see
                // the new file.
                setPath(file.getPath());
                setState(newState);
            }
        };
    }
}
