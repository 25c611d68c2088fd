/*
 * Holds one anime record as read from the backend. The type has no setters, so its fields are
 * filled by the field-name mapping and the app only reads them.
 */
package com.app.my.aniconnex.model;

/**
 * Backendless row of the Anime table, mapped by field name.
 */
public class Anime {

    private String objectId;
    private String name;
    /**
     * Year is boxed, so it can be null when the row has no value. Sub and day are primitives and
     * read 0 instead.
     */
    private Integer year;
    private String episode;
    private String genre;
    private int sub;
    private int day;
    private String posterUrl;
    private String description;

    public String getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    public Integer getYear() {
        return year;
    }

    public String getEpisode() {
        return episode;
    }

    public String getGenre() {
        return genre;
    }

    public int getSub() {
        return sub;
    }

    public int getDay() {
        return day;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    public String getDescription() {
        return description;
    }
}
