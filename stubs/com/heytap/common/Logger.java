// Stand-in for the logging library the config library is given: writes to android.util.Log, with only the calls made.
package com.heytap.common;

import android.util.Log;

public class Logger {

    public void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * Logs msg at debug level through logger. mask marks the trailing arguments left at their
     * defaults (4: no throwable, 8: no format arguments); format arguments are applied with String.format.
     */
    public static void log(Logger logger, String tag, String msg, Throwable throwable, Object[] args, int mask) {
        String text = (mask & 8) == 0 && args != null && args.length > 0 ? String.format(msg, args) : msg;
        if ((mask & 4) == 0 && throwable != null) {
            text = text + "\n" + Log.getStackTraceString(throwable);
        }
        logger.debug(tag, text);
    }
}
