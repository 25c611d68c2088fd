package com.app.my.aniconnex.model;

/**
 * One row of DBHelper's local friend_list table. The name column is read as the username.
 */
public class Friend {

    private String id;
    private String username;
    private String url;
    private String created;

    public Friend(String id, String username, String url, String created, Integer isFriend) {
        this.id = id;
        this.username = username;
        this.url = url;
        this.created = created;
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getUrl() {
        return url;
    }

    public String getCreated() {
        return created;
    }
}
