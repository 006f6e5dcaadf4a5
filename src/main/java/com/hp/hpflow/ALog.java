/*
 * Wraps Android's Log so each instance writes under its own tag and only when both its own flag
 * and the class-wide switch are on. Each level (verbose, debug, error, info, warn) has two
 * overloads: one formats the message, and one also writes a second entry with the exception's
 * message and stack trace. Formatting and logging errors are caught and dropped, so no logging
 * call throws to its caller.
 */
package com.hp.hpflow;

import android.util.Log;

public class ALog {

	public static final String globalPrefix = "RIP";
	/**
	 * This switch is ANDed with every instance's flag. While it is false, no instance logs,
	 * whatever verbose value it was built with.
	 */
	public static final boolean globalAllow = false;

	public final boolean logAllow;
	private final String tag;

	public ALog(String name, boolean verbose) {
		logAllow = verbose;
		// Here "%1s" is a minimum width of one, not an argument index, so the tag is just prefix,
		// hyphen and name: "AppContext" gives "RIP-AppContext".
		tag = String.format("%1s-%2s", globalPrefix, name);
	}

	public boolean getIsLogging() {
		return logAllow && globalAllow;
	}

	/**
	 * A null exception becomes a placeholder string, so the exception overloads still write their
	 * second entry instead of failing inside the try.
	 */
	private String getLoggableExceptionString(Exception e) {
		String exceptionStr;
		if (e != null) {
			exceptionStr = String.format("%1s\n%2s", e.getLocalizedMessage(),
					Log.getStackTraceString(e));
		} else {
			exceptionStr = "[null exception]";
		}
		return exceptionStr;
	}

	public void verbose(String format, Object... args) {
		boolean isLogging = getIsLogging();
		try {
			if (isLogging) {
				String line;
				// With no arguments the text is logged as given and never passed to String.format,
				// so a lone '%' in a plain message cannot throw.
				if (args.length == 0) {
					line = format;
				} else {
					line = String.format(format, args);
				}
				Log.v(tag, line);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Checks getIsLogging itself so the stack trace string is never built while logging is off. It
	 * then logs the formatted line and the exception text as two separate entries.
	 */
	public void verbose(String format, Exception e, Object... args) {
		if (getIsLogging()) {
			try {
				verbose(format, args);
				String exceptionStr = getLoggableExceptionString(e);
				Log.v(tag, exceptionStr);
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Same pattern as verbose, at debug priority.
	 */
	public void debug(String format, Object... args) {
		boolean isLogging = getIsLogging();
		try {
			if (isLogging) {
				String line;
				if (args.length == 0) {
					line = format;
				} else {
					line = String.format(format, args);
				}
				Log.d(tag, line);
			}
		} catch (Exception e) {

		}
	}

	public void debug(String format, Exception e, Object... args) {
		if (getIsLogging()) {
			try {
				debug(format, args);
				String exceptionStr = getLoggableExceptionString(e);
				Log.d(tag, exceptionStr);
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Same pattern as verbose, at error priority.
	 */
	public void error(String format, Object... args) {
		boolean isLogging = getIsLogging();
		try {
			if (isLogging) {
				String line;
				if (args.length == 0) {
					line = format;
				} else {
					line = String.format(format, args);
				}
				Log.e(tag, line);
			}
		} catch (Exception e) {
		}
	}

	public void error(String format, Exception e, Object... args) {
		if (getIsLogging()) {
			try {
				error(format, args);
				String exceptionStr = getLoggableExceptionString(e);
				Log.e(tag, exceptionStr);
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Same pattern as verbose, at info priority.
	 */
	public void info(String format, Object... args) {
		boolean isLogging = getIsLogging();
		try {
			if (isLogging) {
				String line;
				if (args.length == 0) {
					line = format;
				} else {
					line = String.format(format, args);
				}
				Log.i(tag, line);
			}
		} catch (Exception e) {
		}
	}

	public void info(String format, Exception e, Object... args) {
		if (getIsLogging()) {
			try {
				info(format, args);
				String exceptionStr = getLoggableExceptionString(e);
				Log.i(tag, exceptionStr);
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Same pattern as verbose, at warn priority.
	 */
	public void warn(String format, Object... args) {
		boolean isLogging = getIsLogging();
		try {
			if (isLogging) {
				String line;
				if (args.length == 0) {
					line = format;
				} else {
					line = String.format(format, args);
				}
				Log.w(tag, line);
			}
		} catch (Exception e) {
		}
	}

	public void warn(String format, Exception e, Object... args) {
		if (getIsLogging()) {
			try {
				warn(format, args);
				String exceptionStr = getLoggableExceptionString(e);
				Log.w(tag, exceptionStr);
			} catch (Exception e2) {
			}
		}
	}
}
