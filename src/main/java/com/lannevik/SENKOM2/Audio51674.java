package com.lannevik.SENKOM2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Activity class for playing a playlist of audio files
 *
 */
public class Audio51674 extends SherlockListActivity implements View.OnClickListener {
    /*
     * Instance variables
     */
	/** color to be used by the activity */
	int themeColor = -1;

	/** the source of the media items */
	private SourceType playbackSource = SourceType.STREAM;

	/** the playlist to be shown in the activity's list view */
	Playlist playlist;
	/**
	 * the audio service that is playing (or will be playing) the playlist
	 */
	AudioService audioService;
    /** the audio cache service that may be used to cache media files */  
	AudioCacheService audioCacheService;
	/** the status text */
	String statusText;
	/** the track title text view */
	private TextView trackTitleView;
	/** the time current text view */
	TextView timeCurrent;
	/** the time total text view */
	private TextView timeTotal;
	/** the seekbar */
	SeekBar seekBar;
	/** the play button in the music_controls view */
	private ImageButton playButton;
	/** the pause button in the music_controls view */
	private ImageButton pauseButton;
	/** the background image */
	private ImageView backgroundImage;
	/** a toast */
	private Toast toast = null;
	/** true if the audio service is bound, false if not bound */
	boolean serviceBound = false;
	boolean serviceReady;
	/** true if the audio service bind has been requested, false if not */
	private boolean bindRequested = false;
	/** true if the ringtone context item is enabled, false if not */
	private boolean ringtoneEnabled = true;
	/** true if the notification context item is enabled, false if not */
	private boolean notificationEnabled = true;
	/** true if the alarm context item is enabled, false if not */
	private boolean alarmEnabled = true;
	/** true if the context share item is enabled, false if not */
	private boolean contextShareEnabled = true;
	/** true if the share action item is enabled, false if not */
	private boolean shareMenuEnabled = true;
	boolean pendingLoad = false;
	/** true if the playlist has entries that need expanding */
	private boolean playlistExpandable;
	/** the pending selection */
	boolean selectionPending;
	/** offset added to list positions to get playlist positions */
	private int listOffset;
	/** the audio service broadcast receiver */
	private Audio51674$AudioServiceReceiver audioServiceReceiver;
	/** the ringtone set broadcast receiver */
	private Audio51674$SetRingtoneReceiver setRingtoneReceiver;
    /** the playlist manager broadcast receiver */
    private Audio51674$PlaylistManagerReceiver playlistManagerReceiver;
	/** the handler used to post work to the UI thread */
	private final Handler uiHandler = new Handler();
	/** current device's display rotation */
	private int displayRotation = -1;
	/** list state to restore after rotating screen */
	private Parcelable listState;
	/** the refresh menu action item */
	private MenuItem refreshMenuItem;
	/** the audio service connection */
	private ServiceConnection serviceConnection = new PlaybackConnection46995(this);
	/** true if the activity should start the progress spinner when the action item is ready, false if not */
	private boolean progressPending;
    /** true if the activity needs a refresh action item, false if not */
	private boolean needRefreshAction;	
	private ServiceConnection cacheServiceConnection = new CacheConnection46995(this);
	/** true if the configuration for the current instance of the activity has been retained */
	private boolean configurationRetained;
	/** the metadata loader */
	LoadTask metadataTask;
	/** true if the track info dialog is showing */
	boolean showingTrackInfo;
	/** the track info view */
	private View trackInfoView;
	/** the last html that did not contain metadata */
    volatile String lastBadHtml;
	/** track info title text */
	String trackInfoTitle;
	/** track info album text */
	String trackInfoAlbum;
	/** track info artist text */
	String trackInfoArtist;
	/** track info year text */
	String trackInfoYear;
	/** track info shoutcast text */
	String trackInfoShoutcast;
	/** track info description text */
	String trackInfoDescription;
	/** the pending track item */
	AudioItem pendingTrackItem;
	/** the current track info task */
	LoadTask trackInfoTask;
    /** the media info task */
    CacheStore mediaInfoTask;
    /** the y scroll position when rotated */
    int trackInfoScrollY;
    /** blinks the current time while playback is paused */
    TimeBlinker timeBlinker = new TimeBlinker(new VisibilityBlinker46995(this));
    /** the position updater */
    Runnable positionUpdater = new ProgressUpdater46995(this);
    /** the activity behavior helper */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    static boolean autoResumeOnConnect = true;
    /** true while timeCurrent is to be shown on the next blink */
    boolean blinkVisible;
    /** true if the audio cache service is bound */
    boolean cacheServiceBound;
    /** track info genre text */
    String trackInfoGenre;

	/**
	 * Returns the text used by the status area
	 * 
	 * @param item the audio item
	 * 
	 * @return the status text
	 */
	private String getNowPlayingText(AudioItem item) {
		// Stays empty for a null item, and the result is still wrapped in the listening_to string.
		String statusText = "";
		
		if (item != null) {
			statusText = item.getTitle();
			if (statusText != null && statusText.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				
				// Only the non-empty fields go inside the parentheses, separated by commas. For
				// example, title "T" with artist "A" and year "Y" but no album gives "T (A, Y)".
				if (haveAlbum || haveArtist || haveYear) {
					statusText += " (";

					if (haveAlbum) {
						statusText += album;
						if (haveArtist) {
							statusText += ", " + artist;
						}
						if (haveYear) {
							statusText += ", " + year;
						}
					}
					else if (haveArtist) {
						statusText += artist;
						if (haveYear) {
							statusText += ", " + year;
						}
					}
					else if (haveYear) {
						statusText += year;
					}

					statusText += ")";
				}
				
				// The URL is added after the parentheses only when a title exists. Without a
				// title, the else branch uses the URL on its own.
				if (item.isUriShared()) {
					if (statusText.length() > 0) {
						statusText += " ";
					}
					statusText += item.getUri();
				}
			}
			else {
				// With no title, the URL is used. If the URL is also missing, the text stays
				// empty.
				String url = item.getUri();
				
				if (url != null && url.length() > 0) {
					statusText = item.getUri();
				}
				else {
					statusText = "";
				}
			}
		}

		return getString(R.string.listening_to, statusText);
	}

	/**
	 * Sets the currently playing item as a ringtone, notification sound, or alarm sound
	 * 
	 * @param position the media item's position in the list view
	 * @param type the ringtone type {@link RingtoneManager#TYPE_RINGTONE}, 
	 * {@link RingtoneManager#TYPE_NOTIFICATION}, or 
	 * {@link RingtoneManager#TYPE_ALARM}
	 */
	private void setAsSound(int position, int type) {
		// External storage is checked before anything else. When it is not mounted, the user is
		// told why and no service is started.
		String status = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(status)) {
			String typeName = getRingtoneTypeName(type);
			
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, typeName), 
					Toast.LENGTH_LONG).show();
			return;
		}
		
		Playlist activityPlaylist = playlist;
		if (activityPlaylist == null) {
			Toast.makeText(this, 
					R.string.error_no_playlist, 
					Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem item = null;
		
		// An out-of-range position leaves item null, which reports the could-not-get-item error
		// below.
		if (activityPlaylist.isValidIndex(position)) {
			item = activityPlaylist.getItem(position);
		}

		if (item != null) {
			// don't allow live streams to be set as ringtones
			if (item.getSourceType().isLiveStream()) {
				String typeName = getRingtoneTypeName(type);
				
				Toast.makeText(this, 
						getString(R.string.unable_to_set_live_stream, typeName), 
						Toast.LENGTH_LONG).show();	
			}
			else if (!isCellularDevice() 
					&& type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, 
						R.string.unable_to_set_ringtone_on_wifi, 
						Toast.LENGTH_LONG).show();
			}
			else {
				// The work is done by SetRingtoneService. Its RINGTONE_SET and ERROR broadcasts
				// are the ones SetRingtoneReceiver listens for.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.lannevik.SENKOM2.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.lannevik.SENKOM2.SetRingtoneService.AUDIO_FOLDER", activityPlaylist.getFolder());
				intent.putExtra("com.lannevik.SENKOM2.SetRingtoneService.RINGTONE_TYPE", type);

				startService(intent);
			}
		}
		else {
			Toast.makeText(this, 
					R.string.error_could_not_get_selected_item, 
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Loads the playlist with the specified maximum age
	 * 
	 * @param maxAge an age in milliseconds
	 */
	private void loadPlaylist(long maxAge) {
		// The result comes back as a PlaylistManager broadcast. PLAYLIST_LOADED installs the list,
		// and PLAYLIST_NOT_LOADED makes the receiver call expandPlaylist.
		Intent mgrIntent = new Intent("com.lannevik.SENKOM2.Audio51674.PlaylistManager.action.LOAD", 
				null, this, Audio51674_PlaylistManager.class);
		mgrIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.FILENAME", 
    			"Audio51674_playlist.json");
		// maxAge limits how old the saved copy may be. onCreate passes 0 while track info is
		// showing, otherwise one day.
		mgrIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(mgrIntent);
	}
	
	/**
	 * Updates the list view with the playlist's data
	 * 
	 * @param listView the list view to be updated
	 */
	void updatePlaylistView(ListView listView) {
		if (listView != null) {
			// The adapter is created only once. Later calls just hand it the current playlist, so
			// the list view keeps the same adapter instance.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, 
						R.layout.audio_list_row_audio51674));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restores the scroll position written by savePlaylistPosition. Both keys default to
			// 0, which is the top of the list.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int lastIndex = prefs.getInt("listIndex", 0);
				int lastOffset = prefs.getInt("listTop", 0);
				ListView view = getListView();
				view.setSelectionFromTop(lastIndex, lastOffset);
			}
			
			// A pending selection starts track 0 only when the service is stopped, or is paused on
			// a different playlist. The flag is cleared in either case, so this runs once.
			if (selectionPending 
					&& playlist != null
					&& audioService != null) {
				boolean isSelf = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() 
						|| (audioService.isPaused() && !isSelf)) {
                    playTrackAt(0);
				}
				selectionPending = false;				
			}
		}		
	}	
    
	/**
	 * Shows metadata for the specified item.
	 * 
	 * @param item the current track
	 * @param result contains metadata related to the item
	 */
	void showMetadata(AudioItem item, ResultCallback result) {
		String newline = System.getProperty("line.separator");
		
		// ResultCallback.empty() is compared by identity, so only that shared instance counts as
		// "no metadata".
		if (result != null && result != ResultCallback.empty()) {
			if (result.getSongTitle().length() > 0) {
				// The stream's song is put after a blank line, as "Station", newline, newline,
				// "Song".
				trackInfoTitle = item.getTitle() + newline + newline + result.getSongTitle();
			}
			else {
				trackInfoTitle = item.getTitle();
			}
			// A stream status of 0 means offline, and any other value means online.
			trackInfoShoutcast = (result.getStatus() != 0 
					? getString(R.string.metadata_status_online) 
							: getString(R.string.metadata_status_offline)) 
					+ newline + 
					getString(R.string.metadata_current_listeners, 
							result.getCurrentListeners(), result.getUniqueListeners()) 
					+ newline + 
					getString(R.string.metadata_peak_listeners, result.getPeakListeners()) 
					+ newline + 
					getString(R.string.metadata_max_listeners, result.getMaxListeners()) 
					+ newline + 
					getString(R.string.metadata_bitrate, result.getBitrate());
		}
		else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}

		// Album, artist and year are always cleared here, so onPrepareDialog hides those rows for
		// this track.
		trackInfoAlbum = "";
		trackInfoArtist = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}
	
    /**
     * Clears the pending task and posts a runnable to show metadata on the 
     * UI thread
     * 
     * @param item the current track
     * @param result contains metadata related to the item
     */
    void postMetadata(AudioItem item, ResultCallback result) {
		// Clearing the task and pending item lets a new request start. It also means
		// onSaveInstanceState no longer saves GettingTrackInfo.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			// uiHandler was created with the activity, so the runnable runs on that thread
			// whichever thread calls this.
			uiHandler.post(new TrackReadyRunnable46995(this, item, result));
		}
    }
	
	/**
	 * Updates the play order indicator.
	 * 
	 * @param order the play order
	 */
	private void updateShuffleIndicator(PlayOrder order) {
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			// Any order other than SHUFFLE shows the "off" icon.
			switch (order) {
			case SEQUENTIAL:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}
	
	/**
	 * Sets the shuffle mode and displays the shuffle mode change in a toast.
	 * 
	 * @param order the shuffle mode
	 */
	private void setShuffleMode(PlayOrder order, String message) {
		// The activity's playlist is reshuffled each time shuffle is turned on.
		Playlist activityPlaylist = playlist;
		if (activityPlaylist != null) {
			activityPlaylist.setPlayOrder(order);
			if (order == PlayOrder.SHUFFLE) {
				activityPlaylist.shuffle();
			}
		}
		
		Playlist servicePlaylist = audioService != null 
				? audioService.getPlaylist() 
						: null;
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(order);
			if (order == PlayOrder.SHUFFLE) {
				// When the service's playlist has the activity's order, it is not shuffled
				// again here. With no activity list, the service's list is always shuffled.
				if (activityPlaylist != null) {
					if (!servicePlaylist.hasSameOrder(activityPlaylist)) {
						servicePlaylist.shuffle();
					}
				}
				else {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(order);
		
		// Stored as the enum name. getPlayOrder reads it back with valueOf, so renaming a
		// PlayOrder constant changes which stored values can be read.
		SharedPreferences prefs = getSharedPreferences("com.lannevik.SENKOM2.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		
		// Menu items pass null to change the mode without a toast. Only the indicator taps pass a
		// message.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Updates the repeat mode indicator
	 * 
	 * @param mode the repeat mode
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (mode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	
	/**
	 * Sets the repeat mode and displays the repeat mode change in a toast.
	 * 
	 * @param mode the repeat mode
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
    	// The mode is set on both the service and the activity's playlist, so the two agree
    	// whichever one is playing.
    	if (audioService != null) {
    		audioService.setRepeatMode(mode);
    	}
		Playlist playlist = this.playlist;
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getSharedPreferences("com.lannevik.SENKOM2.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum name and read back with valueOf in getRepeatMode.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}		
	}

	/**
	 * Updates the shuffle and repeat indicators from the saved modes
	 */
	void updateIndicators() {
		updateShuffleIndicator(getPlayOrder());
		updateRepeatIndicator(getRepeatMode());
	}

    /**
     * Updates the play and pause buttons
     * 
     * @param isPlaying true if the player is playing, false if not
     */
    void updatePlayPauseButtons(boolean isPlaying) {
    	// Pause is shown only while this activity's playlist is the one playing. While the service
    	// plays another list, Play stays visible.
    	boolean showPause = isPlaying && isPlayingPlaylist();
    	// The buttons are looked up lazily when not yet cached.
    	if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    	}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
    		pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    	}
    }

    /**
     * Gets whether the specified media has a cached file
     * 
     * @param url the media address
     * 
     * @return true if a cached file exists, false if not
     */
    boolean isCachedFile(String url) {
    	// Short-circuits, so getFilePath is only called with a non-empty URL and a bound
    	// cache service.
    	return audioCacheService != null 
    			&& url != null 
    			&& url.length() > 0 
    			&& new File(audioCacheService.getFilePath(url)).exists();
    }
    
    /**
     * Determines whether the site's html is different from the html
     * for a previous page that does not contain metadata
     * 
     * @param html the current html
     * 
     * @return true if the current html is different from the last bad html, false if not
     */
    boolean isDifferentFromLastHtml(String html) {
    	// A null argument counts as not different, so no fetch is started for it.
    	return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Hands the specified playlist to the audio service, keeping the
     * service's current track selected in it
     * 
     * @param newPlaylist the playlist to be used by the service
     */
    void syncServicePlaylist(Playlist newPlaylist) {
    	// Does nothing without a bound service or a new playlist. If the service has no playlist,
    	// newPlaylist is handed over unchanged.
    	if (audioService != null && newPlaylist != null) {
    		Playlist servicePlaylist = audioService.getPlaylist();
    		if (servicePlaylist != null) {
    			Playlist.logState();
    			// If the service's list already matches the activity's, no position is copied. If
    			// it differs and is not the same playlist as newPlaylist, the method returns and
    			// the service keeps its own list.
    			if (!servicePlaylist.isIdenticalTo(playlist)) {
    				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
    					return;
    				}
    				// The service list's index is trusted only while it still points at the item
    				// actually playing. Otherwise the playing item is searched for in newPlaylist.
    				int position = servicePlaylist.getCurrentIndex();
    				if (position == -1 
    						|| !AudioItem.isSameItem(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
    					AudioItem current = audioService.getCurrentItem();
    					if (current != null) {
    						position = newPlaylist.indexOfItem(current);
    						// When the item itself is not found, it is matched by URL instead.
    						if (position == -1) {
    							// must be a file
    							position = newPlaylist.indexOfUri(current.getUri());
    						}
    					}
    					else {
    						position = -1;
    					}
    				}
    				// A result of -1, or any out-of-range index, leaves newPlaylist's current
    				// track unchanged.
    				if (newPlaylist.isValidIndex(position)) {
    					newPlaylist.setCurrentIndex(position);
    				}
    			}
    			// The playback state is copied even when the positions already matched.
    			newPlaylist.setPlaybackState(audioService.getState());
    		}
    		audioService.setPlaylist(newPlaylist);
    		audioService.refreshPlaylist();
    	}
    }
    
	/**
	 * Receive result from subactivity
	 * 
	 * @param requestCode the request code sent to startActivityForResult() 
	 * indicating which activity is returning results
	 * @param resultCode indicates whether the result was successful or not
	 * @param data the result
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Notifies the lifecycle helper before going back
     */
	@Override
	public void onBackPressed() {
		// The helper is notified before super, because super.onBackPressed finishes the activity
		// by default.
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/**
     * Handles taps on the music control buttons
     * 
     * @param v the view that was tapped
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
        	int id = v.getId();
        	
        	if (id == R.id.play) {
        		// start the audio service if needed and play what was last playing
        		AudioService audioService = this.audioService;
        		if (audioService != null) {
        			// hand the playlist to the audio service
        			Playlist activityPlaylist = playlist;
        			// Every Play hands the activity's list to the service, even if the service was
        			// playing another one. With no playlist, null is handed over and index 0 is
        			// requested.
        			audioService.setPlaylist(activityPlaylist);
        			audioService.refreshPlaylist();
        			Intent intent = new Intent(audioService.getPlayAction(), 
    						null, this, audioService.getClass());
        			intent.putExtra("com.lannevik.SENKOM2.extra.TRACK_INDEX", 
        					activityPlaylist != null ? activityPlaylist.getCurrentIndex() : 0);
        			intent.putExtra("com.lannevik.SENKOM2.extra.PLAYER_TYPE", 0);
        			startService(intent);
        		}
        	}
        	else if (id == R.id.pause) {
        		AudioService audioService = this.audioService;
        		if (audioService != null) {
    				Intent intent = new Intent(audioService.getPauseAction(), 
    						null, this, audioService.getClass());
    				startService(intent);
        		}
        	}
        	else if (id == R.id.stop) {
        		AudioService audioService = this.audioService;
        		if (audioService != null) {
    				Intent intent = new Intent(audioService.getStopAction(), 
    						null, this, audioService.getClass());
    				startService(intent);
        		}
        	}
        	else if (id == R.id.prev) {
        		// Prev and Next go through the service only while it plays this list. Otherwise
        		// only the list's selection moves and the rows are redrawn; nothing starts
        		// playing.
        		if (isPlayingPlaylist()) {
            		Intent intent = new Intent(audioService.getPreviousAction(), 
							null, this, audioService.getClass());
    				startService(intent);
        		}
        		else if (playlist != null) {
        			playlist.moveToPrevious();
                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();        					
                    if (listAdapter != null) {
                    	listAdapter.notifyDataSetChanged();
                    }
        		}
        		else {
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();        			
        		}
        	}
        	else if (id == R.id.next) {
        		if (isPlayingPlaylist()) {
            		Intent intent = new Intent(audioService.getNextAction(), 
							null, this, audioService.getClass());
    				startService(intent);        			
        		}
        		else if (playlist != null) {
        			playlist.moveToNext(NextTrigger.MANUAL);
            		BaseAdapter listAdapter = (BaseAdapter) getListAdapter();        			
            		if (listAdapter != null) {
            			listAdapter.notifyDataSetChanged();
            		}
        		}
        		else {
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();        			
        		}
        	}
        	else if (id == R.id.indicator_shuffle_box) {
        		// Any order other than SEQUENTIAL counts as shuffle here and switches back to
        		// SEQUENTIAL.
        		if (getPlayOrder() == PlayOrder.SEQUENTIAL) {
        			setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        		}
        		else {
        			setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        		}
        	}
        	else if (id == R.id.indicator_repeat_box) {
        		RepeatMode mode = getRepeatMode();
        		
        		// Each tap cycles the mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
        		switch (mode) {
    			case OFF:
    				setRepeatMode(RepeatMode.ONE_TRACK, 
    						getString(R.string.repeating_current_song));
    				break;
    			case ONE_TRACK:
    				setRepeatMode(RepeatMode.ALL_TRACKS, 
    						getString(R.string.repeating_all_songs));
    				break;
    			case ALL_TRACKS:
    				setRepeatMode(RepeatMode.OFF, 
    						getString(R.string.repeat_is_off));
    				break;
    			default:
    				break;
        		}
        	}
        }
    }
    
	/**
	 * Handle an item in the context menu.
	 * 
	 * @param itemIn A menu item that was selected
	 * 
	 * @return true if the item was handled here; false if it wasn't.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem itemIn) {
		boolean result;
		
		// onCreateContextMenu uses the list row as the item id. listOffset turns that row into a
		// playlist index. An id of -1 is passed to super.
		int index = itemIn.getItemId();
		if (index != -1) {
			int position = listOffset + index;
			// Group ids pick the action and must match those in onCreateContextMenu: 1 ringtone, 2
			// notification, 3 alarm, 4 share, 6 track info.
			switch (itemIn.getGroupId()) {
			case 1:
				// Each flag is checked again here, so a disabled action does nothing even if its
				// item is selected.
				if (ringtoneEnabled) {
	                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled) {
	                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled) {
	                setAsSound(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (contextShareEnabled) {
					Intent intent = null;
					
					Playlist playlist = this.playlist;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
			   				String statusText = getNowPlayingText(item);
			   				if (statusText.length() == 0) {
			   					statusText = getString(R.string.listening_to, 
			   							ActivityUtils.getAppTitle(this, themeColor));
			   				}
			   				
				    		// create an intent to share the text
				    		intent = new Intent(Intent.ACTION_SEND);
				    		intent.setType("text/plain");
				    		intent.putExtra(Intent.EXTRA_TEXT, statusText);
						}
						else {
							Toast.makeText(this, 
									R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();							
						}
					}
					else {
						Toast.makeText(this, 
								R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
		    		if (intent != null) {
		    			startActivity(intent);
		    		}
				}
				break;
	        case 6:
        		if (playlist != null) {
			        AudioItem item = playlist.getItem(position);
			        
			        if (item != null) {
			        	// show the progress dialog, which starts loading the track info
			        	pendingTrackItem = item;
			        	// Dialog 3 is the progress dialog. onPrepareDialog(3) reads
			        	// pendingTrackItem to start loading, so the item must be set before
			        	// showDialog.
			        	showDialog(3);
			        }
        		}
				break;
			// Groups 11 and 12 differ only in the autoplay flag: 11 passes true and 12 passes
			// false. Live streams and non-cacheable items are skipped. Without a bound cache
			// service, a DOWNLOAD intent is sent instead.
			case 11:
		        if (playlist != null) {
		        	AudioItem item = playlist.getItem(position);
		        	if (item != null && item.isCacheable()) {
		        		if (!item.getSourceType().isLiveStream()) {
		        			if (audioCacheService != null) {
		        				audioCacheService.startDownload(item.getUri(), false, true);
		        			}
		        			else {
			        			Intent intent = new Intent("com.lannevik.SENKOM2.AudioCache.action.DOWNLOAD", 
			        					null, getApplicationContext(), AudioCacheService.class);
			        			intent.putExtra("com.lannevik.SENKOM2.extra.FROM_URI", item.getUri());
			        			intent.putExtra("com.lannevik.SENKOM2.extra.AUTOPLAY", true);
			        			startService(intent);
		        			}
		        		}
		        	}
		        }
				break;
			case 12:
		        if (playlist != null) {
		        	AudioItem item = playlist.getItem(position);
		        	if (item != null && item.isCacheable()) {
		        		if (!item.getSourceType().isLiveStream()) {
		        			if (audioCacheService != null) {
		        				audioCacheService.startDownload(item.getUri(), false, false);
		        			}
		        			else {
			        			Intent intent = new Intent("com.lannevik.SENKOM2.AudioCache.action.DOWNLOAD", 
			        					null, getApplicationContext(), AudioCacheService.class);
			        			intent.putExtra("com.lannevik.SENKOM2.extra.FROM_URI", item.getUri());
			        			intent.putExtra("com.lannevik.SENKOM2.extra.AUTOPLAY", false);
			        			startService(intent);
		        			}
		        		}
		        	}
		        }
				break;
			case 13:
		        if (playlist != null) {
		        	// Cancelling needs the bound cache service. Unlike download and delete, there
		        	// is no intent fallback.
		        	if (audioCacheService != null) {
			        	AudioItem item = playlist.getItem(position);
			        	if (item != null) {
			        		audioCacheService.cancelDownload(item.getUri());
			        	}
		        	}
		        }
				break;
			case 14:
				playTrackAt(position);
				break;
			case 15:
				playTrackAt(position);
				break;
			// Pause applies only when the chosen row is the current track of the list the service
			// is playing. Auto-resume is turned off before the pause is sent.
			case 16:
				// pause it if it is currently playing
				AudioService audioService = this.audioService;
				if (audioService != null) {
					Playlist activityPlaylist = playlist;
					
					if (activityPlaylist != null) {
		                if (activityPlaylist.isSamePlaylist(audioService.getPlaylist()) 
		                		&& activityPlaylist.isCurrentIndex(position)) {
			                audioService.refreshPlaylist();
			                audioService.setAutoResume(false);
		    				Intent intent = new Intent(audioService.getPauseAction(), 
		    						null, this, audioService.getClass());
		    				startService(intent);
		                }						
					}
				}					
				break;
			// Stop has the same rule as pause: it acts only on the current track of the list the
			// service is playing.
			case 17:
				// stop it if it is currently playing
				AudioService service = this.audioService;
				if (service != null) {
					Playlist activityPlaylist = playlist;
					
					if (activityPlaylist != null) {
		                if (activityPlaylist.isSamePlaylist(service.getPlaylist()) 
		                		&& activityPlaylist.isCurrentIndex(position)) {
			                service.refreshPlaylist();
			                service.setAutoResume(false);
		    				Intent intent = new Intent(service.getStopAction(), 
		    						null, this, service.getClass());
		    				startService(intent);
		                }						
					}
				}
				break;
			// For the playing track, the service seeks to 0 and the saved position is zeroed. For
			// any other track, only the saved position is zeroed, which needs the cache service.
			// Rows are redrawn only when something changed.
			case 18:
				boolean needUpdate = false;
				
				// reset the track's play position
				AudioService boundService = this.audioService;
				if (boundService != null) {
					Playlist activityPlaylist = playlist;
					
					if (activityPlaylist != null) {
		                if (activityPlaylist.isSamePlaylist(boundService.getPlaylist()) 
		                		&& activityPlaylist.isCurrentIndex(position)) {
			                boundService.refreshPlaylist();
			                boundService.setAutoResume(false);
			                boundService.seekTo(0);
			                if (audioCacheService != null) {
			                	audioCacheService.setProgress(activityPlaylist.getItemKey(position), 0);
			                }
			                needUpdate = true;
		                }
		                else {
			                if (audioCacheService != null) {
			                	audioCacheService.setProgress(activityPlaylist.getItemKey(position), 0);
			                	needUpdate = true;
			                }
		                }						
					}
				}					
				if (needUpdate) {
                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                    if (listAdapter != null) {
                    	listAdapter.notifyDataSetChanged();
                    }					
				}
				break;
			case 19:
	        	// The cached file is deleted through the bound cache service, or through a DELETE
	        	// intent when it is not bound.
	        	AudioItem mediaItem = null;
	        	
	        	if (playlist != null) {
		        	mediaItem = playlist.getItem(position);
		        	if (mediaItem != null) {
			        	String contentUri = mediaItem.getUri();
			        	
			        	if (audioCacheService != null) {
				        	audioCacheService.deleteCachedFile(contentUri);
			        	}
			        	else {
				    		// ask the audio cache service to delete the cached file
				    		Intent intent = new Intent("com.lannevik.SENKOM2.AudioCache.action.DELETE", null, 
				    				getApplicationContext(), AudioCacheService.class);
				    		intent.putExtra("com.lannevik.SENKOM2.extra.FROM_URI", contentUri);
				    		startService(intent);
			        	}
		        	}
	        	}
			    break;
			default:
				// Unknown groups return super's result directly and skip setting result to true.
				return super.onContextItemSelected(itemIn);
			}
			result = true;
		}
		else {
			result = super.onContextItemSelected(itemIn);
		}
		
		return result;
	}

    /**
     * Called when the activity is starting.
     *
     * @param savedInstanceState Bundle of saved instance data
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

		boolean trackInfoShowing = false;

		// An inflated id of View.NO_ID keeps the layout's own root id, so the ids inside
		// music_controls are found by the lookups below.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    	if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
			else {
				TextView statusLabelText = (TextView) 
						inflatedView.findViewById(R.id.track_title);
				if (statusLabelText != null) {
					// If parseColor rejects the value, the layout's own text color stays.
					try {
						statusLabelText.setTextColor(Color.parseColor("#3867ff"));
					}
					catch (IllegalArgumentException e) {
						// ignore the invalid color
					}
				}
    		}
		}

		// These lookups must come after stub.inflate(), because the music control buttons only
		// exist once the controls layout is inflated.
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
    
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
    
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
    
		View view = findViewById(R.id.indicator_shuffle_box);
		if (view != null) {
			view.setOnClickListener(this);
		}
    
		view = findViewById(R.id.indicator_repeat_box);
		if (view != null) {
			view.setOnClickListener(this);
		}
       
		// if no theme color has been set
		if (themeColor == -1) {
	        // get the project's theme color
	        themeColor = ActivityUtils.getThemeIndex(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActivityUtils.configureActionBar(actionBar, false, 
					homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid")); 
    		ActivityUtils.applyTheme(this, actionBar, themeColor);
		}
        
		ListView listView = getListView();
		// Long presses on list rows build the menu in onCreateContextMenu.
		registerForContextMenu(listView);
		
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), 
            		R.drawable.audio51674_background_image);
        }
        
        View background_frosting = findViewById(R.id.background_frosting);
        if (background_frosting != null) {
           background_frosting.setBackgroundColor(0x7F333333); 
        }

        // if we are restoring from a previously saved state
        if (savedInstanceState != null) {
        	// Either flag means the track info flow was in progress: the dialog was visible, or a
        	// fetch was still pending.
        	trackInfoShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	// get the previous bad site page link
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            
            // get the media item for the pending track that needs info
        	pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	
        	// A pending fetch counts as showing, which later makes the playlist load with a
        	// maximum age of 0.
        	if (!trackInfoShowing && pendingTrackItem != null) {
        		trackInfoShowing = true;
        	}
			// restore any loaded track metadata to be shown in the metadata view
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
        	statusText = savedInstanceState.getString("StatusText");
        	
        	// The title is restored only when one was saved. A null leaves the view as laid out.
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}
        	
        	progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		// Reset on every create, so updatePlaylistView does not start track 0 unless something
		// sets the flag again.
		selectionPending = false;

		// if the playlist manager is not loading the playlist
		if (!Audio51674_PlaylistManager.isLoading(this)) {
			// When the manager is idle, the list is either loaded or built. An expandable playlist
			// loads its saved JSON copy, and is expanded if that load fails. Any other playlist is
			// built directly from the resource arrays. One day is 24 × 60 × 60 × 1000 = 86400000
			// ms.
			playlistExpandable = Playlist.isExpandable(this, 
		    		R.array.Audio51674_track_types, 
		       		R.array.Audio51674_track_files);

			if (playlistExpandable) {
        		// enable the refresh action
	        	needRefreshAction = true;	        	

    			// use a one-day maximum age unless track info is showing
    			long expirationInterval = trackInfoShowing ? 0 : 86400000L; 

    			// try to load a saved version of the playlist
    			loadPlaylist(expirationInterval);
			}
			else {
				// create and display the playlist
				playlist = new PlaylistExpander(this)
					.setAssetName("Audio51674/playlist_388441_341420_51674")
					.setTrackArrays(this, 
							R.array.Audio51674_track_files,
							R.array.Audio51674_track_titles,
							R.array.Audio51674_track_descriptions,
							R.array.Audio51674_track_types)
					.setSource(PlaylistSource.AUTOMATIC)
					.setPlayOrder(getPlayOrder())
					.setRepeatMode(getRepeatMode())
					.setOwnerClass(getClass().getName())
					.build();
				
				// The list is built synchronously, so it can be shown right away.
				updatePlaylistView(listView);
			}
		}
		else {
			// The manager is already busy. On a fresh start the refresh flag is worked out again;
			// a restored state already carries it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
		        		R.array.Audio51674_track_types, 
		        		R.array.Audio51674_track_files);
				needRefreshAction = playlistExpandable;
			}
			// if the playlist needs to expand some of its entries		    	
			if (Audio51674_PlaylistManager.isExpanding(this)) {
	    		// The refresh item may not exist yet. In that case showExpandingProgress sets
	    		// progressPending, and onCreateOptionsMenu shows the spinner later.
	    		showExpandingProgress();
			}
		}

		// The hardware volume keys control music volume while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	ActivityLifecycleHelper.onCreate(this, 
    			(LinearLayout) findViewById(R.id.contentLayout));

    	// bootstrap the API
    	ActivityBootstrap.init(this);
    	
        // get the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded only when a display is returned; otherwise it stays -1.
        if (display != null) {
        	displayRotation = display.getRotation();
        }
    }
        
    /**
     * Called when the context menu is being built.
     * 
     * @param menu
     * @param view
     * @param menuInfo
     */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		
        // The cast assumes the menu comes from the list view registered in onCreate.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The playlist index is the row plus listOffset. The items added below keep the raw row as
        // their id, and onContextItemSelected adds the offset again.
        int position = info.position + listOffset;
        Playlist playlist = this.playlist;
        if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				
				// Track info is offered only for a real item. The sound and share entries are
				// still added when the item is null.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
            // The ringtone entry is hidden on devices without a phone radio. setAsSound checks
            // this again.
            if (ringtoneEnabled 
            		&& (isCellularDevice())) {
        		menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
			if (notificationEnabled) {
        		menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
	            menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (contextShareEnabled) {
	            menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
    }

	/**
	 * Called when creating a dialog. 
	 * 
	 * @param id the identifier for a dialog
	 * 
	 * @return the created dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		
		switch (id) {
		case 0:
			result = AboutDialogBuilder.createAboutDialog(this);
			break;
		// Android creates each dialog id once and reuses it. The content is filled in by
		// onPrepareDialog each time it is shown. trackInfoView is kept for that and for
		// onSaveInstanceState.
		case 2:
			trackInfoView = 
					LayoutInflater
			   			.from(this)
			   			.inflate(R.layout.audio_track_info, null);
			
			result = new AlertDialog.Builder(this)
			   			.setTitle(R.string.track_info_dialog_title)
			   			.setView(trackInfoView)
			   			.setPositiveButton(android.R.string.ok, 
			   					new LegacyDialogClickListener(this))
			   			.setOnCancelListener(new LegacyDismissCancelListener(this))
			   			.create();						
			break;
    	// An indeterminate spinner. The load itself starts in onPrepareDialog(3), and cancelling
    	// goes to LegacyCancelTaskListener.
    	case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new LegacyCancelTaskListener(this));
				
				result = dialog;
			}
			break;
		default:
			{
				result = super.onCreateDialog(id);
			}
			break;
		}
		
		return result;
	}
	
	/**
     * Called to create the Options menu in the action bar
     * 
     * @param menu the menu to fill with entries 
     * 
     * @return true to show the menu
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// create instance of menu inflater
		MenuInflater inflater = getSupportMenuInflater();
		
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            // get the share menu item
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
            	// get the share action provider associated with the item
            	ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
            	if (provider != null) {
            		// This intent is built once, when the menu is created, from the state at that
            		// time. The share item in onOptionsItemSelected builds a fresh one.
            		provider.setShareHistoryFileName("share_history.xml");
            		// set the sharing intent
            		provider.setShareIntent(createShareIntent());
            	}
            }
        }
        else {
        	menu.removeItem(R.id.share);
        }

		// The default menu is inflated after the audio menu, so its items come after the share
		// item.
		inflater.inflate(R.menu.default_options_menu, menu);
		// Without a refresh action, the item is removed and refreshMenuItem is set to null.
		// Progress calls then fall back to progressPending.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Shows a spinner that was requested before the menu existed.
			if (progressPending) {
		        showExpandingProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called when the activity is being destroyed
	 */
	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(this);

		super.onDestroy();
		
        // The running info task is cancelled with interruption allowed, then dropped.
        if (trackInfoTask != null) 
        {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }

        pendingTrackItem = null;
	        
        // Only the reference is dropped here; unbinding already happened in onStop.
        this.audioService = null;
        
        // get rid of the background
        if (backgroundImage != null) {
            // Both drawables are cleared so the view no longer holds the background image.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
	}

	@Override
	protected void onListItemClick(ListView listView, View itemView, int position, long id) {
		// The row is turned into a playlist index. A negative result is not played.
		int adjustedPosition = listOffset + position;
		if (adjustedPosition >= 0) {
			playTrackAt(adjustedPosition);
		}
		
		super.onListItemClick(listView, itemView, position, id);
	}

	/**
	 * Called when the user picks a new item from the ActionBar.
	 * 
	 * @param item the item picked by the user
	 * 
	 * @return true if handled, false if not
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		int itemId = item.getItemId();
		// Stop counts as handled even when there is no service.
		if (itemId == R.id.stop) {
    		if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), 
						null, this, audioService.getClass());
				startService(intent);
    		}
			handled = true;
		}
        else if (itemId == R.id.refresh) {
        	// The scroll position is saved before expanding, so updatePlaylistView reopens the
        	// rebuilt list at the same row.
        	savePlaylistPosition();
        	expandPlaylist();
        	handled = true;
        }
        else if (itemId == R.id.share) {
            Intent shareIntent = createShareIntent();

            startActivity(shareIntent);
        	handled = true;
        }
        else if (itemId == R.id.shuffle_mode_on) {
       		// The shuffle items leave handled false, so ActivityUtils.handleOptionsItem and super
       		// also receive them.
       		setShuffleMode(PlayOrder.SHUFFLE, null);
        }
        else if (itemId == R.id.shuffle_mode_off) {
       		setShuffleMode(PlayOrder.SEQUENTIAL, null);
        }
        else if (itemId == R.id.repeat_mode_off) {
        	// Repeat items count as handled only when a playlist exists. Otherwise they fall
        	// through like the shuffle items.
        	if (playlist != null) {
        		setRepeatMode(RepeatMode.OFF, null);
            	handled = true;
        	}
        }
        else if (itemId == R.id.repeat_mode_single) {
        	if (playlist != null) {
        		setRepeatMode(RepeatMode.ONE_TRACK, null);
            	handled = true;
        	}
        }
        else if (itemId == R.id.repeat_mode_all) {
        	if (playlist != null) {
        		setRepeatMode(RepeatMode.ALL_TRACKS, null);
            	handled = true;
        	}
        }
        else if (itemId == R.id.goto_current_track) {
        	if (playlist != null) {
        		AudioService audioService = this.audioService;
        		// The playing row is selected while the service plays this list; otherwise the
        		// toast tells there is no current track.
        		if (audioService != null && isPlayingPlaylist() && playlist.getCurrentIndex() != -1) {
        			getListView().setSelection(playlist.getCurrentIndex() - listOffset);
        			return true;
        		}
        	}
        	
			Toast.makeText(this, 
					R.string.no_current_track, 
					Toast.LENGTH_LONG).show();
        	
        	handled = true;
        }
        
        // Anything not handled here goes to the shared handler, and then to super.
        if (!handled) {
        	handled = ActivityUtils.handleOptionsItem(this, item);
        }
        
        return handled || super.onOptionsItemSelected(item);		
	}

    /**
     * Called when the activity is no longer visible to the user, because another activity has
     * been resumed and is covering this one. It is followed by onStop() if this activity is to
     * be completely hidden, or onResume() if it is to be returned to.
     */
    @Override
    protected void onPause() {
    	ActivityLifecycleHelper.onPause(this);

        super.onPause();
        
        // The list position and player state are saved on every pause, so updatePlaylistView can
        // restore the scroll.
        savePlaylistPosition();
        
        // Reset on each pause. Only a retain during the following configuration change sets it
        // again.
        configurationRetained = false;
    }

    /**
     * Called prior to onShow() to update the dialog sent in the parameter based on the
     * current app state.
     *
     * @param id The dialog ID passed into onShow()
     * @param dialog The dialog to update
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // if the dialog to be updated is the track information dialog
        if (id == 2) {
        	// Fields are filled only while showingTrackInfo is set and the dialog view exists.
        	// Otherwise the dialog keeps its previous contents.
        	if (showingTrackInfo 
        			&& trackInfoView != null) {
            	// set the track title
        		TextView titleText = (TextView) 
        				trackInfoView.findViewById(R.id.title_text);
        		if (titleText != null) {
        			// An empty title shows the track_has_no_title text instead of a blank line.
        			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
        				titleText.setText(trackInfoTitle);
        			}
        			else {
	            		String text = getString(R.string.track_has_no_title);
	                	titleText.setText(text);
        			}
        		}

        		// enable/disable the artist views
	        	View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	        	View artistLine = trackInfoView.findViewById(R.id.artist_line);
	        	TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
	        	// Each field's heading, divider line and text are shown together or hidden
	        	// together; the blocks below follow the same rule.
	        	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	        		if (artistHeading != null) {
	        			artistHeading.setVisibility(View.VISIBLE);
	        		}
	        		if (artistLine != null) {
	        			artistLine.setVisibility(View.VISIBLE);
	        		}
		        	if (artistText != null) {
		        		artistText.setText(trackInfoArtist);
		        		artistText.setVisibility(View.VISIBLE);
		        	}
	        	}
	        	else {
	        		if (artistHeading != null) {
	        			artistHeading.setVisibility(View.GONE);
	        		}
	        		if (artistLine != null) {
	        			artistLine.setVisibility(View.GONE);
	        		}
		        	if (artistText != null) {
		        		artistText.setVisibility(View.GONE);
		        	}
	        	}

	        	// enable/disable the album views
	        	View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	        	View albumLine = trackInfoView.findViewById(R.id.album_line);
	        	TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
	        	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	        		if (albumHeading != null) {
	        			albumHeading.setVisibility(View.VISIBLE);
	        		}
	        		if (albumLine != null) {
	        			albumLine.setVisibility(View.VISIBLE);
	        		}
		        	if (albumText != null) {
		        		albumText.setText(trackInfoAlbum);
		        		albumText.setVisibility(View.VISIBLE);
		        	}
	        	}
	        	else {
	        		if (albumHeading != null) {
	        			albumHeading.setVisibility(View.GONE);
	        		}
	        		if (albumLine != null) {
	        			albumLine.setVisibility(View.GONE);
	        		}
		        	if (albumText != null) {
		        		albumText.setVisibility(View.GONE);
		        	}
	        	}

	        	// enable/disable the year views
	        	View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	        	View yearLine = trackInfoView.findViewById(R.id.year_line);
	        	TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
	        	if (trackInfoYear != null && trackInfoYear.length() > 0) {
	        		if (yearHeading != null) {
	        			yearHeading.setVisibility(View.VISIBLE);
	        		}
	        		if (yearLine != null) {
	        			yearLine.setVisibility(View.VISIBLE);
	        		}
		        	if (yearText != null) {
		        		yearText.setText(trackInfoYear);
		        		yearText.setVisibility(View.VISIBLE);
		        	}
	        	}
	        	else {
	        		if (yearHeading != null) {
	        			yearHeading.setVisibility(View.GONE);
	        		}
	        		if (yearLine != null) {
	        			yearLine.setVisibility(View.GONE);
	        		}
		        	if (yearText != null) {
		        		yearText.setVisibility(View.GONE);
		        	}
	        	}

	        	// enable/disable the shoutcast views
	        	View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	        	View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	        	TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	        	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	        		if (shoutcastHeading != null) {
	        			shoutcastHeading.setVisibility(View.VISIBLE);
	        		}
	        		if (shoutcastLine != null) {
	        			shoutcastLine.setVisibility(View.VISIBLE);
	        		}
		        	if (shoutcastText != null) {
		        		shoutcastText.setText(trackInfoShoutcast);
		        		shoutcastText.setVisibility(View.VISIBLE);
		        	}
	        	}
	        	else {
	        		if (shoutcastHeading != null) {
	        			shoutcastHeading.setVisibility(View.GONE);
	        		}
	        		if (shoutcastLine != null) {
	        			shoutcastLine.setVisibility(View.GONE);
	        		}
		        	if (shoutcastText != null) {
		        		shoutcastText.setVisibility(View.GONE);
		        	}
	        	}

	        	// enable/disable the description views
	        	View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	        	View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	        	TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
	        	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	        		if (descriptionHeading != null) {
	        			descriptionHeading.setVisibility(View.VISIBLE);
	        		}
	        		if (descriptionLine != null) {
	        			descriptionLine.setVisibility(View.VISIBLE);
	        		}
		        	if (descriptionText != null) {
		        		descriptionText.setText(trackInfoDescription);
		        		descriptionText.setVisibility(View.VISIBLE);
		        		// scroll the view to previous position when it is laid out
		        		final ScrollView scrollView = (ScrollView) 
		        				trackInfoView.findViewById(R.id.scrollview);
		        		if (scrollView != null) {
		        			scrollView.post(new LegacyScrollToPositionRunnable(this, scrollView));
		        		}
		        	}
	        	}
	        	else {
	        		if (descriptionHeading != null) {
	        			descriptionHeading.setVisibility(View.GONE);
	        		}
	        		if (descriptionLine != null) {
	        			descriptionLine.setVisibility(View.GONE);
	        		}
		        	if (descriptionText != null) {
		        		descriptionText.setVisibility(View.GONE);
	        		}
	        	}
        	}
        }
        else if (id == 3) {
        	// Dialog 3 starts loading info for pendingTrackItem. Live streams use
        	// TrackInfoFetcher; other items use an asset loader or a URL loader. The task is
        	// stored so onDestroy can cancel it.
        	AudioItem item = pendingTrackItem;
        	
			if (item != null) {
				// if the track is a shoutcast stream
				if (item.getSourceType().isLiveStream()) {
		        	// if the item's site's page has not been tried before
			   		if (isDifferentFromLastHtml(item.getUri())) {
			   			// keep track of the media item
			    		pendingTrackItem = item;
			    		
			    		// metadata callback
			    		LegacyAudioErrorListener shoutcastCallback = new LegacyAudioErrorListener(this, item);
			    		
			    		// create the metadata fetcher
			    		TrackInfoFetcher fetcher = new TrackInfoFetcher(shoutcastCallback);
			    		
			    		// save it to allow it to be stopped later
			    		trackInfoTask = fetcher;
			    		
			    		// send the command to fetch its track information
			    		fetcher.execute(item.getUri());
			   		}
			   		else {
			   			// don't have any metadata, but present a message that it could not be loaded
			   			postMetadata(item, ResultCallback.empty());
			   		}						
				}
				else {
		    		// keep track of the media item
		    		pendingTrackItem = item;
		    		
		    		// metadata callback
		    		LegacyTrackInfoCallback mediaCallback = new LegacyTrackInfoCallback(this, item);

		    		// The asset path gets the playlist folder as a prefix when one is set. For
		    		// example, folder "f" and URL "a.mp3" give "f/a.mp3".
		    		if (item.isAsset()) {
		    			// create metadata loader
	    				AssetInfoLoader loader = new AssetInfoLoader(mediaCallback);
	    				trackInfoTask = loader;
	    				
	    				// try to load its metadata
	    				try {
	    					String assetPath = item.getUri();
	    					
	    					// After a screen turn the playlist may still be loading: with no folder
	    					// the open fails and the catch shows the title and description only.
	    					String assetFolder = playlist != null ? playlist.getFolder() : null;
	    					if (assetFolder != null 
	    							&& !"".equals(assetFolder)) {
	    						assetPath = assetFolder 
	    								+ '/' 
	    								+ assetPath;
	    					}
	    					// openFd throws IOException for a missing asset, or one stored
	    					// compressed. The catch clears the pending state and reports the item
	    					// error.
	    					AssetFileDescriptor assetDescriptor = getAssets().openFd(assetPath); 

	        				// send the command to load its metadata
	        				loader.execute(assetDescriptor);	        						
	    				}
	    				catch (IOException e) {
	    					// Could not load metadata for the asset.
	    					e.printStackTrace();
	    					
	    					// unbind the task
    		    			trackInfoTask = null;
    		        		// Cleared the same way postMetadata clears it, so a new request can
    		        		// start and GettingTrackInfo is no longer saved.
    		        		pendingTrackItem = null;
    		    			if (uiHandler != null) {
    		    				uiHandler.post(new LegacyTrackLoadRunnable(this, item));
    		    			}
	    				}
	    			}
		    		else {
		    			// create metadata loader
		    			UrlInfoLoader loader = new UrlInfoLoader(mediaCallback);
		    			
		    			// save it to allow it to be stopped later
		    			trackInfoTask = loader;
		    			
		    			// send the command to load its metadata
		    			loader.execute(item.getUri());	    				
		    		}
				}
			}
			else {
		    	// With no pending item, the missing item is reported on the UI thread instead of
		    	// loading anything.
		    	if (uiHandler != null) {
		    		uiHandler.post(new LegacyTrackInfoErrorRunnable(this));
		    	}
			}
        }
    }
    
    /**
     * Called prior to onShow() to update the menu based on the
     * current app state.
     * 
     * @param menu the menu to update
     * 
     * @return true to display the menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
        	SubMenu submenu = shuffleMenuItem.getSubMenu();
        	if (submenu != null) {
        		// The check marks follow the saved preferences, not the playlist objects.
        		MenuItem checkedItem = submenu.findItem(getPlayOrder() == PlayOrder.SEQUENTIAL
    					? R.id.shuffle_mode_off
    					: R.id.shuffle_mode_on);
        		if (checkedItem != null) {
        			checkedItem.setChecked(true);
        		}        		
        	}
        }
        
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
        	SubMenu submenu = repeatMenuItem.getSubMenu();
        	if (submenu != null) {
        		RepeatMode mode = getRepeatMode();
        		// Unknown modes fall back to the "off" item.
        		int id = R.id.repeat_mode_off;
        		
        		switch (mode) {
        		case OFF:
        			id = R.id.repeat_mode_off;
        			break;
        		case ONE_TRACK:
        			id = R.id.repeat_mode_single;
        			break;
        		case ALL_TRACKS:
        			id = R.id.repeat_mode_all;
        			break;
        		default:
        			id = R.id.repeat_mode_off;
        		}
        		
        		MenuItem checkedItem = submenu.findItem(id);
        		if (checkedItem != null) {
        			checkedItem.setChecked(true);
        		}        		
        	}
        }
    	
		return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called after onStart() when the activity is being re-started from a previously
     * stopped state.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
	        
	    // Only expandable playlists are reloaded. An EXPANDED status expands again, SAVED loads
	    // the saved copy with the one-day limit, and any other status leaves the list as it is.
	    if (playlistExpandable) {
	    	// try to reload the playlist if needed
	    	ActivityLifecycleHelper.onRestart();
			PlaylistStatus status = Audio51674_PlaylistManager.readStatus(this); 
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
	    }
    }

    /**
     * Restores the list's scroll state saved before the activity was recreated.
     *
     * @param savedInstanceState the saved state
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	// Kept until onResume, where the list view applies it.
    	listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Called when the activity will start interacting with the user. At this
     * point, the activity is at the top of the activity stack, with user input
     * going to the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			// Cleared after use, so a later resume does not jump back to this scroll position.
			listState = null;
		}
        
        ActivityLifecycleHelper.onResume(this);
    }

    /**
     * Marks the configuration as retained.
     * 
     * @return the non-configuration instance
     */
    @Override
	public Object onRetainNonConfigurationInstance() {
		configurationRetained = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
     * Save the Activity state.
     *
     * @param outState the Bundle to receive saved state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Also kept in listState, the field that onResume applies.
        listState = getListView().onSaveInstanceState();
        // keep the list's scroll state
        outState.putParcelable("listState", listState);
        
		// Saved only while an info load is pending. On restore, its presence reopens the info flow
		// in onCreate.
		if (pendingTrackItem != null) {
			// save the track that is currently getting its info
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		// save the previous bad link
		outState.putString("LastBad7Html", lastBadHtml);
        
		// keep track whether the track info is being shown
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is read only while the dialog view exists. Otherwise
		// TrackInfoScrollY is not written, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null) {
    			// save the dialog's current scroll position
    			trackInfoScrollY = scrollView.getScrollY();
    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
		}

		// keep any track's metadata to be shown again later
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		// These three flags bring back the refresh action, its spinner and the expandable state
		// after recreation.
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
    	outState.putString("StatusText", statusText);
    }
    
    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    protected void onStart() {
        super.onStart();

    	ActivityLifecycleHelper.onStart(this);

        ActivityUtils.applyActionBarTheme(getSupportActionBar(), 
				themeColor);

		// get the source of the media items
		playbackSource = PodcastPreferences.getSourceType(this);
        
        // bindRequested prevents a second bind while the first is still connecting. onStop resets
        // both flags after unbinding, so the next start binds again.
        if (!serviceBound && !bindRequested) {
        	bindRequested = true;
        	Intent serviceIntent = new Intent("com.lannevik.SENKOM2.audio.action.START", 
    				null, this, AudioService.class);
        	serviceIntent.putExtra("com.lannevik.SENKOM2.extra.PLAYER_TYPE", 0);
        	bindService(serviceIntent, 
        			serviceConnection, BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        
        // if we are not watching for the audio service
        if (audioServiceReceiver == null) {
        	// prepare the intent filter
        	IntentFilter filter = new IntentFilter("com.lannevik.SENKOM2.broadcast.STATE_CHANGED");
        	// AudioServiceReceiver tests these same actions; an action added here needs a branch
        	// there. Receivers are registered only while the field is null, and onStop unregisters
        	// them and clears the fields.
        	filter.addAction("com.lannevik.SENKOM2.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.lannevik.SENKOM2.broadcast.POSITION_CHANGED");
        	filter.addAction("com.lannevik.SENKOM2.broadcast.TRACK_CHANGED");
        	filter.addAction("com.lannevik.SENKOM2.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // create receiver
        	audioServiceReceiver = new Audio51674$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
            	// start listening for audio service state changes
            	registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        // if we are not receiving ringtone set broadcasts
        if (setRingtoneReceiver == null) {
        	// prepare the intent filter
        	IntentFilter filter = new IntentFilter("com.lannevik.SENKOM2.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("com.lannevik.SENKOM2.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // create receiver
        	setRingtoneReceiver = new Audio51674$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
            	// start listening for ringtone service broadcasts
            	registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        // if we are not listening for playlist events
        if (playlistManagerReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.lannevik.SENKOM2.Audio51674.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.lannevik.SENKOM2.Audio51674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.lannevik.SENKOM2.Audio51674.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.lannevik.SENKOM2.Audio51674.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.lannevik.SENKOM2.Audio51674.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio51674$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
            	// start listening for playlist events
            	registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // update the seekbar UI
        updateSeekBar();
    }

    /**
     * Called when the activity is no longer visible to the user, because another activity has
     * been resumed and is covering this one. It will be followed by either onRestart() or
     * onDestroy(), depending on whether this activity is again coming to the foreground or
     * is being destroyed.
     *
     * Note that this method may never be called if the system kills this activity without
     * additional warning.
     */
    @Override
    protected void onStop() {
        super.onStop();

	    // if the playlist is expandable and is not already being saved
	    if (playlistExpandable 
	    		&& !Audio51674_PlaylistManager.isSaving(this)) {
	    	// save the current playlist
	    	savePlaylist();
	    }

	    // stop the metadata task
	    if (metadataTask != null) {
	    	// The metadata task is cancelled with interruption allowed and dropped on every stop.
	    	metadataTask.cancel(true);
	    	metadataTask = null;
	    }
        
	    // free up resources if we are completely hidden to the user
	    if (serviceBound || bindRequested) 
	    {
			// Unbinds when bound or still pending, and resets bindRequested too, so onStart can
			// bind again.
			unbindService(serviceConnection);
			serviceBound = false;
	        bindRequested = false;        	
	    }
	    unbindService(cacheServiceConnection);
	    audioCacheService = null;
        
        // clean up the receiver since it should not be receiving now
        if (audioServiceReceiver != null) {
        	unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        
        // clean up the receiver since it should not be receiving now
        if (setRingtoneReceiver != null) {
        	unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        // clean up the receiver since it should not be receiving now
        if (playlistManagerReceiver != null) {
        	unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }
        
        // no references
        trackTitleView = null;
        // Dropped so the setters and updateSeekBar look the views up again after a restart.
        seekBar = null;
        
        // Also clears progressPending, so a spinner request does not outlive the stop.
        hideProgress();
        
    	ActivityLifecycleHelper.onStop(this);
    }
    
	/**
     * Called when the user is about to be pushed to the background.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Starts playing the track in the playlist at the specified position
     * 
     * @param position the playlist index
     */
    void playTrackAt(int position) {
    	Playlist activityPlaylist = playlist;
    	
    	if (activityPlaylist != null) {
    		// The list's current track is set even when no service exists, so the selection is
    		// kept for later.
    		activityPlaylist.setCurrentIndex(position);
    	}
    	
    	// Playback starts only when the adapter has an item at this position and a service exists.
    	if (getListAdapter().getItem(position) != null 
    			&& audioService != null) {
    		AudioService audioService = this.audioService;
    		// confirm the playlist that will be played
    		audioService.setPlaylist(activityPlaylist);
			audioService.refreshPlaylist();
			// Auto-resume is turned off before an explicit play.
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), 
					null, this, audioService.getClass());
			intent.putExtra("com.lannevik.SENKOM2.extra.TRACK_INDEX", position);
			
			startService(intent);
			
			// Dropping the cached title view makes updateSeekBar set the title for the new track.
			trackTitleView = null;
        	
        	// If the service is not bound yet, it is bound with the same play intent; otherwise
        	// the seekbar is refreshed now.
        	if (!serviceBound) {
            	bindRequested = true;
            	bindService(intent, 
            			serviceConnection, BIND_AUTO_CREATE);
        	}
        	else {
	    		updateSeekBar();
        	}
    	}
    }
    
    /**
     * Shows a toast with the specified message
     * 
     * @param message the message to be shown
     */
    private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created and reused; each new message replaces its text before it is
			// shown.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}	
		}    	
    }

    /**
     * Gets the display name of a ringtone type
     * 
     * @param type the ringtone type
     * 
     * @return the type's display name
     */
    private String getRingtoneTypeName(int type) {
    	String typeName;
    	switch (type) {
    	case RingtoneManager.TYPE_RINGTONE:
    		typeName = getString(R.string.ringtone);
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION:
    		typeName = getString(R.string.notification_sound);
    		break;
    	case RingtoneManager.TYPE_ALARM:
    		typeName = getString(R.string.alarm_sound);
    		break;
    	default:
    		// Only the three RingtoneManager types are accepted; any other value throws.
    		throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	return typeName;
    }

    /**
     * Gets whether the host device is a cellular phone
     * 
     * @return true if the host device is a cellular phone, false if not
     */
    private boolean isCellularDevice() {
    	TelephonyManager telephonyManager = (TelephonyManager) 
				getSystemService(Context.TELEPHONY_SERVICE);
    	// Without a TelephonyManager the device counts as a phone. Only PHONE_TYPE_NONE counts as
    	// non-cellular.
    	return telephonyManager == null 
    			|| telephonyManager.getPhoneType() 
    			!= TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Creates the appropriate intent to be shared by the action item
     * 
     * @return the intent containing the info to be shared on 
     * social networks
     */
	private Intent createShareIntent() {
		String status = "";
		
		AudioService audioService = this.audioService;
		// Prefers the service's now-playing text, but skips the no_track text. The item's URL is
		// added when the item shows it.
		if (audioService != null && audioService.hasCurrentTrack()) {
			String statusText = audioService.getNowPlayingText();
			if (statusText != null 
					&& statusText.length() > 0
					&& !statusText.equals(getString(R.string.no_track))) {
				statusText = getString(R.string.listening_to, statusText);
				status = statusText;
			}
			AudioItem mediaItem = audioService.getCurrentItem();
			if (mediaItem != null 
					&& mediaItem.isUriShared()) {
				if (status.length() > 0) {
					status += " ";
				}
				status += mediaItem.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			// describe the currently selected item in the playlist
			status = getNowPlayingText(playlist.getCurrentItem());
		}
		
		// When nothing else is known, the text falls back to listening_to with the app name.
		if (status.length() == 0) {
			String appName = ActivityUtils.getAppTitle(this, themeColor);
			status = getString(R.string.listening_to, appName);
		}
		
		// create an intent to share the text
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, status);
		
		return intent;
	}
    
    /**
     * Shows an indeterminate progress indicator on the action bar.
     */
    private void showExpandingProgress() {    	
    	// Before the menu exists, the request is stored in progressPending, and
    	// onCreateOptionsMenu applies it.
    	if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		progressPending = false;
    	}
    	else {
    		progressPending = true;
    	}
    }
    
    /**
     * Gets rid of the indeterminate progress indicator on the action bar.
     */
    final void hideProgress() {
    	if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(null);
    	}
    	// Cleared even without a menu item, so a pending spinner request is cancelled.
    	progressPending = false;
    }

    /**
     * Stops blinking the current time and makes it visible
     */
    void showTimeCurrent() {
    	if (timeBlinker != null && timeCurrent != null) {
    		timeBlinker.stop();
    		timeCurrent.setVisibility(View.VISIBLE);
    	}
    }

    /**
     * Starts blinking the current time
     */
    void startTimeBlink() {
    	if (timeBlinker != null) {
    		timeBlinker.start();
    	}
    }

    /**
     * Moves the seekbar and the current time back to the start
     */
    void resetSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar) findViewById(R.id.seekbar);
    	}
    	if (seekBar != null) {
    		seekBar.setProgress(0);
    	}
    	setTimeCurrent("0:00");
    }
    
    /**
     * Updates the seekbar based on the specified service state
     */
    final void updateSeekBar() {
		// lookup the seekbar
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	// if the seekbar was found
    	if (seekBar != null) {
    		// if the service is running and playing the current playlist
    		if (audioService != null 
    				&& isPlayingPlaylist()) {
    			// Enabled only while the service plays this activity's list. Otherwise the bar is
    			// disabled and its values are left as they are.
    			seekBar.setEnabled(true);
    			
    			// if there is audio to play for the current item
    			if (audioService.hasCurrentTrack()) {
    				// set the seekbar's maximum limit to the total play length
    				seekBar.setMax(audioService.getDuration());
    	        	// if no text set on the track title yet
    	        	if (trackTitleView == null) {
    	        		// update the track title
    	        		setTrackTitle(audioService.getNowPlayingText());
    	        	}
    	        	int position = audioService.getPosition();
    	        	// if the position is known
    	        	if (position != -1) {
                		seekBar.setProgress(position);
                		setTimeCurrent(TimeFormatter.format(position));    	        		
    	        	}
    	        	else {
                		seekBar.setProgress(0);
                		setTimeCurrent("0:00");
    	        	}
    	        	position = audioService.getDuration();
    	        	// if the total time is known
    	        	if (position != -1) {
    	        		// A duration of -1 means unknown, and shows as 0:00.
    	        		setTimeTotal(TimeFormatter.format(position));
    	        	}
    	        	else {
    	        		setTimeTotal("0:00");
    	        	}

    	        	if (audioService.isPlaying()) {
    	        		// While playing, positionUpdater is scheduled 1000 ms ahead on the
    	        		// seekbar's queue.
    	        		seekBar.postDelayed(positionUpdater, 1000L);
    	        	}
    			}
    			else {
    				seekBar.setProgress(0);
    			}
				// A new listener is attached on every update.
				seekBar.setOnSeekBarChangeListener(new SeekListener46995(this));
                updatePlayPauseButtons(audioService.isPlaying());
    		}
    		else {
    			seekBar.setEnabled(false);
    		}
    	}   	
    }
    
    /**
     * True only when a service exists, a playlist exists and both are the same playlist. The
     * receivers use this to ignore broadcasts about other lists.
     */
    final boolean isPlayingPlaylist() {
    	return audioService != null 
    			&& playlist != null 
    			&& playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Sets the track title
     * 
     * @param title the title of the current track or blank if not playing
     */
    final void setTrackTitle(String title) {
    	// statusText is kept even when the view is missing, so onSaveInstanceState still saves it.
    	statusText = title;
    	// if the track title has not been cached
    	if (trackTitleView == null) {
    		// find it and cache it
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		// update the track title
    		trackTitleView.setText(title);
    	}    	
    }

    /**
     * Sets the total time
     * 
     * @param text the total play time of the current player or blank if not playing
     */
    private void setTimeTotal(String text) {
    	// if the total time has not been cached
    	if (timeTotal == null) {
    		// find it and cache it
    		timeTotal = (TextView) findViewById(R.id.time_total);
    	}
    	if (timeTotal != null) {
    		// update the total time text
    		timeTotal.setText(text);
    	}    	
    }

    /**
     * Sets the current time
     * 
     * @param text the current play time of the current player or blank if not playing
     */
    final void setTimeCurrent(String text) {
    	// if the current time has not been cached
    	if (timeCurrent == null) {
    		// find and cache it
    		timeCurrent = (TextView) findViewById(R.id.time_current);
    	}
    	if (timeCurrent != null) {
    		timeCurrent.setText(text);
    	}
    }
    
    /**
     * Gets the current playlist's repeat mode
     * 
     * @return the playlist's repeat mode
     */
    final RepeatMode getRepeatMode() {
    	RepeatMode repeatMode = null;
    	
		// A saved value takes priority, and a missing key gives OFF. valueOf never returns null,
		// so the fallbacks below run only when prefs is null. The stored string must be a
		// RepeatMode constant name, as written by setRepeatMode.
		SharedPreferences prefs = getSharedPreferences("com.lannevik.SENKOM2.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", 
						RepeatMode.OFF.name())); 
		}

		if (repeatMode == null) {
			// if there is a playlist showing
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			}
			else {
				AudioService audioService = this.audioService;
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();		
				}	
				else {
					repeatMode = RepeatMode.OFF;
				}
			}			
		}
		
		return repeatMode;	
    }
    
    /**
     * Gets the current playlist's play order
     * 
     * @return the playlist's play order
     */
    final PlayOrder getPlayOrder() {
    	PlayOrder playOrder = null;
    	
		// Same rules as getRepeatMode. The stored string must be a PlayOrder constant name, as
		// written by setShuffleMode.
		SharedPreferences prefs = getSharedPreferences("com.lannevik.SENKOM2.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			playOrder = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", 
					PlayOrder.SEQUENTIAL.name())); 
		}

		if (playOrder == null) {
			// if there is a playlist showing
			if (playlist != null) {
				playOrder = playlist.getPlayOrder();
			}				
			else {
				AudioService audioService = this.audioService;
				if (audioService != null) {
					playOrder = audioService.getPlayOrder();		
				}	
				else {
					playOrder = PlayOrder.SEQUENTIAL;
				}					
			}
		}
		
		return playOrder;	
    }
    
    /**
     *
     * Save the playlist's current position
     */
    private void savePlaylistPosition() {
        // Saves the first visible row and its pixel offset from the top. For example, row 12
        // scrolled 30 px up gives index 12 and top -30, and setSelectionFromTop brings that back.
        int index = getListView().getFirstVisiblePosition();
        View itemView = getListView().getChildAt(0);
        int top = (itemView == null) 
        		? 0 
        		: itemView.getTop();
        
		SharedPreferences prefs = getPreferences(MODE_PRIVATE); 
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				
				Playlist activityPlaylist = playlist;
				if (activityPlaylist != null) {
					// The player state is stored by enum name.
					editor.putString("playerState", activityPlaylist.getPlaybackState().name());
					editor.putInt("currentTrack", activityPlaylist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
    }
    
	/**
	 * Starts or restarts loading the playlist
	 */
	final void expandPlaylist() {
		// load playlist items into activity
    	Intent mgrIntent = new Intent("com.lannevik.SENKOM2.Audio51674.PlaylistManager.action.EXPAND", 
    			null, getApplicationContext(), Audio51674_PlaylistManager.class);
    	
    	// build the playlist
       	PlaylistExpander expander = new PlaylistExpander(this);
		// Built without setTrackArrays. The resource array ids go to the manager in the intent
		// instead.
		Playlist expandedList = expander
			.setAssetName("Audio51674/playlist_388441_341420_51674")
			.setSource(PlaylistSource.AUTOMATIC)
			.setPlayOrder(getPlayOrder())
			.setRepeatMode(getRepeatMode())
			.setOwnerClass(getClass().getName())
			.build();			

    	if (expandedList != null) {
    		// The list is handed over through the manager's static slot, not the intent. The
    		// receiver reads it back with getCurrentPlaylist.
    		Audio51674_PlaylistManager.setCurrentPlaylist(expandedList);
   			// pass in resources to load the expanded playlist
			mgrIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.FILES_RES_ID", 
					R.array.Audio51674_track_files);
			mgrIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.TITLES_RES_ID", 
					R.array.Audio51674_track_titles);
			mgrIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
					R.array.Audio51674_track_descriptions);
			mgrIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
					R.array.Audio51674_track_types);
			// pass in filename to save the expanded playlist to disk
			mgrIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.FILENAME", 
	    			"Audio51674_playlist.json");
			// Asks the manager to write the expanded list to the same JSON file that loadPlaylist
			// reads.
			mgrIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			
			// start the playlist expansion task
			startService(mgrIntent);
			// The spinner stays until PLAYLIST_EXPANDED, or an ERROR broadcast with status
			// ERROR_EXPANDING, hides it.
			showExpandingProgress();
    	}
        else {
    		// If the build fails, the current list is shown again.
    		Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
    		updatePlaylistView(getListView());
        }
	}

	/**
	 * Saves the current playlist
	 */
	final void savePlaylist() {
    	Intent mgrIntent = new Intent("com.lannevik.SENKOM2.Audio51674.PlaylistManager.action.SAVE", 
    			null, this, Audio51674_PlaylistManager.class);
    	mgrIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.FILENAME", 
    			"Audio51674_playlist.json");
    	// The list goes through the manager's static slot before the SAVE request is sent. A null
    	// playlist is passed on as is.
    	Audio51674_PlaylistManager.setCurrentPlaylist(playlist);
		startService(mgrIntent);
	}
}
