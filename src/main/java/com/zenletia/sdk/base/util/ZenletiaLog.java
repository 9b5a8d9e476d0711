/*
 * The static debug, warn and error methods check the global enabled flag and pass the current
 * level to one of three printers. The instance methods only add the tag fixed at construction.
 * LogPrinter.print applies the level to the message and then calls write. Each printer maps write
 * to Log.d, Log.w or Log.e and skips calls that have neither a message nor a throwable.
 */
package com.zenletia.sdk.base.util;

import android.text.TextUtils;
import android.util.Log;

/**
 * Logging facade that prefixes tags with "ZenletiaSdk" and routes messages through level-aware
 * printers; enabled and level are global across all instances.
 */
public class ZenletiaLog {

    public String tag;
    /**
     * Static, so changing it from any instance or caller silences or restores every logger at
     * once.
     */
    public static boolean enabled = true;
    // 0: print as is, 1: split long messages into chunks, 2: shorten long messages, other values: print nothing
    public static int level = 1;

    public ZenletiaLog() {
        this(null);
    }

    public ZenletiaLog(String moduleTag) {
        // A null or empty module tag yields the bare "ZenletiaSdk" tag; otherwise the tag becomes
        // "ZenletiaSdk.<moduleTag>".
        tag = TextUtils.isEmpty(moduleTag) ? buildTag() : buildTag(moduleTag);
    }

    public abstract static class LogPrinter {
        public void print(int level, String tag, String msg, Throwable throwable) {
            switch (level) {
                case 1:
                    // Messages over 512 chars go out in 220-char pieces without the throwable.
                    // Example: 600 chars are written as 0–220, 220–440 and 440–600. The throwable
                    // then follows in a separate write with no message.
                    if (!TextUtils.isEmpty(msg) && msg.length() > 512) {
                        for (int start = 0; start < msg.length(); start += 220) {
                            int end = start + Math.min(220, (msg.length() - start));
                            write(tag, msg.substring(start, end), null);
                        }
                        write(tag, null, throwable);
                        return;
                    }
                // Level 1 messages of 512 chars or fewer fall through here and print unchanged.
                case 0:
                    break;
                case 2:
                    // Example: a 1000-char message becomes its first 253 chars, " ... " and its
                    // last 253 chars, 511 chars in total.
                    if (TextUtils.isEmpty(msg) || msg.length() <= 512) break;

                    StringBuilder builder = new StringBuilder();
                    int subLength = 253;
                    msg = builder
                            .append(msg, 0, subLength)
                            .append(" ... ")
                            .append(msg, (msg.length() - subLength), msg.length())
                            .toString();
                    break;
                default:
                    // Any other level drops the message and the throwable alike.
                    return;
            }
            write(tag, msg, throwable);
        }

        public abstract void write(String tag, String msg, Throwable throwable);
    }

    public static final LogPrinter errorPrinter = new LogPrinter() {
        @Override
        public void write(String tag, String msg, Throwable throwable) {
            // An empty message with a throwable is logged as "" so the stack trace still appears;
            // with neither, nothing is logged.
            if (TextUtils.isEmpty(msg)) {
                if (throwable == null) {
                    return;
                }
                msg = "";
            }
            Log.e(tag, msg, throwable);
        }
    };

    /**
     * Same empty-message rule as errorPrinter, written at debug priority.
     */
    public static final LogPrinter debugPrinter = new LogPrinter() {
        @Override
        public void write(String tag, String msg, Throwable throwable) {
            if (TextUtils.isEmpty(msg)) {
                if (throwable == null) {
                    return;
                }
                msg = "";
            }
            Log.d(tag, msg, throwable);
        }
    };

    /**
     * Same empty-message rule as errorPrinter, written at warning priority.
     */
    public static final LogPrinter warnPrinter = new LogPrinter() {
        @Override
        public void write(String tag, String msg, Throwable throwable) {
            if (TextUtils.isEmpty(msg)) {
                if (throwable == null) {
                    return;
                }
                msg = "";
            }
            Log.w(tag, msg, throwable);
        }
    };

    public String getTag() {
        return tag;
    }

    /**
     * Instance debug calls never carry a throwable.
     */
    public void debug(String msg) {
        debug(tag, msg);
    }

    public void warn(String msg, Throwable throwable) {
        warn(tag, msg, throwable);
    }

    public void error(String msg) {
        error(tag, msg, null);
    }

    public void error(String msg, Throwable throwable) {
        error(tag, msg, throwable);
    }

    /**
     * Joins the prefix and each module tag with '.', e.g. ("a","b") gives "ZenletiaSdk.a.b"; no
     * arguments gives "ZenletiaSdk".
     */
    public static String buildTag(String... moduleTags) {
        StringBuilder builder = new StringBuilder("ZenletiaSdk");
        // A null array is treated like no arguments; a null element is appended as the text
        // "null".
        if (moduleTags != null && moduleTags.length > 0) {
            for (String tag : moduleTags) {
                builder.append('.');
                builder.append(tag);
            }
        }
        return builder.toString();
    }

    public static void debug(String tag, String msg) {
        // The level is read on each call, so setLevel affects messages logged after it.
        if (enabled) debugPrinter.print(level, tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable throwable) {
        if (enabled) warnPrinter.print(level, tag, msg, throwable);
    }

    public static void error(String tag, String msg, Throwable throwable) {
        if (enabled) errorPrinter.print(level, tag, msg, throwable);
    }

    public static void setEnabled(boolean enabled) {
        ZenletiaLog.enabled = enabled;
    }

    /**
     * Any int is accepted; values other than 0, 1 and 2 make every printer write nothing.
     */
    public static void setLevel(int level) {
        ZenletiaLog.level = level;
    }
}
