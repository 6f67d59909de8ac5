/*
 * Holds one event's fields for display. key is the record's database key, which a snapshot carries
 * beside its value and not inside it, so it is supplied separately through setKey and lets the
 * record be found again.
 */
package com.selvarel.mydevices.Models;

/**
 * An event under "Users/<uid>/events". The key is the record's database key, kept by setKey.
 */
public class Notification {
    private String id;
    private String title;
    private String text;
    private String iconPath;
    private String answer;
    private String sender;
    private String key;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getIconPath() {
        return iconPath;
    }

    public String getAnswer() {
        return answer;
    }

    public String getSender() {
        return sender;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
