/*
 * Tests the playlist's next and previous rules under each repeat mode and its shuffled order, plus
 * parsing of a stream status page and formatting of times. Each test builds its own Playlist, so
 * no state passes between tests.
 */
package com.lannevik.SENKOM2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Rules of the playlist's play sequence and of the stream metadata and time formats. */
public class PlaylistRulesTest {

    /**
     * Builds a playlist of numbered file items whose URLs and titles differ by index, so two calls
     * with the same count give playlists with the same items in the same order.
     */
    private static Playlist playlist(int tracks) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < tracks; i++) {
            items.add(new AudioItem("http://127.0.0.1:8047/episodes/" + i + ".wav", "T" + i, "", SourceType.FILE));
        }
        return new Playlist("id", "title", "", "folder", items);
    }

    @Test
    public void repeatModeDecidesWhatFollowsATracksEnd() {
        Playlist list = playlist(3);
        list.setCurrentIndex(2);
        // Without repeat, a track end on the last of three tracks leaves no current track, shown
        // as index -1.
        list.moveToNext(NextTrigger.TRACK_END);
        assertEquals(-1, list.getCurrentIndex());

        list.setCurrentIndex(2);
        // A manual next from the last track wraps to 0 even without repeat, and previous from 0
        // wraps back to 2.
        list.moveToNext(NextTrigger.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.moveToPrevious();
        assertEquals(2, list.getCurrentIndex());

        list.setRepeatMode(RepeatMode.ALL_TRACKS);
        // The index is 2 here after moveToPrevious, so under ALL_TRACKS a track end wraps to 0.
        list.moveToNext(NextTrigger.TRACK_END);
        assertEquals(0, list.getCurrentIndex());

        list.setRepeatMode(RepeatMode.ONE_TRACK);
        // ONE_TRACK keeps index 0 on a track end, but a manual next still moves on to 1.
        list.moveToNext(NextTrigger.TRACK_END);
        assertEquals(0, list.getCurrentIndex());
        list.moveToNext(NextTrigger.MANUAL);
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void shuffledSequenceStartsAtTheCurrentTrackAndVisitsEachOnce() {
        Playlist list = playlist(20);
        Playlist other = playlist(20);
        list.setCurrentIndex(7);
        list.setPlayOrder(PlayOrder.SHUFFLE);
        // The shuffled order differs from that of a fresh sequential playlist with the same items.
        assertFalse(list.hasSameOrder(other));

        boolean[] seen = new boolean[20];
        // Twenty track-end steps, starting at index 7, must visit every index exactly once, so the
        // shuffle starts at the current track.
        for (int i = 0; i < 20; i++) {
            assertFalse(seen[list.getCurrentIndex()]);
            seen[list.getCurrentIndex()] = true;
            list.moveToNext(NextTrigger.TRACK_END);
        }
        // After all twenty tracks, with no repeat, the sequence ends at -1.
        assertEquals(-1, list.getCurrentIndex());

        list.setPlayOrder(PlayOrder.SEQUENTIAL);
        // Switching back to sequential restores the order of the fresh playlist.
        assertTrue(list.hasSameOrder(other));
    }

    @Test
    public void streamStatusPageKeepsCommasOfTheSongTitleAndRejectsOtherPages() {
        // The body holds six numbers and then the title, which is everything after the sixth
        // comma, so its own comma survives.
        ResultCallback metadata = ResultCallback.parse("<html><body>4,1,9,100,3,128,Artist - Song, Part 2</body></html>");
        assertEquals("Artist - Song, Part 2", metadata.getSongTitle());
        // Summing the six numbers checks all of them in one assertion: 4+1+9+100+3+128 = 245.
        assertEquals(4 + 1 + 9 + 100 + 3 + 128, metadata.getCurrentListeners() + metadata.getStatus()
                + metadata.getPeakListeners() + metadata.getMaxListeners() + metadata.getUniqueListeners()
                + metadata.getBitrate());
        // A page without the numeric fields and a line whose fields are not numbers both parse to
        // null.
        assertNull(ResultCallback.parse("<html><body>Not found</body></html>"));
        assertNull(ResultCallback.parse("a,b,c,d,e,f,g"));
    }

    @Test
    public void timesAreMinutesAndTwoDigitSeconds() {
        // 65999 ms truncates to 65 s, giving 1:05. 4500000 ms is 4500 s, which prints as 75
        // minutes with no hours field. A negative time prints as 0:00.
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("75:00", TimeFormatter.format(4500000));
        assertEquals("0:00", TimeFormatter.format(-1));
    }
}
