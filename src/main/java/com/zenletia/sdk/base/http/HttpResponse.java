package com.zenletia.sdk.base.http;

import com.zenletia.sdk.base.util.JsonNode;

/**
 * A successful reply: HTTP 2xx with a JSON object, whose members the callers read from body.
 */
public class HttpResponse {

    /**
     * send builds one only for a 2xx status with a JSON object body.
     */
    public final int statusCode;
    public final JsonNode body;

    public HttpResponse(int statusCode, JsonNode body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
