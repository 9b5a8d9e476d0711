// Stand-in for the config server: a loopback HTTP server that holds the config packages it is given,
// answers version checks (POST /v1/checkUpdate) with the newer ones and serves them
// (GET /v1/download?config_code=..&version=..). Clients find it through the system property
// cloudconfig.server, set to address().
package com.heytap.nearx.cloudconfig.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ConfigServer {
    private final HttpServer server;
    /** The newest package of each config id, with its config entry. */
    private final Map<String, byte[]> packages = new ConcurrentHashMap<>();
    private final Map<String, Properties> configs = new ConcurrentHashMap<>();

    /** Listens on a free loopback port. */
    public ConfigServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/checkUpdate", this::checkUpdate);
        server.createContext("/v1/download", this::download);
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Serves a package from now on, unless a newer one of its config is already held. */
    public synchronized void publish(byte[] configPackage) throws IOException {
        Properties config = new Properties();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(configPackage))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.getName().equals("config")) {
                    config.load(new StringReader(new String(zip.readAllBytes(), StandardCharsets.UTF_8)));
                }
            }
        }
        String id = config.getProperty("id");
        if (id == null) {
            throw new IOException("not a config package");
        }
        Properties held = configs.get(id);
        if (held == null || version(held) < version(config)) {
            packages.put(id, configPackage);
            configs.put(id, config);
        }
    }

    private static int version(Properties config) {
        return Integer.parseInt(config.getProperty("version"));
    }

    private void checkUpdate(HttpExchange exchange) throws IOException {
        try {
            reply(exchange, 200, newer(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            reply(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private byte[] newer(String request) throws JSONException {
        JSONArray asked = new JSONObject(request).getJSONArray("configs");
        JSONArray newer = new JSONArray();
        for (int i = 0; i < asked.length(); i++) {
            JSONObject item = asked.getJSONObject(i);
            Properties held = configs.get(item.getString("config_code"));
            int type = held == null ? 0 : Integer.parseInt(held.getProperty("type"));
            // a request that names a type is about a config of that type only
            if (held != null && version(held) > item.optInt("version") && item.optInt("type", type) == type) {
                newer.put(new JSONObject().put("config_code", item.getString("config_code")).put("type", type).put("version", version(held)));
            }
        }
        return new JSONObject().put("configs", newer).toString().getBytes(StandardCharsets.UTF_8);
    }

    private void download(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String id = String.valueOf(query.get("config_code"));
        Properties held = configs.get(id);
        if (held == null || !held.getProperty("version").equals(query.get("version"))) {
            reply(exchange, 404, ("no package " + id + "@" + query.get("version")).getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(exchange, 200, packages.get(id));
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
