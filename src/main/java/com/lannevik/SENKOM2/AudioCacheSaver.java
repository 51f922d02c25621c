/*
 * Each save request runs on the IntentService worker thread, one after another. The map arrives
 * parcelled in the intent and is written in AudioCacheMap.write's form, replacing whatever the
 * file held before.
 */
package com.lannevik.SENKOM2;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app's private file FILENAME and broadcasts
 * com.lannevik.SENKOM2.AudioCacheSaver.broadcast.SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {

		super("AudioCacheSaver");

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		final String filename = intent.getStringExtra("com.lannevik.SENKOM2.extra.FILENAME");
		final AudioCacheMap cache = intent.getParcelableExtra("com.lannevik.SENKOM2.extra.AUDIO_CACHE");
		String result = "SAVED";

		try {
			final DataOutputStream out = new DataOutputStream(openFileOutput(filename, MODE_PRIVATE));
			try {
				cache.write(out);
			} finally {
				// Closing in finally frees the file even when write fails; that IOException still
				// reaches the catch below and turns the result into ERROR.
				out.close();
			}
		} catch (IOException e) {
			result = "ERROR";
		}

		final Intent done = new Intent("com.lannevik.SENKOM2.AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.lannevik.SENKOM2.extra.FILENAME", filename);
		sendBroadcast(done);

	}

}
