/*
 * Track entries are collected through chained setters, then build turns them into a Playlist in
 * one pass on the calling thread, fetching PODCAST feeds over HTTP as it goes. The volatile state
 * moves from PENDING to RUNNING in start, then to DONE or FAILED in build. cancel sets CANCELLED
 * from any thread, and build and fetchFeed poll for it between entries and between XML events.
 * start and cancel share the object lock, so a cancel made before build is not replaced by
 * RUNNING.
 */
package com.lannevik.SENKOM2;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist. The players build their base playlist from the asset name (the playlist's
 * id and asset folder) and, when nothing needs expanding, the four track arrays. The playlist
 * managers expand it on their worker thread: each PODCAST entry of the arrays is a feed URL
 * that is fetched, and every episode of the feed (an RSS item with an enclosure) becomes a
 * FILE track. cancel() may be called from another thread; build() then returns null.
 */
public class PlaylistExpander {

    private static final String TAG = "PlaylistExpander";
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Volatile so that the worker's loops see a cancel from another thread without taking a lock.
     */
    private volatile TaskState state = TaskState.PENDING;
    private String id;
    private String title;
    private String description = "";
    /**
     * Each entry is {file, title, description, type code}; a PODCAST entry becomes many tracks at
     * build time, any other entry becomes one.
     */
    private final List<String[]> entries = new ArrayList<String[]>();
    private PlaylistSource source;
    private PlayOrder playOrder;
    private RepeatMode repeatMode;
    private String ownerClass;

    /**
     * Leaves id unset, so build returns null unless setAssetName is called before it.
     */
    public PlaylistExpander(Context context) {
    }

    public PlaylistExpander(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /** The asset name, e.g. "Audio47040/playlist_388441_341420_47040", is id and folder; its last part the title. */
    public PlaylistExpander setAssetName(String assetName) {
        id = assetName;
        // lastIndexOf gives -1 when there is no slash, so the whole name becomes the title;
        // "Audio47040/playlist_388441_341420_47040" gives the title
        // "playlist_388441_341420_47040".
        title = assetName.substring(assetName.lastIndexOf('/') + 1);
        return this;
    }

    public PlaylistExpander setTrackArrays(Context context, int filesResId, int titlesResId,
            int descriptionsResId, int trackTypesResId) {
        return withTracks(context.getResources().getStringArray(filesResId),
                context.getResources().getStringArray(titlesResId),
                context.getResources().getStringArray(descriptionsResId),
                context.getResources().getStringArray(trackTypesResId));
    }

    public PlaylistExpander setSource(PlaylistSource source) {
        this.source = source;
        return this;
    }

    public PlaylistExpander setPlayOrder(PlayOrder playOrder) {
        this.playOrder = playOrder;
        return this;
    }

    public PlaylistExpander setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    public PlaylistExpander setOwnerClass(String ownerClass) {
        this.ownerClass = ownerClass;
        return this;
    }

    public PlaylistExpander withDescription(String description) {
        this.description = description;
        return this;
    }

    /** Adds one track per entry of four parallel arrays: file, title, description, type code. */
    public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions,
            String[] trackTypes) {
        // The loop runs over files, so the other three arrays must be at least as long or an
        // ArrayIndexOutOfBoundsException is thrown.
        for (int i = 0; i < files.length; i++) {
            // The type code is trimmed here because valueOf in build needs the exact constant
            // name.
            entries.add(new String[] {files[i], titles[i], descriptions[i], trackTypes[i].trim()});
        }
        return this;
    }

    /** The playlist, or null when it has no id, an entry could not be expanded, or on cancel. */
    public Playlist build() {
        // A cancel that came before build makes it return null without any network work.
        if (!start()) {
            return null;
        }
        List<AudioItem> items = new ArrayList<AudioItem>();
        try {
            for (String[] entry : entries) {
                // valueOf throws IllegalArgumentException for an unknown code; the catch below
                // turns that into a failed build, so one bad entry fails the whole playlist.
                SourceType type = SourceType.valueOf(entry[3]);
                if (type == SourceType.PODCAST) {
                    // The entry's title is the album when the feed has no channel title; the
                    // entry's description is not used for feeds.
                    items.addAll(fetchFeed(entry[0], entry[1]));
                } else {
                    items.add(new AudioItem(entry[0], entry[1], entry[2], type));
                }
                // Checked after each entry. fetchFeed leaves its loop on a cancel and returns the
                // episodes parsed so far, and they are dropped here.
                if (state == TaskState.CANCELLED) {
                    return null;
                }
            }
        } catch (IOException | XmlPullParserException | IllegalArgumentException e) {
            Log.w(TAG, "cannot expand " + id, e);
            state = TaskState.FAILED;
            return null;
        }
        // The id comes from setAssetName or the two-argument constructor; without it the build
        // fails here.
        if (id == null) {
            state = TaskState.FAILED;
            return null;
        }
        // The id also serves as the asset folder, since setAssetName uses one name for both.
        Playlist playlist = new Playlist(id, title, description, id, items);
        // The new playlist starts SEQUENTIAL with current index -1, so SHUFFLE reshuffles here and
        // no track is put first.
        if (playOrder != null) {
            playlist.setPlayOrder(playOrder);
        }
        if (repeatMode != null) {
            playlist.setRepeatMode(repeatMode);
        }
        state = TaskState.DONE;
        Log.d(TAG, "built " + id + " (" + source + ", " + ownerClass + "): " + items.size() + " tracks");
        return playlist;
    }

    /** The episodes of an RSS feed; album is the channel's title (or the entry's), artist its (itunes:)author. */
    private List<AudioItem> fetchFeed(String url, String entryTitle)
            throws IOException, XmlPullParserException {
        List<AudioItem> episodes = new ArrayList<AudioItem>();
        // openConnection does not connect yet; the timeouts set below apply when getInputStream
        // connects and reads. An HTTP error status makes getInputStream throw an IOException, and
        // the build then fails.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // The stream is closed by try-with-resources and the connection by finally, whether the
        // parse ends normally, by cancel or by an exception.
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take the encoding from the XML declaration.
            parser.setInput(in, null);
            String album = null;
            String author = "";
            // episode is {enclosure url, title, description, year}. It is non-null only between an
            // item's start and end tags, which is how channel tags are told apart from episode
            // tags.
            String[] episode = null;
            String text = "";
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
                    && state != TaskState.CANCELLED; event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    // A TEXT event may come in several pieces, so text is cleared at each start
                    // tag and appended to until the next end tag.
                    text = "";
                    if ("item".equals(name)) {
                        episode = new String[] {null, "", "", ""};
                    } else if ("enclosure".equals(name) && episode != null) {
                        episode[0] = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.TEXT) {
                    text += parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    text = text.trim();
                    if (episode == null) {
                        // album takes the first title outside any item, which is the channel's
                        // title; later titles outside items are ignored.
                        if ("title".equals(name) && album == null) {
                            album = text;
                        } else if (name.endsWith("author")) {
                            author = text;
                        }
                    } else if ("title".equals(name)) {
                        episode[1] = text;
                    } else if ("description".equals(name)) {
                        episode[2] = text;
                    } else if ("pubDate".equals(name)) {
                        // RFC 822 dates split on spaces into day name, day, month, year and time,
                        // so index 3 is the year; a shorter date leaves the year empty.
                        String[] date = text.split(" ");
                        episode[3] = date.length > 3 ? date[3] : "";
                    } else if ("item".equals(name)) {
                        // Items without an enclosure url are dropped.
                        if (episode[0] != null) {
                            episodes.add(new AudioItem(episode[0], episode[1], episode[2],
                                    SourceType.FILE, author, album != null ? album : entryTitle,
                                    episode[3]));
                        }
                        episode = null;
                    }
                    text = "";
                }
            }
        } finally {
            connection.disconnect();
        }
        return episodes;
    }

    /**
     * Shares the lock with cancel, so a cancel is seen either before RUNNING is set, ending the
     * build, or after it, to be polled.
     */
    private synchronized boolean start() {
        if (state == TaskState.CANCELLED) {
            return false;
        }
        state = TaskState.RUNNING;
        return true;
    }

    public synchronized void cancel() {
        state = TaskState.CANCELLED;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }
}
