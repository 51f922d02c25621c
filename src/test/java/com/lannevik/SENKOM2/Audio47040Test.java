/*
 * Drives Audio47040 under Robolectric as a user would, with every track lasting 3000 ms as passed
 * to the base class. Each test starts from a player freshly opened from the dashboard. The tests
 * check the rows, the playback controls and seek bar, the shuffle and repeat menu, and the
 * track-info dialog for a URL file, an asset and a live stream's status page. They also cover the
 * ringtone service request, sharing and go-to-current-track. Background work finishes through
 * runServices, often in a polling loop with short sleeps, before any effect is asserted.
 */
package com.lannevik.SENKOM2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

/** Audio47040 opened from the dashboard's cell and used as a user does; every track lasts 3 s. */
@RunWith(RobolectricTestRunner.class)
public class Audio47040Test extends PlayerTestBase<Audio47040> {
	public Audio47040Test() {
		// 3000 is the length in milliseconds each track reports, so the total time reads "0:03".
		super(Audio47040.class, 3000);
	}

	@Before
	public void openPlayer() {
		openFromDashboard();
	}

	/** Long-presses a row: the context menu the player builds for it, and the entry of that group. */
	private void selectContextItem(int row, int group) throws Exception {
		// The menu builder class is internal to the platform, so it is built by reflection; the
		// player then fills it as it does on a long press.
		ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(Context.class).newInstance(player);
		// The menu info carries the row's view, and both its position and id are set to the row
		// index.
		player.onCreateContextMenu(menu, list,
				new AdapterView.AdapterContextMenuInfo(list.getChildAt(row), row, row));
		MenuItem chosen = null;
		// Scans every item and keeps the last one in the requested group, so callers pass a group
		// the player puts in the menu.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				chosen = menu.getItem(i);
			}
		}
		player.onContextItemSelected(chosen);
		// Runs the queued work the selection started, such as a service start or a background
		// loader, before the caller asserts.
		runServices();
	}

	@Test
	public void opensWithItsPlaylistBackgroundAndMusicControls() {
		assertRowsShow(R.array.Audio47040_track_titles);
		assertNotNull(((ImageView) player.findViewById(R.id.background_image)).getDrawable());
		assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
		assertNotNull(player.findViewById(R.id.seekbar));
		assertEquals(R.drawable.ic_indicator_shuffle_off, drawableOf(R.id.indicator_shuffle));
		// The player must hold the very audio and cache service instances the test bound.
		assertSame(service, player.audioService);
		assertSame(cacheService, player.audioCacheService);
	}

	@Test
	public void tappedTrackPlaysAndTheControlsWork() {
		tapRow(0);
		assertTrue(text(R.id.track_title).startsWith("Tone A"));
		assertEquals(View.VISIBLE, player.findViewById(R.id.pause).getVisibility());
		// Advances one second of playback; with 3000 ms tracks the seek bar is then at 1000 or
		// beyond, and the clock shows "0:01" of "0:03".
		idle(1000);
		SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekbar);
		assertTrue(seekBar.getProgress() >= 1000);
		assertEquals("0:01", text(R.id.time_current));
		assertEquals("0:03", text(R.id.time_total));

		click(R.id.pause);
		assertTrue(service.isPaused());
		// While paused, the current time blinks, so after half a second its visibility differs
		// from what it was before.
		View time = player.findViewById(R.id.time_current);
		int before = time.getVisibility();
		idle(500);
		assertTrue(before != time.getVisibility());

		click(R.id.play);
		assertTrue(service.isPlaying());
		// Resuming stops the blinking and leaves the time visible.
		assertEquals(View.VISIBLE, time.getVisibility());
		// Simulates the user dragging the thumb to 2000 ms; fromUser is true, so the player seeks
		// the service.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		runServices();
		assertTrue(service.getPosition() >= 2000);

		// Next moves from the first track to the second row, the radio stream, and prev returns to
		// index 0.
		click(R.id.next);
		assertEquals("Stand-in radio", service.getCurrentItem().getTitle());
		click(R.id.prev);
		assertEquals(0, player.playlist.getCurrentIndex());
		chooseOption(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatFromTheMenuAreSetAndKept() {
		chooseOption(R.id.shuffle_mode_on);
		chooseOption(R.id.repeat_mode_all);
		assertEquals(PlayOrder.SHUFFLE, player.playlist.getPlayOrder());
		assertEquals(RepeatMode.ALL_TRACKS, player.playlist.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_repeat_all, drawableOf(R.id.indicator_repeat));

		// Both modes chosen from the menu must still hold after the player is opened again from
		// the dashboard.
		openFromDashboard();
		assertEquals(PlayOrder.SHUFFLE, player.playlist.getPlayOrder());
		assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_all, drawableOf(R.id.indicator_repeat));
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		// The indicator beside the controls cycles the repeat mode and says so.
		click(R.id.indicator_repeat_box);
		// From ALL_TRACKS, one tap on the indicator moves the cycle to off.
		assertEquals(player.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
	}

	private String trackInfoDialogText() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Joins the title, artist and stream-status texts with "|" so that one assertion checks
		// all three.
		return ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|"
				+ ((TextView) dialog.findViewById(R.id.artist_text)).getText() + "|"
				+ ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText();
	}

	private void awaitDialog() throws Exception {
		// Polls up to 100 times, 50 ms apart, until a dialog other than the progress dialog shows,
		// running queued work on each pass.
		for (int i = 0; i < 100 && (ShadowDialog.getLatestDialog() == null
				|| ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
			Thread.sleep(50);
			runServices();
		}
	}

	@Test
	public void trackInfoShowsTagsOrStreamStatus() throws Exception {
		String[] files = player.getResources().getStringArray(R.array.Audio47040_track_files);
		// Gives the third row's file URL an artist tag for the metadata retriever to return.
		ShadowMediaMetadataRetriever.addMetadata(files[2], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in");
		selectContextItem(2, 6);
		awaitDialog();
		// For a file track the stream-status text stays empty, so the joined text ends with "|".
		assertEquals("Episode 1|Stand-in|", trackInfoDialogText());
		ShadowDialog.getLatestDialog().dismiss();

		// The tags of the asset track, read from its file in the playlist's asset folder.
		openFromDashboard();
		// Maps every file-descriptor source, as an opened asset gives, to the key "asset" so that
		// the metadata below is found for it.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
		selectContextItem(0, 6);
		// Waits on the player's flag and then reads the title and artist from the player's fields
		// instead of the dialog.
		for (int i = 0; i < 100 && !player.showingTrackInfo; i++) {
			Thread.sleep(50);
			runServices();
		}
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals("Tone A (440 Hz)|Tone maker", player.trackInfoTitle + "|" + player.trackInfoArtist);

		// The stream's status page, from a server at the stream's address. (A new player, since
		// Robolectric prepares a dialog only when it creates it.)
		openFromDashboard();
		// ResultCallback.parse strips the tags and reads current 7, status 1, peak 20, max 50,
		// unique 5, bitrate 128 and the song title.
		serveRadioStatusPage("<html><body>7,1,20,50,5,128,Some Song</body></html>");
		selectContextItem(1, 6);
		awaitDialog();
		String shown = trackInfoDialogText();
		assertTrue(shown, shown.startsWith("Stand-in radio"));
		assertTrue(shown, shown.contains("Some Song"));
		// The listeners line is built from current 7 and unique 5, the first and fifth fields of
		// the page.
		assertTrue(shown, shown.contains(player.getString(R.string.metadata_current_listeners, 7, 5)));
		assertTrue(shown, shown.contains(player.getString(R.string.metadata_bitrate, 128)));

		// Getting info with no track to get it for.
		player.showDialog(Audio47040.DIALOG_GET_TRACK_INFO);
		runServices();
		assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	private Intent startedRingtoneService() {
		// Looks among the services recorded besides the audio service for the ringtone service
		// start; null when there is none.
		for (Intent intent : otherServices) {
			if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	@Test
	public void setAsRingtoneStartsTheServiceAndRefusesALiveStream() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		selectContextItem(0, RingtoneManager.TYPE_RINGTONE);
		Intent intent = startedRingtoneService();
		AudioItem item = intent.getParcelableExtra("com.lannevik.SENKOM2.SetRingtoneService.AUDIO_ITEM");
		// The asset's relative name and the playlist folder travel separately, and
		// SetRingtoneService joins them as folder/name to open the asset.
		assertEquals("tone.ogg", item.getUri());
		assertEquals(player.playlist.getFolder(),
				intent.getStringExtra("com.lannevik.SENKOM2.SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_RINGTONE,
				intent.getIntExtra("com.lannevik.SENKOM2.SetRingtoneService.RINGTONE_TYPE", -1));

		// Row 1 is the live stream, so asking for it as the alarm sound shows a toast and starts
		// no service.
		selectContextItem(1, 3);
		assertEquals(player.getString(R.string.unable_to_set_live_stream, player.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		// Drops the earlier request so that the check below sees only what the refused choice
		// started.
		otherServices.remove(intent);
		assertNull(startedRingtoneService());
	}

	@Test
	public void sharingCarriesThePlayersShareText() throws Exception {
		selectContextItem(0, 4);
		Intent shared = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		// Sharing the asset row names only the track's title.
		assertEquals(player.getString(R.string.listening_to, "Tone A (440 Hz)"),
				shared.getStringExtra(Intent.EXTRA_TEXT));

		tapRow(2);
		chooseOption(R.id.share);
		shared = shadowOf(player).getNextStartedActivity();
		// From the options menu, the text is the service's now-playing text followed by a space
		// and the current item's URI.
		assertEquals(player.getString(R.string.listening_to, service.getNowPlayingText()) + " "
				+ service.getCurrentItem().getUri(), shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void gotoCurrentTrackAboutAndNoRefreshForAFixedPlaylist() {
		// A fixed playlist offers no refresh item.
		assertNull(optionsMenu().findItem(R.id.refresh));
		chooseOption(R.id.goto_current_track);
		// With nothing played yet, going to the current track only shows a toast.
		assertEquals(player.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		tapRow(2);
		// Moves the selection away so that the jump back to row 2 can be seen.
		list.setSelection(0);
		chooseOption(R.id.goto_current_track);
		assertEquals(2, list.getSelectedItemPosition());

		assertAboutOpens();
	}
}
