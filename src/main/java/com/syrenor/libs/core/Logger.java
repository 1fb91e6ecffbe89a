package com.syrenor.libs.core;

import android.util.Log;

/**
 * Static logging for the libraries. The caller is a Class, or an object whose class names the
 * tag. Messages go through String.format; a Throwable as the last argument is logged with its
 * stack trace.
 */
public class Logger {

	public static void log(Object caller, String format, Object... args) {
		Log.d(tag(caller), String.format(format, args), throwable(args));
	}

	public static void warn(Object caller, String format, Object... args) {
		Log.w(tag(caller), String.format(format, args), throwable(args));
	}

	private static String tag(Object caller) {
		return (caller instanceof Class ? (Class<?>) caller : caller.getClass()).getSimpleName();
	}

	private static Throwable throwable(Object[] args) {
		return args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
	}
}
