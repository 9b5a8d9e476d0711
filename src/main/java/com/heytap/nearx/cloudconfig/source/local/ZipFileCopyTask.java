/*
 * Unpacks the payload zip, entry by entry, into a directory at the temp path, and refuses any
 * entry whose path would leave that directory.
 */
package com.heytap.nearx.cloudconfig.source.local;

import com.heytap.nearx.cloudconfig.api.WritableDataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kotlin.jvm.functions.Function1;

/** A zip config: the payload is a zip (TapManifest and plugin files), unpacked into the config's directory. */
public final class ZipFileCopyTask extends ConfigCopyTask {
    public ZipFileCopyTask(WritableDataSource dataSource, LocalLoadResult result, Function1<String, ?> log) {
        super(dataSource, result, log);
    }

    @Override
    void write(byte[] payload, File target) throws IOException {
        // The trailing separator makes sure a sibling whose name merely begins with the target's
        // name fails the prefix check.
        String root = target.getCanonicalPath() + File.separator;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(payload))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(target, entry.getName());
                // An entry such as ../x resolves outside and fails the whole install;
                // ConfigCopyTask then removes the partial temp.
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("entry outside the config: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    // Copies only the current entry's bytes, replacing a file of the same name.
                    Files.copy(zip, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
