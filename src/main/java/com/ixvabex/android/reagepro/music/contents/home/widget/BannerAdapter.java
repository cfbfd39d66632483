/*
 * Supplies the pages of the banner carousel from an in-memory list of Banner values, inflating one
 * view per position with an image, a colored title and a click handler. The pager adds and removes
 * these views through instantiateItem and destroyItem, and each returned view serves as its own
 * page key. Titles longer than eight lines are cut with a trailing ellipsis once laid out. Clicks
 * are forwarded to a listener that BannerPager installs.
 */
package com.ixvabex.android.reagepro.music.contents.home.widget;

import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.widget.UrlImageView;

import java.util.ArrayList;
import java.util.List;

import jp.co.mk_group.mkportal.R;

public class BannerAdapter extends PagerAdapter {

    private static final int TITLE_MAX_LINES = 8;

    /**
     * Does nothing when the text fits within maxLines. Otherwise it adds up the widths of the
     * first maxLines laid-out lines and ellipsizes the whole text to that total; eight lines of
     * 100 px each give an 800 px budget. The view must already be laid out, because getLayout
     * supplies those widths.
     */
    public static void setMultilineEllipsize(TextView view, int maxLines, TruncateAt ellipsize) {

        if (maxLines >= view.getLineCount()) {
            return;
        }

        final CharSequence text = view.getText();
        float textWidth = 0.0f;
        for (int i = 0; i < maxLines; i++) {
            textWidth += view.getLayout().getLineMax(i);
        }
        view.setText(TextUtils.ellipsize(text, view.getPaint(), textWidth, ellipsize));
    }

    /**
     * コンストラクタ
     */
    public BannerAdapter(int textColor) {
        mTextColor = textColor;
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.support.v4.view.PagerAdapter#getCount()
     */
    @Override
    public int getCount() {
        // setBanners can store null, which reads as zero pages.
        return (mBanners != null) ? mBanners.size() : 0;
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.support.v4.view.PagerAdapter#instantiateItem(android.view.ViewGroup, int)
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TextView titleTextView;
        if (mBanners == null) {
            return null;
        }

        final Banner banner = mBanners.get(position);

        ViewGroup view = (ViewGroup) View.inflate(container.getContext(), R.layout.banner, null);

        UrlImageView imageView = (UrlImageView) view.findViewById(jp.co.garvebex.sdk.push.R.id.image);
        imageView.setUrl(banner.getImageUrl());

        titleTextView = (TextView) view.findViewById(android.support.v4.R.id.title);
        titleTextView.setText(banner.getTitle());
        titleTextView.setTextColor(mTextColor);
        // Ellipsizing needs the title's layout, so it waits for the first layout pass. The
        // listener removes itself first so that the relayout after setText does not run it again.
        titleTextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                titleTextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                setMultilineEllipsize(titleTextView, TITLE_MAX_LINES, TextUtils.TruncateAt.END);
            }
        });

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener is read at click time, so a listener set after the page was created
                // still applies.
                if (mListener != null) {
                    mListener.onPageClick(banner);
                }
            }
        });

        container.addView(view);

        // The view itself is the page key: isViewFromObject matches it by identity and destroyItem
        // removes it.
        return view;
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.support.v4.view.PagerAdapter#destroyItem(android.view.ViewGroup, int, java.lang.Object)
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        container.removeView((View) object);
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View, java.lang.Object)
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (View) object;
    }

    /**
     * バナー一覧の設定
     * 
     * @param banners アダプタに表示する内容一覧
     */
    public void setBanners(List<Banner> banners) {
        // Keeps the given list itself rather than a copy, so later clearBanners and addBanner
        // calls change the caller's list.
        mBanners = banners;
        notifyDataSetChanged();
    }

    /**
     * Neither clearBanners nor addBanner notifies the pager, so callers call notifyDataSetChanged
     * afterwards.
     */
    public void clearBanners() {
    	mBanners.clear();
    }

    public void addBanner(Banner banner) {
    	mBanners.add(banner);
    }
    
	/**
	 * ページクリックリスナーの設定
	 * 
	 * @param listener
	 */
	public void setOnPageClickListener(BannerPager.OnPageClickListener listener) {
		mListener = listener;
	}

	/** バナーのリスト */
	private List<Banner> mBanners = new ArrayList<Banner>();

	private int mTextColor;
	
	/** ページクリックリスナー */
	private BannerPager.OnPageClickListener mListener;
}
