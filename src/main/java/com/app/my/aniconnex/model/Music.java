/*
 * Holds one music track as read from the backend. With getters only, the fields are filled by the
 * mapping and the app only reads them.
 */
package com.app.my.aniconnex.model;

/**
 * Backendless row of the Music table, mapped by field name.
 */
public class Music {

    private String objectId;
    private String name;
    private String japaneseName;
    private String artist;
    private String source;
    private String posterUrl;
    private String url;
    /**
     * Kept as text, so any arithmetic on it needs parsing first.
     */
    private String size;

    public String getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    public String getJapaneseName() {
        return japaneseName;
    }

    public String getArtist() {
        return artist;
    }

    public String getSource() {
        return source;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getSize() {
        return size;
    }
}
