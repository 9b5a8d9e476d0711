/*
 * Shared install step for the three config types: process takes the target and a .tmp path from
 * the data source and lets the subclass write the payload to the temp path. It then swaps the temp
 * into place and records the id in LocalConfigRecord. Subclasses supply only write.
 */
package com.heytap.nearx.cloudconfig.source.local;

import com.heytap.nearx.cloudconfig.api.WritableDataSource;
import com.heytap.nearx.cloudconfig.bean.ConfigData;
import com.heytap.nearx.cloudconfig.source.DataSource;

import java.io.File;
import java.io.IOException;

import kotlin.jvm.functions.Function1;

/**
 * Installs a verified package's payload at its config's path: written beside it first, then moved
 * in, so a reader never sees half a copy.
 */
public abstract class ConfigCopyTask {
    private final WritableDataSource dataSource;
    private final LocalLoadResult result;
    private final Function1<String, ?> log;

    ConfigCopyTask(WritableDataSource dataSource, LocalLoadResult result, Function1<String, ?> log) {
        this.dataSource = dataSource;
        this.result = result;
        this.log = log;
    }

    /** The installed path, or null when the copy failed. */
    public final String process() {
        ConfigData data = result.getConfigData();
        File target = new File(WritableDataSource.Defaults.configFilePath(dataSource, data.getConfigId(), data.getConfigVersion(), data.getType(), null, 8));
        File temp = new File(dataSource.configFilePath(data.getConfigId(), data.getConfigVersion(), data.getType(), ".tmp"));
        try {
            // Clears any leftover temp from an earlier attempt before writing.
            DataSource.delete(temp);
            File dir = temp.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            write(result.getPayload(), temp);
            // File.renameTo may fail onto an existing target, so the old copy is removed first.
            DataSource.delete(target);
            if (!temp.renameTo(target)) {
                throw new IOException("cannot move " + temp + " to " + target);
            }
        } catch (IOException e) {
            // Only IOException is handled here: the temp is removed and null returned, while other
            // exceptions reach the caller.
            DataSource.delete(temp);
            log("copy of " + data + " failed: " + e);
            return null;
        }
        // Recorded only after a successful move.
        LocalConfigRecord.Companion.getInstance().add(data.getConfigId());
        log("copied " + data + " to " + target);
        return target.getPath();
    }

    private void log(String msg) {
        if (log != null) {
            log.invoke(msg);
        }
    }

    abstract void write(byte[] payload, File target) throws IOException;
}
