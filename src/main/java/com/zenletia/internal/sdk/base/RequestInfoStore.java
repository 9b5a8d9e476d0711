package com.zenletia.internal.sdk.base;

import com.zenletia.sdk.base.http.HttpRequest;
import com.zenletia.sdk.base.http.RequestInfo;

public class RequestInfoStore {

    /**
     * The record a request took when it was enqueued; null for a request never enqueued.
     */
    public static RequestInfo find(HttpRequest request) {
        // A request enqueued twice holds only its latest record.
        return request == null ? null : request.info;
    }
}
