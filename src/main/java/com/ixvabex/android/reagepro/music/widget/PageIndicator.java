/*
 * Draws a centered horizontal row of equally sized marks, one per page, and highlights the current
 * page by setting its mark view selected. Each setter that changes the page count, the mark
 * drawable or the spacing rebuilds the whole row through setup, which then applies the stored
 * current page again. setCurrentPage only moves the selected state between existing marks. With a
 * page count of 1 or less nothing is shown.
 */
package com.ixvabex.android.reagepro.music.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.co.mk_group.mkportal.R;

/**
 * ページインジケータ
 * 
 */
public class PageIndicator extends FrameLayout {
    private int _pageCount = 1;
    private int _currentPage = 0;
    private int _markId = 0;
    private int _markSize = 0;
    private int _spaceSize = 0;
    private LinearLayout _viewMarkLayout;

    public PageIndicator(Context context) {
        this(context, null, 0);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The mark drawable is looked up by name at runtime; if no such resource exists
        // getIdentifier gives 0 and the marks get no background.
        _markId = getResources().getIdentifier("banner_indicator", "drawable", getContext().getPackageName());
        _spaceSize = getResources().getDimensionPixelSize(R.dimen.banner_indicator_spacing);
        _markSize = getResources().getDimensionPixelSize(R.dimen.banner_indicator_size);
        setup();
    }

    /**
     * ページカウントを設定する
     * 
     * @param count
     *                ページカウント
     */
    public void setPageCount(int count) {
        _pageCount = count;
        setup();
    }

    /**
     * カレントページを設定する
     * 
     * @param currentPage
     *                カレントページ
     */
    public void setCurrentPage(int currentPage) {
        // Both bounds checks guard against a stored index that is out of range, for example after
        // the page count shrank or while no row exists.
        if (_viewMarkLayout != null && _currentPage >= 0 && _currentPage < _viewMarkLayout.getChildCount()) {
            _viewMarkLayout.getChildAt(_currentPage).setSelected(false);
        }
        _currentPage = currentPage;

        // An out-of-range page is still stored and selects nothing; setup applies it again
        // whenever the row is rebuilt.
        if (_viewMarkLayout != null && _currentPage >= 0 && _currentPage < _viewMarkLayout.getChildCount()) {
            _viewMarkLayout.getChildAt(_currentPage).setSelected(true);
        }
    }

    /**
     * マーク画像リソースを設定する
     * 
     * @param markId
     *                マーク画像リソース
     */
    public void setMarkResource(int markId) {
        _markId = markId;
        setup();
    }

    /**
     * マーク間スペースを設定する
     * 
     * @param sizePixel
     *                マーク間スペース（ピクセル）
     */
    public void setSpaceSize(int sizePixel) {
        _spaceSize = sizePixel;
        setup();
    }

    /**
     * インジケータセットアップ
     */
    private void setup() {
        // Every rebuild throws away the old marks, so their selected state is lost and has to be
        // set again at the end.
        removeAllViews();
        // A single page needs no indicator, and _viewMarkLayout becomes null so setCurrentPage no
        // longer touches any view.
        if (_pageCount > 1) {
            _viewMarkLayout = new LinearLayout(getContext());
            _viewMarkLayout.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < _pageCount; i++) {
                ImageView mark = new ImageView(getContext());
                {
                    mark.setBackgroundResource(_markId);
                }
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(_markSize, _markSize);
                // Only marks after the first get a left margin, so space appears only between
                // marks: 3 marks of size 10 with spacing 4 give 10+4+10+4+10 = 38 pixels.
                if (i != 0) {
                    layoutParams.setMargins(_spaceSize, 0, 0, 0);
                    _viewMarkLayout.addView(mark, layoutParams);
                } else {
                    _viewMarkLayout.addView(mark, layoutParams);
                }
            }
            addView(_viewMarkLayout, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            // The newly created marks all start unselected, so the stored page is selected again
            // here.
            setCurrentPage(_currentPage);
        } else {
            _viewMarkLayout = null;
        }
    }
}
