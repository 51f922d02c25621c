package com.lannevik.SENKOM2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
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

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio48540 opened from the dashboard's cell and used as a person would. Android's part is played
 * by hand: the AudioService and AudioCacheService it binds are real ones, and every intent the
 * player starts goes to its service (AudioService, the playlist manager); the MediaPlayer is
 * simulated.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio48540Test {
    private static final String EPISODE_URL = "http://127.0.0.1:8047/episodes/1.wav";

    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private Audio48540 player;
    private HttpServer radio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent start = new Intent("com.lannevik.SENKOM2.audio.action.START", null, app, AudioService.class);
        audio = Robolectric.buildService(AudioService.class, start).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(start));
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent bindCache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(),
                cache.onBind(bindCache));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopRadio() {
        if (radio != null) {
            radio.stop(0);
        }
    }

    /** Taps the player's cell on the dashboard and starts what the tap asks for. */
    private Audio48540 openFromDashboard() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        GridView grid = (GridView) dashboard.findViewById(R.id.gridview);
        grid.performItemClick(null, 2, 2);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        player = Robolectric.buildActivity(Audio48540.class, intent).setup().get();
        runServices();
        return player;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands each started intent to its service, as Android would, until none is left. */
    private void runServices() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).peekNextStartedService()) != null
                && !intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
            shadowOf(app).getNextStartedService();
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (intent.getComponent().getClassName().equals(Audio48540_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio48540_PlaylistManager.class, intent).create().get()
                        .onHandleIntent(intent);
            }
            idle();
        }
    }

    private Menu optionsMenu() {
        Menu menu = new PopupMenu(player, player.getListView()).getMenu();
        player.onCreateOptionsMenu(menu);
        player.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void chooseOption(int id) {
        player.onOptionsItemSelected(optionsMenu().findItem(id));
        runServices();
    }

    /** A long press on a row, then the context menu item of the given group. */
    private void chooseFromRow(int position, int group) {
        MenuItem item = new PopupMenu(player, player.getListView()).getMenu().add(group, position, 0, "");
        player.onContextItemSelected(item);
        runServices();
    }

    private void tap(int id) {
        player.findViewById(id).performClick();
        runServices();
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private int drawableOf(int id) {
        return shadowOf(((ImageView) player.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensWithItsPlaylistBackgroundAndMusicControls() {
        openFromDashboard();

        String[] titles = player.getResources().getStringArray(R.array.Audio48540_track_titles);
        ListView list = player.getListView();
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(R.drawable.audio48540_background_image, drawableOf(R.id.background_image));
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
        assertNotNull(player.findViewById(R.id.seekbar));
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawableOf(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_off, drawableOf(R.id.indicator_repeat));
        assertEquals(cache, player.cacheService);
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsDriveThePlayback() {
        openFromDashboard();
        ListView list = player.getListView();
        list.performItemClick(null, 0, 0);
        runServices();

        assertEquals(text(R.id.track_title), PlaybackState.Playing, audio.getState());
        assertEquals("Tone E (659 Hz)", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 2000);

        // dragging the seek bar seeks
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30, audio.getPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));

        // paused, the current time blinks
        tap(R.id.pause);
        assertTrue(audio.isPaused());
        View time = player.findViewById(R.id.time_current);
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        tap(R.id.play);
        assertTrue(audio.isPlaying());
        tap(R.id.next);
        assertEquals("Stand-in radio", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Tone E (659 Hz)", text(R.id.track_title));
        chooseOption(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreSetShownAndKeptForTheNextOpening() {
        openFromDashboard();
        chooseOption(R.id.shuffle_mode_on);
        chooseOption(R.id.repeat_mode_all);

        assertEquals(PlayOrder.SHUFFLE, player.playlist.getPlayOrder());
        assertEquals(RepeatMode.ALL_TRACKS, player.playlist.getRepeatMode());
        assertEquals(RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, drawableOf(R.id.indicator_repeat));
        // tapping the repeat indicator goes on to the next mode and says so
        tap(R.id.indicator_repeat_box);
        assertEquals(player.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        openFromDashboard();
        assertEquals(PlayOrder.SHUFFLE, player.playlist.getPlayOrder());
        assertEquals(RepeatMode.OFF, player.playlist.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_off, drawableOf(R.id.indicator_repeat));
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    private void serveRadioStatusPage(String page) throws Exception {
        for (int attempt = 0; radio == null; attempt++) {
            try {
                radio = HttpServer.create(new InetSocketAddress("127.0.0.1", 8047), 0);
            } catch (BindException e) {
                // another test run holds the stand-in's port for a moment
                if (attempt == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        radio.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        radio.start();
    }

    /** Waits for the running track info task, then shows what it found. */
    private AlertDialog trackInfoOfRow(int position) throws Exception {
        chooseFromRow(position, 6);
        LoadTask task = player.trackInfoLoader;
        if (task != null) {
            task.get(10, TimeUnit.SECONDS);
        }
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsTheStatusOfAStreamAndTheTagsOfATrack() throws Exception {
        openFromDashboard();
        serveRadioStatusPage("<html><body>7,1,20,50,5,128,Some Song</body></html>");
        AlertDialog dialog = trackInfoOfRow(1);
        assertTrue(dialog.isShowing());
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.contains(player.getString(R.string.metadata_current_listeners, 7, 5)));
        assertTrue(status, status.contains(player.getString(R.string.metadata_bitrate, 128)));
        assertTrue(text(dialog, R.id.title_text).endsWith("Some Song"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(player.showingTrackInfo);

        // Robolectric prepares a managed dialog only when it creates it: a new opening shows the next one
        openFromDashboard();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE_URL),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in artist");
        dialog = trackInfoOfRow(2);
        assertEquals("Episode 1", text(dialog, R.id.title_text));
        assertEquals("Stand-in artist", text(dialog, R.id.artist_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void withoutATrackToDescribeTheInfoRequestSaysItHasNone() {
        openFromDashboard();
        player.trackInfoItem = null;
        player.showDialog(3);
        idle();
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackIsHandedToSetRingtoneServiceAndALiveStreamIsRefused() {
        openFromDashboard();
        chooseFromRow(0, 2);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        AudioItem item = intent.getParcelableExtra("com.lannevik.SENKOM2.SetRingtoneService.AUDIO_ITEM");
        assertEquals("Tone E (659 Hz)", item.getTitle());
        assertEquals(player.playlist.getFolder(),
                intent.getStringExtra("com.lannevik.SENKOM2.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                intent.getIntExtra("com.lannevik.SENKOM2.SetRingtoneService.RINGTONE_TYPE", -1));

        chooseFromRow(1, 3);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(player.getString(R.string.unable_to_set_live_stream, player.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    private Intent sharedByTheShareButton() throws Exception {
        optionsMenu();
        Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
        Method get = model.getDeclaredMethod("get", Context.class, String.class);
        Method getIntent = model.getDeclaredMethod("getIntent");
        get.setAccessible(true);
        getIntent.setAccessible(true);
        return (Intent) getIntent.invoke(get.invoke(null, player, "share_history.xml"));
    }

    @Test
    public void sharingATrackOrThePlayingOneCarriesTheShareText() throws Exception {
        openFromDashboard();
        chooseFromRow(2, 4);
        Intent shared = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(player.getString(R.string.listening_to, "Episode 1 " + EPISODE_URL),
                shared.getStringExtra(Intent.EXTRA_TEXT));

        player.getListView().performItemClick(null, 0, 0);
        runServices();
        assertEquals(player.getString(R.string.listening_to, "Tone E (659 Hz)"),
                sharedByTheShareButton().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void menuGoesToTheCurrentTrackAndOpensAboutButHasNoRefreshForAFixedPlaylist() {
        openFromDashboard();
        assertNull(optionsMenu().findItem(R.id.refresh));

        chooseOption(R.id.goto_current_track);
        assertEquals(player.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        player.getListView().performItemClick(null, 2, 2);
        runServices();
        chooseOption(R.id.goto_current_track);
        assertEquals(2, player.getListView().getSelectedItemPosition());

        chooseOption(R.id.about);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(player.getString(R.string.about_dialog_title, player.getString(R.string.app_name)),
                shadowOf(about).getTitle().toString());
    }
}
