package com.lannevik.SENKOM2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks without a Context: they ask the ConnectivityManager of the running application.
 */
public final class NetworkUtils {

	private static NetworkInfo activeNetwork() {

		try {
			// The process's Application: the same object getApplicationContext gives everywhere.
			final Context app = (Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
			return ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
					.getActiveNetworkInfo();
		} catch (ReflectiveOperationException e) {
			return null;
		}

	}

	/**
	 * True while a network connection is up.
	 */
	public static boolean isAvailable() {

		final NetworkInfo info = activeNetwork();

		return null != info && info.isConnected();

	}

	/**
	 * True while the connection that is up is Wi-Fi.
	 */
	public static boolean isWifiConnected() {

		final NetworkInfo info = activeNetwork();

		return null != info && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;

	}

}
