package com.zenletia.sdk.base.util;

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
}
