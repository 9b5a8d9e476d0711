/*
 * Writes the payload bytes unchanged to the temp path, with no check of their content, for
 * ConfigCopyTask to move into place.
 */
package com.heytap.nearx.cloudconfig.source.local;

import com.heytap.nearx.cloudconfig.source.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import kotlin.jvm.functions.Function1;

/** A file config: the payload is the file itself. */
public final class FileCopyTask extends ConfigCopyTask {
    public FileCopyTask(DataSource dataSource, LocalLoadResult result, Function1<String, ?> log) {
        super(dataSource, result, log);
    }

    @Override
    void write(byte[] payload, File target) throws IOException {
        Files.write(target.toPath(), payload);
    }
}
