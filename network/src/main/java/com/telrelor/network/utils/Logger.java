package com.telrelor.network.utils;

import android.annotation.SuppressLint;
import android.os.Looper;
import android.util.Log;

/**
 * Logging Wrapper
 * 
 */
public class Logger {
	/**
	 * True until setup() says otherwise. The ex() methods log whatever its value.
	 */
	private static boolean isDebuggable = true;

	private static Logger loggerInstance;

	private static final int LOG_LEVEL_ERROR = 0;
	private static final int LOG_LEVEL_WARNING = 1;
	private static final int LOG_LEVEL_INFO = 2;
	private static final int LOG_LEVEL_DEBUG = 3;
	private static final int LOG_LEVEL_VERBOSE = 4;

	private static final String UI_THREAD = "UI";
	private static final String BACKGROUND_THREAD = "BG";

	private static final int MAX_LOG_LEVEL = LOG_LEVEL_VERBOSE;

	/**
	 * Replaced by setup(), which puts a fixed prefix before the given name.
	 */
	private static String tagName = "Xtreme-Network";

	private Logger() {

	}

	private static boolean isUiThread() {
		// On a thread without a Looper, myLooper() is null, which reports as background.
		return (Looper.myLooper() == Looper.getMainLooper());
	}

	private static String addThreadInfo(String string) {
		if (isUiThread()) {
			return "*" + UI_THREAD + "* " + string;
		}
		return "*" + BACKGROUND_THREAD + "* " + string;
	}

	/**
	 * Logs a string message with level log.i if the logger is debuggable
	 * 
	 * @param message
	 *            input string
	 * @param objects
	 *            arguments for the format string
	 */
	public static void i(String message, Object... objects) {
		if (isDebuggable) {
			String formattedString = formatMessage(message, objects);
			Log.i(tagName, formattedString);
		}
	}

	/**
	 * Logs a string message with level log.w if the logger is debuggable
	 * 
	 * @param message
	 *            input string
	 * @param objects
	 *            arguments for the format string
	 */
	public static void w(String message, Object... objects) {
		if (isDebuggable) {
			String formattedString = formatMessage(message, objects);
			Log.w(tagName, formattedString);
		}
	}

	/**
	 * Logs a string message with level log.v if the logger is debuggable
	 * 
	 * @param message
	 *            input string
	 * @param objects
	 *            arguments for the format string
	 */
	public static void v(String message, Object... objects) {
		if (isDebuggable) {
			String formattedString = formatMessage(message, objects);
			Log.v(tagName, formattedString);
		}
	}

	/**
	 * Logs a string message with level log.d if the logger is debuggable
	 * 
	 * @param message
	 *            input string
	 * @param objects
	 *            arguments for the format string
	 */
	public static void d(String message, Object... objects) {
		if (isDebuggable) {
			String formattedString = formatMessage(message, objects);
			Log.d(tagName, formattedString);
		}
	}

	/**
	 * Logs a string message with level log.e if the logger is debuggable
	 * 
	 * @param message
	 *            input string
	 * @param objects
	 *            arguments for the format string
	 */
	public static void e(String message, Object... objects) {
		if (isDebuggable) {
			String formattedString = formatMessage(message, objects);
			Log.e(tagName, formattedString);
		}
	}

	/**
	 * Logs a throwable exception with a message with level log.e
	 * 
	 * @param message
	 *            input string with additional information for the exception
	 * @param throwable
	 *            throwable value
	 */
	public static void ex(String message, Throwable throwable) {
		String formattedString = formatMessage(message) + ": "
				+ Log.getStackTraceString(throwable);
		Log.e(tagName, formattedString);
	}

	/**
	 * Logs a throwable if there is no custom message
	 * 
	 * @param throwable
	 *            throwable value
	 */
	public static void ex(Throwable throwable) {
		String formattedString = formatMessage("")
				+ Log.getStackTraceString(throwable);
		Log.e(tagName, formattedString);
	}

	/**
	 * Sets whether the logger is debuggable and the suffix of its tag name
	 * 
	 * @param isDebuggable
	 */
	public static void setup(boolean isDebuggable, String tagName) {
		Logger.isDebuggable = isDebuggable;
		Logger.tagName = "XtremeLabs" + tagName;
	}

	/**
	 * Parses the string passed in to a format string understood by Java
	 * 
	 * @param message
	 * @param objects
	 * 
	 * @return String formatedMessage
	 */
	@SuppressLint("DefaultLocale")
	private static String formatMessage(final String message,
			final Object... objects) {
		// Example prefix: "[com.a.Foo:load:42:tid7] ". addThreadInfo then puts *UI* or *BG* in
		// front.
		final StackTraceElement s = getCallingStackTraceElement();
		String formattedMessage = String.format("[%s:%s:%d:tid%d] ",
				s.getClassName(), s.getMethodName(), s.getLineNumber(), Thread
						.currentThread().getId());
		// Without arguments the message is not run through String.format, so a % in it, as in an
		// encoded url, is logged as is.
		if (objects.length > 0) {
			formattedMessage += String.format(message, objects);
		} else {
			formattedMessage += message;
		}
		return addThreadInfo(formattedMessage);
	}

	/**
	 * Gets the stack trace element from the first caller outside of the Logger
	 * class
	 * 
	 * @return StackTraceElement The calling stack frame
	 */
	private static StackTraceElement getCallingStackTraceElement() {
		final StackTraceElement[] stackTraceElements = Thread.currentThread()
				.getStackTrace();
		// Same as Logger.class.getName(). Class names are compared ignoring case.
		final String loggerClassName = getInstance().getClass().getName();
		boolean foundLogger = false;
		// The trace starts with getStackTrace's own frames, then the Logger's. The first
		// non-Logger frame after those is the caller. Returns null if none is found.
		for (int i = 0; i < stackTraceElements.length; i++) {
			final StackTraceElement s = stackTraceElements[i];
			if (!foundLogger) {
				if (s.getClassName().equalsIgnoreCase(loggerClassName)) {
					foundLogger = true;
					continue;
				}
			} else {
				if (!s.getClassName().equalsIgnoreCase(loggerClassName)) {
					return s;
				}
			}
		}
		return null;
	}

	/**
	 * Lazy loading of the Logger
	 * 
	 * @return Logger
	 */
	private static Logger getInstance() {
		// Not synchronized. The instance is only used for its class name.
		if (loggerInstance == null) {
			loggerInstance = new Logger();
		}
		return loggerInstance;
	}

	/**
	 * Logs at debug level with no format arguments, so the string is never taken as a format.
	 */
	public static void debug(final String string) {
		d(string);
	}

}
