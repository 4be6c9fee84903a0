// Stand-in for the BugSense crash reporter (not served by any registry): it keeps the session's extra data and
// logs uncaught exceptions with it before handing them on to the previous handler.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class BugSenseHandler {
	private static final Map<String, String> extras = new HashMap<String, String>();
	private static boolean started;

	public static synchronized void initAndStartSession(Context context, String apiKey) {
		if (started) return;
		started = true;
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				Log.e("BugSense", "crash " + extras, e);
				if (previous != null) previous.uncaughtException(t, e);
			}
		});
	}

	public static void addCrashExtraData(String key, String value) {
		extras.put(key, value);
	}
}
