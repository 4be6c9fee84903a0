// Stand-in for the CanOne analytics SDK (not served by any registry). It reads the raw config the app
// passes to setup(), and writes each opened session, state and action, with the sample's fields, to the log.
package com.torvifen.canone;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

public class CanOne {
	private static final String TAG = "CanOne";
	private static final Properties config = new Properties();
	private static Sample sample;
	private static int sessions;

	public static void setup(Context context, int rawConfig) {
		try {
			InputStream in = context.getResources().openRawResource(rawConfig);
			config.load(in);
			in.close();
		} catch (Exception e) {
			Log.w(TAG, "config not read", e);
		}
		Log.i(TAG, "setup " + config);
	}

	public static void setCustomFieldSample(Sample s) {
		sample = s;
	}

	public static void open() {
		sessions++;
	}

	public static void close() {
		if (sessions > 0) sessions--;
	}

	public static void logState(String state) {
		log("state", state);
	}

	public static void logAction(String action) {
		log("action", action);
	}

	private static void log(String kind, String name) {
		Object fields = null;
		try {
			fields = sample == null ? null : sample.sample(new ArrayList<String>());
		} catch (RuntimeException e) {
			fields = e.toString();
		}
		Log.i(TAG, config.getProperty("environment", "?") + " " + kind + " " + name + " " + fields);
	}
}
