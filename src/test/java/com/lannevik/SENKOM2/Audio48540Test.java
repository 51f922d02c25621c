/*
 * Drives the Audio48540 player through Robolectric the way a user would: opening it from the
 * dashboard, playing and seeking, setting shuffle and repeat and reopening, reading track info,
 * asking for a ringtone, sharing and using the menu. Helpers inherited from PlayerTestBase open
 * the player, tap rows, pick menu entries and advance the main looper. Android does not deliver
 * started services here, so runServices does it. It hands each queued intent to the base's
 * AudioService instance or to a newly built playlist manager, and it idles the looper between
 * intents. Every test starts with external storage reported as mounted.
 */
package com.lannevik.SENKOM2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio48540 opened from the dashboard's cell and used as a person would. Android's part is played
 * by hand: the AudioService and AudioCacheService it binds are real ones, and every intent the
 * player starts goes to its service (AudioService, the playlist manager); the MediaPlayer is
 * simulated.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio48540Test extends PlayerTestBase<Audio48540> {
    /**
     * The third row plays this URL. Its track-info test registers metadata under it, and its share
     * text is expected to end with it.
     */
    private static final String EPISODE_URL = "http://127.0.0.1:8047/episodes/1.wav";

    public Audio48540Test() {
        super(Audio48540.class, 60000);
    }

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Hands each started intent to its service, as Android would, until none is left or the next
     * is for SetRingtoneService, which stays to be read.
     */
    @Override
    void runServices() {
        // Running the looper tasks that are already posted comes first, so any intents those tasks
        // start are queued before the loop peeks.
        idle(0);
        Intent intent;
        // The loop peeks rather than takes, so a SetRingtoneService intent stays at the head of
        // the queue for the ringtone test to take with getNextStartedService. Any intents queued
        // behind it are left as well.
        while ((intent = shadowOf(app).peekNextStartedService()) != null
                && !intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
            // The intent is removed before it is dispatched. Handling it may start more intents,
            // and those join the queue and are handled by this same loop.
            shadowOf(app).getNextStartedService();
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                // The intent is delivered synchronously to the one AudioService the player is
                // bound to, always with startId 1.
                service.onStartCommand(intent, 0, 1);
            } else if (intent.getComponent().getClassName().equals(Audio48540_PlaylistManager.class.getName())) {
                // A fresh IntentService is built for every intent, so nothing in it carries over
                // between intents. onHandleIntent runs on this thread and finishes before the loop
                // goes on. Intents for any other component are taken off the queue and dropped.
                Robolectric.buildIntentService(Audio48540_PlaylistManager.class, intent).create().get()
                        .onHandleIntent(intent);
            }
            // This idle lets whatever the service posted back to the main thread reach the player
            // before the next intent is read.
            idle(0);
        }
    }

    @Test
    public void opensWithItsPlaylistBackgroundAndMusicControls() {
        openFromDashboard();

        assertRowsShow(R.array.Audio48540_track_titles);
        assertEquals(R.drawable.audio48540_background_image, drawableOf(R.id.background_image));
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
        assertNotNull(player.findViewById(R.id.seekbar));
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawableOf(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_off, drawableOf(R.id.indicator_repeat));
        // The player is bound to the same AudioCacheService instance that the base class created.
        assertEquals(cacheService, player.cacheService);
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsDriveThePlayback() {
        openFromDashboard();
        tapRow(0);

        // The message is the displayed title, so a failure shows what the player thinks is
        // playing.
        assertEquals(text(R.id.track_title), PlaybackState.Playing, service.getState());
        assertEquals("Tone E (659 Hz)", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        // 2100 ms of looper time shows as "0:02". The progress check below uses >= because the bar
        // may have moved past 2000.
        idle(2100);
        assertEquals("0:02", text(R.id.time_current));
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 2000);

        // dragging the seek bar seeks
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle(0);
        assertEquals(30, service.getPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));

        // paused, the current time blinks
        click(R.id.pause);
        assertTrue(service.isPaused());
        // While paused, the time view toggles. It is hidden right after the pause and visible
        // again after 500 ms.
        View time = player.findViewById(R.id.time_current);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        // Next goes from row 0 to the stream in row 1, and Prev returns to the tone.
        click(R.id.next);
        assertEquals("Stand-in radio", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone E (659 Hz)", text(R.id.track_title));
        // Stop is chosen from the options menu. It ends playback and resets the current time to
        // "0:00".
        chooseOption(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreSetShownAndKeptForTheNextOpening() {
        openFromDashboard();
        chooseOption(R.id.shuffle_mode_on);
        chooseOption(R.id.repeat_mode_all);

        assertEquals(PlayOrder.SHUFFLE, player.playlist.getPlayOrder());
        assertEquals(RepeatMode.ALL_TRACKS, player.playlist.getRepeatMode());
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, drawableOf(R.id.indicator_repeat));
        // tapping the repeat indicator goes on to the next mode and says so
        click(R.id.indicator_repeat_box);
        assertEquals(player.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        // This builds a new player. Shuffle stays on and repeat reads OFF, and the options menu
        // shows the restored shuffle item as checked.
        openFromDashboard();
        assertEquals(PlayOrder.SHUFFLE, player.playlist.getPlayOrder());
        assertEquals(RepeatMode.OFF, player.playlist.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_off, drawableOf(R.id.indicator_repeat));
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    /** Waits for the running track info task, then shows what it found. */
    private AlertDialog trackInfoOfRow(int position) throws Exception {
        // The row's menu entry 6 starts the info request, and runServices delivers any intents it
        // started.
        chooseFromRow(position, 6);
        runServices();
        // trackInfoLoader is null when no task was started. The wait is skipped then, and the
        // latest dialog returned may be an earlier one.
        LoadTask task = player.trackInfoLoader;
        if (task != null) {
            // get blocks for up to 10 s and rethrows any exception the task ended with, so a
            // failed lookup fails the test here.
            task.get(10, TimeUnit.SECONDS);
        }
        // The task's result is posted to the main thread. Idling lets the dialog be filled and
        // shown before it is read.
        idle(0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads a TextView inside the dialog, unlike the base's text(int), which reads the player's
     * own views.
     */
    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsTheStatusOfAStreamAndTheTagsOfATrack() throws Exception {
        openFromDashboard();
        // From this status line the test expects 7 and 5 in the listeners text, 128 as the
        // bitrate, and the song name at the end of the title.
        serveRadioStatusPage("<html><body>7,1,20,50,5,128,Some Song</body></html>");
        AlertDialog dialog = trackInfoOfRow(1);
        assertTrue(dialog.isShowing());
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.contains(player.getString(R.string.metadata_current_listeners, 7, 5)));
        assertTrue(status, status.contains(player.getString(R.string.metadata_bitrate, 128)));
        assertTrue(text(dialog, R.id.title_text).endsWith("Some Song"));
        // The positive button dismisses the dialog, and the player clears showingTrackInfo.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(player.showingTrackInfo);

        // Robolectric prepares a managed dialog only when it creates it: a new opening shows the next one
        openFromDashboard();
        // Only the artist is registered for the episode's data source, so the album line must be
        // hidden.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE_URL),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in artist");
        dialog = trackInfoOfRow(2);
        assertEquals("Episode 1", text(dialog, R.id.title_text));
        assertEquals("Stand-in artist", text(dialog, R.id.artist_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        // An episode is not a stream, so the stream status section is hidden too.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void withoutATrackToDescribeTheInfoRequestSaysItHasNone() {
        openFromDashboard();
        // With no item to describe, opening the info dialog directly gives a toast instead of a
        // dialog.
        player.trackInfoItem = null;
        player.showDialog(Audio48540.GETTING_TRACK_INFO_DIALOG);
        idle(0);
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackIsHandedToSetRingtoneServiceAndALiveStreamIsRefused() {
        openFromDashboard();
        // Menu entry 2 of row 0 asks for a notification sound. runServices leaves that intent
        // queued, and it is read next.
        chooseFromRow(0, 2);
        runServices();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        // The extras are read by their full key names: the item, the playlist's folder and the
        // ringtone type, with -1 if it is missing.
        AudioItem item = intent.getParcelableExtra("com.lannevik.SENKOM2.SetRingtoneService.AUDIO_ITEM");
        assertEquals("Tone E (659 Hz)", item.getTitle());
        assertEquals(player.playlist.getFolder(),
                intent.getStringExtra("com.lannevik.SENKOM2.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                intent.getIntExtra("com.lannevik.SENKOM2.SetRingtoneService.RINGTONE_TYPE", -1));

        // Entry 3 on the live stream in row 1 is refused. No intent is queued, and the toast names
        // the alarm sound.
        chooseFromRow(1, 3);
        runServices();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(player.getString(R.string.unable_to_set_live_stream, player.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingATrackOrThePlayingOneCarriesTheShareText() throws Exception {
        openFromDashboard();
        // Sharing row 2 from its menu sends its title, a space and its URL.
        chooseFromRow(2, 4);
        runServices();
        Intent shared = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(player.getString(R.string.listening_to, "Episode 1 " + EPISODE_URL),
                shared.getStringExtra(Intent.EXTRA_TEXT));

        // Once row 0 is playing, the share button sends only the playing track's title.
        tapRow(0);
        assertEquals(player.getString(R.string.listening_to, "Tone E (659 Hz)"),
                sharedByTheShareButton().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void menuGoesToTheCurrentTrackAndOpensAboutButHasNoRefreshForAFixedPlaylist() {
        openFromDashboard();
        // A fixed playlist has no refresh item in the options menu.
        assertNull(optionsMenu().findItem(R.id.refresh));

        chooseOption(R.id.goto_current_track);
        // Before anything has played, going to the current track only shows a toast.
        assertEquals(player.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        tapRow(2);
        chooseOption(R.id.goto_current_track);
        // After row 2 is tapped, going to the current track selects position 2 in the list.
        assertEquals(2, player.getListView().getSelectedItemPosition());

        assertAboutOpens();
    }
}
