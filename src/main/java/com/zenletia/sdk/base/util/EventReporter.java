/*
 * Turns events and HTTP failures into error lines of a log tagged "Event". The HTTP form builds
 * its message from the request summary and the error, then passes it to the general form.
 */
package com.zenletia.sdk.base.util;

import com.zenletia.sdk.base.http.HttpError;
import com.zenletia.sdk.base.http.RequestInfo;

/**
 * Reports the SDK's events and errors; each report is written to the SDK's log.
 */
public class EventReporter {

    public static EventReporter instance;
    public ZenletiaLog logger = new ZenletiaLog("Event");

    public static EventReporter getInstance() {
        if (instance == null) {
            synchronized (EventReporter.class) {
                if (instance == null) {
                    instance = new EventReporter();
                }
            }
        }
        return instance;
    }

    public void report(int eventId, int level, String name, String msg, Throwable throwable) {
        logger.error(String.format("event %d/%d %s: %s", eventId, level, name, msg), throwable);
    }

    public void report(int eventId, int level, RequestInfo request, HttpError error) {
        String code = error.statusCode == null ? "" : error.statusCode + " ";
        report(eventId, level, "http_error", request + ": " + code + error.message, error.throwable);
    }
}
