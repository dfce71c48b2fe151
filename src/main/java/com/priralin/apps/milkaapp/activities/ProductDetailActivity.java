/*
 * Shows the products one per page in a swipeable pager, opening at the index passed in the intent.
 * Pages come from ProductManager through ProductsDetailViewAdapter. The adapter's page listener
 * calls nextPage and previousPage, so each tap moves one animated step. While the user drags,
 * CustomOnPageChangeListener fades the arrow views of the page being left and of the page coming
 * in by the scroll offset. It restores full alpha when the pager settles.
 */
package com.priralin.apps.milkaapp.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.priralin.apps.milkaapp.R;
import com.priralin.apps.milkaapp.adapters.ProductsDetailViewAdapter;
import com.priralin.apps.milkaapp.domain.managers.ProductManager;

public class ProductDetailActivity extends MilkAppActivity {

    //region Intent extras
    public static final String ARG_PRODUCT_IDX = "product_id";
    //endregion

    private ViewPager viewPager;

    //region Activity lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);

        setupToolbar("DETALLE");
        overrideBackButton();
        setupViewPager();
    }

    //endregion

    //region UI

    private void overrideBackButton() {
        View backButton = findViewById(R.id.toolbar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar back view ends this activity instead of relying on the system back
                // behaviour.
                finish();
            }
        });
    }

    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.product_detail_viewpager);

        // A missing extra opens the first product, index 0.
        int currentIndex = getIntent().getIntExtra(ARG_PRODUCT_IDX, 0);
        ProductsDetailViewAdapter.PageListener listener = new ProductsDetailViewAdapter.PageListener() {
            @Override
            public void onPreviousPage() {
                previousPage();
            }

            @Override
            public void onNextPage() {
                nextPage();
            }
        };
        viewPager.setAdapter(new ProductsDetailViewAdapter(this, ProductManager.getProducts(this), listener));
        // The item is selected after setAdapter because the pager has no pages to select before it
        // has an adapter.
        viewPager.setCurrentItem(currentIndex);
        viewPager.addOnPageChangeListener(new CustomOnPageChangeListener());
    }

    private void nextPage() {
        int currentIndex = viewPager.getCurrentItem();
        int productsCount = viewPager.getAdapter().getCount();

        int newIndex = currentIndex + 1;

        // With 5 products at index 4, newIndex is 5, which is not less than 5, so the pager stays
        // on the last page.
        if (newIndex >= productsCount) {
            return;
        }

        viewPager.setCurrentItem(newIndex, true);
    }

    private void previousPage() {
        int currentIndex = viewPager.getCurrentItem();

        int newIndex = currentIndex - 1;

        // On the first page newIndex is -1, so nothing moves.
        if (newIndex < 0) {
            return;
        }

        viewPager.setCurrentItem(newIndex, true);
    }

    //endregion

    //region Private classes
    private class CustomOnPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * An offset above this on the first scroll event of a drag is read as a swipe back towards
         * the previous page.
         */
        private static final float thresholdOffset = 0.5F;
        /**
         * Set once per gesture so the start page and direction are captured only on the first
         * DRAGGING state.
         */
        private boolean dragging = false;
        /**
         * Raised at drag start and consumed by the next onPageScrolled, which decides the
         * direction from that first offset alone.
         */
        private boolean checkDirection = false;
        private boolean goingRight = true;
        private int nextPosition = 0;
        /**
         * The page shown when the drag began; its arrows fade out and are restored to full alpha
         * at IDLE.
         */
        private int lastVisiblePosition = 0;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (checkDirection) {
                checkDirection = false;

                // Dragging back from page 3, ViewPager reports position 2 with an offset near 1,
                // such as 0.97, giving nextPosition 2 and goingRight false. Dragging forward
                // reports position 3 with an offset near 0, giving nextPosition 4.
                if (positionOffset > thresholdOffset) {
                    nextPosition = lastVisiblePosition - 1;
                    goingRight = false;
                } else {
                    nextPosition = lastVisiblePosition + 1;
                    goingRight = true;
                }
            }

            // The leaving page fades as it moves away: going right at offset 0.2 gives alpha 0.8,
            // and going left the offset itself drops towards 0.
            setArrowsAlpha(lastVisiblePosition, goingRight ? (1 - positionOffset) : positionOffset);

            if (position != nextPosition) {
                // The incoming page gets the complementary alpha: 0.2 at offset 0.2 going right.
                setArrowsAlpha(nextPosition, !goingRight ? (1 - positionOffset) : positionOffset);
            }
        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            switch (state) {
                case ViewPager.SCROLL_STATE_DRAGGING:
                    if (!dragging) {
                        dragging = true;
                        checkDirection = true;

                        lastVisiblePosition = viewPager.getCurrentItem();
                    }
                    break;

                case ViewPager.SCROLL_STATE_IDLE:
                    if (dragging) {
                        dragging = false;
                        // Once settled, the drag's starting page gets fully opaque arrows again.
                        setArrowsAlpha(lastVisiblePosition, 1);
                    }
                    break;
            }
        }

        private void setArrowsAlpha(int position, float alpha) {
            // Arrows are found by tags built from the page position. If either is absent, for
            // example because that page has no view yet, neither alpha changes.
            View leftArrow = viewPager.findViewWithTag("left_" + position);
            View rightArrow = viewPager.findViewWithTag("right_" + position);

            if (leftArrow == null || rightArrow == null) {
                return;
            }

            leftArrow.setAlpha(alpha);
            rightArrow.setAlpha(alpha);
        }
    }
    //endregion

}
