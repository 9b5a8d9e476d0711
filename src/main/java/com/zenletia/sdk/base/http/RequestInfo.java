package com.zenletia.sdk.base.http;

/**
 * What was asked of the server, for reports: method, address, function and when it was sent.
 * Parameter values are left out, since they hold passwords and tokens.
 */
public class RequestInfo {

    public final String method;
    public final String url;
    public final String func;
    public final long sentAt;

    public RequestInfo(String method, String url, String func, long sentAt) {
        this.method = method;
        this.url = url;
        this.func = func;
        this.sentAt = sentAt;
    }

    @Override
    public String toString() {
        // Elapsed time is measured at each call, e.g. a request sent 1500 ms earlier prints "(1500
        // ms)" and a later call prints more.
        return method + " " + url + " func=" + func + " (" + (System.currentTimeMillis() - sentAt) + " ms)";
    }
}
