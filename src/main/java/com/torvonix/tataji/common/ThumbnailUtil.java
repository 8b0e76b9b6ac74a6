package com.torvonix.tataji.common;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

public class ThumbnailUtil {

    /**
     * A frame of the video at path, scaled so that its longer side is size pixels; null when no
     * frame can be read.
     */
    public static Bitmap createVideoThumbnail(String path, int size) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame = null;
        try {
            retriever.setDataSource(path);
            frame = retriever.getFrameAtTime(-1);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (frame == null) {
            return null;
        }
        float scale = (float) size / Math.max(frame.getWidth(), frame.getHeight());
        return Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)), Math.max(1, Math.round(frame.getHeight() * scale)), true);
    }
}
