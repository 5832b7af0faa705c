/*
 * An image view that keeps itself square: it lets normal measurement run, then uses the larger
 * measured side for both width and height.
 */
package com.jalnelor.blurlightfiltering.custom_views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class BlueFilter_SquareImageView extends AppCompatImageView {


    public BlueFilter_SquareImageView(Context context, AttributeSet attributeSet, int defStyleAttr)
    {
        super(context, attributeSet, defStyleAttr);
    }

    public BlueFilter_SquareImageView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    public BlueFilter_SquareImageView(Context context)
    {
        super(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Taking the larger side means a 120 by 80 measurement becomes 120 by 120.
        int max = Math.max(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(max, max);
    }
}
