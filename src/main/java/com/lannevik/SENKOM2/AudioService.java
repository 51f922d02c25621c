package com.lannevik.SENKOM2;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Plays the tracks of a player's playlist with a MediaPlayer. The players bind it (START), hand it
 * their playlist with setPlaylist and start it with the actions of getPlayAction and the others.
 * Every change is broadcast as com.lannevik.SENKOM2.broadcast.*.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener {

	static final String ACTION_PLAY = "com.lannevik.SENKOM2.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.lannevik.SENKOM2.audio.action.PAUSE";
	static final String ACTION_STOP = "com.lannevik.SENKOM2.audio.action.STOP";
	static final String ACTION_NEXT = "com.lannevik.SENKOM2.audio.action.NEXT";
	static final String ACTION_PREVIOUS = "com.lannevik.SENKOM2.audio.action.PREVIOUS";

	static final String EXTRA_TRACK_INDEX = "com.lannevik.SENKOM2.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.lannevik.SENKOM2.extra.PLAYER_TYPE";

	private final ServiceBinder binder = new ServiceBinder(this);

	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private boolean prepared;
	private boolean streaming;
	private int playerType;

	/** Set when a loss of audio focus paused playback, so that its return resumes it. */
	private boolean autoResume;

	/** The cache tells which tracks were downloaded: those play from their file. */
	private AudioCacheService cacheService;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (service instanceof ServiceBinder) {
				cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;

		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);

			// The paused or playing track goes on; any other index starts its track.
			if (playlist != null && playlist.isValidIndex(index) && currentItem != null
					&& state != PlaybackState.Stopped
					&& AudioItem.isSameItem(playlist.getItem(index), currentItem)) {
				if (state == PlaybackState.Paused) {
					resume();
				}
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				playlist.moveToNext(NextTrigger.MANUAL);
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				playlist.moveToPrevious();
				play(playlist.getCurrentIndex());
			}
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Takes in the playlist given with setPlaylist: its current index follows the track being
	 * played, and it learns the playback state.
	 */
	public void refreshPlaylist() {
		if (playlist != null) {
			if (currentItem != null
					&& !AudioItem.isSameItem(playlist.getCurrentItem(), currentItem)) {
				int index = playlist.indexOfItem(currentItem);

				if (index != -1) {
					playlist.setCurrentIndex(index);
				}
			}

			playlist.setPlaybackState(state);
		}
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;

		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
	}

	public RepeatMode getRepeatMode() {
		return playlist != null ? playlist.getRepeatMode() : repeatMode;
	}

	public PlayOrder getPlayOrder() {
		return playlist != null ? playlist.getPlayOrder() : PlayOrder.SEQUENTIAL;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True while the current track comes from the network rather than an asset or the cache. */
	public boolean isStreaming() {
		return streaming && state != PlaybackState.Stopped;
	}

	/** True while a track is prepared: position and duration can be read. */
	public boolean hasCurrentTrack() {
		return player != null && prepared;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The current track's title; empty without one (the players then show no_track). */
	public String getNowPlayingText() {
		return currentItem != null ? currentItem.getTitle() : "";
	}

	/** Milliseconds into the current track, or -1 without a prepared track. */
	public int getPosition() {
		return hasCurrentTrack() ? player.getCurrentPosition() : -1;
	}

	/** Length of the current track in milliseconds, or -1 when not known. */
	public int getDuration() {
		return hasCurrentTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int msec) {
		if (hasCurrentTrack()) {
			player.seekTo(msec);
		}
	}

	/** Starts the playlist's track at index; an index outside the playlist stops playback. */
	private void play(int index) {
		releasePlayer();

		if (playlist == null || !playlist.isValidIndex(index)) {
			stop();
			return;
		}

		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		streaming = !currentItem.isAsset();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);

		try {
			if (currentItem.isAsset()) {
				String path = currentItem.getUri();
				String folder = playlist.getFolder();

				if (folder != null && folder.length() > 0) {
					path = folder + "/" + path;
				}

				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
						afd.getLength());
				afd.close();
			} else if (cacheService != null && currentItem.isCacheable()
					&& cacheService.isCached(currentItem.getUri())) {
				streaming = false;
				player.setDataSource(cacheService.getFilePath(currentItem.getUri()));
			} else {
				player.setDataSource(currentItem.getUri());
			}

			sendBroadcast(new Intent("com.lannevik.SENKOM2.broadcast.TRACK_CHANGED"));
			setState(PlaybackState.Preparing);
			broadcastNowPlayingText();
			player.prepareAsync();
		} catch (Exception e) {
			fail(e.getMessage());
		}
	}

	private void resume() {
		if (hasCurrentTrack()) {
			requestAudioFocus();
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		autoResume = false;

		if (state != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
			broadcastNowPlayingText();
		}

		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}

		prepared = false;
	}

	/** A track that cannot be played ends playback and broadcasts ERROR. */
	private void fail(String reason) {
		String title = currentItem != null ? currentItem.getTitle() : "";
		String message = getString(R.string.unable_to_play_track, title);

		if (reason != null && reason.length() > 0) {
			message += " (" + reason + ")";
		}

		stop();
		Intent intent = new Intent("com.lannevik.SENKOM2.broadcast.ERROR");
		intent.putExtra("com.lannevik.SENKOM2.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}

	private void requestAudioFocus() {
		((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		requestAudioFocus();
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * At a track's end the playlist moves on by its repeat mode and play order; playback stops
	 * when it gives no next track (the end of the list without repeat).
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null) {
			playlist.moveToNext(NextTrigger.TRACK_END);

			if (playlist.isValidIndex(playlist.getCurrentIndex())) {
				play(playlist.getCurrentIndex());
				return;
			}
		}

		stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail("MediaPlayer error " + what + ", " + extra);
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Intent intent = new Intent("com.lannevik.SENKOM2.broadcast.POSITION_CHANGED");
		intent.putExtra("com.lannevik.SENKOM2.extra.SEEK_POSITION", getPosition());
		sendBroadcast(intent);
	}

	/** A short loss of focus pauses and is undone when focus returns; a lasting loss pauses. */
	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			if (state == PlaybackState.Playing) {
				pause();
				autoResume = true;
			}
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			pause();
			autoResume = false;
		} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (autoResume && state == PlaybackState.Paused) {
				resume();
			}

			autoResume = false;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;

		if (playlist != null) {
			playlist.setPlaybackState(newState);
		}

		Intent intent = new Intent("com.lannevik.SENKOM2.broadcast.STATE_CHANGED");
		intent.putExtra("com.lannevik.SENKOM2.extra.STATE", newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		sendBroadcast(intent);
	}

	private void broadcastNowPlayingText() {
		Intent intent = new Intent("com.lannevik.SENKOM2.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.lannevik.SENKOM2.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		sendBroadcast(intent);
	}
}
