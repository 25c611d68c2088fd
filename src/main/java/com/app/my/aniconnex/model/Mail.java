/*
 * Carries one mail between two users. The app sets the sender, receiver, subject, content and both
 * display flags. The created field has only a getter, so it stays null on a Mail built in the app.
 */
package com.app.my.aniconnex.model;

import java.util.Date;

/**
 * Backendless row of the Mail table, mapped by field name. A display flag set to false hides the mail from that side.
 */
public class Mail {

    private Date created;
    private String sender;
    private String receiver;
    private String subject;
    private String content;
    /**
     * Both flags start false on a new Mail, which by the class rule hides it from both sides. Each
     * flag has to be set to true for the mail to show on that side.
     */
    private boolean senderDisplay;
    private boolean receiverDisplay;

    public Date getCreated() {
        return created;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isSenderDisplay() {
        return senderDisplay;
    }

    public void setSenderDisplay(boolean senderDisplay) {
        this.senderDisplay = senderDisplay;
    }

    public boolean isReceiverDisplay() {
        return receiverDisplay;
    }

    public void setReceiverDisplay(boolean receiverDisplay) {
        this.receiverDisplay = receiverDisplay;
    }
}
