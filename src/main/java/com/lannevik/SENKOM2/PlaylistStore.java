/*
 * One Playlist is kept as a text file: save writes a millisecond timestamp line and then an
 * indented JSON object from toJson, and load reads that line into timestamp and rebuilds the
 * playlist with fromJson. The public volatile state goes from PENDING to RUNNING, then to DONE or
 * FAILED. finish only turns RUNNING into DONE, so a CANCELLED set from another thread during
 * either call stays. A cancelled load returns without an exception, so callers have to check state
 * as well as exceptions.
 */
package com.lannevik.SENKOM2;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes a playlist file in the app's private files. The first line holds the save
 * time (ms), read before the JSON body, so a caller can judge the playlist's age from timestamp.
 * state may be set to CANCELLED from another thread; load then stops between lines.
 */
public class PlaylistStore {

    public volatile TaskState state = TaskState.PENDING;
    /** Save time of the loaded file, in ms since the epoch. */
    public long timestamp;
    /**
     * Given by the constructor for a save, or replaced by a load that completes; getPlaylist
     * returns it.
     */
    private Playlist playlist;

    public PlaylistStore() {
    }

    public PlaylistStore(Playlist playlist) {
        this.playlist = playlist;
    }

    /** A missing file throws FileNotFoundException; an unreadable one IOException. */
    public void load(Context context, String filename) throws IOException {
        // RUNNING is set before the file is opened, so a CANCELLED set before the call is
        // overwritten and the load runs.
        state = TaskState.RUNNING;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.openFileInput(filename), StandardCharsets.UTF_8))) {
            String header = reader.readLine();
            if (header == null) {
                throw new IOException("empty playlist file " + filename);
            }
            // A header that is not a number makes parseLong throw NumberFormatException, an
            // IllegalArgumentException, which is rethrown below as an IOException.
            timestamp = Long.parseLong(header.trim());
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Checked once per line. A cancel returns with timestamp already set, the previous
                // playlist kept and state left CANCELLED.
                if (state == TaskState.CANCELLED) {
                    return;
                }
                // readLine strips the line ends; putting them back changes nothing for the JSON
                // parser.
                body.append(line).append('\n');
            }
            playlist = fromJson(new JSONObject(body.toString()));
            finish();
        } catch (FileNotFoundException e) {
            state = TaskState.FAILED;
            throw e;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            state = TaskState.FAILED;
            throw new IOException("cannot read playlist file " + filename, e);
        }
    }

    /** The loaded playlist, or null when nothing was loaded. */
    public Playlist getPlaylist(Context context) {
        return playlist;
    }

    /** Writes the playlist with the current time as its save time. */
    public void save(Context context, String filename) throws IOException {
        state = TaskState.RUNNING;
        try {
            // The JSON is built before the file is opened, so a toJson failure leaves any existing
            // file untouched; toString(1) indents by one space.
            String body = toJson(playlist).toString(1);
            // timestamp is taken before the write, so a failed write still changes it.
            timestamp = System.currentTimeMillis();
            try (Writer writer = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                // MODE_PRIVATE replaces the file, and one write puts down the timestamp line and
                // the body in the layout that load reads.
                writer.write(timestamp + "\n" + body + "\n");
            }
            finish();
        } catch (IOException | JSONException | RuntimeException e) {
            state = TaskState.FAILED;
            throw new IOException("cannot write playlist file " + filename, e);
        }
    }

    private void finish() {
        if (state == TaskState.RUNNING) {
            state = TaskState.DONE;
        }
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean hasFailed() {
        return state == TaskState.FAILED;
    }

    /**
     * order is saved as it is, so a shuffled sequence survives a reload; playbackState is stored
     * under the key playerState.
     */
    private static JSONObject toJson(Playlist playlist) throws JSONException {
        JSONArray items = new JSONArray();
        for (AudioItem item : playlist.items) {
            items.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
                    .put("description", item.getDescription())
                    .put("type", item.getSourceType().name()).put("artist", item.getArtist())
                    .put("album", item.getAlbum()).put("year", item.getYear()));
        }
        JSONArray order = new JSONArray();
        for (int position : playlist.order) {
            order.put(position);
        }
        return new JSONObject().put("id", playlist.id).put("title", playlist.title)
                .put("description", playlist.description).put("folder", playlist.folder)
                .put("items", items).put("order", order)
                .put("currentIndex", playlist.currentIndex)
                .put("playOrder", playlist.playOrder.name())
                .put("repeatMode", playlist.repeatMode.name())
                .put("playerState", playlist.playbackState.name());
    }

    /**
     * getString and getJSONArray throw JSONException when a key is missing, and valueOf throws
     * IllegalArgumentException for an unknown name; load wraps both as IOException.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            items.add(new AudioItem(item.getString("uri"), item.getString("title"),
                    item.getString("description"), SourceType.valueOf(item.getString("type")),
                    item.getString("artist"), item.getString("album"), item.getString("year")));
        }
        Playlist playlist = new Playlist(json.getString("id"), json.getString("title"),
                json.getString("description"), json.getString("folder"), items);
        JSONArray order = json.getJSONArray("order");
        // The constructor starts with the identity order, and the saved one replaces it only when
        // it has one entry per track.
        if (order.length() != items.size()) {
            throw new JSONException("play order does not match the tracks");
        }
        for (int k = 0; k < order.length(); k++) {
            playlist.order[k] = order.getInt(k);
        }
        // setCurrentIndex turns an out-of-range saved index into -1.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        // The fields are set directly rather than through setPlayOrder, so a saved SHUFFLE keeps
        // the saved order instead of shuffling again.
        playlist.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.playbackState = PlaybackState.valueOf(json.getString("playerState"));
        return playlist;
    }
}
