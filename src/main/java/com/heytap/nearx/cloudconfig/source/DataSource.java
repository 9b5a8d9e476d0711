/*
 * Maps each config id, version and type to a path on disk and back: configFilePath builds the
 * names that checkoutConfigs later parses, so the two must agree on the {id}@{version} form, the
 * database prefix and which directory each type uses. Installed versions are kept apart from the
 * files, as ints in a preferences file keyed by config id. updateConfigVersion writes them, and
 * getConfigVersion and getLocalVersion read them.
 */
package com.heytap.nearx.cloudconfig.source;

import android.content.Context;
import android.content.SharedPreferences;

import com.heytap.nearx.cloudconfig.api.WritableDataSource;
import com.heytap.nearx.cloudconfig.bean.ConfigData;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The installed configs of one product: database configs in the app's database directory, file and
 * zip configs under files/cloudconfig/{productId}, each named {id}@{version}; their versions are
 * kept in preferences.
 */
public class DataSource implements WritableDataSource {
    /**
     * Keyed by config id; an id never written reads as version 0.
     */
    private final SharedPreferences versions;
    private final File databaseDir;
    private final File fileDir;
    private final File zipDir;
    /** Database configs share their directory with the app's own databases, so theirs carry a prefix. */
    private final String databasePrefix;

    public DataSource(Context context, String productId) {
        this.versions = context.getSharedPreferences("cloudconfig_" + productId, Context.MODE_PRIVATE);
        // The parent of a database path is the app's database directory itself.
        this.databaseDir = context.getDatabasePath("cloudconfig").getParentFile();
        File root = new File(context.getFilesDir(), "cloudconfig/" + productId);
        this.fileDir = new File(root, "files");
        this.zipDir = new File(root, "zips");
        this.databasePrefix = "cloudconfig_" + productId + "_";
    }

    @Override
    public String configFilePath(String configId, int version, int type, String suffix) {
        String name = configId + "@" + version + suffix;
        if (type == 1) {
            return new File(databaseDir, databasePrefix + name).getPath();
        }
        return new File(type == 3 ? zipDir : fileDir, name).getPath();
    }

    /** The highest version stored for any config. */
    public int getLocalVersion() {
        // Values that are not ints are skipped; with nothing stored the result is 0.
        int max = 0;
        for (Object version : versions.getAll().values()) {
            if (version instanceof Integer) {
                max = Math.max(max, (Integer) version);
            }
        }
        return max;
    }

    public void updateConfigVersion(String configId, int version) {
        versions.edit().putInt(configId, version).apply();
    }

    public static int getConfigVersion(DataSource ds, String configId) {
        return ds.versions.getInt(configId, 0);
    }

    /**
     * Lists the installed configs, keeping the newest version of each id and deleting the older ones.
     */
    public List<ConfigData> checkoutConfigs() {
        Map<String, ConfigData> newest = new LinkedHashMap<>();
        Map<String, File> newestFiles = new LinkedHashMap<>();
        // Scans the three directories in type order and keeps one entry per id across all of them,
        // so an id found under two types keeps only its highest version.
        for (int type = 1; type <= 3; type++) {
            String prefix = type == 1 ? databasePrefix : "";
            File[] files = (type == 1 ? databaseDir : type == 3 ? zipDir : fileDir).listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                String name = file.getName();
                int at = name.lastIndexOf('@');
                // Needs an '@' with at least one character of id before it: a name without '@'
                // gives -1 and is skipped, as is a type 1 name without the prefix.
                if (!name.startsWith(prefix) || at <= prefix.length()) {
                    continue;
                }
                int version;
                try {
                    version = Integer.parseInt(name.substring(at + 1));
                } catch (NumberFormatException e) {
                    // temporary copies and database journals
                    continue;
                }
                String configId = name.substring(prefix.length(), at);
                ConfigData known = newest.get(configId);
                File older = file;
                // For news@2, then news@5, then news@4: news@2 is kept, then replaced and deleted
                // when news@5 comes, and news@4 is deleted at once; with equal versions the one
                // listed first stays.
                if (known == null || known.getConfigVersion() < version) {
                    older = newestFiles.put(configId, file);
                    newest.put(configId, new ConfigData(configId, type, version));
                }
                if (older != null) {
                    delete(older);
                }
            }
        }
        return new ArrayList<>(newest.values());
    }

    /**
     * Deletes depth first, since a directory goes only once it is empty; a plain file lists no
     * children, and failed deletes are ignored.
     */
    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
