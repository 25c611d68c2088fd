/*
 * Serializable record holding one piece of feedback text together with its creator's identifier,
 * passed around as a plain bean.
 */
package com.app.my.aniconnex.model;

import java.io.Serializable;

public class Feedback implements Serializable {

    private String creator;
    private String feedback;


    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getFeedback() {
        return feedback;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }
}
