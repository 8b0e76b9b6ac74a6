/*
 * Carries one chat message's fields as plain strings, such as text, date, sender, status, type and
 * media links.
 */
package com.torvonix.tataji.chatting;

public class MessagesData {
    public String message;
    public String date;
    public String picture;
    public String video;
    public String videoThumbnail;
    public String audio;
    public String senderId;
    public String senderName;
    public String status;
    public String type;

    /**
     * Keeps only the media fields that match type: "picture" keeps picture, "video" keeps video
     * and videoThumbnail, and "audio" keeps audio. Any other type keeps no media, and the
     * six-argument constructor likewise leaves every media field null.
     */
    public MessagesData(String message, String date, String picture, String video, String audio, String senderId, String senderName, String status, String type, String videoThumbnail) {
        this.message = message;
        this.date = date;
        if ("picture".equals(type)) {
            this.picture = picture;
        } else if ("video".equals(type)) {
            this.video = video;
            this.videoThumbnail = videoThumbnail;
        } else if ("audio".equals(type)) {
            this.audio = audio;
        }
        this.senderId = senderId;
        this.senderName = senderName;
        this.status = status;
        this.type = type;
    }

    public MessagesData(String message, String date, String senderId, String senderName, String status, String type) {
        this.message = message;
        this.date = date;
        this.senderId = senderId;
        this.senderName = senderName;
        this.status = status;
        this.type = type;
    }
}
