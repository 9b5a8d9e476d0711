/*
 * Holds the process-wide thread pool that runs requests and a handler on the main looper for their
 * answers. Requests from newRequest keep a link to this client and use both.
 */
package com.zenletia.sdk.base.http;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests on background threads and hands their answers to the main thread.
 */
public class HttpClient {

    public static HttpClient instance;
    public final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "zenletia-http");
        // Daemon threads do not keep the process alive just for requests still running.
        thread.setDaemon(true);
        return thread;
    });
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    public HttpRequest newRequest() {
        return new HttpRequest(this);
    }
}
