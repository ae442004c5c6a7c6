/*
 * ViewPager that lets a ScrollableImageView pan horizontally before the pager turns the page.
 */
package com.galtatec.acromagconfigapp;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context){
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs){
        super(context,attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y){
        if(v instanceof ScrollableImageView){
            // A positive dx (a drag to the right) asks whether the image can still scroll toward
            // its left edge, hence -dx; when it can, the pager leaves the gesture to the image.
            return ((ScrollableImageView)v).canScrollHorizontally(-dx);
        }else{
            return super.canScroll(v, checkV, dx, x, y);
        }
    }
}
