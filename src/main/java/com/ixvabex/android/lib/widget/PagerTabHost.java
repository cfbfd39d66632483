/*
 * A TabHost whose tab contents are shown in a ViewPager inside the tab content area, kept in step
 * with the selected tab. Each tab is registered with a shared placeholder content, and its real
 * content factory is stored by position. ContentsViewAdapter builds pages on demand from those
 * factories. Selecting a tab moves the pager, and swiping the pager selects the matching tab. An
 * optional swipe listener sees every touch first and passes left and right swipes, with an action
 * string, to a BaseActivity.
 */
package com.ixvabex.android.lib.widget;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TabHost;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.reagepro.music.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class PagerTabHost extends TabHost {
    private BaseActivity _baseActivity;
    private String _action;

    private ViewPager _viewPager;
    /**
     * Stays null until getSwipeTouchListener is called.
     */
    private OnSwipeTouchListener _onOnSwipeListener = null;

    /**
     * One placeholder view shared by every tab's TabSpec; the visible content lives in the pager.
     */
    private View _dummyContent;

    /**
     * Parallel lists: index i holds the tag and the factory of the i-th tab added, and createPage
     * reads both by position, so they must change together.
     */
    private List<String> _contentTags = new ArrayList<String>();
    private List<TabContentFactory> _contentFactories = new ArrayList<TabHost.TabContentFactory>();

    private TabContentFactory _dummyFactory = new TabContentFactory() {
        @Override
        public View createTabContent(String tag) {
            return _dummyContent;
        }
    };

    public PagerTabHost(Context context) {
        super(context);
        init();
    }

    public PagerTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        _dummyContent = new View(getContext());
    }

    @Override
    public void setCurrentTab(int index) {
        // While no tab is selected yet (-1), the pager is neither created nor moved; only a later
        // selection builds it, and page index equals tab index.
        if (getCurrentTab() != -1) {
            if (_viewPager == null) {
                createPager();
            }
            _viewPager.setCurrentItem(index);
        }
        super.setCurrentTab(index);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (_onOnSwipeListener != null) {
            // The swipe listener's result is ignored, so the event is still dispatched to children
            // as usual.
            _onOnSwipeListener.onTouch(this, event);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Each call creates and stores a new listener, replacing the previous one, and remembers the
     * activity and action used by its callbacks.
     */
    public OnSwipeTouchListener getSwipeTouchListener(BaseActivity baseActivity, String action) {
        _baseActivity = baseActivity;
        _action = action;
        _onOnSwipeListener = new OnSwipeTouchListener(_baseActivity.getApplicationContext()) {
            @Override
            public void onSwipeLeft() {
                _baseActivity.performSwipeLeft(_action);
            }

            @Override
            public void onSwipeRight() {
                _baseActivity.performSwipeRight(_action);
            }
        };
        return _onOnSwipeListener;
    }

    @Override
    public void addTab(TabSpec tabSpec) {
        // The plain addTab is refused so that every tab gets an entry in the factory lists.
        throw new RuntimeException("Don't call addTab(TabSpec)");
    }

    public void addTab(String tag, View indicatorView, TabContentFactory contentFactory) {
        TabHost.TabSpec tabSpec = newTabSpec(tag);
        tabSpec.setIndicator(indicatorView);
        // TabHost itself always shows the placeholder; the factory is used later by the pager.
        tabSpec.setContent(_dummyFactory);

        _contentTags.add(tag);
        _contentFactories.add(contentFactory);

        super.addTab(tabSpec);
    }

    @Override
    public void clearAllTabs() {
        super.clearAllTabs();

        // The lists are emptied and the pager reference dropped, so the next selection builds a
        // fresh pager for the new tabs.
        _contentTags.clear();
        _contentFactories.clear();
        _viewPager = null;
    }

    private void createPager() {
        FrameLayout frameLayout = getTabContentView();

        if (frameLayout != null) {
            _viewPager = new ViewPager(getContext());
            // Swiping the pager selects the tab with the same index.
            _viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    setCurrentTab(position);
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                    // Non-Implemented
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                    // Nothing to do.
                }
            });
            _viewPager.setAdapter(new ContentsViewAdapter());
            // The pager fills the whole content frame.
            frameLayout.addView(_viewPager, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * There is one page per added tab, built from that tab's factory and tag.
     */
    private class ContentsViewAdapter extends CachedPagerAdapter {

        @Override
        public int getCount() {
            return _contentFactories.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so equality is the match.
            return view.equals(object);
        }

        @Override
        public void startUpdate(View view) {
        }

        @Override
        public Parcelable saveState() {
            // Pages are built again from the factories, so there is no pager state to save.
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public void finishUpdate(View view) {
        }

        @Override
        public View createPage(int position) {
            TabContentFactory factory = _contentFactories.get(position);
            String tag = _contentTags.get(position);
            View view = factory.createTabContent(tag);
            // Every page is forced to fill the pager, whatever params the factory set.
            view.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            return view;
        }
    }
}
