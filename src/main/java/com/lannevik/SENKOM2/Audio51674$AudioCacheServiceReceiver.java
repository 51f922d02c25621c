package com.lannevik.SENKOM2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A BroadcastReceiver that listens for intents sent from the AudioCacheService
 */
public class Audio51674$AudioCacheServiceReceiver extends BroadcastReceiver {
	/** the parent activity */
	Audio51674 activity;
	
	/**
	 * Receive a broadcast intent from a service; cache broadcasts are ignored
	 * 
	 * @param context the Context in which the receiver is running
	 * @param intent the broadcast intent sent by the service 
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
