/*
 * Receives the saver service's SAVED, CANCELLED and ERROR broadcasts for the file in
 * service.savingFileName and ignores results for any other name. Each handled outcome is re-sent
 * through the service, then saving and savingFileName are cleared. If service.pendingFileName is
 * set, that file is loaded next. This completes the switch that switchCache begins: the current
 * file is saved, then the next one is loaded, and the load happens whether the save succeeded, was
 * cancelled or failed.
 */
package com.lannevik.SENKOM2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {

		final String action = intent.getAction();

		if ("com.lannevik.SENKOM2.AudioCacheSaver.broadcast.SAVED".equals(action)) {

			final String filename = intent
					.getStringExtra("com.lannevik.SENKOM2.extra.FILENAME");

			if (null != filename
					&& filename.equals(this.service.savingFileName)) {

				// savingFileName is cleared before loadCache runs, so a pending name equal to the
				// file just saved can still be loaded.
				this.service.broadcastSaved(filename);

				this.service.saving = false;
				this.service.savingFileName = "";

				if (null != this.service.pendingFileName
						&& this.service.pendingFileName.length() > 0) {

					// loadCache empties pendingFileName itself when it starts the load. The
					// assignment after it also empties pendingFileName when loadCache declined the
					// request, for example because that name is already loading.
					this.service.loadCache(this.service.pendingFileName);

					this.service.pendingFileName = "";

				}

			}

		} else if ("com.lannevik.SENKOM2.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

			final String filename = intent
					.getStringExtra("com.lannevik.SENKOM2.extra.FILENAME");

			if (null != filename
					&& filename.equals(this.service.savingFileName)) {

				this.service.broadcastCancelled(filename);

				this.service.saving = false;
				this.service.savingFileName = "";

				if (null != this.service.pendingFileName
						&& this.service.pendingFileName.length() > 0) {

					this.service.loadCache(this.service.pendingFileName);

					this.service.pendingFileName = "";

				}

			}

		} else if ("com.lannevik.SENKOM2.AudioCacheSaver.broadcast.ERROR".equals(action)) {

			final String filename = intent
					.getStringExtra("com.lannevik.SENKOM2.extra.FILENAME");

			if (null != filename
					&& filename.equals(this.service.savingFileName)) {

				// The generic error carries an empty FILE extra, so listeners cannot tell which
				// cache file failed.
				this.service.broadcastError();

				this.service.saving = false;
				this.service.savingFileName = "";

				if (null != this.service.pendingFileName
						&& this.service.pendingFileName.length() > 0) {

					this.service.loadCache(this.service.pendingFileName);

					this.service.pendingFileName = "";

				}

			}

		}

	}

	final AudioCacheService service;

	public AudioCacheSaverReceiver(final AudioCacheService service) {

		this.service = service;

	}

}
