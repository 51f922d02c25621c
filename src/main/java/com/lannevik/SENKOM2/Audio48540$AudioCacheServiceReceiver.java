/*
 * Broadcast receiver that keeps a package-private link to the audio list activity; its onReceive
 * leaves every intent untouched.
 */
package com.lannevik.SENKOM2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio48540$AudioCacheServiceReceiver extends BroadcastReceiver {
  Audio48540 activity;

  @Override
  public void onReceive(Context context, Intent intent) {
    // cache broadcasts need no handling here
  }
}
