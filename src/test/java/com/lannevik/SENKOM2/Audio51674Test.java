package com.lannevik.SENKOM2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio51674 opened from the dashboard's cell and used as a person would. The services get the
 * intents the player sends; the podcast feed and the stream's status page come from a stand-in
 * server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio51674Test {
	private static final String FEED = "<rss version=\"2.0\"><channel><title>Stand-in podcast</title>"
			+ "<item><title>Episode 1</title><enclosure url=\"http://127.0.0.1:8047/episodes/1.wav\"/></item>"
			+ "<item><title>Episode 2</title><enclosure url=\"http://127.0.0.1:8047/episodes/2.wav\"/></item>"
			+ "</channel></rss>";

	private static final ProxySelector DEFAULT_PROXIES = ProxySelector.getDefault();

	private Application app;
	private HttpServer standIn;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private Intent bindAudio;
	private Intent bindCache;
	private final List<Intent> otherServices = new ArrayList<Intent>();
	private Audio51674_PlaylistManager manager;
	private ActivityController<Audio51674> controller;
	private Audio51674 player;

	@Before
	public void openFromDashboard() throws IOException {
		app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

		// The track lists name the stand-in 127.0.0.1:8047; this one takes a free port and is
		// reached as the HTTP proxy, so no fixed port is needed.
		standIn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		standIn.createContext("/podcast.xml", exchange -> reply(exchange, FEED));
		standIn.createContext("/7.html", exchange -> reply(exchange,
				"<html><body>7,1,20,100,5,128,Stand-in song</body></html>"));
		standIn.start();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, standIn.getAddress()));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});

		// Bound with the intents the player binds them with.
		bindCache = new Intent(app, AudioCacheService.class);
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(),
				cacheService.onBind(bindCache));
		bindAudio = new Intent("com.lannevik.SENKOM2.audio.action.START", null, app, AudioService.class);
		audioService = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindAudio, bindAudio.getComponent(),
				audioService.onBind(bindAudio));
		manager = Robolectric.buildIntentService(Audio51674_PlaylistManager.class).create().get();
		open();
	}

	@After
	public void stopStandIn() {
		ProxySelector.setDefault(DEFAULT_PROXIES);
		standIn.stop(0);
	}

	private static void reply(HttpExchange exchange, String page) throws IOException {
		byte[] body = page.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Taps the player's cell on the dashboard and opens what it starts. */
	private void open() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class, launch).setup().get();
		int cell = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes))
				.indexOf(Audio51674.class.getName());
		((GridView) dashboard.findViewById(R.id.gridview)).performItemClick(null, cell, cell);
		controller = Robolectric.buildActivity(Audio51674.class, shadowOf(dashboard).getNextStartedActivity());
		player = controller.setup().get();
		runServices();
	}

	/** Hands each intent to its service, as the system would, until none is left; keeps the others. */
	private void runServices() {
		idle(0);
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle(0)) {
			String service = intent.getComponent().getClassName();
			if (intent.filterEquals(bindAudio) || intent.filterEquals(bindCache)) {
				continue; // Robolectric lists binds among the started services
			} else if (service.equals(AudioService.class.getName())) {
				audioService.onStartCommand(intent, 0, 1);
			} else if (service.equals(AudioCacheService.class.getName())) {
				cacheService.onStartCommand(intent, 0, 1);
			} else if (service.equals(Audio51674_PlaylistManager.class.getName())) {
				manager.onHandleIntent(intent);
			} else {
				otherServices.add(intent);
			}
		}
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void click(int id) {
		player.findViewById(id).performClick();
		runServices();
	}

	private String text(int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	private Menu optionsMenu() {
		Menu menu = new PopupMenu(player, player.getListView()).getMenu();
		player.onCreateOptionsMenu(menu);
		player.onPrepareOptionsMenu(menu);
		return menu;
	}

	private void select(int id) {
		player.onOptionsItemSelected(optionsMenu().findItem(id));
		runServices();
	}

	/** Picks an entry of a row's context menu, as onCreateContextMenu adds it. */
	private void contextItem(int group, int row) {
		MenuItem item = new PopupMenu(player, player.getListView()).getMenu().add(group, row, 0, "");
		player.onContextItemSelected(item);
	}

	private void playRow(int row) {
		player.getListView().performItemClick(null, row, row);
		runServices();
	}

	@Test
	public void opensWithItsExpandedPlaylistSavedBackgroundAndControls() {
		ListView list = player.getListView();
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Tone G (784 Hz)", ((AudioItem) list.getAdapter().getItem(0)).getTitle());
		assertEquals("Episode 2", ((AudioItem) list.getAdapter().getItem(3)).getTitle());
		assertTrue(app.getFileStreamPath("Audio51674_playlist.json").exists());
		assertSame(cacheService, player.audioCacheService);
		assertNotNull(((ImageView) player.findViewById(R.id.background_image)).getDrawable());
		assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
		assertNotNull(player.findViewById(R.id.seekbar));
	}

	@Test
	public void aTappedTrackPlaysAndTheControlsWork() {
		playRow(0);
		assertEquals("Tone G (784 Hz)", text(R.id.track_title));
		assertEquals("0:03", text(R.id.time_total));
		idle(2500);
		SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekbar);
		assertTrue(seekBar.getProgress() >= 2000);
		assertEquals("0:02", text(R.id.time_current));

		click(R.id.pause);
		assertEquals(PlaybackState.Paused, audioService.getState());
		View time = player.findViewById(R.id.time_current);
		assertEquals(View.INVISIBLE, time.getVisibility());
		idle(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		click(R.id.play);
		assertTrue(audioService.isPlaying());

		click(R.id.next);
		assertEquals("Stand-in radio", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Tone G (784 Hz)", audioService.getCurrentItem().getTitle());
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		idle(0);
		assertTrue(audioService.getPosition() >= 1500 && audioService.getPosition() < 2000);
		assertEquals("0:01", text(R.id.time_current));

		select(R.id.stop);
		assertEquals(PlaybackState.Stopped, audioService.getState());
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatFromTheMenuAreKeptWhenOpenedAgain() {
		select(R.id.shuffle_mode_on);
		select(R.id.repeat_mode_all);
		assertEquals(PlayOrder.SHUFFLE, player.playlist.getPlayOrder());
		assertEquals(RepeatMode.ALL_TRACKS, player.playlist.getRepeatMode());
		ImageView shuffle = (ImageView) player.findViewById(R.id.indicator_shuffle);
		assertEquals(R.drawable.ic_indicator_shuffle_on, shadowOf(shuffle.getDrawable()).getCreatedFromResId());
		// The indicator taps the next mode and tells it in a toast.
		player.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals(player.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

		controller.pause().stop().destroy();
		open();
		assertEquals(PlayOrder.SHUFFLE, player.playlist.getPlayOrder());
		assertEquals(RepeatMode.OFF, player.playlist.getRepeatMode());
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void trackInfoOfTheStreamShowsItsStatus() throws Exception {
		contextItem(6, 1);
		player.trackInfoTask.get(10, TimeUnit.SECONDS);
		idle(0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
		assertTrue(title.startsWith("Stand-in radio") && title.endsWith("Stand-in song"));
		String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(status.contains(player.getString(R.string.metadata_current_listeners, 7, 5)));
		assertTrue(status.contains(player.getString(R.string.metadata_bitrate, 128)));
	}

	@Test
	public void trackInfoOfAnEpisodeShowsItsTags() throws Exception {
		String uri = "http://127.0.0.1:8047/episodes/1.wav";
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in artist");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
		contextItem(6, 2);
		player.trackInfoTask.get(10, TimeUnit.SECONDS);
		idle(0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Episode 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Stand-in artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("2026", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
	}

	@Test
	public void gettingTrackInfoWithNoTrackPendingTellsItIsUnavailable() {
		player.showDialog(3);
		idle(0);
		assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setAsSoundStartsTheServiceWithTheItemAndRefusesALiveStream() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		contextItem(2, 0);
		runServices();
		Intent request = otherServices.remove(otherServices.size() - 1);
		assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
		AudioItem item = request.getParcelableExtra("com.lannevik.SENKOM2.SetRingtoneService.AUDIO_ITEM");
		assertEquals("Tone G (784 Hz)", item.getTitle());
		assertEquals(RingtoneManager.TYPE_NOTIFICATION,
				request.getIntExtra("com.lannevik.SENKOM2.SetRingtoneService.RINGTONE_TYPE", -1));

		int started = otherServices.size();
		contextItem(3, 1);
		runServices();
		assertEquals(started, otherServices.size());
		assertEquals(player.getString(R.string.unable_to_set_live_stream, player.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharingARowAndSharingFromTheMenuCarryTheShareText() {
		contextItem(4, 1);
		Intent shared = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals(player.getString(R.string.listening_to, "Stand-in radio http://127.0.0.1:8047/stream"),
				shared.getStringExtra(Intent.EXTRA_TEXT));

		playRow(0);
		select(R.id.share);
		shared = shadowOf(player).getNextStartedActivity();
		assertEquals(player.getString(R.string.listening_to, "Tone G (784 Hz)"),
				shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsAgainGoToCurrentTrackSelectsItAndAboutOpens() {
		Menu menu = optionsMenu();
		player.onOptionsItemSelected(menu.findItem(R.id.refresh));
		assertEquals("com.lannevik.SENKOM2.Audio51674.PlaylistManager.action.EXPAND",
				shadowOf(app).peekNextStartedService().getAction());
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		runServices();
		assertNull(menu.findItem(R.id.refresh).getActionView());
		assertEquals(4, player.getListView().getAdapter().getCount());

		playRow(3);
		select(R.id.goto_current_track);
		assertEquals(3, player.getListView().getSelectedItemPosition());

		select(R.id.about);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
