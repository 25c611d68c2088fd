/*
 * Carries one user comment between the app and the backend. Callers fill the text, owner, target
 * id, url and deleted flag through setters. The objectId and created fields have getters only, so
 * a Comment built in the app keeps them unset until a stored row is read back.
 */
package com.app.my.aniconnex.model;

import java.util.Date;

/**
 * Backendless row of the Comment table, mapped by field name. postCommentId is the objectId of the item commented on.
 */
public class Comment {

    private String objectId;
    private Date created;
    private String comment;
    private String owner;
    private String postCommentId;
    private String url;
    /**
     * Defaults to false on a newly built Comment.
     */
    private boolean deleted;

    public String getObjectId() {
        return objectId;
    }

    public Date getCreated() {
        return created;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getPostCommentId() {
        return postCommentId;
    }

    public void setPostCommentId(String postCommentId) {
        this.postCommentId = postCommentId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
