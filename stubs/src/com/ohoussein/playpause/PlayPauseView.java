// Stand-in for the play/pause button PlayPauseView (com.ohoussein.playpause), see README.
package com.ohoussein.playpause;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/** Draws a filled triangle in the play state and two bars in the pause state; starts in play. */
public class PlayPauseView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private boolean play = true;

    public PlayPauseView(Context context) {
        this(context, null);
    }

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setStyle(Paint.Style.FILL);
    }

    public boolean isPlay() {
        return play;
    }

    public void change(boolean isPlay) {
        if (play != isPlay) {
            // The shape switches at once on the next draw, with no transition between play and
            // pause as the library's animated view has.
            play = isPlay;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float s = Math.min(w, h);
        if (s <= 0) {
            return;
        }
        float left = getPaddingLeft() + (w - s) / 2f;
        float top = getPaddingTop() + (h - s) / 2f;
        if (play) {
            path.reset();
            path.moveTo(left + s * 0.25f, top + s * 0.2f);
            path.lineTo(left + s * 0.8f, top + s * 0.5f);
            path.lineTo(left + s * 0.25f, top + s * 0.8f);
            path.close();
            canvas.drawPath(path, paint);
        } else {
            canvas.drawRect(left + s * 0.25f, top + s * 0.2f, left + s * 0.42f, top + s * 0.8f, paint);
            canvas.drawRect(left + s * 0.58f, top + s * 0.2f, left + s * 0.75f, top + s * 0.8f, paint);
        }
    }
}
