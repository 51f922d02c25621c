/*
 * Tests AudioService under Robolectric by driving it the way the players do: it is created with a
 * START intent, reached through its ServiceBinder, given a Playlist and sent play, pause, next,
 * previous and stop intents through onStartCommand. Each test's media player is simulated, with
 * every data source lasting 3000 ms and preparing at once, and the main looper's clock is advanced
 * by hand so track ends, positions and scheduled errors happen at known times. A receiver turns
 * the service's broadcasts into short strings in events, and keeps the last error message and seek
 * position. AudioCacheService is bound as a real instance, so a test can mark a track as cached
 * before playing it.
 */
package com.lannevik.SENKOM2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService bound and started with the intents the players send; the MediaPlayer is simulated. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	static final String FOLDER = "Audio47040/playlist_388441_341420_47040";
	static final String ASSET = "tone.ogg";
	static final String BAD_URL = "http://127.0.0.1/bad.mp3";

	private Application app;
	private AudioCacheService cache;
	/**
	 * Each data source handed to the simulated player is appended here in order, so the last
	 * element is the most recent one.
	 */
	private final List<DataSource> sources = new ArrayList<DataSource>();
	private AudioService service;
	/**
	 * Index 1 is the only asset track; indexes 0 and 2 are FILE tracks at URLs.
	 */
	private final List<AudioItem> items = Arrays.asList(
			new AudioItem("http://127.0.0.1/one.mp3", "One", "", SourceType.FILE),
			new AudioItem(ASSET, "Beep", "", SourceType.ASSET),
			new AudioItem("http://127.0.0.1/three.mp3", "Three", "", SourceType.FILE));
	private Playlist playlist;
	/** Broadcasts as the players' receivers see them: action, or "STATE:" + state name. */
	private final List<String> events = new ArrayList<String>();
	private String lastError;
	/**
	 * Stays -1 until a POSITION_CHANGED broadcast arrives.
	 */
	private int lastSeek = -1;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every data source lasts 3 s and prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			// A 3000 ms duration and a 0 ms preparation delay.
			return new ShadowMediaPlayer.MediaInfo(3000, 0);
		});
		// The cache service that AudioService binds.
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// AudioService's bind to AudioCacheService receives this same cache's binder, so the
		// cache's setFilePath and setCached calls are visible to the service.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));

		IntentFilter filter = new IntentFilter();
		for (String a : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
				"TRACK_CHANGED", "ERROR" }) {
			filter.addAction("com.lannevik.SENKOM2.broadcast." + a);
		}
		// Without this category in the filter, a broadcast that carries CATEGORY_DEFAULT would not
		// match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Removes the common prefix, e.g. "com.lannevik.SENKOM2.broadcast.ERROR" becomes
				// "ERROR".
				String action = intent.getAction().substring("com.lannevik.SENKOM2.broadcast.".length());
				if (action.equals("STATE_CHANGED")) {
					action = "STATE:" + intent.getStringExtra("com.lannevik.SENKOM2.extra.STATE");
				} else if (action.equals("NOW_PLAYING_TEXT_CHANGED")) {
					action = "TEXT:" + intent.getStringExtra("com.lannevik.SENKOM2.extra.NOW_PLAYING_TEXT");
				} else if (action.equals("ERROR")) {
					lastError = intent.getStringExtra("com.lannevik.SENKOM2.extra.ERROR_MESSAGE");
				} else if (action.equals("POSITION_CHANGED")) {
					lastSeek = intent.getIntExtra("com.lannevik.SENKOM2.extra.SEEK_POSITION", -1);
				}
				events.add(action);
			}
		}, filter);

		// Bound as the players bind it: START, and getService() from the ServiceBinder.
		Intent start = new Intent("com.lannevik.SENKOM2.audio.action.START", null, app, AudioService.class);
		start.putExtra("com.lannevik.SENKOM2.extra.PLAYER_TYPE", 0);
		AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
		service = (AudioService) ((ServiceBinder) created.onBind(start)).getService();
		// Runs whatever create and bind posted to the main looper before any test step.
		idle(0);

		playlist = new Playlist("p", "List", "", FOLDER, items);
	}

	/** The player's playTrack: setPlaylist, refreshPlaylist, setAutoResume(false), then the play action. */
	private void playTrack(int index) {
		service.setPlaylist(playlist);
		service.refreshPlaylist();
		service.setAutoResume(false);
		Intent intent = new Intent(service.getPlayAction(), null, app, service.getClass());
		intent.putExtra("com.lannevik.SENKOM2.extra.TRACK_INDEX", index);
		send(intent);
	}

	private void send(Intent intent) {
		// Called directly with flags 0 and start id 1; the idle(0) that follows delivers the
		// broadcasts posted meanwhile, so the assertions see them.
		service.onStartCommand(intent, 0, 1);
		idle(0);
	}

	private void send(String action) {
		send(new Intent(action, null, app, service.getClass()));
	}

	private void idle(long millis) {
		// Advances the simulated clock; player positions and track ends follow this clock, not
		// real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playOfTrackPreparesAndPlaysIt() {
		playTrack(1);

		assertEquals(Arrays.asList("TRACK_CHANGED", "STATE:Preparing", "TEXT:Beep", "STATE:Playing"), events);
		assertTrue(service.isPlaying());
		assertEquals("Beep", service.getNowPlayingText());
		assertEquals(1, playlist.getCurrentIndex());
		assertFalse(service.isStreaming());
		assertEquals(3000, service.getDuration());
		idle(1000);
		assertEquals(1000, service.getPosition());
	}

	@Test
	public void pauseResumeNextPreviousAndStop() {
		playTrack(0);
		idle(500);
		send(service.getPauseAction());
		assertEquals(PlaybackState.Paused, service.getState());
		idle(1000);
		// Although another 1000 ms pass, the paused track stays at 500.
		assertEquals(500, service.getPosition());

		// Play of the paused track resumes it where it was.
		playTrack(0);
		assertTrue(service.isPlaying());
		assertEquals(500, service.getPosition());

		// Sequential order: next moves from track 0 to track 1, and previous moves back to track
		// 0.
		send(service.getNextAction());
		assertEquals("Beep", service.getCurrentItem().getTitle());
		assertTrue(service.isPlaying());
		send(service.getPreviousAction());
		assertEquals("One", service.getCurrentItem().getTitle());

		send(service.getStopAction());
		assertTrue(service.isStopped());
		assertFalse(service.hasCurrentTrack());
		// After a stop there is no current track, and the position reads -1.
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void trackEndPlaysNextAndStopsAfterLast() {
		playTrack(1);
		// Track 1 ends at 3000 ms, so at 3100 ms track 2 is already playing.
		idle(3100);
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		// Track 2 ends about 3000 ms later; it is the last track and the repeat mode is OFF, so
		// the current index becomes -1 and the service stops.
		idle(3000);
		assertTrue(service.isStopped());
		assertEquals(-1, playlist.getCurrentIndex());
	}

	@Test
	public void repeatOneReplaysTheTrackAndRepeatAllWraps() {
		service.setPlaylist(playlist);
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		playTrack(2);
		// With ONE_TRACK, track 2 restarts at 3000 ms, so at 3100 ms its position is 100.
		idle(3100);
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		assertEquals(100, service.getPosition());

		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		// Now the next track end passes the last track and wraps to order[0], which is track 0 in
		// sequential order.
		idle(3000);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void refreshedPlaylistFollowsThePlayingTrack() {
		playTrack(2);
		// The player reloads its list and hands the new copy over with another current track.
		playlist = new Playlist("p", "List", "", FOLDER, items);
		playlist.setCurrentIndex(0);
		service.setPlaylist(playlist);
		service.refreshPlaylist();

		assertEquals(2, playlist.getCurrentIndex());
		assertEquals(PlaybackState.Playing, playlist.getPlaybackState());
	}

	@Test
	public void downloadedTrackPlaysFromItsCachedFile() {
		String uri = playlist.getItemKey(2);
		// Once the track's URL is marked cached at this path, the player is given the path instead
		// of the URL.
		cache.setFilePath(uri, "/cache/three.mp3");
		cache.setCached(uri, true);
		playTrack(2);

		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
		assertEquals(DataSource.toDataSource("/cache/three.mp3"), sources.get(sources.size() - 1));
	}

	@Test
	public void missingAssetBroadcastsError() {
		playlist = new Playlist("p", "List", "", FOLDER,
				Arrays.asList(new AudioItem("missing.ogg", "Gone", "", SourceType.ASSET)));
		playTrack(0);

		assertTrue(events.contains("ERROR"));
		assertTrue(lastError.contains("Gone"));
		assertTrue(service.isStopped());
	}

	@Test
	public void playerErrorDuringPlaybackBroadcastsError() {
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
		// At 1000 ms the simulated player raises an error with what 1 and extra -1004; idling 1500
		// ms passes that point.
		info.scheduleErrorAtOffset(1000, 1, -1004);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BAD_URL), info);
		playlist = new Playlist("p", "List", "", FOLDER,
				Arrays.asList(new AudioItem(BAD_URL, "Bad", "", SourceType.STREAM)));
		playTrack(0);
		assertTrue(service.isStreaming());
		idle(1500);

		assertEquals("ERROR", events.get(events.size() - 1));
		assertNotNull(lastError);
		assertTrue(service.isStopped());
	}

	@Test
	public void seekBroadcastsThePosition() {
		playTrack(0);
		service.seekTo(2000);
		idle(0);
		assertEquals(2000, lastSeek);
	}

	@Test
	public void shortFocusLossPausesUntilFocusReturnsUnlessTheUserActs() {
		playTrack(0);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app
				.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());

		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		// Turning auto resume off while paused makes the following focus gain leave playback
		// paused.
		service.setAutoResume(false);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPaused());
	}
}
