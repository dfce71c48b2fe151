package com.rd;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for PageIndicatorView: one dot per page of the ViewPager it follows, in a row or a
 * column, the current page's dot in the selected colour. It follows page changes and changes of
 * the adapter's page count. Layout attributes are not read; colours and orientation are set from
 * code.
 */
public class PageIndicatorView extends View {

    /**
     * Dot radius and spacing are fixed here and have no setters, whereas the library lets both be
     * set from code or from layout attributes.
     */
    private static final int RADIUS_DP = 6;
    private static final int SPACING_DP = 8;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int radius;
    private final int spacing;

    private ViewPager viewPager;
    private Orientation orientation = Orientation.HORIZONTAL;
    private int unselectedColor = Color.parseColor("#33ffffff");
    private int selectedColor = Color.parseColor("#ffffff");
    private int selection = 0;

    private final DataSetObserver countObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }
    };

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = Math.round(RADIUS_DP * density);
        spacing = Math.round(SPACING_DP * density);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        selection = pager.getCurrentItem();
        PagerAdapter adapter = pager.getAdapter();
        if (adapter != null) {
            adapter.registerDataSetObserver(countObserver);
        }
        // The selected dot jumps at once when a page is selected; the library can animate the
        // change while the pager scrolls, which this stub does not do.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selection = position;
                invalidate();
            }
        });
        requestLayout();
        invalidate();
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
        requestLayout();
        invalidate();
    }

    public void setUnselectedColor(int color) {
        unselectedColor = color;
        invalidate();
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        invalidate();
    }

    private int getCount() {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return 0;
        }
        return viewPager.getAdapter().getCount();
    }

    /**
     * Length of the row (or column) of dots.
     */
    private int getDotsLength(int count) {
        return count > 0 ? count * 2 * radius + (count - 1) * spacing : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int length = getDotsLength(getCount());
        int width = orientation == Orientation.HORIZONTAL ? length : 2 * radius;
        int height = orientation == Orientation.HORIZONTAL ? 2 * radius : length;
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    /**
     * The dots are centred in the space within the padding.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float first = radius - getDotsLength(count) / 2f;
        for (int i = 0; i < count; i++) {
            float offset = first + i * (2 * radius + spacing);
            float x = orientation == Orientation.HORIZONTAL ? centerX + offset : centerX;
            float y = orientation == Orientation.HORIZONTAL ? centerY : centerY + offset;
            paint.setColor(i == selection ? selectedColor : unselectedColor);
            canvas.drawCircle(x, y, radius, paint);
        }
    }
}
