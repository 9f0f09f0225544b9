package com.sollavex.filemanager.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/***
 * Image view whose measured height is always made equal to its measured width, so it is drawn
 * as a square.
 */
public class SquareImageView extends AppCompatImageView {
    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height spec is ignored. The side length comes from the measured width only, so the
        // width constraint decides the size.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
