/*
 * Data holder for one episode record loaded through Backendless, which maps its getter and setter
 * pairs to table columns. Besides the record id, creation time, anime and episode label, it holds
 * four From and Link pairs, one for each viewing variant: Chinese subtitles, English subtitles,
 * English dub and raw.
 */
package com.app.my.aniconnex.model;

import java.util.Date;

public class Episode {

    /**
     * objectId and created are Backendless system columns that identify a saved record and when it
     * was made.
     */
    private String objectId;
    private Date created;

    /**
     * Both values are plain strings, so the owning anime is referenced by a string value here and
     * not by an Anime object.
     */
    private String anime;
    private String episode;

    /**
     * Each variant is described by two fields that are set and read independently: a Link and the
     * From value that goes with it. Either one can be null on its own.
     */
    private String chineseSubtitleLink;
    private String chineseSubtitleFrom;

    private String englishSubtitleFrom;
    private String englishSubtitleLink;

    private String englishDubFrom;
    private String englishDubLink;

    /**
     * rawFrom and rawLink follow the same pairing as the subtitle and dub fields.
     */
    private String rawFrom;

    private String rawLink;




    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getAnime() {
        return anime;
    }

    public void setAnime(String anime) {
        this.anime = anime;
    }

    public String getEpisode() {
        return episode;
    }

    public void setEpisode(String episode) {
        this.episode = episode;
    }

    public String getEnglishSubtitleFrom() {
        return englishSubtitleFrom;
    }

    public String getChineseSubtitleFrom() {
        return chineseSubtitleFrom;
    }

    public String getEnglishDubFrom() {
        return englishDubFrom;
    }

    public void setEnglishDubFrom(String englishDubFrom) {
        this.englishDubFrom = englishDubFrom;
    }

    public String getEnglishDubLink() {
        return englishDubLink;
    }

    public void setEnglishDubLink(String englishDubLink) {
        this.englishDubLink = englishDubLink;
    }

    public void setChineseSubtitleFrom(String chineseSubtitleFrom) {
        this.chineseSubtitleFrom = chineseSubtitleFrom;
    }

    public String getChineseSubtitleLink() {
        return chineseSubtitleLink;
    }

    public void setChineseSubtitleLink(String chineseSubtitleLink) {
        this.chineseSubtitleLink = chineseSubtitleLink;
    }

    public void setEnglishSubtitleFrom(String englishSubtitleFrom) {
        this.englishSubtitleFrom = englishSubtitleFrom;
    }

    public String getEnglishSubtitleLink() {
        return englishSubtitleLink;
    }

    public void setEnglishSubtitleLink(String englishSubtitleLink) {
        this.englishSubtitleLink = englishSubtitleLink;
    }


    public String getRawFrom() {
        return rawFrom;
    }

    public void setRawFrom(String rawFrom) {
        this.rawFrom = rawFrom;
    }

    public String getRawLink() {
        return rawLink;
    }

    public void setRawLink(String rawLink) {
        this.rawLink = rawLink;
    }
}
