/*
 * Listens for the set-ringtone service's success and error broadcasts on the activity's behalf;
 * onReceive compares the action against both but takes no step for either.
 */
package com.lannevik.SENKOM2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receiver for messages from set ringtone service.
public class Audio47040$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio47040 activity;
	
	public Audio47040$SetRingtoneReceiver(Audio47040 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (!"com.lannevik.SENKOM2.SetRingtoneService.RINGTONE_SET"
				.equals(action)) {

			if ("com.lannevik.SENKOM2.SetRingtoneService.ERROR".equals(action)) {
				
			}

		}
	}
	
}
