package com.lannevik.SENKOM2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On bind, keeps the service reference and syncs the playlist between activity and service.
 */
final class PlayerServiceConnection implements ServiceConnection
{
    final Audio47021 audio;

    PlayerServiceConnection(Audio47021 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
        audio.audioService = (AudioService) ((ServiceBinder) service).getService();
        audio.audioServiceBound = true;

        audio.onAudioServiceConnected();

        Audio47021.getLogTag();

        // A paused service starts the blink indicator as soon as the connection is made.
        if(audio.audioService.getState() == PlaybackState.Paused)
        {
            audio.startBlinking();
        }

        if(audio.playlist != null && audio.audioService != null) // Nastavím playlist
        {
            Playlist svcPlaylist = audio.audioService.getPlaylist();
            // A non-empty service playlist replaces ours only when it matches, and a non-matching
            // one leaves both untouched. An empty or missing one is replaced by ours.
            if(svcPlaylist != null && svcPlaylist.size() != 0) // Vezmu ho ze služby
            {
                if(audio.playlist.matches(svcPlaylist))
                {
                    audio.playlist = svcPlaylist;
                    audio.audioService.updateQueue();
                    audio.audioService.setClientTag(Audio47021.getClientTag());

                    Audio47021.getClientTag();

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
                audio.audioService.updateQueue();
                audio.audioService.setClientTag(Audio47021.getClientTag());
            }

            Audio47021.getClientTag();

            // Reload and cache refresh on connect happen only when a local playlist exists.
            if(audio.refreshOnConnect)
            {
                audio.reloadPlaylist();
                audio.refreshCacheStates();
            }
        }

        // Controls are updated even when there is no playlist.
        audio.updateControls();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0)
    {
        // Only the bound flag is cleared. audioService keeps its previous reference.
        audio.audioServiceBound = false;
    }
}
