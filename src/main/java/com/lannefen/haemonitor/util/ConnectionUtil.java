package com.lannefen.haemonitor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionUtil {

	/**
	 * True when the device has a connected network. The host is not contacted: whether it answers
	 * shows when the call to it is made.
	 */
	public static boolean isConnectionAvailable(Context context, String host) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
