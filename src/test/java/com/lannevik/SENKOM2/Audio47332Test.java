/*
 * Drives Audio47332 under Robolectric as a user would, with tracks lasting 3000 ms. It reaches
 * context-menu entries by their shown titles in the dialog a long press opens. Tests check the
 * rows and the disabled seek bar before playback, and then play, the pause blinking, seeking, next
 * and previous. They also check that shuffle and repeat are kept across reopening and that the
 * stream status dialog shows. They run the ringtone service end to end and cover sharing from a
 * row and from the share button, and go-to-current-track. Started services other than the audio
 * service are read from otherServices after runServices delivers them.
 */
package com.lannevik.SENKOM2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio47332 opened from the dashboard's cell, then used as a person uses it. */
@RunWith(RobolectricTestRunner.class)
public class Audio47332Test extends PlayerTestBase<Audio47332> {

	public Audio47332Test() {
		super(Audio47332.class, 3000);
	}

	@Before
	public void openPlayer() {
		openFromDashboard();
	}

	/** The started intent for another service than AudioService, if the last delivery had one. */
	private Intent deliverStartedServices() {
		// Counts the recorded services first so that only a start made by this delivery is
		// returned, taking the newest one.
		int kept = otherServices.size();
		runServices();
		return otherServices.size() > kept ? otherServices.get(otherServices.size() - 1) : null;
	}

	/** A long press on the row opens its context menu; the item with this title is tapped. */
	private void chooseFromContextMenu(int row, int titleId) {
		// The context menu shows as an AlertDialog list, and idle(0) runs the pending main-thread
		// work so that it is showing before it is read.
		list.showContextMenuForChild(list.getChildAt(row));
		idle(0);
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Matches by the shown text, so a title must equal the string resource exactly.
			if (items.getAdapter().getItem(i).toString().equals(app.getString(titleId))) {
				items.performItemClick(items.getChildAt(i), i, i);
				idle(0);
				return;
			}
		}
		// Fails the test when the menu lacks the entry, instead of tapping nothing.
		throw new AssertionError(app.getString(titleId) + " is not in the context menu");
	}

	private boolean blinks(View view) {
		// Samples the view four times at 500 ms steps, two seconds in all, and reports whether it
		// was invisible at any sample.
		boolean hidden = false;
		for (int i = 0; i < 4; i++) {
			idle(500);
			hidden |= view.getVisibility() == View.INVISIBLE;
		}
		return hidden;
	}

	@Test
	public void opensWithItsPlaylistBackgroundAndControls() {
		assertRowsShow(R.array.Audio47332_track_titles);
		assertNotNull(((ImageView) player.findViewById(R.id.background_image)).getDrawable());
		assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
		// No track is loaded yet, so the seek bar starts disabled.
		assertFalse(player.findViewById(R.id.seekbar).isEnabled());
		// The player binds the cache service beside the audio service.
		assertSame(cacheService, player.audioCacheService);
	}

	@Test
	public void tappedTrackPlaysAndTheControlsWork() {
		tapRow(0);
		assertTrue(service.isPlaying());
		assertEquals("Tone C (523 Hz)", text(R.id.track_title));
		SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekbar);
		// The seek bar's maximum equals the track length in ms, 3000 here.
		assertEquals(3000, seekBar.getMax());
		assertEquals("0:03", text(R.id.time_total));
		View timeCurrent = player.findViewById(R.id.time_current);
		// While playing, the time never hides over two seconds, so the clock then reads "0:02"
		// with progress at least 2000.
		assertFalse(blinks(timeCurrent));
		assertEquals("0:02", text(R.id.time_current));
		assertTrue(seekBar.getProgress() >= 2000);

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
		// While paused, the time must hide at least once within two seconds.
		assertTrue(blinks(timeCurrent));

		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, timeCurrent.getVisibility());

		// The user drags the thumb back to one second.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
		idle(0);
		// The seek lands at 1000 and less than 500 ms of play passes before the check, so the
		// clock shows "0:01".
		assertTrue(service.getPosition() >= 1000 && service.getPosition() < 1500);
		assertEquals("0:01", text(R.id.time_current));

		click(R.id.next);
		assertEquals("Stand-in radio", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Tone C (523 Hz)", text(R.id.track_title));
		chooseOption(R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void shuffleAndRepeatFromTheMenuAreKeptWhenOpenedAgain() {
		chooseOption(R.id.shuffle_mode_on);
		chooseOption(R.id.repeat_mode_all);
		assertEquals(PlayOrder.SHUFFLE, player.playlist.getPlayOrder());
		assertEquals(RepeatMode.ALL_TRACKS, player.playlist.getRepeatMode());
		ImageView shuffle = (ImageView) player.findViewById(R.id.indicator_shuffle);
		ImageView repeat = (ImageView) player.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_indicator_shuffle_on, shadowOf(shuffle.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ic_indicator_repeat_all, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		// The indicator next to the controls cycles the repeat mode and says so.
		click(R.id.indicator_repeat_box);
		// Cycling from ALL_TRACKS goes to off.
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		// ONE_TRACK is chosen from the menu so that the reopened player is checked for a value the
		// cycle did not set.
		chooseOption(R.id.repeat_mode_single);

		openFromDashboard();
		assertEquals(PlayOrder.SHUFFLE, player.playlist.getPlayOrder());
		assertEquals(RepeatMode.ONE_TRACK, player.playlist.getRepeatMode());
		shuffle = (ImageView) player.findViewById(R.id.indicator_shuffle);
		repeat = (ImageView) player.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_indicator_shuffle_on, shadowOf(shuffle.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ic_indicator_repeat_one, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void trackInfoOfTheStreamShowsItsStatus() throws Exception {
		// The page gives 12 current and 9 unique listeners, bitrate 128, and the song title after
		// the sixth comma.
		serveRadioStatusPage("<html><body>12,1,30,100,9,128,Song of the hour</body></html>");
		chooseFromContextMenu(1, R.string.audio_context_menu_track_info);
		// The status page is read in the background; the dialog follows on the main thread.
		for (int i = 0; i < 100 && !player.showingTrackInfo; i++) {
			// Polls up to 100 times, 100 ms apart, while the status page is read in the
			// background.
			Thread.sleep(100);
			idle(0);
		}
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
		// The dialog's title starts with the stream's title and ends with the song from the status
		// page.
		assertTrue(title, title.startsWith("Stand-in radio") && title.endsWith("Song of the hour"));
		String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 12, 9))
				&& status.contains(app.getString(R.string.metadata_bitrate, 128)));
	}

	@Test
	public void setAsRingtoneStartsTheServiceWithTheItemAndRefusesAStream() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		chooseFromContextMenu(0, R.string.audio_context_menu_ringtone);
		Intent request = deliverStartedServices();
		assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
		AudioItem item = request.getParcelableExtra("com.lannevik.SENKOM2.SetRingtoneService.AUDIO_ITEM");
		assertEquals("tone.ogg", item.getUri());
		// Runs the service's intent handler directly and then expects a default ringtone URI to be
		// stored.
		Robolectric.buildIntentService(SetRingtoneService.class, request).create().handleIntent();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

		chooseFromContextMenu(1, R.string.audio_context_menu_alarm_sound);
		// The refused stream starts no service.
		assertNull(deliverStartedServices());
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareFromTheRowAndFromTheMenuCarryTheShareText() throws Exception {
		chooseFromContextMenu(2, R.string.audio_context_menu_share);
		Intent shared = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		// For a file track, the share text names the title followed by the track's URL.
		assertEquals(app.getString(R.string.listening_to, "Episode 1 http://127.0.0.1:8047/episodes/1.wav"),
				shared.getStringExtra(Intent.EXTRA_TEXT));

		tapRow(0);
		Intent provided = sharedByTheShareButton();
		// The share button's intent names only the title of the playing asset track.
		assertEquals(app.getString(R.string.listening_to, "Tone C (523 Hz)"),
				provided.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToCurrentTrackAndAboutWorkAndRefreshIsOnlyForExpandableLists() {
		// A fixed playlist offers no refresh item.
		assertNull(optionsMenu().findItem(R.id.refresh));

		tapRow(2);
		// Moves the selection away so that the jump back to row 2 can be seen.
		list.setSelection(0);
		chooseOption(R.id.goto_current_track);
		assertEquals(2, list.getSelectedItemPosition());

		assertAboutOpens();
	}
}
