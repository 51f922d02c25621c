package com.lannevik.SENKOM2;

/**
 * Metadata of a SHOUTcast (v1) stream, as its "/7.html" status page gives it: a body of
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * empty() is one shared instance that callers compare by identity.
 */
public class ResultCallback {

    private static final ResultCallback EMPTY = new ResultCallback(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    public ResultCallback(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static ResultCallback empty() {
        return EMPTY;
    }

    /**
     * Parses a 7.html page (tags around the body are dropped; the song title may hold commas).
     * Returns null when the page has fewer than seven fields or a count is not a number.
     */
    public static ResultCallback parse(String page) {
        if (page == null) {
            return null;
        }
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new ResultCallback(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getSongTitle() {
        return songTitle;
    }

    public int getStatus() {
        return status;
    }

    public int getCurrentListeners() {
        return currentListeners;
    }

    public int getUniqueListeners() {
        return uniqueListeners;
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    public int getMaxListeners() {
        return maxListeners;
    }

    public int getBitrate() {
        return bitrate;
    }
}
