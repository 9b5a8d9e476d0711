package com.heytap.nearx.cloudconfig.api;

/**
 * Where each config's installed copy lives: type 1 a database file, 2 a plain file, 3 a directory
 * holding the unpacked zip.
 */
public interface WritableDataSource {
    /**
     * Callers going through Defaults never pass a null suffix; "" means none.
     */
    String configFilePath(String configId, int version, int type, String suffix);

    final class Defaults {
        private Defaults() {
        }

        /** Bit 8 of mask leaves the suffix at its default, none. */
        public static String configFilePath(WritableDataSource ds, String configId, int version, int type, String suffix, int mask) {
            // A null suffix is also passed on as "". For example, mask 8 with suffix ".db" gives
            // "".
            return ds.configFilePath(configId, version, type, (mask & 8) != 0 || suffix == null ? "" : suffix);
        }
    }
}
