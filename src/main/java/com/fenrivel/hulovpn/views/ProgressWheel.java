/*
 * Draws a stroked ring arc inside the view in one of two modes. spin() sets a flag that makes
 * onDraw draw a quarter arc and schedule its own next frame. setProgress clears the flag and draws
 * a static arc starting at the top.
 */
package com.fenrivel.hulovpn.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring around the connect button. spin() turns a short arc until setProgress draws a fixed
 * share of the ring (1.0 = full).
 */
public class ProgressWheel extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean spinning = false;
    private float progress = 0f;
    private float spinAngle = 0f;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 4dp, and the same width insets the bounds so the stroke stays inside the
        // view.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
    }

    public void spin() {
        spinning = true;
        invalidate();
    }

    public void setProgress(float progress) {
        spinning = false;
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = paint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        if (spinning) {
            canvas.drawArc(bounds, spinAngle - 90f, 90f, false, paint);
            // The arc advances 6° per frame, so a full turn takes 60 frames, about one second at
            // 60 fps.
            spinAngle = (spinAngle + 6f) % 360f;
            // The loop continues only while spinning; after setProgress, the next frame draws the
            // static arc and schedules nothing.
            postInvalidateOnAnimation();
        } else {
            // The sweep is 360 × progress, so 0.25 draws a quarter ring clockwise from the top.
            canvas.drawArc(bounds, -90f, 360f * progress, false, paint);
        }
    }
}
