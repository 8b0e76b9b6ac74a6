/*
 * Mutable holder for one picture: a remote imageURL or a local imagePath Uri, plus caption,
 * date-time text, like count and a liked flag. ImageActivity reads it from Session.imageInfo and
 * loads imagePath when it is set.
 */
package com.torvonix.tataji.common;

import android.net.Uri;

public class ImageInfo {
    private String imageURL;
    private Uri imagePath;
    private String caption;
    private String dateTime;
    /**
     * Kept as an int. ImageActivity turns it into text with String.valueOf before showing it.
     */
    private int likeCount;
    private boolean likeFlag;

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public Uri getImagePath() {
        return imagePath;
    }

    public void setImagePath(Uri imagePath) {
        this.imagePath = imagePath;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public boolean isLikeFlag() {
        return likeFlag;
    }

    public void setLikeFlag(boolean likeFlag) {
        this.likeFlag = likeFlag;
    }
}
