package com.zenletia.sdk.base.http;

/**
 * A failed request: either throwable is set (no connection, or a reply that is not JSON), or
 * statusCode is the server's error code (the HTTP status, e.g. 510 for the stopped service) with
 * message from the reply's "msg" member and raw holding the reply's text.
 */
public class HttpError {

    public Throwable throwable;
    /**
     * Null when the server sent no error status, as for a connection failure or a 2xx reply that
     * is not a JSON object.
     */
    public Integer statusCode;
    public String message;
    public String raw;

    public HttpError(Throwable throwable, Integer statusCode, String message, String raw) {
        this.throwable = throwable;
        this.statusCode = statusCode;
        this.message = message;
        this.raw = raw;
    }
}
