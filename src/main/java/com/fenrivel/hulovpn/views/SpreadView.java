/*
 * Animates two fading rings that grow from the centre. start creates a repeating 0→1
 * ValueAnimator, and each update stores the fraction and redraws. onDraw turns the fraction into
 * ring radii and alpha. stop is also called when the view leaves the window; it cancels and drops
 * the animator, so nothing is drawn until start runs again.
 */
package com.fenrivel.hulovpn.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Rings that spread out from the centre and fade, while started. start/stop and
 * startSpread/stopSpread are the same calls under both names the screens use.
 */
public class SpreadView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float fraction = 0f;

    public SpreadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    public void start() {
        // A second start while one is running is ignored, so repeated calls do not stack
        // animators.
        if (animator != null && animator.isRunning()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1500L);
        // Each 1.5-second cycle repeats until stop cancels it.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(animation -> {
            fraction = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        fraction = 0f;
        invalidate();
    }

    public void startSpread() {
        start();
    }

    public void stopSpread() {
        stop();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animator == null) {
            return;
        }
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        for (int i = 0; i < 2; i++) {
            // The two rings are half a cycle apart: at fraction 0.7 they sit at 0.7 and 0.2 of the
            // maximum radius.
            float f = (fraction + i * 0.5f) % 1f;
            // Alpha falls linearly from 120 at the centre to 0 at the edge; at f = 0.7 it is 36.
            paint.setAlpha((int) (120 * (1f - f)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * f, paint);
        }
    }
}
