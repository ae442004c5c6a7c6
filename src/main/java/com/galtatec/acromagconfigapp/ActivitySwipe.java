/*
 * Full-screen pager over a set of image resources, opened at a chosen index. The launching
 * intent's ID extra gives the starting position and its ImageArray extra gives the images. The
 * inner adapter builds one ScrollableImageView per page inside ExtendedViewPager.
 */
package com.galtatec.acromagconfigapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galtatec.acromagagilityconfigtool.R;

public class ActivitySwipe extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swipe_view);
        Intent intent = getIntent();
        // The ID extra selects the page shown first; it is applied after the adapter is set,
        // because setCurrentItem works against the adapter's page count.
        int position = intent.getExtras().getInt("ID");
        imageIds = intent.getExtras().getIntArray("ImageArray");
        ExtendedViewPager pager = (ExtendedViewPager) findViewById(R.id.view_pager);
        pager.setAdapter(new SwipePagerAdapter());
        pager.setCurrentItem(position);
    }

    /**
     * Filled in onCreate before the adapter is attached; the adapter reads it for both the page
     * count and each page's resource.
     */
    int[] imageIds = null;

    private class SwipePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {return imageIds.length;}

        @Override
        public boolean isViewFromObject(View v, Object obj){return v==obj;}

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is a new view that is added to the container and returned as its own key;
            // isViewFromObject compares keys by identity and destroyItem removes the view again.
            ScrollableImageView imageView = new ScrollableImageView(ActivitySwipe.this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageResource(imageIds[position]);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }
    }
}
