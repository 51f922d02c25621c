package com.lannevik.SENKOM2;

/**
 * Reports a FileDeleteTask's outcome to AudioCacheService: a deleted file leaves its entry
 * uncached and READY and goes out as DELETED; a file that stays goes out as ERROR.
 */
public class DeleteCallback {

	final AudioCacheService service;

	final String fromUri;

	final String toPath;

	public DeleteCallback(final AudioCacheService service, final String fromUri, final String toPath) {

		this.service = service;

		this.fromUri = fromUri;

		this.toPath = toPath;

	}

	final void onDeleted(boolean deleted) {

		if (deleted) {

			this.service.setCached(fromUri, false);

			this.service.setStatus(fromUri, CacheState.READY);

			this.service.broadcastDeleted(fromUri, toPath);

		} else {

			this.service.broadcastErrorMessage(toPath, "Could not delete " + toPath);

		}

	}

}
