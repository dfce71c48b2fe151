/*
 * Feeds a ViewPager with one image page per drawable resource id in pagerItems and reports a tap
 * on a page to ItemClickCallback with that page's index.
 */
package com.priralin.apps.milkaapp.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.priralin.apps.milkaapp.R;

public class HomeSliderAdapter extends PagerAdapter {

    Context context;
    LayoutInflater layoutInflater;
    private ItemClickCallback callback=null;
    private int[] pagerItems=null;

    public HomeSliderAdapter(Context context, int[] pagerItems, ItemClickCallback callback) {
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.pagerItems=pagerItems;
        this.callback=callback;
    }

    @Override
    public int getCount() {
        // The page count equals the number of resource ids given to the constructor.
        return pagerItems.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Inflated with attachToRoot false and then added explicitly, so the same view is both
        // attached and returned as the page key.
        View item = layoutInflater.inflate(R.layout.item_pager,container,false);

        final ImageView imageView=(ImageView)item.findViewById(R.id.imageView);
        imageView.setImageResource(pagerItems[position]);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is the adapter index; tapping the second image, for example, reports 1.
                callback.clicked(position);
            }
        });


        container.addView(item);

        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast expects the root view of item_pager to be an ImageView.
        container.removeView((ImageView)object);
    }

    public interface ItemClickCallback{
        public void clicked(int position);
    }

}
