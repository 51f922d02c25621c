/*
 * Shows a playlist of audio tracks, built from the app's resource arrays and assets, and drives
 * playback through a bound AudioService, with an AudioCacheService for downloads and the
 * Audio47040_PlaylistManager service for loading, expanding and saving the playlist in the
 * background. onCreate either builds the playlist at once or asks the manager for it; onStart
 * binds both services and registers three broadcast receivers, and onStop unbinds and unregisters
 * them. Results arrive asynchronously: manager broadcasts install a new playlist that
 * syncServicePlaylist hands to the audio service, while audio service broadcasts update the title,
 * seek bar and buttons. Repeat mode and play order live in shared preferences and are reapplied to
 * each new playlist, and the list position and track info texts survive restarts.
 */
package com.lannevik.SENKOM2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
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
 * An activity that shows a playlist of audio files and controls their playback.
 */
public class Audio47040 extends SherlockListActivity implements View.OnClickListener {

	/* Maximum age of a saved playlist file. */
	private static final long MAX_PLAYLIST_AGE = (24 * 60 * 60 * 1000); // 1 day

	/* Saved instance state bundle keys. */
	private final static String LISTSTATE_KEY = "listState";
	/**
	 * Bundle keys, together with LISTSTATE_KEY above; onSaveInstanceState writes each one and
	 * onCreate or onRestoreInstanceState reads it back, so a key renamed on one side must change
	 * on the other.
	 */
	private final static String LASTBAD7HTML_KEY = "LastBad7Html";
	private final static String SHOWING_TRACKINFO_KEY = "ShowingTrackInfo";
	private final static String GETTING_TRACKINFO_KEY = "GettingTrackInfo";
	private final static String TRACKINFO_TITLE_KEY = "TrackInfoTitle";
	private final static String TRACKINFO_ALBUM_KEY = "TrackInfoAlbum";
	private final static String TRACKINFO_ARTIST_KEY = "TrackInfoArtist";
	private final static String TRACKINFO_YEAR_KEY = "TrackInfoYear";
	private final static String TRACKINFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private final static String TRACKINFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private final static String TRACKINFO_SCROLLY_KEY = "TrackInfoScrollY";
	private final static String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private final static String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private final static String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private final static String STATUS_TEXT_KEY = "StatusText";

	private static boolean useDefaults = true;
	/**
	 * Shared by all instances. This class uses it only to decide in onCreate whether the
	 * action bar shows home as up.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	/** Current UI theme. */
	int themeIndex = -1;

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_ABOUT = 0;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Asset name given to PlaylistExpander both when onCreate builds the playlist directly and
	 * when expandPlaylist rebuilds it.
	 */
	private static final String PLAYLIST_ASSET = "Audio47040/playlist_388441_341420_47040";
	/**
	 * Resource arrays describing the tracks, passed in the manager's EXPAND request and to
	 * PlaylistExpander.setTrackArrays; the files and track types arrays also decide through
	 * Playlist.isExpandable whether the manager is used at all.
	 */
	private static final int PLAYLIST_FILES_ARRAY_RES_ID = R.array.Audio47040_track_files;
	private static final int PLAYLIST_TITLES_ARRAY_RES_ID = R.array.Audio47040_track_titles;
	private static final int PLAYLIST_DESCRIPTIONS_ARRAY_RES_ID = R.array.Audio47040_track_descriptions;
	private static final int PLAYLIST_TRACK_TYPES_ARRAY_RES_ID = R.array.Audio47040_track_types;
	private static final int BACKGROUND_IMAGE_RES_ID = R.drawable.audio47040_background_image;
	/**
	 * File named by the manager's LOAD, EXPAND and SAVE requests alike, so loading looks where
	 * saving and expanding wrote.
	 */
	private static final String PLAYLIST_FILENAME = "Audio47040_playlist.json";

	/**
	 * Mirror of the last text passed to setTrackTitle, kept even when no title view exists; the
	 * audio service receiver compares it with the no-track string and it is saved in the bundle.
	 */
	String statusText;

	/** Playlist of audio items. */
	Playlist playlist;

	/** Interface to audio service. */
	AudioService audioService;

	/** Interface to audio cache service. */
	AudioCacheService audioCacheService;
	boolean cacheServiceBound;

	boolean serviceConnected;

	/** True if a service bind was requested. */
	private boolean bindRequested = false;

	/*
	 * We keep track of the audio type here and send it as a parameter to the
	 * audio service when a new playlist is set or when a single stream is set.
	 */
	private SourceType playerType = SourceType.STREAM;

	/** Receiver for messages from audio service. */
	private Audio47040$AudioServiceReceiver audioServiceReceiver;

	/** Receiver for messages from set ringtone service. */
	private Audio47040$SetRingtoneReceiver setRingtoneReceiver;

	/** Receiver for messages from playlist manager service. */
	private Audio47040$PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Created on first use and reused by showToast, so each message updates one toast object.
	 */
	private Toast toast = null;

	/** True if bound to the audio service. */
	boolean serviceBound = false;
	/**
	 * When set, the next refreshList that finds both a playlist and a bound service may start
	 * track 0 and then clears it; onCreate starts each instance with it cleared.
	 */
	boolean needsFirstSync;
	private boolean configChanging;
	/**
	 * List view state taken from the restore bundle and applied once in onResume, then dropped so
	 * a later resume keeps the user's scrolling.
	 */
	private Parcelable listState;
	/**
	 * Refresh item of the options menu, kept only when needRefreshAction is set; its action view
	 * is swapped for the progress layout while the playlist expands.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Whether the options menu keeps the refresh item; set for an expandable playlist and carried
	 * across restarts.
	 */
	private boolean needRefreshAction;
	private boolean playlistIsExpandable;
	/**
	 * Remembers a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu can
	 * replay it once the item is found.
	 */
	private boolean progressPending;
	boolean busy = false;
	CacheRefreshTask22 pendingTask;

	/**
	 * Created with the constructing thread's looper, which for an activity is the main thread, so
	 * runnables posted here run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	private int lastRotation = -1;

	/* Audio service. */
	private ServiceConnection audioServiceConnection = new PlayerServiceConnection3(this);

	/* Audio cache service. */
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection3(this);

	/* Controls the current time display while playback is paused. */
	TimeBlinker timeBlinker = new TimeBlinker(new BlinkIndicatorRunnable(this));

	/* Runnable that refreshes the seek bar. */
	Runnable positionRunnable = new ProgressUpdateRunnable2(this);

	/**
	 * Vertical scroll of the track info dialog, read from the live view in onSaveInstanceState and
	 * restored by a runnable posted from onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the track info dialog's sections; onPrepareDialog hides any section whose text is
	 * null or empty, and all six are saved in the bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the track info dialog is up; restoring it true makes onCreate load the playlist
	 * with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched; it is saved in the bundle so a restart resumes the fetch,
	 * and onPrepareDialog reads it for DIALOG_GET_TRACK_INFO.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Loader started by onPrepareDialog; onDestroy cancels it and showTrackInfo drops the
	 * reference when results arrive.
	 */
	LoadTask metadataTask;
	/**
	 * Compared with a live stream's address by hasNewHtml: an equal value makes the info dialog
	 * skip the stream fetch. Volatile, so a write from any thread is seen here.
	 */
	volatile String lastBad7Html;
	/**
	 * Root of the track info dialog's layout, created in onCreateDialog and searched by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	private LoadTask trackInfoTask;
	/**
	 * Added to list row positions to get playlist indexes, and subtracted when turning a playlist
	 * index into a row.
	 */
	private int playlistOffset;

	/**
	 * Looked up again in updateSeekBar and resetSeekBar and nulled in onStop, so it can be null
	 * between a stop and the next start.
	 */
	SeekBar seekBar;
	TextView currentTimeView;
	boolean blinkVisible;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}

	/**
	 * Builds the share text for one item: its title, then album, artist and year in parentheses
	 * joined by commas with empty parts skipped, then the address when the item marks it as
	 * shared. For title "Song", no album, artist "Band" and year "2001" this gives "Song (Band,
	 * 2001)". With no title only the address is used, or an empty string, and every path ends
	 * wrapped in the listening_to string resource.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlaying = "";

		if (item != null) {
			nowPlaying = item.getTitle();

			if (nowPlaying != null && nowPlaying.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying += " (";
					if (hasAlbum) {
						nowPlaying += album;
						if (hasArtist) {
							nowPlaying += ", " + artist;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasArtist) {
						nowPlaying += artist;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}

				// Only titled items get the address appended here; untitled ones already consist
				// of it.
				if (item.isUriShared()) {
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += item.getUri();
				}
			} else {
				nowPlaying = item.getUri();
				if (nowPlaying != null && nowPlaying.length() > 0) {
					nowPlaying = item.getUri();
				} else
					nowPlaying = "";
			}
		}

		String listeningTo = getString(R.string.listening_to, nowPlaying);
		return listeningTo;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item isn't a live stream and, for a ringtone, that the device has a phone; the first failure
	 * shows a toast. When all pass, SetRingtoneService is started with the item, the playlist
	 * folder and the sound type.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				Intent intent;

				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
					if (item.getSourceType().isLiveStream()) {
						String msg = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.lannevik.SENKOM2.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.lannevik.SENKOM2.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.lannevik.SENKOM2.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file within the given age; the receiver
	 * registered in onStart handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts for it.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent playlistIntent = new Intent(
				"com.lannevik.SENKOM2.Audio47040.PlaylistManager.action.LOAD", null, this,
				Audio47040_PlaylistManager.class);

		playlistIntent.putExtra(
				"com.lannevik.SENKOM2.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		playlistIntent.putExtra(
				"com.lannevik.SENKOM2.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		startService(playlistIntent);
	}

	/**
	 * Creates the adapter on the first call and otherwise points it at the current playlist, which
	 * the receivers may have replaced with a new object. It then restores the scroll position
	 * savePlaylistState wrote, defaulting to the first row at offset 0. A null list does nothing.
	 */
	private void refreshList(ListView list) {
		if (list != null) {

			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio47040));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				this.getListView().setSelectionFromTop(index, top);
			}

			// On the first sync, start our first track unless the service is busy with our playlist.
			if (needsFirstSync && playlist != null && audioService != null) {
				boolean serviceHasOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// A service that is playing, or paused on this same playlist, is left untouched.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !serviceHasOurPlaylist)) {
					playTrack(0);
				}

				// Cleared whether or not a track started, so the check runs at most once each time
				// the flag is set.
				needsFirstSync = false;
			}
		}
	}

	/**
	 * Static wrappers like this one give other classes in the package a way to call this
	 * activity's private methods.
	 */
	static void refreshListView(Audio47040 audio, ListView list) {
		audio.refreshList(list);
	}

	/* Fill the track info fields from an item and its stream metadata. */
	static void setStreamTrackInfo(Audio47040 audio, AudioItem item, ResultCallback metadata) {
		// ResultCallback.empty() is compared by identity and handled like null: the title comes
		// from the item alone and there is no stream block.
		if (metadata != null && metadata != ResultCallback.empty()) {
			// With title "Radio" and song title "Tune" the title becomes "Radio", a blank line,
			// then "Tune".
			String newline = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0) {
				audio.trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
			} else {
				audio.trackInfoTitle = item.getTitle();
			}

			// One line each for online or offline (any nonzero status counts as online), current
			// and unique listeners, peak listeners, maximum listeners and bitrate.
			audio.trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0
							? audio.getString(R.string.metadata_status_online)
							: audio.getString(R.string.metadata_status_offline)).append(newline)
					.append(audio.getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getUniqueListeners()))).append(newline)
					.append(audio.getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners()))).append(newline)
					.append(audio.getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners()))).append(newline)
					.append(audio.getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.getBitrate()))).toString();
		} else {
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		}

		// Stream data carries no artist, album or year, so those fields are emptied and
		// onPrepareDialog hides their sections.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoDescription = item.getDescription();
	}

	/**
	 * Clears the running task and pending item before showing, so a restart after this point
	 * doesn't fetch again; the display itself is posted to run later on the main thread.
	 */
	private void showTrackInfo(AudioItem item, ResultCallback metadata) {
		metadataTask = null;
		pendingTrackInfoItem = null;

		if (mainHandler != null) {

			/* Show the collected track info on the main thread. */
			mainHandler.post(new PlayItemReadyRunnable(this, item, metadata));
		}
	}

	private void updateShuffleIndicator(PlayOrder playlistMode) {
		ImageView image = (ImageView) findViewById(R.id.indicator_shuffle);

		if (image != null) {
			switch (playlistMode) {
			case SEQUENTIAL:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the order to the activity playlist and to the service's playlist, saves it and
	 * updates the indicator. When shuffling, the service playlist is shuffled only if there is no
	 * activity playlist or hasSameOrder reports a different order, so a service list that already
	 * matches isn't shuffled a second time.
	 */
	private void setPlaylistMode(PlayOrder playlistMode, String toastMessage) {
		Playlist servicePlaylist;

		if (playlist != null) {
			playlist.setPlayOrder(playlistMode);

			if (playlistMode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(playlistMode);

			if (playlistMode == PlayOrder.SHUFFLE) {
				boolean shuffleServicePlaylist = playlist == null
						|| !servicePlaylist.hasSameOrder(playlist);

				if (shuffleServicePlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(playlistMode);

		// Same preferences file and key that getPlaylistMode reads; the enum's name() is stored so
		// valueOf can parse it back.
		SharedPreferences options = getSharedPreferences(
				"com.lannevik.SENKOM2.AudioActivity", Context.MODE_PRIVATE);

		if (options != null) {
			SharedPreferences.Editor editor = options.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		// Menu choices pass null and stay silent; the indicator box passes a message.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);

		if (image != null) {
			switch (repeatMode) {
			case OFF:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Same sequence as setPlaylistMode: service, playlist, indicator, then the REPEAT_MODE
	 * preference that getRepeatMode reads back.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences options = getSharedPreferences(
				"com.lannevik.SENKOM2.AudioActivity", Context.MODE_PRIVATE);

		if (options != null) {
			SharedPreferences.Editor editor = options.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Shows pause and hides play only when playing is true and the service holds this playlist;
	 * every other case shows play. Each button is looked up on first use and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		final boolean show = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/* True if the cache service holds a cached file for the given address. */
	static boolean isCached(Audio47040 audio, String uri) {
		// False while the cache service is unbound or the address is empty; otherwise checks for
		// the file at the path the cache service maps the address to.
		return audio.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audio.audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * True only for a non-null address that differs from lastBad7Html; onPrepareDialog starts a
	 * live stream fetch only when this holds.
	 */
	private boolean hasNewHtml(String url) {
		boolean result = false;

		if (url != null) {
			result = !url.equals(lastBad7Html);
		}

		return result;
	}

	/**
	 * Moves the playlist to the row, hands the whole playlist to the service and starts its play
	 * action with the index. If the service isn't bound yet it is bound with that same intent;
	 * otherwise the seek bar is refreshed at once. The item is read through the list adapter, so
	 * the adapter must be set, and nothing plays without a service.
	 */
	private void playTrack(int position) {
		AudioItem item;

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		item = (AudioItem) getListAdapter().getItem(position);

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this,
					audioService.getClass());
			intent.putExtra("com.lannevik.SENKOM2.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes the next updateSeekBar fill the title from the
			// service's now-playing text, since it does that only while this field is null.
			trackTitleView = null;

			if (!serviceBound) {
				// Marks the bind so onStart won't bind again and onStop unbinds even before the
				// connection completes.
				bindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	static void postTrackInfo(Audio47040 audio, AudioItem item, ResultCallback metadata) {
		audio.showTrackInfo(item, metadata);
	}

	/* Hand a playlist to the audio service, keeping the service's current track where possible. */
	static void syncServicePlaylist(Audio47040 audio, Playlist playlist) {
		if (audio.audioService != null && playlist != null) {
			Playlist servicePlaylist = audio.audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.logState();

				// When the service already holds exactly the activity's playlist, only the
				// playback state is copied below.
				if (!servicePlaylist.isIdenticalTo(audio.playlist)) {
					// A service whose playlist isn't the same playlist returns here, before
					// setPlaylist, so its playback is left alone.
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}

					// Recovers which track the service plays: its own index, or, when that is -1
					// or names a different item than the one playing, the playing item looked up
					// in the new list by item and then by address. With service index -1 and the
					// playing item at position 2 of the new list, the index becomes 2.
					int trackIndex = servicePlaylist.getCurrentIndex();

					/*
					 * Something weird happened or maybe our current playlist
					 * was updated.
					 */
					if (trackIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(trackIndex),
							audio.audioService.getCurrentItem())) {
						AudioItem currentItem = audio.audioService.getCurrentItem();

						if (currentItem != null) {
							trackIndex = playlist.indexOfItem(currentItem);

							if (trackIndex == -1) {
								trackIndex = playlist.indexOfUri(currentItem.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}

					// An index that stays -1 or falls outside the new list leaves the list's
					// current index unchanged.
					if (playlist.isValidIndex(trackIndex)) {
						playlist.setCurrentIndex(trackIndex);
					}
				}

				// Copies the service's playing or paused state onto the new list.
				playlist.setPlaybackState(audio.audioService.getState());
			}

			// Also reached when the service has no playlist, so it takes this one.
			audio.audioService.setPlaylist(playlist);
			audio.audioService.refreshPlaylist();
		}
	}

	static void showPlayingButtons(Audio47040 audio, boolean playing) {
		audio.updatePlayPauseButtons(playing);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * Any type other than the three RingtoneManager constants throws IllegalArgumentException;
	 * setAsRingtone passes only those.
	 */
	private String getRingtoneTypeName(int type) {
		String name = "";

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Like the other static clear helpers, it stores into the field and returns the value it just
	 * stored.
	 */
	static int resetTrackInfoScroll(Audio47040 audio) {
		audio.trackInfoScrollY = 0;
		return 0;
	}

	void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	static AudioItem clearPendingTrackInfoItem(Audio47040 audio) {
		audio.pendingTrackInfoItem = null;
		return null;
	}

	/**
	 * Builds a fresh playlist from the asset with the current play order and repeat mode,
	 * publishes it as the manager's current playlist, and starts the manager's EXPAND action with
	 * the four resource arrays, the file name and a request to save afterwards, then shows the
	 * spinner. If the builder returns null, a toast appears and the list is refreshed with the
	 * playlist the activity already holds.
	 */
	void expandPlaylist() {
		Intent playlistIntent = new Intent(
				"com.lannevik.SENKOM2.Audio47040.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio47040_PlaylistManager.class);
		Playlist list = new PlaylistExpander(this)
				.setAssetName(PLAYLIST_ASSET)
				.setSource(PlaylistSource.AUTOMATIC)
				.setPlayOrder(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwnerClass(getClass().getName()).build();

		if (list != null) {
			Audio47040_PlaylistManager.setCurrentPlaylist(list);
			playlistIntent.putExtra(
					"com.lannevik.SENKOM2.PlaylistManager.extra.FILES_RES_ID",
					PLAYLIST_FILES_ARRAY_RES_ID);
			playlistIntent.putExtra(
					"com.lannevik.SENKOM2.PlaylistManager.extra.TITLES_RES_ID",
					PLAYLIST_TITLES_ARRAY_RES_ID);
			playlistIntent.putExtra(
					"com.lannevik.SENKOM2.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					PLAYLIST_DESCRIPTIONS_ARRAY_RES_ID);
			playlistIntent
					.putExtra(
							"com.lannevik.SENKOM2.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							PLAYLIST_TRACK_TYPES_ARRAY_RES_ID);
			playlistIntent.putExtra(
					"com.lannevik.SENKOM2.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			playlistIntent.putExtra(
					"com.lannevik.SENKOM2.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(playlistIntent);

			// Give visual feedback that the playlist is being expanded
			showProgressIndicator();

		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshList(this.getListView());
		}
	}

	/**
	 * Records statusText even when no title view exists yet, so saved state and the receivers
	 * still see the text.
	 */
	protected void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	static LoadTask clearMetadataTask(Audio47040 audio) {
		audio.metadataTask = null;
		return null;
	}

	/**
	 * The stored preference wins. Because getString falls back to OFF's name, the playlist,
	 * service and OFF fallbacks below run only when the preferences object is null; a stored name
	 * that is no RepeatMode constant makes valueOf throw.
	 */
	RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences options = getSharedPreferences(
				"com.lannevik.SENKOM2.AudioActivity", Context.MODE_PRIVATE);

		if (options != null) {
			repeatMode = RepeatMode
					.valueOf(options.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for the play order, with SEQUENTIAL as the default.
	 */
	PlayOrder getPlaylistMode() {
		PlayOrder playlistMode = null;
		SharedPreferences options = getSharedPreferences(
				"com.lannevik.SENKOM2.AudioActivity", Context.MODE_PRIVATE);

		if (options != null) {
			playlistMode = PlayOrder.valueOf(options.getString("PLAYLIST_MODE",
					PlayOrder.SEQUENTIAL.name()));
		}

		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlayOrder();
			} else if (audioService != null) {
				playlistMode = audioService.getPlayOrder();
			} else {
				playlistMode = PlayOrder.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * Stores the first visible row and its pixel offset, the top of the first child or 0 with no
	 * children, in the activity's preferences where refreshList reads them back; with a playlist
	 * it also stores the playback state name and current index. A list scrolled to row 12 with
	 * that row 30 pixels above the edge stores index 12 and top -30.
	 */
	private void savePlaylistState() {
		int index = this.getListView().getFirstVisiblePosition();
		View view = this.getListView().getChildAt(0);
		int top = (view == null ? 0 : view.getTop());

		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState()
							.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Most UI updates hinge on this: the service must be bound and hold a playlist that
	 * isSamePlaylist accepts as the activity's.
	 */
	boolean isPlayingPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The time is made visible after stopping, so a blink that left it hidden doesn't stay hidden.
	 */
	static void stopTimeBlink(Audio47040 audio) {
		if (audio.timeBlinker != null && audio.currentTimeView != null) {
			audio.timeBlinker.stop();
			audio.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as available; only a device reporting PHONE_TYPE_NONE,
	 * which has no phone radio, counts as unavailable.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null
				|| manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Picks the share text from three sources in turn: the service's now-playing text, unless
	 * empty or the no-track string, plus the current item's address when shared; else the activity
	 * playlist's current item through getNowPlayingText; else listening_to with the app title.
	 * With an empty now-playing text but a shared address, the text is the bare address.
	 */
	private Intent createShareIntent() {
		String listeningTo = "";

		if (audioService != null && audioService.hasCurrentTrack()) {
			String trackTitle = audioService.getNowPlayingText();

			if (trackTitle != null && trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track))) {
				listeningTo = getString(R.string.listening_to, trackTitle);
			}

			// Add the item's address when it is meant to be shared
			AudioItem item;
			String info = "";

			item = audioService.getCurrentItem();

			if (item != null && item.isUriShared()) {
				if (listeningTo.length() > 0)
					info += " ";
				info += item.getUri();
			}
			listeningTo += info;
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			listeningTo = getNowPlayingText(playlist.getCurrentItem());
		}

		if (listeningTo.length() == 0) {
			listeningTo = getString(R.string.listening_to,
					ActivityUtils.getAppTitle(this, themeIndex));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
		return intent;
	}

	/**
	 * Until onCreateOptionsMenu has found the refresh item, the request is stored in
	 * progressPending and replayed there.
	 */
	private void showProgressIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	static void resetSeekBar(Audio47040 audio) {
		if (audio.seekBar == null) {
			audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
		}

		if (audio.seekBar != null) {
			audio.seekBar.setProgress(0);
		}

		audio.setCurrentTimeText("0:00");
	}

	/**
	 * Also clears any pending request, so a spinner asked for before the menu existed won't appear
	 * later.
	 */
	void hideProgressIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		progressPending = false;
	}

	/** Update the seek bar to show the current track position. */
	void updateSeekBar() {
		// Looked up again on every call, because onStop nulls the field and the view may have been
		// recreated.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// With no service or another playlist in the service the bar is disabled, so the user
			// can't seek a track this list doesn't own.
			if (audioService != null && isPlayingPlaylist()) {

				// Make sure we are enabled.
				seekBar.setEnabled(true);

				if (audioService.hasCurrentTrack()) {

					// Set the duration and the position of our progress bars
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();

					// A position of -1 shows as 0:00 with the bar at the start; a duration of -1
					// below likewise shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// Refresh again in one second while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is attached on each call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new ProgressSeekBarListener(this));

				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
			}

		}
	}

	/* Save the playlist. */
	void savePlaylist() {
		// The static current playlist is set before the service is started, so it is in place when
		// the SAVE request runs.
		Intent playlistIntent = new Intent(
				"com.lannevik.SENKOM2.Audio47040.PlaylistManager.action.SAVE", null, this,
				Audio47040_PlaylistManager.class);

		playlistIntent.putExtra(
				"com.lannevik.SENKOM2.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio47040_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	static void startTimeBlink(Audio47040 audio) {
		if (audio.timeBlinker != null) {
			audio.timeBlinker.start();
		}
	}

	/**
	 * Reads both modes from preferences rather than from the playlist, so the indicators show the
	 * stored choice.
	 */
	static void updateIndicators(Audio47040 audio) {
		audio.updateShuffleIndicator(audio.getPlaylistMode());
		audio.updateRepeatIndicator(audio.getRepeatMode());
	}

	static void playFirstTrack(Audio47040 audio) {
		audio.playTrack(0);
	}

	static boolean clearNeedsFirstSync(Audio47040 audio) {
		audio.needsFirstSync = false;
		return false;
	}

	static CacheRefreshTask22 clearPendingTask(Audio47040 audio) {
		audio.pendingTask = null;
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play hands the whole playlist to the service and starts at its current index, or 0 without a
	 * playlist. Previous and next go to the service only while it holds this playlist; otherwise
	 * they just move the activity playlist's position and redraw the rows. The shuffle box toggles
	 * SEQUENTIAL and SHUFFLE, and the repeat box cycles OFF, ONE_TRACK, ALL_TRACKS, each with a
	 * toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					Intent intent;
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					intent = new Intent(audioService.getPlayAction(),
							null, this,
							audioService.getClass());
					intent.putExtra("com.lannevik.SENKOM2.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.lannevik.SENKOM2.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, this,
							audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null, this,
							audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToNext(NextTrigger.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				PlayOrder playlistMode = getPlaylistMode();

				if (playlistMode == PlayOrder.SEQUENTIAL) {
					setPlaylistMode(PlayOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlayOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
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
	 * Each entry's item id is its list row and its group id the action, so the group ids here must
	 * match those onCreateContextMenu adds: the RingtoneManager ringtone and notification
	 * constants, then 3 for alarm and 4 for share. An item id of -1 or an unknown group goes to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
		int selectedIndex = item.getItemId();

		if (selectedIndex != -1) {
			// Row position plus the offset gives the playlist index.
			int adjustedIndex = playlistOffset + selectedIndex;
			int groupId = item.getGroupId();

			switch (groupId) {
			case RingtoneManager.TYPE_RINGTONE:
				if (ringtoneEnabled) {
					setAsRingtone(adjustedIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				if (notificationSoundEnabled) {
					setAsRingtone(adjustedIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (alarmSoundEnabled) {
					setAsRingtone(adjustedIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(adjustedIndex);

						if (audioItem != null) {
							String nowPlaying = getNowPlayingText(audioItem);
							String text = nowPlaying.length() == 0
									? getString(R.string.listening_to,
											ActivityUtils.getAppTitle(this, themeIndex))
									: nowPlaying;
							Intent intent = new Intent(
									Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
							startActivity(intent);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;

			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(adjustedIndex);

					// Only records the item and opens the progress dialog; onPrepareDialog then
					// starts the fetch.
					if (audioItem != null) {
						/*
						 * Remember the item we are getting info for (see
						 * onPrepareDialog).
						 */
						pendingTrackInfoItem = audioItem;

						// Show progress dialog
						showDialog(DIALOG_GET_TRACK_INFO);
					}

				}
				break;

			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(adjustedIndex);

					if (audioItem != null) {
						// Live streams and items that aren't cacheable are skipped without a
						// message. The bound cache service is used when present, otherwise an
						// intent starts it; group 11 asks for autoplay and group 12 doesn't.
						if (audioItem.isCacheable()) {
							if (!audioItem.getSourceType().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService
											.startDownload(audioItem.getUri(),
													false, true);
								} else {
									Intent intent;
									intent = new Intent(
											"com.lannevik.SENKOM2.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
											"com.lannevik.SENKOM2.extra.FROM_URI",
											audioItem.getUri());
									intent.putExtra(
											"com.lannevik.SENKOM2.extra.AUTOPLAY",
											true);
									startService(intent);
								}
							}
						}

					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(adjustedIndex);

					if (audioItem != null) {
						if (audioItem.isCacheable()) {
							if (!audioItem.getSourceType().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService
											.startDownload(audioItem.getUri(),
													false, false);
								} else {
									Intent intent;
									intent = new Intent(
											"com.lannevik.SENKOM2.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
											"com.lannevik.SENKOM2.extra.FROM_URI",
											audioItem.getUri());
									intent.putExtra(
											"com.lannevik.SENKOM2.extra.AUTOPLAY",
											false);
									startService(intent);
								}
							}
						}

					}
				}
				break;

			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(adjustedIndex);

					if (audioItem != null) {
						audioCacheService
								.cancelDownload(audioItem.getUri());
					}
				}
				break;

			// Groups 14 and 15 both play the row.
			case 14:
				playTrack(adjustedIndex);
				break;

			case 15:
				playTrack(adjustedIndex);
				break;

			case 16:
				if (audioService != null && playlist != null) {
					// Pause here, like stop in group 17, acts only when the row is the service's
					// current track of this same playlist.
					boolean isCurrentTrack = playlist
							.isSamePlaylist(audioService.getPlaylist()) && playlist
							.isCurrentIndex(adjustedIndex);

					if (isCurrentTrack) {
						audioService.refreshPlaylist();
						audioService.setAutoResume(false);
						startService(new Intent(
								audioService.getPauseAction(),
								null, this, audioService.getClass()));
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist
							.isSamePlaylist(audioService.getPlaylist()) && playlist
							.isCurrentIndex(adjustedIndex);

					if (isCurrentTrack) {
						audioService.refreshPlaylist();
						audioService.setAutoResume(false);
						startService(new Intent(
								audioService.getStopAction(),
								null, this, audioService.getClass()));
					}
				}
				break;

			case 18:
				if (audioService != null && playlist != null) {
					boolean positionReset;
					// On the current track the position is sought to 0 and the stored progress
					// cleared; on any other row only the cache service's stored progress is
					// cleared, which needs it bound. Rows are redrawn only when something was
					// reset.
					boolean canRestartFromBeginning = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(adjustedIndex);

					if (canRestartFromBeginning) {
						audioService.refreshPlaylist();
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemKey(adjustedIndex), 0);
						}

						positionReset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemKey(adjustedIndex), 0);
						positionReset = true;
					} else {
						positionReset = false;
					}

					if (positionReset) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(adjustedIndex);

					if (audioItem != null) {

						// Deletes through the bound cache service, or by starting it with a DELETE
						// intent.
						if (audioCacheService != null) {
							audioCacheService
									.deleteCachedFile(audioItem.getUri());
						} else {
							Intent intent;
							intent = new Intent(
									"com.lannevik.SENKOM2.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.lannevik.SENKOM2.extra.FROM_URI",
									audioItem.getUri());
							startService(intent);
						}
					}

				}
				break;

			default:
				return super.onContextItemSelected(item);
			}

			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Inflates the controls, wires the buttons, applies the theme and restores saved fields, then
	 * gets the playlist: if the manager is already loading or expanding, the activity waits for
	 * that broadcast; otherwise an expandable playlist is loaded from file through the manager,
	 * and any other is built from the resources at once and shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// Initialize the music controls view stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from music_controls.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();

			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView track = (TextView) inflatedView
						.findViewById(R.id.track_title);

				if (track != null) {
					try {
						// A parse failure leaves the layout's own text color.
						track.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}

			}
		}

		// Set listener to play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Set listener to pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Set listener to prev button
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		// Set listener to next button
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Set listener to shuffle indicator
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}

		// Set listener to repeat indicator
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}

		boolean delayFirstExpanding = false;

		// -1 means no theme has been chosen for this instance yet.
		if (themeIndex == -1) {
			themeIndex = ActivityUtils.getThemeIndex(this);
		}

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			ActivityUtils.configureActionBar(actionBar, false,
					homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
			ActivityUtils.applyTheme(this, actionBar, themeIndex);
		}

		// Initialize the list and fill it with the contents of the adapter
		ListView list = this.getListView();

		registerForContextMenu(list);

		backgroundImage = (ImageView) findViewById(R.id.background_image);

		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, this.getResources(), BACKGROUND_IMAGE_RES_ID);
		}

		View frostingView = findViewById(R.id.background_frosting);

		if (frostingView != null) {
			// ARGB color with alpha 0x7F, so the frosting lets the background image show through
			// at about half strength.
			frostingView.setBackgroundColor(0x7F333333);
		}

		if (savedInstanceState != null) {
			boolean gettingTrackInfo;
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACKINFO_KEY);
			lastBad7Html = savedInstanceState.getString(LASTBAD7HTML_KEY);
			pendingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable(GETTING_TRACKINFO_KEY);
			// A pending item or an open info dialog in the bundle means track info is in progress.
			gettingTrackInfo = pendingTrackInfoItem != null;
			delayFirstExpanding = gettingTrackInfo || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(TRACKINFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACKINFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState
					.getString(TRACKINFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACKINFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState
					.getString(TRACKINFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState
					.getString(TRACKINFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_SCROLLY_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			// Restores the title text before any service broadcast arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean(START_PROGRESS_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistIsExpandable = savedInstanceState
					.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}

		needsFirstSync = false;
		ContextWrapper context = this;
		// A request still running in the manager isn't repeated; this activity waits for its
		// broadcast instead.
		boolean loading = Audio47040_PlaylistManager.isLoadingOrExpanding(context);

		if (!loading) {
			// Recomputed here; while loading is in progress it comes from the bundle or, without
			// one, is computed below.
			playlistIsExpandable = Playlist.isExpandable(this,
					PLAYLIST_TRACK_TYPES_ARRAY_RES_ID, PLAYLIST_FILES_ARRAY_RES_ID);

			// Accept a saved playlist up to a day old unless track info is
			// being shown or fetched.
			if (playlistIsExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !delayFirstExpanding ? MAX_PLAYLIST_AGE : 0);
			}
			else {
				/*
				 * Build the playlist directly from the track resources.
				 */
				playlist = new PlaylistExpander(this)
						.setAssetName(PLAYLIST_ASSET)
						.setTrackArrays(context,
								PLAYLIST_FILES_ARRAY_RES_ID,
								PLAYLIST_TITLES_ARRAY_RES_ID,
								PLAYLIST_DESCRIPTIONS_ARRAY_RES_ID,
								PLAYLIST_TRACK_TYPES_ARRAY_RES_ID)
						.setSource(PlaylistSource.AUTOMATIC)
						.setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
						.setOwnerClass(getClass().getName()).build();

				// No manager broadcast follows a direct build, so the list is filled here.
				refreshList(list);
			}
		} else {
			// Without saved state, work out whether the playlist can be
			// refreshed.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this,
						PLAYLIST_TRACK_TYPES_ARRAY_RES_ID,
						PLAYLIST_FILES_ARRAY_RES_ID);
				needRefreshAction = playlistIsExpandable;
			}
			if (Audio47040_PlaylistManager.isExpanding(context)) {
				// Give visual feedback that the playlist is being expanded
				showProgressIndicator();
			}
		}

		// Ensure that we change to the correct audio stream when audio starts
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityLifecycleHelper.onCreate(this,
				(LinearLayout) findViewById(R.id.contentLayout));
		ActivityBootstrap.init(this);

		/* Remember the display rotation. */
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Each entry uses the row position as its item id and the action as its group id, read back by
	 * onContextItemSelected. Track info is offered only for a non-null item and ringtone only on a
	 * device with a phone; rows outside the playlist get no entries.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// The list was registered in onCreate, so its menus come with adapter info.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int selectedIndex = info.position + playlistOffset;

		if (playlist != null && playlist.isValidIndex(selectedIndex)) {
			AudioItem audioItem = playlist.getItem(selectedIndex);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isPhoneAvailable()) {
				menu.add(RingtoneManager.TYPE_RINGTONE, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(RingtoneManager.TYPE_NOTIFICATION, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}

	}

	/**
	 * Create the about, track info and track info progress dialogs.
	 * 
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// DIALOG_TRACK_INFO keeps its inflated layout in trackInfoView, which onPrepareDialog
		// fills each time the dialog shows. DIALOG_GET_TRACK_INFO is an indeterminate progress
		// dialog whose cancel listener is given this activity.
		Dialog result;

		switch (id) {
		case DIALOG_ABOUT:
			result = AboutDialogBuilder.createAboutDialog(this);
			break;

		case DIALOG_TRACK_INFO:
			LayoutInflater inflater;

			inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			result = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new ClearPreparingOnClickListener(this))
					.setOnCancelListener(new ClearPreparingOnCancelListener(this))
					.create();
			break;

		case DIALOG_GET_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			result = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new CancelPrepareOnCancelListener(this));
			break;

		default:
			result = super.onCreateDialog(id);
			break;
		}

		return result;
	}

	/**
	 * The share intent is built once here, so the share provider offers the text current when the
	 * menu was created. The refresh item is kept only when needRefreshAction is set, and a stored
	 * spinner request is replayed now that it exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Set up our share action provider.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				ShareActionProvider shareProvider;
				shareProvider = (ShareActionProvider) shareItem
						.getActionProvider();

				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		menuInflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending) {
				showProgressIndicator();
			}

		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean shown = super.onCreateOptionsMenu(menu);
		return shown;
	}

	/**
	 * Cancels the metadata task and drops references to the service, pending item and background
	 * image.
	 */
	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View row, int position,
			long id) {
		// A negative playlist index is ignored.
		int selectedIndex = position + playlistOffset;

		if (selectedIndex >= 0) {
			playTrack(selectedIndex);
		}

		super.onListItemClick(listView, row, position, id);
	}

	/**
	 * Actions set handledByActivity to skip ActivityUtils.handleOptionsItem and the superclass;
	 * repeat choices count as handled only with a playlist, and shuffle choices don't set it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled, handledByActivity;

		int itemId = item.getItemId();
		handledByActivity = false;

		switch (itemId) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						Audio47040.this,
						audioService.getClass()));
			}
			handledByActivity = true;
			break;

		case R.id.refresh:
			// Saves the scroll position first, so refreshList restores it once the expanded
			// playlist arrives.
			savePlaylistState();
			expandPlaylist();
			handledByActivity = true;
			break;

		case R.id.share:
			startActivity(createShareIntent());
			handledByActivity = true;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(PlayOrder.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handledByActivity = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handledByActivity = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handledByActivity = true;
			}
			break;

		case R.id.goto_current_track:
			// Selects the row of the track the service plays from our playlist.
			if (playlist != null && isPlayingPlaylist() && playlist.getCurrentIndex() != -1) {
				// Subtracts the offset to turn the playlist index into a list row.
				getListView().setSelection(playlist.getCurrentIndex() - playlistOffset);
			} else {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			handledByActivity = true;
			break;

		default:
			break;
		}

		handled = (handledByActivity || ActivityUtils.handleOptionsItem(
				this, item));

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Saves list position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
		super.onPause();

		savePlaylistState();
		configChanging = false;
	}

	/**
	 * DIALOG_TRACK_INFO fills each section from the trackInfo fields and hides any whose text is
	 * null or empty, with a placeholder for a missing title. DIALOG_GET_TRACK_INFO starts the
	 * fetch for pendingTrackInfoItem: stream info for a live stream unless hasNewHtml is false, in
	 * which case the info shows without metadata; otherwise metadata from an asset file descriptor
	 * or from the address.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {

				// Populate Title
				TextView trackText = (TextView) trackInfoView
						.findViewById(R.id.title_text);

				if (trackText != null) {
					if (trackInfoTitle != null &&
							trackInfoTitle.length() > 0) {
						trackText.setText(trackInfoTitle);
					} else {
						trackText.setText(getString(R.string.track_has_no_title));
					}
				}

				// Populate Track Artist (If Present)
				View artistHeader;
				View artistLineView;
				TextView artistText;
				// Heading, divider and text of a section share one visibility; any of them not
				// found in the layout is passed over.
				artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				artistLineView = trackInfoView.findViewById(R.id.artist_line);
				artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null &&
						trackInfoArtist.length() > 0) {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Populate Track Album (If Present)
				View albumHeader;
				View albumLineView;
				TextView albumText;
				albumHeader = trackInfoView.findViewById(R.id.album_heading);
				albumLineView = trackInfoView.findViewById(R.id.album_line);
				albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				// Populate Track Year (If Present)
				View yearHeader;
				View yearLineView;
				TextView yearText;
				yearHeader = trackInfoView.findViewById(R.id.year_heading);
				yearLineView = trackInfoView.findViewById(R.id.year_line);
				yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				// Populate Shoutcast info (If Present)
				View shoutcastHeader;
				View shoutcastLineView;
				TextView shoutcastText;
				shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0) {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText
								.setText(trackInfoShoutcast);
						shoutcastText
								.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeader != null) {
						shoutcastHeader
								.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView
								.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText
								.setVisibility(View.GONE);
					}
				}

				// Populate Track Description (If Present)
				View descriptionHeader;
				View descriptionLineView;
				TextView descriptionText;
				descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
				descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0) {
					if (descriptionHeader != null) {
						descriptionHeader
								.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView
								.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText
								.setText(trackInfoDescription);
						descriptionText
								.setVisibility(View.VISIBLE);

						// Restore the scroll position after the description is
						// set
						ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Posted so the saved scroll is applied after the new text has been
							// laid out.
							scrollView.post(new ScrollToPositionRunnable22(this, scrollView));
						}
					}
				} else {
					if (descriptionHeader != null) {
						descriptionHeader
								.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView
								.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText
								.setVisibility(View.GONE);
					}
				}

			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			if (pendingTrackInfoItem != null) {
				AudioItem item;
				item = pendingTrackInfoItem;

				if (item.getSourceType().isLiveStream()) {
					if (hasNewHtml(item.getUri())) {
						pendingTrackInfoItem = item;
						ItemCallbackAdapter listener = new ItemCallbackAdapter(
								this, item);
						TrackInfoFetcher task = new TrackInfoFetcher(
								listener);
						metadataTask = task;
						task.execute(item.getUri());
					} else {
						// ResultCallback.empty() makes setStreamTrackInfo use only the item's
						// title and description.
						showTrackInfo(item, ResultCallback.empty());
					}
				}

				else {
					pendingTrackInfoItem = item;
					PlayResultCallback listener = new PlayResultCallback(
							this, item);

					if (item.isAsset()) {
						AssetInfoLoader task = new AssetInfoLoader(
								listener);
						metadataTask = task;

						try {
							String fullPath = item.getUri();
							// After a screen turn the playlist may still be loading: with no
							// folder the open fails and the catch shows the title and description.
							String folder = playlist != null ? playlist.getFolder() : null;

							// An asset path is relative to the playlist folder: folder "f" and
							// address "t.mp3" open "f/t.mp3"; an empty or null folder uses the
							// address alone.
							if (folder != null && !"".equals(folder)) {
								fullPath = folder + "/" + fullPath;
							}

							AssetFileDescriptor afd = getAssets().openFd(
									fullPath);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							// Clears the task and pending item so a restart doesn't retry the
							// failed open.
							metadataTask = null;
							pendingTrackInfoItem = null;

							if (mainHandler != null) {
								mainHandler.post(new PrepareTrackReadyRunnable(this, item));
							}
						}
					} else {
						UrlInfoLoader task = new UrlInfoLoader(listener);
						metadataTask = task;
						task.execute(item.getUri());
					}
				}
			} else {

				/*
				 * Called without an item to get info for.
				 */
				if (mainHandler != null) {
					// With no recorded item there is nothing to fetch, so the error runnable is
					// posted instead.
					mainHandler.post(new ShowTrackInfoErrorRunnable2(this));
				}

			}
		}

	}

	/**
	 * Checks the radio entries matching the stored modes each time the menu opens; repeatModeId
	 * starts at off, so it names an entry in every case.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu subMenu;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();

			if (subMenu != null) {
				PlayOrder playlistMode;
				MenuItem toCheck;

				playlistMode = getPlaylistMode();
				toCheck = subMenu
						.findItem(playlistMode == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);

				if (toCheck != null) {
					toCheck.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();

			if (subMenu != null) {
				RepeatMode repeatMode;
				MenuItem toCheck;
				int repeatModeId;

				repeatMode = getRepeatMode();
				repeatModeId = R.id.repeat_mode_off;

				switch (repeatMode) {
				case OFF:
					repeatModeId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;
				}

				toCheck = subMenu.findItem(repeatModeId);

				if (toCheck != null) {
					toCheck.setChecked(true);
				}
			}
		}

		boolean created = super.onPrepareOptionsMenu(menu);
		return created;
	}

	/**
	 * For an expandable playlist, the manager's last recorded status picks the action: EXPANDED
	 * rebuilds, SAVED reloads a file up to a day old, and any other status leaves the playlist as
	 * it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Reload or re-expand the playlist depending on its last status
		if (playlistIsExpandable) {
			ActivityLifecycleHelper.onRestart();
			PlaylistStatus status = Audio47040_PlaylistManager
					.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(MAX_PLAYLIST_AGE);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable(LISTSTATE_KEY);
	}

	/**
	 * listState is applied once and then cleared, so later resumes keep the current scroll.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Restore playlist scroll position
		if (listState != null) {
			this.getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityLifecycleHelper.onResume(this);
	}

	/**
	 * Marks that the activity is being replaced across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * pendingTrackInfoItem is written only when non-null, so a restore without it reads null and
	 * no fetch resumes. The dialog scroll is read from the live view only while track info is
	 * showing; otherwise the key is absent and onCreate's default of 0 applies.
	 */
	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);

		listState = this.getListView().onSaveInstanceState();
		out.putParcelable(LISTSTATE_KEY, listState);

		if (pendingTrackInfoItem != null) {
			out.putParcelable(GETTING_TRACKINFO_KEY, pendingTrackInfoItem);
		}

		out.putString(LASTBAD7HTML_KEY, lastBad7Html);

		out.putBoolean(SHOWING_TRACKINFO_KEY, showingTrackInfo);

		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView
						.findViewById(R.id.scrollview);

				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					out.putInt(TRACKINFO_SCROLLY_KEY, trackInfoScrollY);
				}
			}
		}

		out.putString(TRACKINFO_TITLE_KEY, trackInfoTitle);
		out.putString(TRACKINFO_ALBUM_KEY, trackInfoAlbum);
		out.putString(TRACKINFO_ARTIST_KEY, trackInfoArtist);
		out.putString(TRACKINFO_YEAR_KEY, trackInfoYear);
		out.putString(TRACKINFO_SHOUTCAST_KEY, trackInfoShoutcast);
		out.putString(TRACKINFO_DESCRIPTION_KEY, trackInfoDescription);

		out.putBoolean(START_PROGRESS_KEY, progressPending);
		out.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		out.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistIsExpandable);
		out.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Binds the audio service unless a bind is done or pending, binds the cache service, registers
	 * the three receivers when not yet registered, and refreshes the seek bar; onStop undoes each
	 * step.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityLifecycleHelper.onStart(this);
		ActionBar actionBar = getSupportActionBar();
		ActivityUtils.applyActionBarTheme(actionBar, themeIndex);

		// Get the audio type from shared preferences
		playerType = PodcastPreferences.getSourceType(this);

		// Bind to the audio service if not already doing so
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.lannevik.SENKOM2.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.lannevik.SENKOM2.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Bound on every start and unbound unconditionally in onStop, so the two calls pair up.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Create and register the audio service activity receiver
		if (audioServiceReceiver == null) {
			// Each receiver is created and registered once per start; onStop nulls it, so the next
			// start registers it again.
			IntentFilter filter = new IntentFilter(
					"com.lannevik.SENKOM2.broadcast.STATE_CHANGED");
			filter.addAction("com.lannevik.SENKOM2.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lannevik.SENKOM2.broadcast.POSITION_CHANGED");
			filter.addAction("com.lannevik.SENKOM2.broadcast.TRACK_CHANGED");
			filter.addAction("com.lannevik.SENKOM2.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio47040$AudioServiceReceiver(this);

			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Create and register the set ringtone service activity receiver
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lannevik.SENKOM2.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lannevik.SENKOM2.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio47040$SetRingtoneReceiver(this);

			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Create and register the playlist manager activity receiver
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lannevik.SENKOM2.Audio47040.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lannevik.SENKOM2.Audio47040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lannevik.SENKOM2.Audio47040.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lannevik.SENKOM2.Audio47040.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lannevik.SENKOM2.Audio47040.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio47040$PlaylistManagerReceiver(this);

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Initialize the seek bar for our playlists if playing one of ours.
		updateSeekBar();

	}

	/**
	 * Saves an expandable playlist, cancels trackInfoTask, unbinds both services, unregisters the
	 * receivers and drops the cached title and seek bar views, which the next start looks up
	 * again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save an expandable playlist unless the playlist manager is already
		// saving or expanding it.
		if (playlistIsExpandable && !Audio47040_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancel the pending track info task
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// Unbind from the audio service, also while the connection is still pending
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;

		// Unregister the audio service activity receiver
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister the set ringtone service activity receiver
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister the playlist manager receiver
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these makes setTrackTitle and updateSeekBar find the views afresh after a
		// restart.
		trackTitleView = null;
		seekBar = null;

		// Also clears any pending spinner request.
		hideProgressIndicator();

		ActivityLifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
