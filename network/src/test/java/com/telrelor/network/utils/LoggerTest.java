/*
 * Checks Logger through Robolectric's ShadowLog. With debugging on, a debug call is logged under
 * the tag built from setup's name, prefixed with the calling class and method and followed by the
 * formatted text; with debugging off, only the exception log is written, at error level.
 */
package com.telrelor.network.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

	@Test
	public void debugLogsCallerAndFormattedText() {
		Logger.setup(true, "X");
		// The arguments are formatted into the text, so "%d" with 3 gives "sent 3 requests".
		Logger.d("sent %d requests", 3);

		List<LogItem> logs = ShadowLog.getLogsForTag("XtremeLabsX");
		assertEquals(1, logs.size());
		assertEquals(Log.DEBUG, logs.get(0).type);
		String message = logs.get(0).msg;
		assertTrue(message, message.startsWith("*UI* [" + LoggerTest.class.getName()
				+ ":debugLogsCallerAndFormattedText:"));
		assertTrue(message, message.endsWith("] sent 3 requests"));
	}

	@Test
	public void notDebuggableLogsOnlyExceptions() {
		Logger.setup(false, "Y");
		Logger.i("i");
		Logger.d("d");
		Logger.w("w");
		Logger.v("v");
		Logger.e("e");
		// The only call expected to be logged: its message is followed by the exception's class
		// and message.
		Logger.ex("failed", new IllegalStateException("boom"));

		List<LogItem> logs = ShadowLog.getLogsForTag("XtremeLabsY");
		assertEquals(1, logs.size());
		assertEquals(Log.ERROR, logs.get(0).type);
		assertTrue(logs.get(0).msg.contains("failed: java.lang.IllegalStateException: boom"));
	}

}
