package com.lannevik.SENKOM2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver for messages from the audio cache service.
 */
public class Audio47040$AudioCacheServiceReceiver extends BroadcastReceiver {

  /** Activity that owns this receiver. */
  Audio47040 activity;

  /**
   * Ignores every broadcast.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
  }

}
