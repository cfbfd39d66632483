/*
 * Shows an image fetched by URL with a small centered spinner over it while it loads. setUrl
 * clears the current image, shows the spinner and passes the inner ImageView and a callback to
 * UrlImageProvider; the callback hides the spinner once an image is set.
 */
package com.ixvabex.android.reagepro.music.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * 
 * URLから画像を取得して表示するView
 * 
 */
public class UrlImageView extends FrameLayout {
    /**
     * Runs right away on a cache hit or after the download finishes. If the download fails, or the
     * URL is null or empty, it never runs and the spinner stays visible.
     */
    private final UrlImageProvider.ImageProvideCallback mCallback = new UrlImageProvider.ImageProvideCallback() {
        @Override
        public void onImageProvided() {
            mProgressBar.setVisibility(GONE);
        }
    };
    private ProgressBar mProgressBar;
    private ImageView mImageView;

    /**
     * コンストラクタ
     * 
     * @param context
     *                Context
     */
    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeSubViews(context);
    }

    /**
     * 表示する画像のURLを設定する
     * 
     * @param url
     *                画像のURL
     */
    public void setUrl(String url) {
        // The previous image is cleared first so it is not shown while the new URL loads.
        mImageView.setImageDrawable(null);
        mProgressBar.setVisibility(VISIBLE);
        UrlImageProvider.request(mImageView, url, mCallback);
    }

    /**
     * 子ビューを初期化
     * 
     * @param context
     *                Context
     */
    private void initializeSubViews(Context context) {
        {
            mImageView = new ImageView(context);
            addView(mImageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        } {
            mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            mProgressBar.setVisibility(GONE);
            // Added after the image so it is drawn on top of it.
            addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }
}
