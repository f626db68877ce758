/*
 * Draws one dot on a circle whose radius is 0.7 of half the smaller side. While running, it moves
 * the dot 10 degrees and redraws every 30 ms, so a full turn takes 36 frames, about 1.08 s.
 * smoothToShow starts the loop by invalidating. smoothToHide clears running, so the next draw
 * stops scheduling another.
 */
package com.pelrimex.sdk.etc.view.LoadingIndicatorView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A small loading indicator: a dot turning on a circle while shown.
 */
public class LoadingIndicatorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float angle;
    private boolean running;

    public LoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF2A7BE4);
    }

    public void smoothToShow() {
        running = true;
        setVisibility(VISIBLE);
        invalidate();
    }

    public void smoothToHide() {
        running = false;
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For a 100x60 view, r is 30, the dot's orbit radius is 21 and the dot's radius is 6.
        float r = Math.min(getWidth(), getHeight()) / 2f;
        double a = Math.toRadians(angle);
        canvas.drawCircle((float) (getWidth() / 2f + r * 0.7 * Math.cos(a)),
                (float) (getHeight() / 2f + r * 0.7 * Math.sin(a)), r * 0.2f, paint);
        if (running) {
            // The modulo keeps angle at 0, 10, up to 350.
            angle = (angle + 10) % 360;
            postInvalidateDelayed(30);
        }
    }
}
