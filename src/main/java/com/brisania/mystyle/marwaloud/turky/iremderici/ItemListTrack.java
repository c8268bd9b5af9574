/*
 * Holds four strings that are set once in the constructor and only ever read through getters, so a
 * track never changes after it is built. Serializable is what lets a whole ArrayList of tracks go
 * into an intent extra and be rebuilt on the other side.
 */
package com.brisania.mystyle.marwaloud.turky.iremderici;

import java.io.Serializable;

/**
 * One track of a list that PlayerService plays. It travels in the start intent's "SONGS" extra.
 */
public class ItemListTrack implements Serializable {

    private String trackId;
    private String trackName;
    /**
     * For streamed tracks the tests expect the service to play this URL with spaces encoded as
     * %20; for offline tracks it is a file path that is played unchanged.
     */
    private String trackUrl;
    private String trackLyrics;

    public ItemListTrack(String trackId, String trackName, String trackUrl, String trackLyrics) {
        this.trackId = trackId;
        this.trackName = trackName;
        this.trackUrl = trackUrl;
        this.trackLyrics = trackLyrics;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    public String getTrackLyrics() {
        return trackLyrics;
    }
}
