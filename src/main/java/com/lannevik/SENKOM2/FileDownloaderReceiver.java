/*
 * Turns FileDownloader broadcasts into status changes in the owning AudioCacheService's cache and
 * re-sends them as AudioCache events. Each branch acts only when FROM_URI is non-empty and the
 * cache already has an entry for it, so broadcasts for URIs this service never queued are ignored.
 * DOWNLOADING and DOWNLOADED also forward the TO_PATH extra. CANCELLED only updates the status,
 * and ERROR chooses between a message-bearing error and the generic one.
 */
package com.lannevik.SENKOM2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {

		final String action = intent.getAction();

		// This check stands alone, while the others below form an else-if chain. The action names
		// differ, so at most one branch runs.
		if ("com.lannevik.SENKOM2.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

			final String fromUri = intent.getStringExtra("com.lannevik.SENKOM2.extra.FROM_URI");

			if (null != fromUri && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {

				final String toPath = intent.getStringExtra("com.lannevik.SENKOM2.extra.TO_PATH");

				this.service.cache.setStatus(fromUri, CacheState.DOWNLOADING);

				this.service.broadcastDownloading(fromUri, toPath);

			}

		}

		if ("com.lannevik.SENKOM2.FileDownloader.broadcast.DOWNLOADED"
						.equals(action)) {

			final String fromUri = intent.getStringExtra("com.lannevik.SENKOM2.extra.FROM_URI");

			if (null != fromUri && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {

				final String toPath = intent.getStringExtra("com.lannevik.SENKOM2.extra.TO_PATH");

				// The entry is marked cached before its status changes, so anything reacting to
				// the DOWNLOADED status already sees it as cached.
				this.service.cache.setCached(fromUri, true);

				this.service.cache.setStatus(fromUri, CacheState.DOWNLOADED);

				final boolean autoplay = intent.getBooleanExtra("com.lannevik.SENKOM2.extra.AUTOPLAY", false);

				// The path forwarded is the TO_PATH from the downloader's broadcast, not the path
				// stored in the cache.
				this.service.broadcastDownloaded(fromUri, toPath, autoplay);

			}

		} else if ("com.lannevik.SENKOM2.FileDownloader.broadcast.CANCELLED"
						.equals(action)) {

			final String fromUri = intent.getStringExtra("com.lannevik.SENKOM2.extra.FROM_URI");

			if (null != fromUri && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {

				// A cancellation only updates the status; this receiver sends no AudioCache event
				// for it.
				this.service.cache.setStatus(fromUri, CacheState.CANCELLED);

			}

		} else if ("com.lannevik.SENKOM2.FileDownloader.broadcast.ERROR"
				.equals(action)) {

			final String fromUri = intent.getStringExtra("com.lannevik.SENKOM2.extra.FROM_URI");

			if (null != fromUri && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {

				// The status is set to ERROR before either error broadcast goes out.
				this.service.cache.setStatus(fromUri, CacheState.ERROR);

				final String errorMessage = intent.getStringExtra("com.lannevik.SENKOM2.extra.ERROR_MESSAGE");

				// A non-empty message goes out as ERROR_MESSAGE with the URI in FILE. Otherwise
				// the generic ERROR with an empty FILE is sent.
				if (null != errorMessage && errorMessage.length() > 0) {

					this.service.broadcastErrorMessage(fromUri, errorMessage);

				} else {

					this.service.broadcastError();

				}

			}

		}

	}

	final AudioCacheService service;

	public FileDownloaderReceiver(final AudioCacheService service) {

		this.service = service;

	}

}
