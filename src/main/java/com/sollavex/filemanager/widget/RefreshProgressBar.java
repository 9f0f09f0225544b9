/*
 * Draws an indeterminate progress indicator: a row of bars along the top edge over a gradient in
 * the bar color that fades to transparent. A repeating ValueAnimator sweeps a factor from 1 to 2,
 * and each update invalidates the view, so onDraw repositions the bars from that factor. onLayout
 * sets the bar count and the cycle length from the width, and visibility changes start or stop the
 * animation; nothing is drawn while it is stopped.
 */
package com.sollavex.filemanager.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

import androidx.core.content.ContextCompat;

import com.sollavex.filemanager.R;


/***
 * Indeterminate progress bar drawn as a row of animated bars over a fading gradient.
 * <p>
 * The animation only runs while the view is visible.
 */
public class RefreshProgressBar extends View {

    private final Paint paint = new Paint();

    private final float density;
    private final int color;
    private final int barHeight;
    private final int barGap;
    private final GradientDrawable background;

    final ValueAnimator animator;

    /**
     * The number of rects drawn as we animate the rects.
     */
    private int columnCount;

    public RefreshProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        density = context.getResources().getDisplayMetrics().density;

        // Attributes are read by their index in the styleable array (color, bar height, then gap),
        // with defaults of 4dp height and 3dp gap.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RefreshProgressBar);
        try {
            color = a.getColor(0, ContextCompat.getColor(context, R.color.refresh_progress_bar));
            barHeight = a.getDimensionPixelSize(1, Math.round(4f * density));
            barGap = a.getDimensionPixelSize(2, Math.round(3f * density));
        } finally {
            a.recycle();
        }

        animator = new ValueAnimator();
        // In each cycle the bar positions scale from their base values up to twice those values.
        animator.setFloatValues(1f, 2f);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new ExponentialInterpolator());

        paint.setColor(color);
        // The top color is the bar color at a fixed low alpha, and the bottom is fully
        // transparent.
        background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x22000000 | (color & 0xffffff), 0});
    }



    private void startAnimation() {
        if (animator == null) {
            return;
        }
        // The update listener is added only when starting, and stopAnimation removes all
        // listeners, so repeated start and stop cycles never stack listeners.
        if (!animator.isStarted()) {
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    invalidate();
                }
            });
            animator.start();
        }
    }

    private void stopAnimation() {
        if (animator == null) {
            return;
        }
        animator.cancel();
        animator.removeAllUpdateListeners();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing nothing while stopped hides the bar entirely instead of freezing it.
        if (!animator.isStarted()) {
            return;
        }

        background.draw(canvas);

        float mul = (Float) animator.getAnimatedValue();

        final int w = getWidth();
        // With a width of 320 and five columns, the offset is 320 >> 4 = 20 pixels.
        final int padding = w >> (columnCount - 1);

        for (int i = 0; i < columnCount; ++i) {
            // Column i starts at w / 2^(i+1) times the factor and ends at twice that. At factor 1
            // and width 320, column 1 spans 80 to 160 before the gap and offset are applied.
            // Column 0 always ends at the right edge once the offset is subtracted.
            float x0 = (w >> (i + 1)) * mul;
            float x1 = i == 0 ? (w + padding) : x0 * 2;

            x0 += barGap;

            canvas.drawRect(x0 - padding, 0, x1 - padding, barHeight, paint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            int w = getWidth();
            // The gradient fills the area between a bar-height strip at the top and another at the
            // bottom.
            background.setBounds(0, barHeight, w, getHeight() - barHeight);

            // Width relative to a 320dp reference, minus one
            float ratio = (w / density / 320) - 1f;

            // Determine duration and number of columns based on width
            int duration = (int)(1500 * (1f + 0.3f * ratio));
            columnCount = (int)(5 * (1f + 0.1f * ratio));
            animator.setDuration(duration);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // The visibility argument can belong to an ancestor, so the animation starts only when
        // that change is to visible and this view is itself visible too.
        if (visibility == VISIBLE) {
            if (getVisibility() == VISIBLE) {
                startAnimation();
            }
        } else {
            stopAnimation();
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * Exposes an exponentially increasing progression.
     */
    private static class ExponentialInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float input) {
            // Maps input 0 to 0 and input 1 to 1, starting slowly and finishing fast; for example,
            // 0.5 gives about 0.41.
            return (float) Math.pow(2, input) - 1f;
        }
    }
}
