package com.lannevik.SENKOM2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A BroadcastReceiver that listens for intents sent from the SetRingtoneService
 */
public class Audio51674$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio51674 activity;

	/**
	 * onStart registers this receiver and onStop unregisters it, so broadcasts arrive only between
	 * those two calls.
	 */
	public Audio51674$SetRingtoneReceiver(Audio51674 parent) {
		activity = parent;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// both the ringtone set and error broadcasts are currently ignored
	}
}
