/*
 * Runs the first-launch tour: a ViewPager of three prebuilt pages with a horizontal dot indicator.
 * Each creation records PREF_TOUR_SHOWN as true in the default shared preferences. Without the
 * hide-skip extra, a Skip link opens HomeActivity and finishes the tour. With the extra, a toolbar
 * back button and the system back key just finish, returning to the caller. The inner TourAdapter
 * holds the page views and attaches or detaches them as the pager asks.
 */
package com.priralin.apps.milkaapp.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priralin.apps.milkaapp.R;
import com.rd.Orientation;
import com.rd.PageIndicatorView;

import java.util.ArrayList;
import java.util.List;

public class TourActivity extends MilkAppActivity {

    public static final String PREF_TOUR_SHOWN="muu.tour_shown";
    public static final String INTENT_EXTRA_HIDE_SKIP="muu.hide_skip";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour);

        TourAdapter adapter = new TourAdapter();
        // All three page views are inflated up front and given to the adapter before it is
        // attached to the pager.
        adapter.setData(createPageList());

        ViewPager viewPager = (ViewPager)findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);

        PageIndicatorView pageIndicatorView = (PageIndicatorView)findViewById(R.id.pageindicatorview);
        // The indicator follows the pager's page changes; the selected dot takes the accent colour
        // and the others are white.
        pageIndicatorView.setViewPager(viewPager);
        pageIndicatorView.setOrientation(Orientation.HORIZONTAL);
        pageIndicatorView.setUnselectedColor(Color.WHITE);
        pageIndicatorView.setSelectedColor(Color.parseColor("#fdbd0d"));

        hideSkip=false;
        // Only the presence of the extra counts, not its value, so passing false still hides Skip.
        if(getIntent()!=null && getIntent().hasExtra(INTENT_EXTRA_HIDE_SKIP)) hideSkip=true;

        if(hideSkip){
            // For a repeat viewing, the toolbar with a back arrow is shown over the pager in place
            // of Skip.
            setupToolbar("");
            findViewById(R.id.tour_toolbar).setVisibility(View.VISIBLE);
            findViewById(R.id.tour_toolbar).bringToFront();
            findViewById(R.id.txtSkip).setVisibility(View.GONE);
            findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        } else {
            findViewById(R.id.txtSkip).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToMain();
                }
            });
        }

        // The flag is written on every creation, including when the tour is shown again with Skip
        // hidden; commit writes synchronously.
        SharedPreferences.Editor edit= PreferenceManager.getDefaultSharedPreferences(this).edit();
        edit.putBoolean(PREF_TOUR_SHOWN, true);
        edit.commit();

    }

    /**
     * Set in onCreate and read by onBackPressed.
     */
    private boolean hideSkip=false;

    @Override
    public void onBackPressed() {
        // With Skip hidden, back just closes the tour; otherwise the default back handling
        // applies.
        if(hideSkip) finish();
        else super.onBackPressed();
    }

    protected void goToMain(){
        final Intent intent=new Intent(this, HomeActivity.class);
        // Opens Home with no transition animation; finishing removes the tour from the back stack,
        // so back from Home does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }


    private List<View> createPageList() {
        final List<View> pageList=new ArrayList<>();
        // Fixed order: page 1 first, matching the indicator dots from left to right.
        pageList.add(createPageView(1));
        pageList.add(createPageView(2));
        pageList.add(createPageView(3));
        return pageList;
    }

    private View createPageView(int type){
        final LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the adapter adds the view to the pager itself in
        // instantiateItem.
        final View view = inflater.inflate(R.layout.item_tour, null);
        final ImageView image= (ImageView)view.findViewById(R.id.itemImage);
        final TextView title= (TextView)view.findViewById(R.id.itemTitle);
        final TextView text= (TextView)view.findViewById(R.id.itemText);

        // Any type other than 1 to 3 would leave the layout's default image and text.
        switch (type){
            case 3: {
                image.setImageResource(R.drawable.tour3);
                title.setText(getString(R.string.tour_step3_title));
                text.setText(getString(R.string.tour_step3_text));
            }break;
            case 2: {
                image.setImageResource(R.drawable.tour2);
                title.setText(getString(R.string.tour_step2_title));
                text.setText(getString(R.string.tour_step2_text));
            }break;
            case 1: {
                image.setImageResource(R.drawable.tour1);
                title.setText(getString(R.string.tour_step1_title));
                text.setText(getString(R.string.tour_step1_text));
            }break;
        }

        return view;
    }





    /**
     * Keeps the prebuilt views and hands back the same instance for a position each time the pager
     * instantiates it, so destroyItem must detach the view before it can be added again.
     */
    class TourAdapter extends PagerAdapter {
        private List<View> viewList = new ArrayList<>();

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = viewList.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            return viewList.size();
        }



        void setData(List<View> data)
        {
            // Replaces all pages; null or empty input leaves the pager with zero pages.
            viewList.clear();

            if(data != null && !data.isEmpty()) {
                viewList.addAll(data);
            }

            notifyDataSetChanged();
        }

        List<View> getData()
        {
            // viewList is set at its declaration and never set to null in this class, so this
            // returns the live list.
            if(viewList == null)
            {
                viewList = new ArrayList<>();
            }

            return viewList;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged,
            // so a new list from setData takes effect.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the view itself, so identity comparison matches them.
            return view == object;
        }
    }

}
