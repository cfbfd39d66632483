/*
 * Pager fragment showing one tab per item of a content adapter, with an optional horizontal strip
 * of thumbnails as tab indicators. Adapters must be given through setAdapter before
 * onActivityCreated, because tabs are built only there. setPosition can be called at any time and
 * is either stored or forwarded to the tab host. The "pager_thumbnail_style" argument controls
 * whether the strip is shown, and after each tab change the strip scrolls so the selected
 * thumbnail is visible.
 */
package com.ixvabex.android.reagepro.music.fragment;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.ixvabex.android.lib.widget.PagerTabHost;
import com.ixvabex.android.reagepro.music.ConfigurationManager;

import jp.co.mk_group.mkportal.R;

public abstract class CustomizablePagerFragment extends CustomizableFragment {

    private PagerTabHost _tabHost;
    private Adapter _contentAdapter;
    private Adapter _thumbnailAdapter;
    private TabWidget _tabs;
    private HorizontalScrollView _viewThumbnail;
    /**
     * -1 means no tab has been chosen yet; the field holds a position given before the tab host
     * exists and afterwards follows the selected tab.
     */
    private int _currentTab = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pager_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // View
        View view = getView();

        // Thumbnailのレイアウトを読み込み
        Bundle arguments = getArguments();
        String thumbnailStyle = ConfigurationManager.getInstance(getActivity())
                .getString(arguments, "pager_thumbnail_style", "none");
        // "always" inflates a strip that stays shown; any other value inflates the other stub,
        // which fades in and out for "tapping" and is hidden for every other value, including the
        // default "none".
        if (thumbnailStyle.equals("always")) {
            ((ViewStub) view.findViewById(R.id.thumbnail_stab_always))
                    .inflate();
            _viewThumbnail = (HorizontalScrollView) view
                    .findViewById(R.id.thumbnail);
        } else {
            ((ViewStub) view.findViewById(R.id.thumbnail_stab))
                    .inflate();
            _viewThumbnail = (HorizontalScrollView) view
                    .findViewById(R.id.thumbnail);
            if (thumbnailStyle.equals("tapping")) {
                final Animation animFadeIn = AnimationUtils.loadAnimation(
                        getActivity(), R.anim.fade_in_keep_state);
                final Animation animFadeOut = AnimationUtils.loadAnimation(
                        getActivity(), R.anim.fade_out_keep_state);
                // The fade-out starts after a 1000 ms offset, both when the fragment opens and
                // after each touch ends.
                animFadeOut.setStartOffset(1000);
                _viewThumbnail.startAnimation(animFadeOut);
                view.findViewById(R.id.thumbnail_frame).setOnTouchListener(
                        new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // A press fades the strip in and a release or cancel fades it out
                                // again; returning false leaves the event unconsumed.
                                switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    _viewThumbnail.startAnimation(animFadeIn);
                                    break;
                                case MotionEvent.ACTION_CANCEL:
                                case MotionEvent.ACTION_UP:
                                    _viewThumbnail.startAnimation(animFadeOut);
                                    break;
                                }
                                return false;
                            }
                        });
            } else {
                _viewThumbnail.setVisibility(View.INVISIBLE);
            }
        }

        // TabHostを設定
        _tabHost = (PagerTabHost) view.findViewById(android.R.id.tabhost);
        _tabs = (TabWidget) view.findViewById(android.R.id.tabs);
        _tabHost.setup();
        Resources resources = getResources();
        int thumbnailWidth = resources
                .getDimensionPixelSize(R.dimen.rss_thumbnail_width);
        int thumbnailHeight = resources
                .getDimensionPixelSize(R.dimen.rss_thumbnail_height);
        // Each content position i becomes a tab tagged with the string form of i, so tags run "0",
        // "1" and so on.
        if (_contentAdapter != null) {
            for (int i = 0; i < _contentAdapter.getCount(); i++) {
                final int position = i;
                String id = Integer.toString(i);
                FrameLayout indicator = new FrameLayout(getActivity());
                // With a thumbnail adapter, the indicator holds that adapter's view for the same
                // position at the rss thumbnail dimensions, with an overlay drawn on top; without
                // one, the indicator is an empty frame.
                if (_thumbnailAdapter != null) {
                    indicator.addView(_thumbnailAdapter
                            .getView(i, null, null),
                            new ViewGroup.LayoutParams(
                                    thumbnailWidth,
                                    thumbnailHeight));
                    indicator.setForeground(resources
                            .getDrawable(R.drawable.thumbnail_overlay));
                }
                _tabHost.addTab(
                        id,
                        indicator,
                        new TabHost.TabContentFactory() {
                            // The tab host builds tab content on demand from the content adapter,
                            // passing no convertView or parent.
                            @Override
                            public View createTabContent(String tag) {
                                return _contentAdapter.getView(
                                        position, null, null);
                            }
                        });
            }
        }
        // Applies a position stored by setPosition before the view existed; if none was stored the
        // value is -1.
        _tabHost.setCurrentTab(_currentTab);
        _tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Reads the index back from the tab host so _currentTab follows the selection,
                // including selections made through setPosition.
                _currentTab = _tabHost.getCurrentTab();
                scrollThumbnail(_currentTab);
            }

        });

        //  Runnableでスクロール処理
        Handler mHandler = new Handler();
        // Posting defers the first scroll until the current main-thread work has finished, so it
        // runs after onActivityCreated returns.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                scrollThumbnail(_currentTab);

            }
        });
    }

    public void setAdapter(Adapter thumbnailAdapter,
            Adapter contentAdapter) {
        _thumbnailAdapter = thumbnailAdapter;
        _contentAdapter = contentAdapter;
    }

    public void setPosition(int position) {
        if (_tabHost != null) {
            // Once the tab host exists the change goes through it, and the tab-change listener
            // then updates _currentTab.
            _tabHost.setCurrentTab(position);
        } else {
            _currentTab = position;
        }
    }

    /**
     * Looks up the tab at _currentTab and scrolls by the least amount that brings it fully into
     * view, or not at all if it is already visible or missing. With scroll 100 and width 300 the
     * visible span is 100 to 400; a tab at 50–150 scrolls to 50, and one at 380–450 scrolls to
     * 150.
     */
    private void scrollThumbnail(int idx) {
        // 選択されたTabが見えるようにスクロール
        View view = _tabs.getChildTabViewAt(_currentTab);
        if (view != null) {
            int thumbScrollX = _viewThumbnail.getScrollX();
            int thumbScrollRight = thumbScrollX + _viewThumbnail.getWidth();
            if (view.getLeft() < thumbScrollX) {
                _viewThumbnail.scrollTo(view.getLeft(), 0);
            } else if (view.getRight() > thumbScrollRight) {
                _viewThumbnail.scrollTo(view.getRight()
                        - _viewThumbnail.getWidth(), 0);
            }
        }
    }

    @SuppressWarnings("unused")
    public boolean bindFieldView(View view, Cursor cursor, int columnIndex) {
        return false;
    }
}
