/*
 * Adds a banner click listener to the looping pager and passes it on to the adapter of its pages.
 * setOnPageClickListener forwards the listener only when a BannerAdapter is attached at that
 * moment, so the adapter must be set first.
 */
package com.ixvabex.android.reagepro.music.contents.home.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;

import com.ixvabex.android.reagepro.music.widget.LoopViewPager;

public class BannerPager extends LoopViewPager {
    
    public static interface OnPageClickListener {
        
        void onPageClick(Banner banner);
    }
    
    // Constructor
    
    public BannerPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    // Public
    
    public void setOnPageClickListener(OnPageClickListener listener) {
        mListener = listener;
        
        PagerAdapter adapter = getAdapter();
        if (adapter instanceof BannerAdapter) {
        	((BannerAdapter)adapter).setOnPageClickListener(mListener);
        }
    }
    
    // Fields
    
    private OnPageClickListener mListener;
}
