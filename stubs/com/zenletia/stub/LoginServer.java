// Stand-in (stubs/): the login server, a sign-in service that is not rebuilt here. A loopback HTTP
// server with in-memory accounts answering the funcs the login module sends (FastReg, Login,
// PlayerInfo, FastLogin, RoleLogin), GET query or POST form. A reply is HTTP 200 with a JSON object;
// an error is the error code as HTTP status with {"code", "msg"}: 400 bad request, 403 wrong
// username, password or token, 404 no such player, 510 the service is stopped (setStopped).
package com.zenletia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class LoginServer {

    /** The system property the SDK reads the server's address from (SdkConstants.TIT_API_URL). */
    public static final String SETTING = "zenletia.api.url";

    public static class Account {
        public String username, password, pid, uid, nickname, token, channelUid, channelToken;
        public int plat;
    }

    public final HttpServer server;
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** The funcs answered, in order. */
    public final List<String> handled = Collections.synchronizedList(new ArrayList<>());
    public volatile boolean stopped;
    private final AtomicInteger nextId = new AtomicInteger(10001);

    private LoginServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the given loopback port, 0 for a free one. */
    public static LoginServer start(int port) throws IOException {
        return new LoginServer(port);
    }

    /**
     * Starts on the port the setting names, or on a free one and points the setting at it. The SDK
     * reads the setting once, so later servers in the same process take the same port.
     */
    public static LoginServer startForSetting() throws IOException {
        String url = System.getProperty(SETTING);
        LoginServer server = start(url == null ? 0 : URI.create(url).getPort());
        System.setProperty(SETTING, server.url());
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** While stopped, every func is answered with 510. */
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        try (InputStream in = exchange.getRequestBody()) {
            parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
        }
        String func = params.get("func");
        handled.add(func);
        int status = 200;
        JSONObject reply;
        try {
            if (stopped) {
                throw new Failure(510, "The service is stopped.");
            }
            reply = answer(func, params);
        } catch (Failure e) {
            status = e.code;
            reply = new JSONObject();
            try {
                reply.put("code", e.code).put("msg", e.getMessage());
            } catch (JSONException ignored) {
                // keys and values are plain
            }
        } catch (JSONException e) {
            status = 500;
            reply = new JSONObject();
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String func, Map<String, String> params) throws Failure, JSONException {
        int plat = parseInt(params.get("plat_type"));
        if (func == null) {
            throw new Failure(400, "No func.");
        }
        switch (func) {
            case "FastReg": {
                Account account = create(plat, "guest" + nextId.get(), UUID.randomUUID().toString().substring(0, 12));
                return new JSONObject().put("username", account.username).put("password", account.password);
            }
            case "Login": {
                Account account = accounts.get(required(params, "username"));
                if (account == null || !account.password.equals(required(params, "password"))) {
                    throw new Failure(403, "Wrong username or password.");
                }
                account.token = UUID.randomUUID().toString();
                return user(account);
            }
            case "PlayerInfo":
                return user(player(params));
            case "FastLogin": {
                // The outside service's token cannot be checked here; an empty one is refused.
                required(params, "g_token");
                String name = "plat" + plat + "_" + required(params, "g_id");
                Account account = accounts.get(name);
                if (account == null) {
                    account = create(plat, name, null);
                }
                account.token = UUID.randomUUID().toString();
                return user(account);
            }
            case "RoleLogin": {
                Account account = player(params);
                account.channelUid = required(params, "channel_uid");
                account.channelToken = required(params, "channel_token");
                return new JSONObject().put("pid", account.pid);
            }
            default:
                throw new Failure(400, "Unknown func " + func + ".");
        }
    }

    private Account create(int plat, String username, String password) {
        Account account = new Account();
        int id = nextId.getAndIncrement();
        account.username = username;
        account.password = password;
        account.pid = "p" + id;
        account.uid = "u" + id;
        account.nickname = "Player" + id;
        account.plat = plat;
        accounts.put(username, account);
        return account;
    }

    private Account player(Map<String, String> params) throws Failure {
        String pid = required(params, "pid");
        int plat = parseInt(params.get("plat_type"));
        for (Account account : accounts.values()) {
            if (account.pid.equals(pid) && account.plat == plat) {
                return account;
            }
        }
        throw new Failure(404, "No such player.");
    }

    private static JSONObject user(Account account) throws JSONException {
        return new JSONObject()
                .put("username", account.username)
                .put("pid", account.pid)
                .put("uid", account.uid)
                .put("nickname", account.nickname)
                .put("plat", account.plat)
                .put("token", account.token)
                .put("is_ad", 0)
                .put("sex", 0);
    }

    private static String required(Map<String, String> params, String name) throws Failure {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new Failure(name.equals("password") || name.equals("g_token") ? 403 : 400, "Missing " + name + ".");
        }
        return value;
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void parse(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static class Failure extends Exception {
        final int code;

        Failure(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }
}
