package com.lannevik.SENKOM2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A BroadcastReceiver that listens for intents sent from the PlaylistManager
 */
public class Audio51674$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio51674 activity;

    public Audio51674$PlaylistManagerReceiver(Audio51674 parent) {
    	activity = parent;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if ("com.lannevik.SENKOM2.Audio51674.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        	// save whether this activity is the same activity that started the player
            boolean isTheSame = activity.audioService != null 
            		&& (activity.audioService.getPlaylist() == null 
            				|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
		
			// get the repeat mode
			RepeatMode repeatMode = activity.getRepeatMode();
			// get the play order
			PlayOrder playOrder = activity.getPlayOrder();
			
			Playlist loadedPlaylist = Audio51674_PlaylistManager.getCurrentPlaylist();
            
	        if (loadedPlaylist != null) {
	        	activity.playlist = loadedPlaylist;
				// set the repeat mode
				activity.playlist.setRepeatMode(repeatMode);
				// set the play order
				activity.playlist.setPlayOrder(playOrder);
				
				// set the service's playlist
				activity.syncServicePlaylist(activity.playlist);

				activity.updatePlaylistView(activity.getListView());
				
				activity.updateIndicators();
	           	
	        	// A loaded list is saved back straight away; the expanded branch below does not do
	        	// this.
	        	activity.savePlaylist();
				
            	// if the player was previously set up with this playlist
	            if (isTheSame)
	            {
	            	// Handed to the service again because it was set up with the previous list.
	            	activity.audioService.setPlaylist(activity.playlist);
	            	activity.audioService.refreshPlaylist();
	            }
            	
	            activity.updateSeekBar();
	            
				if (activity.audioService != null 
						&& activity.isPlayingPlaylist()
						&& activity.audioService.getState() == PlaybackState.Paused) {
					activity.startTimeBlink();
				}					
			}
        }
        else if ("com.lannevik.SENKOM2.Audio51674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        	// With no usable saved copy, the playlist is rebuilt by expanding.
        	activity.expandPlaylist();
        }
        else if ("com.lannevik.SENKOM2.Audio51674.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        	// save whether this activity is the same activity that started the player
            boolean isTheSame = activity.audioService != null 
            		&& (activity.audioService.getPlaylist() == null 
            				|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
		
			// get the repeat mode
			RepeatMode repeatMode = activity.getRepeatMode();
			// get the play order
			PlayOrder playOrder = activity.getPlayOrder();
			
			Playlist expandedPlaylist = Audio51674_PlaylistManager.getCurrentPlaylist();
            
	        if (expandedPlaylist != null) {
	        	activity.playlist = expandedPlaylist;
				// set the repeat mode
				activity.playlist.setRepeatMode(repeatMode);
				// set the play order
				activity.playlist.setPlayOrder(playOrder);
				
				// set the service's playlist
				activity.syncServicePlaylist(activity.playlist);

				activity.updatePlaylistView(activity.getListView());
				
				activity.updateIndicators();
	           	
            	// if the player was previously set up with this playlist
	            if (isTheSame)
	            {
	            	activity.audioService.setPlaylist(activity.playlist);
	            	activity.audioService.refreshPlaylist();
	            }
			}
			
			// The spinner is hidden even when no expanded list was available.
			activity.hideProgress();
        }
        else if (!"com.lannevik.SENKOM2.Audio51674.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        		&& "com.lannevik.SENKOM2.Audio51674.PlaylistManager.broadcast.ERROR".equals(action)) {
        	String statusName = intent.getStringExtra("com.lannevik.SENKOM2.PlaylistManager.extra.STATUS");
        	
        	if (statusName != null) {
        		// The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING hides the
        		// spinner; other statuses are ignored.
        		PlaylistStatus status = PlaylistStatus.valueOf(statusName);
        		
        		switch (status) {
        		case ERROR_EXPANDING:
        			activity.hideProgress();
        			break;
				default:
					break;
        		}
        	}
        }
    }    	
}
