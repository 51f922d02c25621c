package com.lannevik.SENKOM2;

/**
 * Cache load callbacks for one item; a successful load goes straight to the player.
 */
final class Audio47332LoadListener implements CacheCallback {
	final Audio47332 player;
	final AudioItem item;

	Audio47332LoadListener(Audio47332 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onResult(ResultCallback result) {
		player.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int error) {
		// Only codes -3 and -1 record lastHtml; other codes leave it unchanged.
		switch (error) {
			// remember the URL that failed to load
			case -3:
			case -1:
				player.lastHtml = url;
				break;

			default:
				break;
		}
	}
}
