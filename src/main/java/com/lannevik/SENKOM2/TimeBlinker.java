package com.lannevik.SENKOM2;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a player's blink step every half second on the main thread until stopped. The step does
 * not repost itself. start() and stop() may be called again at any time.
 */
final class TimeBlinker {
	private static final long BLINK_INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable callback;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			callback.run();
			handler.postDelayed(this, BLINK_INTERVAL_MS);
		}
	};

	TimeBlinker(Runnable callback) {
		this.callback = callback;
	}

	void start() {
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
