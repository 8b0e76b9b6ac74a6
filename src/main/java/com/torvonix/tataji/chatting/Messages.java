/*
 * Plain data holder for one row of a chat or feed list. Its public fields are filled directly or
 * through the few setters. The dateOnly and feed flags and messageType tell a list which kind of
 * row this is.
 */
package com.torvonix.tataji.chatting;

import android.net.Uri;

/**
 * One chat row: a feed entry, a chat message or (dateOnly) a date header.
 */
public class Messages {

    /**
     * Each of the four content kinds comes in a Left and a Right form, giving eight values.
     */
    public enum MessageType {
        LeftSimpleMessage, RightSimpleMessage, LeftSingleImage, RightSingleImage, LeftVideo, RightVideo, LeftAudio, RightAudio
    }

    /**
     * Only some fields have accessors. The rest, including messageId, date, caption and status,
     * are read and written directly.
     */
    public String messageId;
    public String textMessage;
    public MessageType messageType;
    public String fileUrl;
    public Uri filePath;
    public String timeString;
    public String date;
    public String dateLabel;
    public boolean dateOnly;
    public String caption;
    /**
     * likeCount is held as text here, unlike ImageInfo's int count.
     */
    public String likeCount;
    public boolean feed;
    public String imageType;
    public String status;
    public int duration;

    public String getTextMessage() {
        return textMessage;
    }

    public void setTextMessage(String textMessage) {
        this.textMessage = textMessage;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public Uri getFilePath() {
        return filePath;
    }

    public void setFilePath(Uri filePath) {
        this.filePath = filePath;
    }

    public void setTimeString(String timeString) {
        this.timeString = timeString;
    }

    public void setImageType(String imageType) {
        this.imageType = imageType;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
