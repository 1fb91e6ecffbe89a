/*
 * Writes debug and error logs under one fixed tag, formatting each message with String.format, so
 * a literal percent sign must be written as %%.
 */
package com.syrenor.utils;

import android.util.Log;

public class LogConsole {
    private final String logTag;

    public LogConsole(String logTag) {
        this.logTag = logTag;
    }

    public void log(String format, Object... args) {
        Log.d(logTag,String.format(format,args));
    }

    public void logError(String format, Object... args) {
        Log.e(logTag,String.format(format,args));
    }
}
