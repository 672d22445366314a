/*
 * Animates the radius of a filled circle and redraws on every frame. reveal and hide both work out
 * the radius that reaches the farthest corner from the chosen center. Each runs a ValueAnimator
 * between that radius and the one passed in, while onDraw paints the circle with the latest
 * center, color and radius.
 */
package com.mellavex.bluetooth;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a circle of one color that grows from a point until it covers the view (reveal) or shrinks
 * back to a point (hide).
 */
public class CircularRevealView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mX;
    private float mY;
    private float mRadius;

    public CircularRevealView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void reveal(int x, int y, int color, int startRadius, long duration, Animator.AnimatorListener listener) {
        animateRadius(x, y, color, startRadius, coveringRadius(x, y), duration, listener);
    }

    public void hide(int x, int y, int color, int endRadius, long duration, Animator.AnimatorListener listener) {
        animateRadius(x, y, color, coveringRadius(x, y), endRadius, duration, listener);
    }

    /** The distance from (x, y) to the farthest corner of the view. */
    private float coveringRadius(int x, int y) {
        // Example: in a 1080 by 1920 view with center (200, 300), the farthest corner is 880
        // across and 1620 down, so the radius is about 1843.6. The view must already be laid out
        // for the width and height to count.
        return (float) Math.hypot(Math.max(x, getWidth() - x), Math.max(y, getHeight() - y));
    }

    private void animateRadius(int x, int y, int color, float from, float to, long duration, Animator.AnimatorListener listener) {
        mX = x;
        mY = y;
        mPaint.setColor(color);
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Storing the value and invalidating makes onDraw paint the new radius. After the
                // last frame the circle stays at the end radius.
                mRadius = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        if (listener != null)
            animator.addListener(listener);
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(mX, mY, mRadius, mPaint);
    }
}
