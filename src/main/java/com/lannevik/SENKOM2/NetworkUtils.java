package com.lannevik.SENKOM2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks without a Context: they ask the ConnectivityManager of the running application.
 */
public final class NetworkUtils {

	/**
	 * The process's Application, the same object getApplicationContext gives everywhere; also
	 * what AudioCacheMap, made before its service has a Context, finds its folder with.
	 */
	static Context application() {

		try {
			return (Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}

	}

	private static NetworkInfo activeNetwork() {

		return ((ConnectivityManager) application().getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();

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
