/*
 * Keeps the activity's player controls in step with broadcasts from the audio service, but only
 * while isPlayingPlaylist() reports that the service holds the activity's own playlist. A state
 * change updates the title, play and pause buttons, time blinking and seek bar, then redraws the
 * list. A position change moves the seek bar and time text, and a now-playing change or an error
 * sets the title. It reads and writes the activity's package-private fields and static helpers
 * directly.
 */
package com.lannevik.SENKOM2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio47040$AudioServiceReceiver extends BroadcastReceiver {

	/**
	 * Activity whose fields and helpers every branch below works on; set once in the constructor.
	 */
	final Audio47040 activity;

	public Audio47040$AudioServiceReceiver(Audio47040 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// When the service holds some other playlist, every broadcast is dropped, so this screen's
		// controls don't follow that playback.
		if (activity.isPlayingPlaylist()) {

			if ("com.lannevik.SENKOM2.broadcast.STATE_CHANGED".equals(action)) {

				String stateName = intent
						.getStringExtra("com.lannevik.SENKOM2.extra.STATE");
				// The extra must hold the exact name of a PlaybackState constant; Enum.valueOf
				// throws on null or any other string.
				PlaybackState state = PlaybackState
						.valueOf(stateName);

				switch (state) {
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}

					Audio47040.showPlayingButtons(activity, true);
					Audio47040.stopTimeBlink(activity);

					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}

					activity.setCurrentTimeText("0:00");
					break;

				case Stopped:
					Audio47040.resetSeekBar(activity);
					Audio47040.showPlayingButtons(activity, false);
					Audio47040.stopTimeBlink(activity);

					// Blanks the title unless it already shows the no-track string, so that
					// message survives the stop.
					if (activity.statusText != null
							&& !activity.statusText.equals(activity
									.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;

				case Playing:
					activity.updateSeekBar();
					Audio47040.showPlayingButtons(activity, true);
					Audio47040.stopTimeBlink(activity);
					break;

				case Paused:
					Audio47040.showPlayingButtons(activity, false);
					Audio47040.startTimeBlink(activity);
					break;

				default:
					break;
				}

				// Runs after every state, including unmatched ones, so the rows are redrawn
				// against the new state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lannevik.SENKOM2.broadcast.POSITION_CHANGED"
					.equals(action)) {

				if (activity.seekBar != null) {
					// A broadcast without the extra moves the bar to position 0.
					int position = intent.getIntExtra(
							"com.lannevik.SENKOM2.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTimeText(Audio47040.formatTime(position));
				}

			} else if ("com.lannevik.SENKOM2.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.lannevik.SENKOM2.extra.NOW_PLAYING_TEXT");

				// Empty text shows the no-track string. While stopped, any other text blanks the
				// title instead, and a title that already reads no-track stays.
				if (text == null || text.length() == 0) {
					text = activity.getString(R.string.no_track);
				} else if (activity.audioService != null
						&& activity.audioService.getState() == PlaybackState.Stopped
						&& activity.statusText != null) {
					text = activity.statusText.equals(activity
							.getString(R.string.no_track)) ? activity.statusText : "";
				}

				activity.setTrackTitle(text);

			} else if (!"com.lannevik.SENKOM2.broadcast.TRACK_CHANGED"
					.equals(action)) {

				// TRACK_CHANGED is excluded by the test above and takes no action; only ERROR is
				// handled here, and a null message leaves the title as it was.
				if ("com.lannevik.SENKOM2.broadcast.ERROR".equals(action)) {
					String text = intent
							.getStringExtra("com.lannevik.SENKOM2.extra.ERROR_MESSAGE");

					if (text != null) {
						activity.setTrackTitle(text);
					}

				}

			}
		}
	}

}
