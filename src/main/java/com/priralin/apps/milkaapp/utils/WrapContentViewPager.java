package com.priralin.apps.milkaapp.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewPager whose height wraps its tallest page, unless the layout gives it an exact height.
 */
public class WrapContentViewPager extends ViewPager {

    public WrapContentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass lets the pager add its pages and fixes its width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // An exact height already stands after the first pass; only AT_MOST and UNSPECIFIED
        // heights are recomputed.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int childWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
            int height = 0;
            // Pages are measured at the pager's width with no height limit to find the tallest.
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, child.getMeasuredHeight());
            }
            // resolveSize caps the result at an AT_MOST limit: a 1000 px tallest page plus 40 px
            // padding under a 600 px limit gives 600.
            height = resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
            // A second pass with the found height as exact lays every page out at that height.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }
}
