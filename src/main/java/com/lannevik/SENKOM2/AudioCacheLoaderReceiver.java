/*
 * Receives the loader service's LOADED, CANCELLED and ERROR broadcasts and applies them to the
 * owning AudioCacheService's shared loading fields. A result is used only when its FILENAME extra
 * equals service.loadingFileName, so a result for a load that has since been replaced by another
 * is ignored. On LOADED the parcelled map becomes the service's cache. Every handled outcome is
 * re-sent through the service, then loading and loadingFileName are cleared.
 */
package com.lannevik.SENKOM2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(final Context context, final Intent intent) {

		final String action = intent.getAction();

		if ("com.lannevik.SENKOM2.AudioCacheLoader.broadcast.LOADED".equals(action)) {

			final String filename = intent.getStringExtra("com.lannevik.SENKOM2.extra.FILENAME");

			if (null != filename && filename.equals(this.service.loadingFileName)) {

				this.service.loadedFileName = filename;

				// The received map replaces the previous cache object, so the listener attached in
				// onCreate is gone and a new one is set on it below.
				this.service.cache = (AudioCacheMap) intent
						.getParcelableExtra("com.lannevik.SENKOM2.extra.AUDIO_CACHE");

				// The file just loaded is no longer waiting, so a later save outcome will not load
				// it a second time.
				if (filename.equals(this.service.pendingFileName)) {
					this.service.pendingFileName = "";
				}

				this.service.cache.setListener(new LoaderCacheListener(this));

				this.service.broadcastLoaded(filename);

				// The flags are cleared last, after the event has gone out.
				this.service.loading = false;
				this.service.loadingFileName = "";
			}

		} else if ("com.lannevik.SENKOM2.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

			final String filename = intent.getStringExtra("com.lannevik.SENKOM2.extra.FILENAME");

			if (null != filename && filename.equals(this.service.loadingFileName)) {

				this.service.broadcastCancelled(filename);

				this.service.loading = false;
				this.service.loadingFileName = "";

			}

		} else if ("com.lannevik.SENKOM2.AudioCacheLoader.broadcast.ERROR".equals(action)) {

			final String filename = intent.getStringExtra("com.lannevik.SENKOM2.extra.FILENAME");

			if (null != filename && filename.equals(this.service.loadingFileName)) {
				this.service.broadcastError();

				this.service.loading = false;
				this.service.loadingFileName = "";
			}

		}

	}

	final AudioCacheService service;

	public AudioCacheLoaderReceiver(final AudioCacheService service) {

		this.service = service;

	}

}
