/*
 * Shared by the source and detector tests. build zips a package of three entries: a key=value
 * header, the payload, and a SHA256withECDSA signature over the header followed by a payload.
 * database writes a SQLite payload, and startServer and stopServer run a ConfigServer and set or
 * clear the system property that RemoteDataSource reads for the server address. await polls a
 * condition while draining the main looper, so callbacks posted there can complete it.
 */
package com.heytap.nearx.cloudconfig.source;

import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.heytap.nearx.cloudconfig.server.ConfigServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.shadows.ShadowLooper;

/** Builds config packages signed with the private key of TestEnv's public key. */
public final class ConfigPackages {
    /**
     * Hex text of a PKCS#8 EC private key, turned into bytes by hex before use.
     */
    static final String TEST_PRIVATE_KEY = "304102f064dbe7b200888c9eb5fe45a1b7846a07bdc54de64374a125039dad0fad4ff1380721f5f1796bf7471c6681f472b1830332feee9db8929a185efc2cb2be9b79";

    public static byte[] build(String id, int type, int version, byte[] payload) throws Exception {
        // Signs the same bytes it carries, so the package verifies.
        return build(id, type, version, payload, payload);
    }

    /** A package whose signature was made over signedPayload, not the payload it carries. */
    public static byte[] build(String id, int type, int version, byte[] payload, byte[] signedPayload) throws Exception {
        // For build("demo_config", 1, 2, ...) this is "id=demo_config\ntype=1\nversion=2\n".
        byte[] config = ("id=" + id + "\ntype=" + type + "\nversion=" + version + "\n").getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(hex(TEST_PRIVATE_KEY))));
        signer.update(config);
        // The signature covers the header first and the signed payload second; a verifier has to
        // feed them in that same order.
        signer.update(signedPayload);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entries are written as config, payload and signature, and signer.sign() runs only
            // after both updates.
            String[] names = {"config", "payload", "signature"};
            byte[][] contents = {config, payload, signer.sign()};
            for (int i = 0; i < names.length; i++) {
                zip.putNextEntry(new ZipEntry(names[i]));
                zip.write(contents[i]);
                zip.closeEntry();
            }
        }
        // Read only after try-with-resources closes the zip, since closing writes the central
        // directory the archive needs.
        return bytes.toByteArray();
    }

    /** A database config's payload: table CoreEntity, values filled row by row into data1..data{columns}. */
    public static byte[] database(File dir, int columns, String... values) throws IOException {
        File file = File.createTempFile("config", ".db", dir);
        // createTempFile only reserves a unique name; deleting the file lets openOrCreateDatabase
        // create a fresh database there.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        StringBuilder table = new StringBuilder("CREATE TABLE CoreEntity (id INTEGER PRIMARY KEY");
        for (int c = 1; c <= columns; c++) {
            table.append(", data").append(c).append(" TEXT");
        }
        db.execSQL(table.append(")").toString());
        // Values are taken in groups of columns: with 2 columns, "welcome", "hi" become one row
        // with data1=welcome and data2=hi. A length that is not a multiple of columns throws
        // ArrayIndexOutOfBoundsException on the last partial row.
        for (int i = 0; i < values.length; i += columns) {
            ContentValues row = new ContentValues();
            for (int c = 0; c < columns; c++) {
                row.put("data" + (c + 1), values[i + c]);
            }
            db.insert("CoreEntity", null, row);
        }
        // Closed before reading, so all pages are on disk when the bytes are copied.
        db.close();
        return Files.readAllBytes(file.toPath());
    }

    /** Starts the config server stand-in and points the clients at it. */
    public static ConfigServer startServer() throws IOException {
        ConfigServer server = new ConfigServer();
        server.start();
        // Set after start so that the server's address is known.
        System.setProperty(RemoteDataSource.SERVER_PROPERTY, server.address());
        return server;
    }

    public static void stopServer(ConfigServer server) {
        server.stop();
        // Removes the property set by startServer.
        System.clearProperty(RemoteDataSource.SERVER_PROPERTY);
    }

    /** Waits up to 10 s for the condition, running the main looper's posted work meanwhile. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // Fails only once the 10 000 ms deadline has passed with the condition still false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                // The short sleep gives background threads time to progress between looper drains.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    private static byte[] hex(String s) {
        // Two hex digits make one byte: "0aff" gives 10 and then (byte) 255, which is -1.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
