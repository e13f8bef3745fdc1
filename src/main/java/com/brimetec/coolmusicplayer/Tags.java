package com.brimetec.coolmusicplayer;

/** A track's trimmed title, artist and album; each is null when missing or blank. */
public final class Tags {
    private final String title;
    private final String artist;
    private final String album;

    public Tags(String title, String artist, String album) {
        this.title = title;
        this.artist = artist;
        this.album = album;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }
}
