/*
 * Refreshes the seek bar and elapsed-time label from the playback service's position and, while
 * playback continues, posts player.positionUpdater again one second later, giving a
 * once-per-second loop.
 */
package com.lannevik.SENKOM2;

final class ProgressUpdater implements Runnable {
    @Override
    public final void run() {
        if (player.audioService != null) {
            if (player.seekBar != null) {
                final int position = player.audioService.getPosition();
                if (position != -1) {
                    player.seekBar.setProgress(position);
                    player.setTimeCurrent(TimeFormatter.format(position));
                } else {
                    // A position of -1 still goes to the bar, but the label shows 0:00 instead of
                    // formatting it.
                    player.seekBar.setProgress(position);
                    player.setTimeCurrent("0:00");
                }

                if (player.audioService.isPlaying())
                    player.seekBar.postDelayed(player.positionUpdater, 1000L);
            }
        }
    }

    ProgressUpdater(Audio51674 player) {
        this.player = player;
    }

    final Audio51674 player;
}
