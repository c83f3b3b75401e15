/*
 * A mutable holder with no checks on its fields; file also serves as the key for cache lookups and
 * for AudioService's next-track search.
 */
package com.prilato.captainmajed;

/**
 * One track of a playlist: the URL of its audio file, and the text shown for it.
 */
public class AudioItem {

    public String file;
    public String title;
    public String description;
    public String trackType;

    public AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
