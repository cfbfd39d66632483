/*
 * Shows a home screen as a pull-to-refresh ranking list with a header that holds a looping banner
 * carousel and a ranking title. onCreate resolves the ranking data source from the "data_source"
 * argument, onCreateView builds and styles the header from configuration values, and
 * onActivityCreated starts the first background update. Each update runs an UpdateTask that
 * rebuilds the ranking cache off the main thread. On success the fragment reloads the banners from
 * cached arguments and the ranking items into the list. A Timer advances the banner every seven
 * seconds; it pauses while the user drags the banner and is cancelled, along with the task, in
 * onDestroy.
 */
package com.ixvabex.android.reagepro.music.contents.home;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.ActionManager;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.DataSourceManager.AvexRankingDataSourceInfo;
import com.ixvabex.android.reagepro.music.DiscographyDetailActivity;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.home.widget.Banner;
import com.ixvabex.android.reagepro.music.contents.home.widget.BannerAdapter;
import com.ixvabex.android.reagepro.music.contents.home.widget.BannerPager;
import com.ixvabex.android.reagepro.music.contents.ranking.avex.AvexRankingAdapter;
import com.ixvabex.android.reagepro.music.data.ranking.avex.AvexRankingData;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizableBabelView;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.ixvabex.android.reagepro.music.widget.LoopViewPager;
import com.ixvabex.android.reagepro.music.widget.PageIndicator;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.mk_group.mkportal.R;

public class NewHomeFragment extends CustomizablePullToRefreshListFragment {

    /**
     * Delay in milliseconds before the first automatic banner advance and between each later one.
     */
    private static final int PAGER_SWITCHING_INTERVAL = 7000;

    /**
     * Downloads the ranking feed for one data source, then on the main thread ends the refresh
     * indicator and redraws the fragment. It holds a strong reference to the fragment, which
     * cancels it in runUpdateTask and onDestroy.
     */
    private static class UpdateTask extends AsyncTask<Void, Void, Boolean> {

        // Constructor

        UpdateTask(NewHomeFragment fragment, AvexRankingDataSourceInfo dataSource) {
            mFragment = fragment;
            mDataSource = dataSource;
        }

        // Override

        @Override
        protected Boolean doInBackground(Void... params) {
            // A task cancelled before it starts running skips the download and reports failure.
            if (isCancelled()) {
                return false;
            }

            // Runs on a worker thread; its boolean result goes to onPostExecute, where true
            // triggers showList.
            return AvexRankingData.getInstance(mFragment.getActivity(), mDataSource.getFeedUrl()).downloadXmlAndRebuildCache();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The refresh indicator is stopped only while the fragment is still attached, because
            // the list view belongs to it.
            if (!isCancelled() && !mFragment.isDetached()) {
                mFragment.getPullToRefreshListView().onRefreshComplete();
            }

            // A failed download leaves the banners and items already shown in place.
            if (result) {
                mFragment.showList();
            }
        }

        // Fields

        private NewHomeFragment mFragment;

        private AvexRankingDataSourceInfo mDataSource;
    }

    /**
     * Created by the first successful update in showList(List) and reused after that.
     */
    private AvexRankingAdapter mAdapter = null;

    // Fields

    private View mViewHeader = null;

    /**
     * Resolved in onCreate from the "data_source" argument and left null when that argument is
     * absent; the update path reads its feed URL.
     */
    private AvexRankingDataSourceInfo mDataSource;

    private BannerAdapter mBannerAdapter;

    private BannerPager mBannerPager;

    private ViewGroup mPagerLayout;

    private ViewGroup mBannerLayout;

    private PageIndicator mPageIndicator;

    private CustomizablePullToRefreshListView mListView = null;

    /**
     * Non-null exactly while automatic banner advancing is scheduled; setAutoChangeViewPager sets
     * it, and cancelAutoChangeViewPager and onDestroy clear it.
     */
    private Timer mPagerAutoScrollTimer;

    /**
     * Last page reported by onPageSelected; reloadViewPager resets it to zero.
     */
    private int mCurrentPagePosition;

    private UpdateTask mUpdateTask;

    /**
     * Item text color from the "text_color" value. It is read in onActivityCreated before the
     * first update starts, so the ranking adapter built later in showList(List) receives it.
     */
    private int mTextColor;

    // Override

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ConfigurationManager manager = ConfigurationManager.getInstance(getActivity());
        mTextColor = manager.getColor(getArguments(), "text_color", Color.BLACK);

        // A pull gesture and the initial call below both go through runUpdateTask, which replaces
        // any update still running.
        getPullToRefreshListView().setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                runUpdateTask();
            }
        });

        runUpdateTask();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The parent supplies the pull-to-refresh list, and the steps below add the banner header
        // to it before it is returned.
        mListView = (CustomizablePullToRefreshListView) super.onCreateView(inflater, container, savedInstanceState);

        mViewHeader = inflater.inflate(R.layout.contents_new_home_header, null, false);
        mBannerLayout = (ViewGroup) mViewHeader.findViewById(R.id.banner_layout);
        mPagerLayout = (ViewGroup) mViewHeader.findViewById(R.id.pager_layout);
        mBannerPager = (BannerPager) mViewHeader.findViewById(R.id.pager);
        mPageIndicator = (PageIndicator) mViewHeader.findViewById(R.id.page_indicator);

        ConfigurationManager manager = ConfigurationManager.getInstance(getActivity());
        Bundle configuration = getArguments();

        // バナーの背景色
        final String KEY_USE_BANNER_BACKGROUND_COLOR = "contents_home_banner_use_background_color";
        // Only the exact string "true" turns the flag on; any other value or a missing key keeps
        // the layout's own background.
        if(manager.getString(configuration, KEY_USE_BANNER_BACKGROUND_COLOR, "false").equals("true")) {

            final String KEY_BANNER_BACKGROUND_COLOR = "contents_home_banner_background_color";
            mBannerLayout.setBackgroundColor(manager.getColor(configuration, KEY_BANNER_BACKGROUND_COLOR, android.graphics.Color.BLACK));
        }

        // バナーの枠色
        final String KEY_USE_BANNER_BORDER_COLOR = "contents_home_banner_use_border_color";
        if(manager.getString(configuration, KEY_USE_BANNER_BORDER_COLOR, "false").equals("true")) {

            final String KEY_BANNER_BORDER_COLOR = "contents_home_banner_border_color";

            // The pager layout's background must be a GradientDrawable for this cast; the default
            // border color of -1 is opaque white as an ARGB int.
            GradientDrawable drawable = (GradientDrawable)mPagerLayout.getBackground();
            drawable.setColor(manager.getColor(configuration, KEY_BANNER_BORDER_COLOR, -1));
        }
        else {

            // With the flag off, the same drawable is made transparent so that no border shows.
            GradientDrawable drawable = (GradientDrawable)mPagerLayout.getBackground();
            drawable.setColor(android.graphics.Color.TRANSPARENT);
        }

        final CustomizableBabelView titleFrame = (CustomizableBabelView) mViewHeader.findViewById(R.id.ranking_title_frame);
        titleFrame.setConfiguration(configuration);

        TextView textView = (TextView) mViewHeader.findViewById(R.id.ranking_title);
        textView.setText(manager.getString(configuration, "contents_home_ranking_title", "RANKING"));
        // The "contents_photo_category_all_text_color" value wins when it is set; otherwise the
        // ranking title color is used, or black when neither is set.
        textView.setTextColor(manager.getColor(configuration, "contents_photo_category_all_text_color", manager.getColor(configuration, "contents_home_ranking_title_text_color", Color.BLACK)));
        textView.setBackgroundColor(manager.getColor(configuration, "contents_home_ranking_title_background_color", Color.BLACK));

        // The header becomes a list row ahead of the ranking items, which is why onListItemClick
        // shifts positions.
        mListView.getRefreshableView().addHeaderView(mViewHeader, null, true);

        // The adapter must be attached before setBannerPagerListener, because BannerPager passes
        // the click listener only to the adapter it holds at that moment.
        mBannerAdapter = new BannerAdapter(manager.getColor(configuration, "contents_home_banner_text_color", Color.BLACK));
        mBannerPager.setAdapter(mBannerAdapter);

        setBannerPagerListener();
        // Starts the first auto-advance cycle; the pager has no banners until the first successful
        // update fills it.
        setAutoChangeViewPager();

        return mListView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        String id = arguments.getString("data_source");
        if (id != null) {
            DataSourceManager dataSourceManager = DataSourceManager.getInstance(getActivity());
            mDataSource = (AvexRankingDataSourceInfo) dataSourceManager.getDataSourceInfo(id);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling the timer stops its thread from scheduling further banner advances, and
        // cancelling the task keeps its pending result from being delivered.
        if (mUpdateTask != null) {
            mUpdateTask.cancel(false);
            mUpdateTask = null;
        }

        if (mPagerAutoScrollTimer != null) {
            mPagerAutoScrollTimer.cancel();
            mPagerAutoScrollTimer = null;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // List positions run two rows ahead of adapter indexes, and the banner header added in
        // onCreateView is one of those rows; position 2 maps to ranking item 0.
        AvexRankingData.RankingItem item = (AvexRankingData.RankingItem) mAdapter.getItem(position - 2);
        DiscographyDetailActivity.startWithDetailUrl(getActivity(), getArguments(), item.getDetailUrl());
    }

    // Private

    private void setBannerPagerListener() {

        mBannerPager.setOnPageClickListener(new BannerPager.OnPageClickListener() {

            @Override
            public void onPageClick(Banner banner) {
                // Banner URLs ending in "xml" open as discography detail feeds; any other URL goes
                // to Util.handleUrlOpen together with the banner title.
                if(banner.getUrl().endsWith("xml")) {
                    DiscographyDetailActivity.startWithDetailUrl(getActivity(), getArguments(), banner.getUrl());
                }
                else {
                    Util.handleUrlOpen(getActivity(), banner.getUrl(), banner.getTitle());
                }
            }
        });

        mBannerPager.setOnPageChangeListener(new LoopViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

                // Auto-advance pauses while the user drags or the pager settles, and restarts once
                // the pager is idle, so a manual swipe gets a full interval before the next
                // automatic move.
                switch (state) {
                case ViewPager.SCROLL_STATE_DRAGGING: // ドラッグ中
                case ViewPager.SCROLL_STATE_SETTLING: // 最終位置へ移動中
                    cancelAutoChangeViewPager();
                    break;
                case ViewPager.SCROLL_STATE_IDLE: // 静止中(スクロール無し)
                    setAutoChangeViewPager();
                    break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The position is recorded only when an indicator exists, which keeps
                // mCurrentPagePosition in step with the indicator.
                if (mPageIndicator != null) {
                    mCurrentPagePosition = position;
                    mPageIndicator.setCurrentPage(position);
                }
            }
        });
    }
    /** ViewPagerの自動スクロール処理設定 */
    private void setAutoChangeViewPager() {

        // The null check stops repeated idle events from stacking several timers.
        if (mPagerAutoScrollTimer == null) {
            mPagerAutoScrollTimer = new Timer();
            // Runs on the Timer's own thread, so the page change is posted to the UI thread, and
            // it is skipped once the activity is gone or finishing.
            mPagerAutoScrollTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    if (getActivity() != null && !getActivity().isFinishing()) {

                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                int currentItem = mBannerPager.getCurrentItem();
                                // Wraps past the last banner. With three banners, item 2 becomes
                                // -1 and then 0, and item 0 becomes 1; with no banners the count
                                // check also gives item 0.
                                if (currentItem >= mBannerAdapter.getCount() - 1) {
                                    currentItem = -1;
                                }
                                mBannerPager.setCurrentItem(++currentItem);
                            }
                        });
                    }
                }
            }, PAGER_SWITCHING_INTERVAL, PAGER_SWITCHING_INTERVAL);
        }
    }

    private void cancelAutoChangeViewPager() {

        // A cancelled java.util.Timer cannot schedule again, so the field is cleared and
        // setAutoChangeViewPager creates a new one.
        if (mPagerAutoScrollTimer != null) {
            mPagerAutoScrollTimer.cancel();
            mPagerAutoScrollTimer = null;
        }
    }

    /** ViewPagerを最初の状態にする */
    private void reloadViewPager() {

        // Stops auto-advance and resets the stored position without moving the pager or restarting
        // the timer.
        cancelAutoChangeViewPager();

        mCurrentPagePosition = 0;
    }

    private void runUpdateTask() {
        // cancel(false) lets a running download finish, but AsyncTask then calls onCancelled
        // instead of onPostExecute, so only the newest task refreshes the list.
        if (mUpdateTask != null) {
            mUpdateTask.cancel(false);
            mUpdateTask = null;
        }

        mUpdateTask = new UpdateTask(this, mDataSource);
        mUpdateTask.execute((Void) null);
    }

    private void showBanner() {
        // Rebuilds the banner list from scratch on each successful update, so repeated refreshes
        // do not append duplicates.
        mBannerAdapter.clearBanners();
        
        Bundle item = ActionManager.getInstance(getActivity()).getCachedArgument(this, getArguments());
        // Reads the indexed "images" entries in order and stops at the first index with no bundle,
        // so a gap ends the list.
        for (int index = 0; ; index++) {
            
            Bundle bannerBundle = item.getBundle(JSONConverter.parseArrayKey("images", index));
            if (bannerBundle == null) {
                break;
            }
            
            Banner banner = Banner.fromConfig(bannerBundle);
            mBannerAdapter.addBanner(banner);
        }
        
        // clearBanners and addBanner do not notify the pager, so the indicator count and
        // notifyDataSetChanged come after the loop.
        mPageIndicator.setPageCount(mBannerAdapter.getCount());
        
        mBannerAdapter.notifyDataSetChanged();
    }

    private void showList() {
        showBanner();

        // Reads the ranking data for the same feed URL that the task downloaded.
        AvexRankingData data = AvexRankingData.getInstance(getActivity(), mDataSource.getFeedUrl());
        showList(data.getItemList());
    }

    private void showList(List<AvexRankingData.RankingItem> items) {
        // The first call creates the adapter with its info hidden and attaches it to the list;
        // later calls only swap its items.
        if (mAdapter == null) {
            mAdapter = new AvexRankingAdapter(getActivity(), items, mTextColor);
            mAdapter.hideInfo(true);
            setListAdapter(mAdapter);
        }
        else {
            mAdapter.setItems(items);
        }

        mAdapter.notifyDataSetChanged();
    }

}
