/*
 * Listens for the ringtone service's result broadcasts for Audio48540, which creates it with
 * itself in onStart, registers it for the RINGTONE_SET and ERROR actions and unregisters it in
 * onStop.
 */
package com.lannevik.SENKOM2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio48540$SetRingtoneReceiver extends BroadcastReceiver {
  public Audio48540$SetRingtoneReceiver(Audio48540 activity) {
    this.activity = activity;
  }

  /**
   * The owning activity, fixed at construction so the receiver can reach it.
   */
  final Audio48540 activity;

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // neither result needs handling here
    if ("com.lannevik.SENKOM2.SetRingtoneService.RINGTONE_SET".equals(action)) {
    } else if ("com.lannevik.SENKOM2.SetRingtoneService.ERROR"
      .equals(action)) {
    }
  }
}
