/*
 * Builds one HTTP call step by step and runs it. param encodes each pair into one form string and
 * remembers the "func" value. enqueue records a RequestInfo, runs send on the client's pool and
 * posts the outcome to the main thread for the callback. send turns every reply into an
 * HttpResponse or an HttpError, and enqueue wraps an IOException as an HttpError too.
 */
package com.zenletia.sdk.base.http;

import com.zenletia.sdk.base.util.JsonNode;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * One request: GET sends the parameters in the query, POST as a form body. enqueue() sends it on
 * the client's threads and calls back on the main thread.
 */
public class HttpRequest {

    public final HttpClient client;
    public String url;
    public String method = "GET";
    /**
     * Holds already-encoded pairs joined by &, used as the query for GET and as the body for POST.
     * For example, param("a","x y") then param("b",1) gives a=x+y&b=1.
     */
    public final StringBuilder params = new StringBuilder();
    public String func;
    public HttpCallback callback;
    public RequestInfo info;

    HttpRequest(HttpClient client) {
        this.client = client;
    }

    public HttpRequest url(String url) {
        this.url = url;
        return this;
    }

    public HttpRequest get() {
        method = "GET";
        return this;
    }

    public HttpRequest post() {
        method = "POST";
        return this;
    }

    public HttpRequest param(String name, String value) {
        // A null value adds nothing, so optional values can be passed straight in.
        if (value == null) {
            return this;
        }
        if ("func".equals(name)) {
            func = value;
        }
        try {
            params.append(params.length() == 0 ? "" : "&")
                    .append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    public HttpRequest param(String name, int value) {
        return param(name, String.valueOf(value));
    }

    public HttpRequest param(String name, long value) {
        return param(name, String.valueOf(value));
    }

    public HttpRequest callback(HttpCallback callback) {
        this.callback = callback;
        return this;
    }

    public void enqueue() {
        // Set only at enqueue, so RequestInfoStore.find gives null before then; a second enqueue
        // replaces it.
        info = new RequestInfo(method, url, func, System.currentTimeMillis());
        client.executor.execute(() -> {
            Object result;
            try {
                result = send();
            } catch (IOException e) {
                result = new HttpError(e, null, e.getMessage(), null);
            }
            final Object answer = result;
            // The callback field is read on the main thread when the answer arrives, so one set
            // after enqueue is still used. With none, the answer is dropped.
            client.mainHandler.post(() -> {
                if (callback == null) {
                    return;
                }
                if (answer instanceof HttpResponse) {
                    callback.onSuccess(this, (HttpResponse) answer);
                } else {
                    callback.onError(this, (HttpError) answer);
                }
            });
        });
    }

    /** Sends the request; gives the HttpResponse, or the HttpError the reply stands for. */
    private Object send() throws IOException {
        boolean post = "POST".equals(method);
        String address = post || params.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + params;
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(method);
            if (post) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(params.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above carry their body on the error stream, which can be null;
            // that case reads as empty text.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : read(in);
            JsonNode body = JsonNode.parse(text);
            // Any status outside 200 to 299 becomes an HttpError carrying the server's "msg", or
            // the HTTP reason phrase when there is no "msg".
            if (status / 100 != 2) {
                String message = body.get("msg").asString();
                return new HttpError(null, status, message != null ? message : connection.getResponseMessage(), text);
            }
            // A 2xx reply must be a JSON object. An array, a bare value or non-JSON text becomes
            // an error with a JSONException.
            if (!(body.value instanceof JSONObject)) {
                return new HttpError(new JSONException("Reply is not a JSON object"), null, "Bad reply.", text);
            }
            return new HttpResponse(status, body);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Collects every byte first and decodes once as UTF-8, so a multi-byte character split
            // across two reads stays intact.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
