/*
 * Turns one package stream into a LocalLoadResult. unzip reads every entry into memory, the config
 * entry is parsed as properties (id, version, type), verify checks the signature, and the version
 * is compared with the highest one already known. Every failure, thrown or not, ends as a refused
 * result with a message instead of an exception. The ConfigData is built before the signature
 * check, so refusals after parsing still name the config. The stream is consumed and closed by
 * unzip.
 */
package com.heytap.nearx.cloudconfig.source.local;

import com.heytap.nearx.cloudconfig.bean.ConfigData;
import com.heytap.nearx.cloudconfig.bean.ConfigEntity;
import com.heytap.nearx.cloudconfig.source.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kotlin.jvm.functions.Function1;

/**
 * Reads a config package (a zip of "config", "payload" and "signature"), verifies its signature with
 * the given key and keeps it only when its version is newer than the one traced or stored.
 */
public final class AssetUnzipLoader {
    private final DataSource dataSource;
    private final InputStream stream;
    private final String signatureKey;
    /**
     * Gives the traced entity of a config id, whose version counts alongside the stored one.
     */
    private final Function1<String, ConfigEntity> trace;

    public AssetUnzipLoader(DataSource dataSource, InputStream stream, String signatureKey, Function1<String, ConfigEntity> trace) {
        this.dataSource = dataSource;
        this.stream = stream;
        this.signatureKey = signatureKey;
        this.trace = trace;
    }

    public LocalLoadResult process() {
        ConfigData data = null;
        try {
            Map<String, byte[]> entries = unzip(stream);
            byte[] header = entries.get("config");
            byte[] payload = entries.get("payload");
            byte[] signature = entries.get("signature");
            if (header == null || payload == null || signature == null) {
                return new LocalLoadResult(false, null, null, "not a config package: " + entries.keySet());
            }
            Properties config = new Properties();
            config.load(new StringReader(new String(header, StandardCharsets.UTF_8)));
            String configId = config.getProperty("id");
            // A missing version or type property makes parseInt throw, which lands in the catch
            // below with data still null.
            int version = Integer.parseInt(config.getProperty("version"));
            data = new ConfigData(configId, Integer.parseInt(config.getProperty("type")), version);
            if (!verify(header, payload, signature)) {
                return new LocalLoadResult(false, data, null, "signature check failed");
            }
            // With 3 traced and 5 stored, a version 5 package is refused and a version 6 one is
            // kept.
            int known = Math.max(trace.invoke(configId).configVersion(), DataSource.getConfigVersion(dataSource, configId));
            if (known >= version) {
                return new LocalLoadResult(false, data, null, "version " + known + " is already there");
            }
            return new LocalLoadResult(true, data, payload, "verified");
        } catch (Exception e) {
            return new LocalLoadResult(false, data, null, e.toString());
        }
    }

    /** SHA256withECDSA over the config entry followed by the payload, against the hex X.509 key. */
    private boolean verify(byte[] header, byte[] payload, byte[] signature) throws Exception {
        // The key is hex, two characters per byte, decoded into the DER bytes an
        // X509EncodedKeySpec expects.
        byte[] der = new byte[signatureKey.length() / 2];
        for (int i = 0; i < der.length; i++) {
            der[i] = (byte) Integer.parseInt(signatureKey.substring(2 * i, 2 * i + 2), 16);
        }
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        // The signature covers the config entry and then the payload, in that order.
        verifier.update(header);
        verifier.update(payload);
        try {
            return verifier.verify(signature);
        } catch (java.security.SignatureException malformed) {
            // A signature that cannot even be parsed counts as a mismatch; key and algorithm
            // errors still throw to process.
            return false;
        }
    }

    private static Map<String, byte[]> unzip(InputStream stream) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(stream)) {
            ZipEntry entry;
            // Entries are keyed by their full name, so the three parts must sit at the zip's top
            // level; a repeated name keeps its last copy.
            while ((entry = zip.getNextEntry()) != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // transferTo stops at the end of the current entry.
                zip.transferTo(bytes);
                entries.put(entry.getName(), bytes.toByteArray());
            }
        }
        return entries;
    }
}
