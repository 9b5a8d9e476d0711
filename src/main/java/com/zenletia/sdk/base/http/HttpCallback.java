package com.zenletia.sdk.base.http;

/**
 * Answer to an enqueued request, called on the main thread.
 */
public interface HttpCallback {

    /**
     * ticket is the enqueued request itself, and its info holds the record used for reports.
     */
    void onSuccess(HttpRequest ticket, HttpResponse response);

    void onError(HttpRequest ticket, HttpError error);
}
