/*
 * When the player service binds, stores it, syncs the seek bar and starts the time blinker if
 * playback is paused. It then reconciles the playlist between screen and service before refreshing
 * the shuffle and repeat indicators. On disconnect only serviceConnected is cleared, and
 * audioService keeps its last value.
 */
package com.lannevik.SENKOM2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection
{
    final Audio48540 audio;

    PlayerServiceConnection(Audio48540 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
        audio.audioService = (AudioService) ((ServiceBinder) service).getService();
        audio.serviceConnected = true;

        audio.refreshSeekBar();

        if(audio.audioService.getState() == PlaybackState.Paused)
        {
            audio.timeBlinker.start();
        }

        if(audio.playlist != null && audio.audioService != null) // Nastavím playlist
        {
            Playlist svcPlaylist = audio.audioService.getPlaylist();
            // A non-empty service playlist is adopted only if it is the same playlist. A different
            // one leaves both sides untouched. A null or empty one is replaced by the screen's
            // playlist.
            if(svcPlaylist != null && svcPlaylist.size() != 0) // Vezmu ho ze služby
            {
                if(audio.playlist.isSamePlaylist(svcPlaylist))
                {
                    // The screen adopts the service's instance so both share one object, and the
                    // adapter is pointed at it too.
                    audio.playlist = svcPlaylist;
                    audio.audioService.refreshPlaylist();

                    PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
                    if(adapter != null)
                    {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
            }
            else // vložím ho do služby
            {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.refreshPlaylist();
            }
        }

        audio.updateShuffleIndicator(audio.getPlaylistMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        audio.serviceConnected = false;
    }
}
