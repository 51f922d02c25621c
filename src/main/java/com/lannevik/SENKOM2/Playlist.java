package com.lannevik.SENKOM2;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index (-1 = none), a play order (the sequence that
 * moveToNext/moveToPrevious follow) and a repeat mode. Indexes given to and returned by the
 * methods are list positions, whatever the play order.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    final String id;
    final String title;
    final String description;
    final String folder;
    final List<AudioItem> items;
    /** Play sequence: order[k] is the list position played k-th. */
    int[] order;
    int currentIndex = -1;
    PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    PlaybackState playbackState = PlaybackState.Stopped;

    public Playlist(String id, String title, String description, String folder, List<AudioItem> items) {
        this.id = id != null ? id : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.folder = folder != null ? folder : "";
        this.items = new ArrayList<AudioItem>(items);
        this.order = new int[this.items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * True when a track of the arrays has a type that the playlist manager must expand (a podcast
     * feed at a URL), so that the list cannot be built from the arrays alone.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (SourceType.valueOf(types[i].trim()) == SourceType.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Log hook the players call before comparing their playlist with the service's. */
    public static void logState() {
        Log.v(TAG, "comparing playlists");
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /** Asset folder of the ASSET tracks, e.g. "Audio47040/playlist_388441_341420_47040". */
    public String getFolder() {
        return folder;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at a list position, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Any value that is not a valid index clears the current track (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSameItem(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Cache key of a track (its address), or null for an invalid index. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.getUri() : null;
    }

    /** Same playlist (same id), whatever its tracks and state; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** The same object, or the same playlist with the same tracks, play sequence and current index. */
    public boolean isIdenticalTo(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        return isSamePlaylist(playlist) && currentIndex == playlist.currentIndex
                && hasSameOrder(playlist);
    }

    /** Same tracks played in the same sequence. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int k = 0; k < order.length; k++) {
            if (!AudioItem.isSameItem(items.get(order[k]), other.items.get(other.order[k]))) {
                return false;
            }
        }
        return true;
    }

    /** A new random play sequence that starts with the current track, if there is one. */
    public void shuffle() {
        List<Integer> sequence = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        Collections.shuffle(sequence);
        if (currentIndex != -1) {
            sequence.remove(Integer.valueOf(currentIndex));
            sequence.add(0, currentIndex);
        }
        for (int k = 0; k < order.length; k++) {
            order[k] = sequence.get(k);
        }
    }

    /** SEQUENTIAL restores list order; a switch to SHUFFLE from SEQUENTIAL shuffles. */
    public void setPlayOrder(PlayOrder playOrder) {
        if (playOrder == PlayOrder.SEQUENTIAL) {
            for (int i = 0; i < order.length; i++) {
                order[i] = i;
            }
        } else if (this.playOrder != PlayOrder.SHUFFLE) {
            shuffle();
        }
        this.playOrder = playOrder;
    }

    public PlayOrder getPlayOrder() {
        return playOrder;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setPlaybackState(PlaybackState playbackState) {
        this.playbackState = playbackState;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /**
     * Moves to the next track of the play sequence. At a track's end, ONE_TRACK stays on the
     * track, and past the last track the current index becomes -1 unless the mode is ALL_TRACKS.
     * A MANUAL move past the last track starts the sequence again.
     */
    public void moveToNext(NextTrigger trigger) {
        if (items.isEmpty()) {
            return;
        }
        if (trigger == NextTrigger.TRACK_END && repeatMode == RepeatMode.ONE_TRACK
                && currentIndex != -1) {
            return;
        }
        int k = positionInOrder() + 1;
        if (k >= order.length) {
            if (trigger == NextTrigger.TRACK_END && repeatMode != RepeatMode.ALL_TRACKS) {
                currentIndex = -1;
                return;
            }
            k = 0;
        }
        currentIndex = order[k];
    }

    /** Moves to the previous track of the play sequence; before the first, to the last. */
    public void moveToPrevious() {
        if (items.isEmpty()) {
            return;
        }
        int k = positionInOrder() - 1;
        currentIndex = order[k >= 0 ? k : order.length - 1];
    }

    private int positionInOrder() {
        for (int k = 0; k < order.length; k++) {
            if (order[k] == currentIndex) {
                return k;
            }
        }
        return -1;
    }
}
