package com.lannevik.SENKOM2;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the app's private file FILENAME and broadcasts
 * com.lannevik.SENKOM2.AudioCacheLoader.broadcast.LOADED with FILENAME and AUDIO_CACHE, or ERROR
 * with FILENAME. A file not written yet loads as an empty map, so the service adopts the name
 * and saves to it later.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {

		super("AudioCacheLoader");

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		final String filename = intent.getStringExtra("com.lannevik.SENKOM2.extra.FILENAME");
		AudioCacheMap cache;

		try {
			final DataInputStream in = new DataInputStream(openFileInput(filename));
			try {
				cache = AudioCacheMap.read(in);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			cache = new AudioCacheMap();
		} catch (IOException | IllegalArgumentException e) {
			cache = null;
		}

		final Intent done = new Intent("com.lannevik.SENKOM2.AudioCacheLoader.broadcast."
				+ (null == cache ? "ERROR" : "LOADED"));
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.lannevik.SENKOM2.extra.FILENAME", filename);
		done.putExtra("com.lannevik.SENKOM2.extra.AUDIO_CACHE", cache);
		sendBroadcast(done);

	}

}
