/*
 * Installs a database payload only if it starts with the 16-byte SQLite file header; anything else
 * fails the install through an IOException.
 */
package com.heytap.nearx.cloudconfig.source.local;

import com.heytap.nearx.cloudconfig.source.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import kotlin.jvm.functions.Function1;

/** A database config: the payload is an SQLite file, placed in the app's database directory. */
public final class DatabaseCopyTask extends ConfigCopyTask {
    private static final byte[] SQLITE_HEADER = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);

    public DatabaseCopyTask(DataSource dataSource, LocalLoadResult result, Function1<String, ?> log) {
        super(dataSource, result, log);
    }

    @Override
    void write(byte[] payload, File target) throws IOException {
        // A payload shorter than the header, or one whose first 16 bytes differ, is refused before
        // anything is written.
        if (payload.length < SQLITE_HEADER.length || !Arrays.equals(Arrays.copyOf(payload, SQLITE_HEADER.length), SQLITE_HEADER)) {
            throw new IOException("payload is not an SQLite database");
        }
        Files.write(target.toPath(), payload);
    }
}
