package com.lannevik.SENKOM2;

/**
 * Cache load callbacks for one item; a successful load goes straight to the player.
 */
final class Audio47251LoadListener implements CacheCallback {
	final Audio47251 player;
	final AudioItem item;

	Audio47251LoadListener(Audio47251 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(ResultCallback result) {
		Audio47251.handleTrackLoaded(player, item, result);
	}

	@Override
	public final void onError(String url, int error) {
		String errorMsg = "onError: " + error + " for: " + url;

		// Only codes -3 and -1 record failedUrl; other codes leave it unchanged.
		switch (error) {
			// remember the URL that failed to load
			case -3:
			case -1:
				player.failedUrl = url;
				break;

			default:
				break;
		}
	}
}
