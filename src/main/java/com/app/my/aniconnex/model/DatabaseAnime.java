package com.app.my.aniconnex.model;

/**
 * One row of DBHelper's local watch_list or recent table. The id column holds the Anime's objectId
 * and the url column its posterUrl; watch_list rows have no episode.
 */
public class DatabaseAnime {

    private String objectId;
    private String name;
    private String posterUrl;
    private Integer year;
    private String genre;
    private String episode;

    public DatabaseAnime(String objectId, String name, String posterUrl, Integer year, String genre) {
        this.objectId = objectId;
        this.name = name;
        this.posterUrl = posterUrl;
        this.year = year;
        this.genre = genre;
    }

    public DatabaseAnime(String objectId, String name, String posterUrl, Integer year, String genre, String episode, String updated) {
        this(objectId, name, posterUrl, year, genre);
        this.episode = episode;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    public Integer getYear() {
        return year;
    }

    public String getGenre() {
        return genre;
    }

    public String getEpisode() {
        return episode;
    }
}
