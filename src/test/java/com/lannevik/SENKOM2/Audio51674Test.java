package com.lannevik.SENKOM2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio51674 opened from the dashboard's cell and used as a person would. The services get the
 * intents the player sends; the podcast feed and the stream's status page come from a stand-in
 * server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio51674Test extends PlayerTestBase<Audio51674> {
	/**
	 * The two items become the expanded playlist's last rows: Episode 1 at row 2 and Episode 2 at
	 * row 3.
	 */
	private static final String FEED = "<rss version=\"2.0\"><channel><title>Stand-in podcast</title>"
			+ "<item><title>Episode 1</title><enclosure url=\"http://127.0.0.1:8047/episodes/1.wav\"/></item>"
			+ "<item><title>Episode 2</title><enclosure url=\"http://127.0.0.1:8047/episodes/2.wav\"/></item>"
			+ "</channel></rss>";

	/**
	 * The JVM's selector is captured once when the class loads, so it can be put back after each
	 * test.
	 */
	private static final ProxySelector DEFAULT_PROXIES = ProxySelector.getDefault();

	private HttpServer standIn;
	private Audio51674_PlaylistManager manager;

	public Audio51674Test() {
		super(Audio51674.class, 3000);
	}

	@Before
	public void openPlayer() throws IOException {
		// The track lists name the stand-in 127.0.0.1:8047; this one takes a free port and is
		// reached as the HTTP proxy, so no fixed port is needed.
		standIn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		standIn.createContext("/podcast.xml", exchange -> reply(exchange, FEED));
		// From this page the tests expect 7 and 5 in the listeners text, 128 as the bitrate, and
		// the song name at the end of the stream's title.
		standIn.createContext("/7.html", exchange -> reply(exchange,
				"<html><body>7,1,20,100,5,128,Stand-in song</body></html>"));
		standIn.start();
		// This default is JVM-wide, so every connection that consults it goes through the server
		// until stopStandIn restores the saved selector.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// A single proxy is returned, with no direct entry, so no request falls back to a
				// direct connection to port 8047.
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, standIn.getAddress()));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});

		// The manager has to exist before openFromDashboard, because opening the player sends
		// manager intents to start, which calls manager.onHandleIntent. The same instance then
		// receives every later intent in the test.
		manager = Robolectric.buildIntentService(Audio51674_PlaylistManager.class).create().get();
		openFromDashboard();
	}

	@After
	public void stopStandIn() {
		// The selector is restored before the server stops, so nothing that runs afterwards is
		// routed to a closed port.
		ProxySelector.setDefault(DEFAULT_PROXIES);
		standIn.stop(0);
	}

	private static void reply(HttpExchange exchange, String page) throws IOException {
		// The body length is counted in UTF-8 bytes, not characters, because sendResponseHeaders
		// takes the exact byte count.
		byte[] body = page.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		// Closing the response body completes the exchange.
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Binds are listed among the started services and skipped; the cache and the manager get theirs. */
	@Override
	void start(Intent intent) {
		// filterEquals compares action, data, type, component and categories but not extras. Any
		// intent matching a bind intent is therefore skipped.
		if (intent.filterEquals(bindAudio) || intent.filterEquals(bindCache)) {
			return;
		} else if (intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
			// Cache intents go synchronously to the cache service the player is bound to, with
			// startId 1.
			cacheService.onStartCommand(intent, 0, 1);
		} else if (intent.getComponent().getClassName().equals(Audio51674_PlaylistManager.class.getName())) {
			// The manager handles the intent on this thread, so an expansion is done when start
			// returns.
			manager.onHandleIntent(intent);
		} else {
			super.start(intent);
		}
	}

	@Test
	public void opensWithItsExpandedPlaylistSavedBackgroundAndControls() {
		// After expansion the list has 4 rows, and the playlist has been written to the app's
		// private files as Audio51674_playlist.json.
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
		tapRow(0);
		assertEquals("Tone G (784 Hz)", text(R.id.track_title));
		// The tone's total shows as "0:03". After 2500 ms the current time reads "0:02" and the
		// bar is at 2000 or beyond.
		assertEquals("0:03", text(R.id.time_total));
		idle(2500);
		SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekbar);
		assertTrue(seekBar.getProgress() >= 2000);
		assertEquals("0:02", text(R.id.time_current));

		click(R.id.pause);
		assertEquals(PlaybackState.Paused, service.getState());
		View time = player.findViewById(R.id.time_current);
		assertEquals(View.INVISIBLE, time.getVisibility());
		idle(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());

		click(R.id.next);
		assertEquals("Stand-in radio", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Tone G (784 Hz)", service.getCurrentItem().getTitle());
		// A drag to 1500 ms puts the service position in [1500, 2000) because time passes between
		// the seek and the check. The display reads "0:01".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		idle(0);
		assertTrue(service.getPosition() >= 1500 && service.getPosition() < 2000);
		assertEquals("0:01", text(R.id.time_current));

		chooseOption(R.id.stop);
		assertEquals(PlaybackState.Stopped, service.getState());
		// After Stop the track title is emptied.
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatFromTheMenuAreKeptWhenOpenedAgain() {
		chooseOption(R.id.shuffle_mode_on);
		chooseOption(R.id.repeat_mode_all);
		assertEquals(PlayOrder.SHUFFLE, player.playlist.getPlayOrder());
		assertEquals(RepeatMode.ALL_TRACKS, player.playlist.getRepeatMode());
		ImageView shuffle = (ImageView) player.findViewById(R.id.indicator_shuffle);
		assertEquals(R.drawable.ic_indicator_shuffle_on, shadowOf(shuffle.getDrawable()).getCreatedFromResId());
		// The indicator taps the next mode and tells it in a toast.
		player.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals(player.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

		// The first activity is fully destroyed before the reopening, so the second one can only
		// get its modes from what was saved.
		controller.pause().stop().destroy();
		openFromDashboard();
		assertEquals(PlayOrder.SHUFFLE, player.playlist.getPlayOrder());
		// Repeat is OFF because the indicator tap, not the menu choice, was the last change.
		assertEquals(RepeatMode.OFF, player.playlist.getRepeatMode());
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void trackInfoOfTheStreamShowsItsStatus() throws Exception {
		chooseFromRow(1, 6);
		// get waits up to 10 s and rethrows the task's exception, so a failed status fetch fails
		// here. Idling then lets the dialog show.
		player.trackInfoTask.get(10, TimeUnit.SECONDS);
		idle(0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
		// The title joins the stream row's title and the song name from the status page.
		assertTrue(title.startsWith("Stand-in radio") && title.endsWith("Stand-in song"));
		String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(status.contains(player.getString(R.string.metadata_current_listeners, 7, 5)));
		assertTrue(status.contains(player.getString(R.string.metadata_bitrate, 128)));
	}

	@Test
	public void trackInfoOfAnEpisodeShowsItsTags() throws Exception {
		String uri = "http://127.0.0.1:8047/episodes/1.wav";
		// Metadata is keyed by the plain URI string. Only artist and year are given, so the album
		// line must be hidden.
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in artist");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
		chooseFromRow(2, 6);
		player.trackInfoTask.get(10, TimeUnit.SECONDS);
		idle(0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Episode 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Stand-in artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("2026", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
	}

	@Test
	public void trackInfoOfATonePendingWhenTheScreenTurnsShowsItsTitleWhileThePlaylistLoads() {
		chooseFromRow(0, 6);
		// Recreating drops the loaded playlist. It stays null until the manager's intents are run.
		player = controller.recreate().get();
		assertNull(player.playlist);
		// Android reopens the pending progress dialog on restore; Robolectric's showDialog keeps
		// no managed dialogs across recreate, so the test reopens it.
		player.showDialog(3);
		idle(0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The title comes from the pending item even while the playlist is null.
		assertEquals("Tone G (784 Hz)", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		// Delivering the queued manager intents rebuilds the 4-row list.
		runServices();
		assertEquals(4, player.getListView().getAdapter().getCount());
	}

	@Test
	public void gettingTrackInfoWithNoTrackPendingTellsItIsUnavailable() {
		// With no item pending, dialog 3 gives the unavailable toast.
		player.showDialog(3);
		idle(0);
		assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setAsSoundStartsTheServiceWithTheItemAndRefusesALiveStream() {
		// Only this test marks external storage as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		chooseFromRow(0, 2);
		runServices();
		// The ringtone request is the newest entry in otherServices, and it is taken off so the
		// count below starts clean.
		Intent request = otherServices.remove(otherServices.size() - 1);
		assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
		AudioItem item = request.getParcelableExtra("com.lannevik.SENKOM2.SetRingtoneService.AUDIO_ITEM");
		assertEquals("Tone G (784 Hz)", item.getTitle());
		assertEquals(RingtoneManager.TYPE_NOTIFICATION,
				request.getIntExtra("com.lannevik.SENKOM2.SetRingtoneService.RINGTONE_TYPE", -1));

		// The live stream's refusal adds no request, so otherServices keeps its size and a toast
		// names the alarm sound.
		int started = otherServices.size();
		chooseFromRow(1, 3);
		runServices();
		assertEquals(started, otherServices.size());
		assertEquals(player.getString(R.string.unable_to_set_live_stream, player.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharingARowAndSharingFromTheMenuCarryTheShareText() {
		// Sharing the stream row sends its title, a space and its URL. No service delivery is
		// needed before the activity is read.
		chooseFromRow(1, 4);
		Intent shared = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals(player.getString(R.string.listening_to, "Stand-in radio http://127.0.0.1:8047/stream"),
				shared.getStringExtra(Intent.EXTRA_TEXT));

		tapRow(0);
		// Sharing from the menu while row 0 plays sends only the playing title.
		chooseOption(R.id.share);
		shared = shadowOf(player).getNextStartedActivity();
		assertEquals(player.getString(R.string.listening_to, "Tone G (784 Hz)"),
				shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsAgainGoToCurrentTrackSelectsItAndAboutOpens() {
		Menu menu = optionsMenu();
		// Refresh queues the EXPAND action. peek leaves it queued, so the refresh item's action
		// view is still set until runServices handles it.
		player.onOptionsItemSelected(menu.findItem(R.id.refresh));
		assertEquals("com.lannevik.SENKOM2.Audio51674.PlaylistManager.action.EXPAND",
				shadowOf(app).peekNextStartedService().getAction());
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		runServices();
		assertNull(menu.findItem(R.id.refresh).getActionView());
		assertEquals(4, player.getListView().getAdapter().getCount());

		tapRow(3);
		chooseOption(R.id.goto_current_track);
		// After row 3 is tapped, going to the current track selects position 3.
		assertEquals(3, player.getListView().getSelectedItemPosition());

		chooseOption(R.id.about);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
