package com.lannevik.SENKOM2;

/**
 * Refreshes the position display and reposts itself every second while the service plays. Once
 * playback stops, the loop ends until something posts it again.
 */
final class ProgressUpdater implements Runnable {
    @Override
    public final void run() {
        if (player.audioService != null) {
            if (player.progressBar != null) {
                final int position = player.audioService.getPosition();
                // A position of -1 shows "0:00" instead of a label computed from the position.
                if (position != -1) {
                    player.progressBar.setProgress(position);
                    final String duration = Audio47366.access$3000(position);
                    player.setPositionText(duration);
                } else {
                    player.progressBar.setProgress(position);
                    player.setPositionText("0:00");
                }

                if (player.audioService.isPlaying())
                    player.progressBar.postDelayed(player.progressUpdater, 1000L);
            } else
                Audio47366.access$4000();
        }
    }

    ProgressUpdater(Audio47366 player) {
        this.player = player;
    }

    final Audio47366 player;
}
