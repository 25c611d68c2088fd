/*
 * Carries one forum thread. The app sets the title, creator, last poster, category, banned flag,
 * update time and url. The objectId field has only a getter and is filled when a stored row is
 * read.
 */
package com.app.my.aniconnex.model;

import java.util.Date;

/**
 * Backendless row of the Thread table (a forum thread), mapped by field name.
 */
public class Thread {

    /**
     * Because the class is named Thread, it hides java.lang.Thread in every file of this package
     * and in files that import it. Those files must write the JDK class by its full name.
     */
    private String objectId;
    private String title;
    private String creator;
    private String lastPostBy;
    /**
     * A primitive, so a Thread whose category was never set reads 0.
     */
    private int category;
    private boolean banned;
    private Date updateThreadTime;
    private String url;

    public String getObjectId() {
        return objectId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getLastPostBy() {
        return lastPostBy;
    }

    public void setLastPostBy(String lastPostBy) {
        this.lastPostBy = lastPostBy;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public boolean isBanned() {
        return banned;
    }

    public void setBanned(boolean banned) {
        this.banned = banned;
    }

    public Date getUpdateThreadTime() {
        return updateThreadTime;
    }

    public void setUpdateThreadTime(Date updateThreadTime) {
        this.updateThreadTime = updateThreadTime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
