/*
 * Shows a pull-to-refresh, load-more list of group profile entries read from the group profile
 * data cache for the data source named in the arguments. Above the list sits a header with a
 * collapsible WebView holding one group's HTML description. With no group code in the arguments
 * the fragment is the top level: it starts a download as soon as it is created, and UpdateTask
 * rebuilds the cache and then redisplays the list. UpdateTask also adds a fixed header when the
 * feed has one group with several items. With a group code the fragment is a second level, and the
 * first entry of its list becomes the header details. Tapping a row opens either the detail
 * fragment or a nested instance of this fragment, both through BaseActivity.setContent.
 */
package com.ixvabex.android.reagepro.music.contents.groupprofile.avex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.data.groupprofile.avex.AvexGroupProfileData;
import com.ixvabex.android.reagepro.music.data.groupprofile.avex.AvexGroupProfileData.AvexGroupProfileItem;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizableLoadMorePullToRefreshListView;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.ixvabex.android.reagepro.music.widget.CustomozablePullToRefreshTopSwipeCancelable;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import jp.co.mk_group.mkportal.R;

/**
 * Lint NewApi warnings are suppressed for the whole class; the only version check in it guards the
 * setLayerType call in initWebView.
 */
@SuppressLint("NewApi")
public class AvexProfileListFragment extends CustomizablePullToRefreshListFragment implements CustomozablePullToRefreshTopSwipeCancelable {
    /**
     * Page size. The first display reads 20 items from the cache. Each load-more then asks for 20
     * times (page + 1) items from offset 0, so every request grows by one page instead of fetching
     * only the new slice.
     */
    protected static final int LIMIT = 20;

    /**
     * 遷移先が階層2だった場合の引数追加
     */
    // 選択したListItemのコード
    public static final String ARG_KEY_GROUP_CODE = "_group_code";
    // 選択したListItemの名前
    public static final String ARG_KEY_GROUP_NAME = "_group_name";

    /**
     * Set in onAttach only when the Context is an Activity. It is used for data, configuration and
     * view lookups, and is cast to BaseActivity for navigation and swipe handling.
     */
    private Activity mActivity;

    /**
     * Custom list styles parsed from the arguments in onActivityCreated and handed to the adapter
     * when the adapter is first built.
     */
    private ConfigurationManager.CustomListStyle[] mCustomLists;

    /**
     * Resolved in onCreate from the "data_source" argument, and its feed URL keys every cache
     * lookup in this class. It stays null when that argument is missing.
     */
    private DataSourceManager.AvexGroupProfileDataSourceInfo mDataSource;

    /**
     * Created on the first showList call; later calls only swap its items.
     */
    private AvexGroupProfileAdapter mAdapter = null;
    /**
     * The running cache download, if any. runUpdateTask and onDestroy cancel it without
     * interrupting its thread.
     */
    private UpdateTask mUpdateTask;
    /**
     * Text and background colors read from configuration in onActivityCreated, before the adapter
     * is created there.
     */
    private int mTextColor;
    private int mBgColor;


    // 選択したListItemのコード
    private String mCurrentGroupCode = null;
    // 選択したListItemの名前
    private String mCurrentGroupName = null;

    /**
     * Becomes false once a load-more returns no more items than are already shown. After that the
     * load-more listener only ends the footer's loading state.
     */
    private boolean mHasNext = true;
    private AsyncTask<Void, Void, List<AvexGroupProfileItem>> loadMoreAsync;
    /**
     * Number of LIMIT-sized pages already shown; each load-more asks for one page beyond it.
     */
    private int mPage = 1;
    /**
     * Count of items currently shown, used to tell whether a load-more brought anything new. For
     * example, with 20 shown, a request for 40 that returns 33 sets this to 33 and the page to 2.
     */
    private int mCurrentCount = LIMIT;

    // ヘッダーのView
    private View mViewHeader = null;

    /**
     * The pull-to-refresh list from this fragment's own layout. The item-click listener and the
     * header are attached to it, and UpdateTask also uses it to add the top-level header.
     */
    private CustomizablePullToRefreshListView mListView = null;
    // ヘッダーがListViewに追加されたかどうか
    private boolean mIsHeaderAdded = false;

    // ラジオボタン
    private CheckedTextView mCheckedTextView;
    // webView
    private WebView mWebView;
    // WebView を入れるlayout
    private FrameLayout mFrameLayout;
    // WebView の高さ
    private int mWebViewHeight;
    /**
     * The group shown in the header: the first item of a second-level list, or at the top level
     * the single group found by UpdateTask. Its content is the HTML loaded into the WebView.
     */
    private AvexGroupProfileItem mGroupDetails;

    /*
     * 準備
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // onAttach receives a Context, and only an Activity is kept, since later code casts it to
        // BaseActivity and uses its content view.
        if(activity instanceof Activity) {
            mActivity = (Activity)activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        String dataSourceName = args.getString("data_source");

        // 自身の保持するcodeと名前を取得
        mCurrentGroupCode = args.getString(ARG_KEY_GROUP_CODE);
        // Both values are read before being removed below. onListItemClick hands this same Bundle
        // object to the next fragment, so removing them keeps fragments built from it from
        // inheriting this level's group code.
        mCurrentGroupName = args.getString(ARG_KEY_GROUP_NAME);

        // argsの値も消しておく
        args.remove(ARG_KEY_GROUP_CODE);
        args.remove(ARG_KEY_GROUP_NAME);

        if(dataSourceName != null) {
            DataSourceManager dataSrcMgr = DataSourceManager.getInstance(mActivity);
            // The cast assumes the named source is a group profile source.
            mDataSource = (DataSourceManager.AvexGroupProfileDataSourceInfo) dataSrcMgr.getDataSourceInfo(dataSourceName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset because a recreated view gets a fresh list that has none of the earlier header
        // views.
        mIsHeaderAdded = false;
        View view =  inflater.inflate(R.layout.pull_load_more_list_fragment, container, false);
        mListView = (CustomizablePullToRefreshListView) view.findViewById(R.id.pull_listview);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // Taps during a swipe gesture are dropped here and checked again in
                // onListItemClick.
                if(BaseActivity.isSwipeInProgress() == false) {
                    onListItemClick(mListView.getRefreshableView(), v, pos, id);
                }
            }
        });

        mListView.setOnTouchListener(mListView.getSwipeTouchListener((BaseActivity)mActivity, getArguments().getString("__action_name")));

        // Inflated without a parent so it can be added as a list header later: here for a second
        // level, or by UpdateTask at the top level.
        mViewHeader = inflater.inflate(R.layout.contents_profile_group_header, null, false);


        // ここから順番に作っていく
        ConfigurationManager configMgr = ConfigurationManager.getInstance(mActivity);

        // ListItemのArgsを取得
        Bundle args = getArguments();

        mCheckedTextView = (CheckedTextView) mViewHeader.findViewById(R.id.group_text);
        mCheckedTextView.setText(mCurrentGroupName);
        // The subtitle color falls back to the configured text color, which itself falls back to
        // black.
        int textColor = configMgr.getColor(args, "text_color", Color.BLACK);
        int subTextColor = configMgr.getColor("default_contents_subtitle_text_color", textColor);
        mCheckedTextView.setTextColor(subTextColor);

        // 背景色を設定
        mCheckedTextView.setBackgroundColor(configMgr.getColor("default_title_subkey_color", Color.WHITE));

        // 選択されているかどうかのチェックステータスをONに
        mCheckedTextView.setChecked(true);

        // ラジオボタン部分をタップしたときの処理
        mViewHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(BaseActivity.isSwipeInProgress() == false) {
                    // 中身がないときは表示しない -> 変更した時にreloadで確認
                    if(!mGroupDetails.hasContent()) {
                        return;
                    }
                    // ラジオボタンの toggle
                    boolean isChecked = !mCheckedTextView.isChecked();
                    // Closing first moves the WebView back out to the activity's content root.
                    // animateGroupDescription then returns it to the frame and remeasures its
                    // height before animating.
                    if(!isChecked){
                        // 閉じるときは WebView を作り直す
                        initWebView();
                    }
                    mCheckedTextView.setChecked(isChecked);
                    animateGroupDescription(isChecked); // アニメーション処理の開始
                }
            }
        });

        // 第二階層のときだけ追加
        if(isSecondList()) {
            // Added as a selectable header at the second level; UpdateTask adds the top-level
            // header as not selectable.
            mListView.getRefreshableView().addHeaderView(mViewHeader, null, true);
        }

        // The frame whose height is animated to reveal or hide the description.
        mFrameLayout = (FrameLayout)mViewHeader.findViewById(R.id.frame_layout);

        // 背景色を指定
        mFrameLayout.setBackgroundColor(configMgr.getColor("default_title_subkey_color", Color.WHITE));

        /*
         * WebView の生成
         */
        initWebView();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ConfigurationManager configMgr = ConfigurationManager.getInstance(mActivity);
        Bundle args = getArguments();
        mTextColor = configMgr.getColor("default_contents_sub_text_color", Color.BLACK);
        mBgColor = configMgr.getColor("default_contents_text_background_color", Color.WHITE);
        mCustomLists = ConfigurationManager.parseCustomLists(mActivity, args);

        PullToRefreshListView listView = getPullToRefreshListView();
        // The built-in divider drawable is removed, and only the spacing from the dimension
        // resource is kept.
        listView.getRefreshableView().setDivider(null);
        listView.getRefreshableView().setDividerHeight(getResources().getDimensionPixelSize(R.dimen.default_list_divider_height));
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                runUpdateTask();
            }
        });
        // This cast holds because onCreateCustomizablePullToRefreshListView builds the load-more
        // variant.
        final CustomizableLoadMorePullToRefreshListView listViewLoadable =
                (CustomizableLoadMorePullToRefreshListView)listView;

        listViewLoadable.setOnLoadMoreListener(new CustomizableLoadMorePullToRefreshListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // With nothing more to load, the listener still reports completion so the footer
                // leaves its loading state.
                if(mHasNext) {
                    loadMore();
                } else {
                    listViewLoadable.onLoadMoreComplete();
                }
            }
        });

        // The list is first filled from the existing cache, so cached entries appear before any
        // download. The spinner is then shown only when the cache gave nothing, and a download
        // starts only at the top level; a second level with cached items does neither.
        showList();
        if(isSecondList() == false || mAdapter.getCount() == 0) {
            if(mAdapter.getCount() == 0) {
                getPullToRefreshListView().setRefreshing();
            }
            if(isSecondList() == false) {
                runUpdateTask();
            }
        }
        if(isSecondList()) {
            // At the second level this fragment is passed to setChildFragment, here and again on
            // each onResume.
            setChildFragment(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(isSecondList()) {
            setChildFragment(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(mUpdateTask != null) {
            // cancel(false) lets a running download finish but marks the task cancelled, so
            // AsyncTask skips its onPostExecute.
            mUpdateTask.cancel(false);
            mUpdateTask = null;
        }
    }

    @Override
    public void swipeLeftOverride() {
        // Do nothing
    }

    @Override
    public void swipeRightOverride() {
        ((BaseActivity) mActivity).performSwipeRightPopBack();
    }

    @Override
    protected CustomizablePullToRefreshListView onCreateCustomizablePullToRefreshListView(Context context) {
        // Supplies the load-more list type that onActivityCreated and loadMore cast to.
        return new CustomizableLoadMorePullToRefreshListView(context);
    }

    // WebView のインスタンス生成
    private void initWebView() {
        // Before onCreateView has inflated the header there is no WebView to set up.
        if(mViewHeader == null) {
            return;
        }
        // The WebView is found through the header even after it has been moved into mFrameLayout,
        // because that frame is itself looked up inside the header.
        mWebView = (WebView) mViewHeader.findViewById(R.id.webview);
        ((FrameLayout) mWebView.getParent()).removeView(mWebView);
        ((FrameLayout) mActivity.findViewById(android.R.id.content)).addView(mWebView, 0);
        // At this point the WebView sits at index 0 of the activity's content frame, beneath the
        // other content. It moves back into the header frame only in modifyWebView, after the page
        // has loaded.
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        // 4.0系の環境下でのみソフトウェアレイヤーを使う
        if(Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15) {
            // Only SDK levels 14 and 15 get a software layer; other versions keep the default
            // layer type.
            Paint p = new Paint();
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, p);
        }

        // A wide viewport combined with overview mode scales the page to fit the view's width.
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setWebViewClient(new WebViewClient() {
            // リンクを開く
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links open through Util.handleUrlOpen with the current title and are tracked as
                // page views. Returning true keeps the WebView from navigating itself.
                Util.handleUrlOpen(mActivity, url, ((BaseActivity)mActivity).getTitleText());
                Tracker.getSession().trackPageView(url, "webview");
                return true;
            }

            // webviewの読み込みが完了した時の処理
            @Override
            public void onPageFinished(WebView view, String url) {
                // After loading, the WebView is moved into the frame and measured. At the second
                // level, or when the group has no content, the frame is then collapsed to zero
                // height and the header unchecked, so the description starts closed.
                mFrameLayout.requestLayout();
                // リサイズをかける
                modifyWebView();

                // 第二階層の場合または中身がない場合（Viewは閉じておく）
                if(isSecondList() || !mGroupDetails.hasContent()) {
                    // WebView をあらかじめ非表示にしておく
                    mFrameLayout.getLayoutParams().height = 0;
                    mCheckedTextView.setChecked(false);
                }
            }
        });
    }

    // WebView にリサイズをかける
    private void modifyWebView(){
        // Only when the WebView is elsewhere, as after initWebView, is it moved back into the
        // frame. A one-pixel line in the base background color is added with it at the top, inset
        // by the fragment margins while the fragment is attached.
        if(mWebView.getParent() != mFrameLayout) {
            ((FrameLayout) mWebView.getParent()).removeView(mWebView);
            mFrameLayout.addView(mWebView);

            View view = new View(mActivity);
            view.setBackgroundColor(ConfigurationManager.getInstance(mActivity).getColor("default_contents_base_background_color", Color.WHITE));

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            // getResources needs an attached fragment, so calls made while detached keep zero side
            // margins.
            if(isAdded()) {
                params.leftMargin = getResources().getDimensionPixelSize(R.dimen.content_fragment_left);
                params.rightMargin = getResources().getDimensionPixelSize(R.dimen.content_fragment_right);
            }
            view.setLayoutParams(params);
            mFrameLayout.addView(view);
        }
        // Made visible again because showList hides it. The height measured next is content height
        // times scale and is the target of the open animation: for example, 500 at scale 1.5 gives
        // 750 pixels.
        mWebView.setVisibility(View.VISIBLE);

        // 高さを取得
        mWebViewHeight = (int)(mWebView.getContentHeight()*mWebView.getScale());
    }


    /*
     * 開閉時のアニメーション
     */
    protected void animateGroupDescription(boolean isChecked) {
        // Remeasuring first gives both animations a current mWebViewHeight.
        modifyWebView();
        if(isChecked) {
            // WebView が開いたときの処理
            Animation anim = new Animation() {
                // anim の変化量に応じて見えている WebView の高さを変化させる
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // The frame height is mWebViewHeight scaled by interpolatedTime: with 750 it
                    // is 375 at 0.5 and 750 at 1.0.
                    mFrameLayout.getLayoutParams().height = (int)(mWebViewHeight*interpolatedTime);
                    mFrameLayout.requestLayout();
                }
            };
            // 標準のアニメーション時間を指定
            anim.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
            mFrameLayout.startAnimation(anim);
        } else {
            Animation anim = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // The reverse of opening: 750 - 750*0.5 = 375 at 0.5, and 0 at the end, which
                    // leaves the frame collapsed.
                    mFrameLayout.getLayoutParams().height =
                            (int)(mWebViewHeight - mWebViewHeight*interpolatedTime);
                    mFrameLayout.requestLayout();
                }
            };
            // 標準のアニメーション時間を指定
            anim.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
            mFrameLayout.startAnimation(anim);
        }
    }

    private void loadMore() {
        loadMoreAsync = new AsyncTask<Void, Void, List<AvexGroupProfileItem>>() {
            @Override
            protected List<AvexGroupProfileItem> doInBackground(Void... params) {
                if(isCancelled()) {
                    return null;
                }
                // Everything up to the next page is requested from offset 0, for example 40 items
                // when one page is shown. The result replaces the adapter's items rather than
                // being appended to them.
                return AvexGroupProfileData.getInstance(mActivity, mDataSource.getFeedUrl()).getItemList(mCurrentGroupCode, LIMIT * (mPage + 1), 0);
            }
            @Override
            protected void onPostExecute(List<AvexGroupProfileItem> result) {
                if(isCancelled()) {
                    return;
                }
                if(result == null) {
                    return;
                }

                int nextCount = result.size();
                // A result no larger than what is shown means the end was reached. For example, a
                // request for 60 that again returns 33 stops further loading and leaves the list
                // as it is.
                if (nextCount <= mCurrentCount) {
                    mHasNext = false;
                } else {
                    mCurrentCount = nextCount;
                    mPage++;
                }
                if(mHasNext) {
                    // At the second level, showList again takes the group entry off the head of
                    // the list, as on the first load.
                    showList(result);
                }
                ((CustomizableLoadMorePullToRefreshListView)getPullToRefreshListView()).onLoadMoreComplete();
            }
        };
        loadMoreAsync.execute();
    }

    /**
     * Runs the update task to reload the contents list.
     */
    private void runUpdateTask() {
        // Any earlier download is cancelled first, so at most one UpdateTask posts results.
        if(mUpdateTask != null) {
            mUpdateTask.cancel(false);
            mUpdateTask = null;
        }
        mUpdateTask = new UpdateTask(this, mDataSource);
        mUpdateTask.execute((Void) null);
    }

    /**
     * Adds the list contents to the list.
     */
    private void showList() {
        final AvexGroupProfileData content = AvexGroupProfileData.getInstance(mActivity, mDataSource.getFeedUrl());
        // Reads the first LIMIT items for the current group code from the cache; the code is null
        // at the top level.
        final List<AvexGroupProfileItem> list = content.getItemList(mCurrentGroupCode, LIMIT, 0);

        // リストの表示
        showList(list);
    }

    private void showList(List<AvexGroupProfileItem> list) {
        // リストの表示中はwebviewを隠す
        mWebView.setVisibility(View.GONE);

        // At the second level, or once UpdateTask has added a top-level header, the first entry is
        // the group itself. It is taken off the list into the header and its HTML is loaded, so
        // the adapter gets only the remaining entries.
        if(isSecondList() || mIsHeaderAdded) {
            // ヘッダーの表示
            mGroupDetails = list.remove(0);
            reload();
        }

        if(mAdapter != null) {
            mAdapter.setItems(list);
        } else if(mAdapter == null) {
            mAdapter = new AvexGroupProfileAdapter(mActivity, list, mTextColor, mBgColor, mCustomLists);
            setListAdapter(mAdapter);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // swipe 中の行タップをブロック.
        if(BaseActivity.isSwipeInProgress() == true) {
            return;
        }

        // Positions arrive counting leading rows: one always, plus one more for the group header
        // when it is present. So the first item under the header arrives as 2 and maps to adapter
        // index 0.
        position = position - (isSecondList()||mIsHeaderAdded ? 2 : 1);
        AvexGroupProfileItem item = (AvexGroupProfileItem) mAdapter.getItem(position);
        // The title passed on is the text shown in the tapped row.
        TextView titleTextView = (TextView) v.findViewById(R.id.text);
        String title = titleTextView.getText().toString();

        /*
         * リスト階層の処理
         */
        // コンテンツデータ
        AvexGroupProfileData content = AvexGroupProfileData.getInstance(mActivity, mDataSource.getFeedUrl());
        // A detail screen opens for a non-group item, for a group with no child items but its own
        // content, or at the second level for any item with content. Every other tap opens a
        // nested list for that group.
        if(!item.isGroup() || (content.getGroupItemCount(item.getCode())==0 && item.hasContent()) || (isSecondList() && item.hasContent())) {
            AvexGroupProfileDetailFragment fragment = new AvexGroupProfileDetailFragment();
            // The same Bundle object is edited and handed on, so the new fragment shares it with
            // this one.
            Bundle args = getArguments();
            args.putString("_name", title);
            args.putString("_content", item.getContent());
            fragment.setArguments(args);
            ((BaseActivity)mActivity).setContent(fragment, 3);
        } else {
            AvexProfileListFragment fragment = new AvexProfileListFragment();
            Bundle args = getArguments();
            // The nested list reads these two keys in its onCreate and then removes them.
            args.putString(ARG_KEY_GROUP_CODE, item.getCode());
            args.putString(ARG_KEY_GROUP_NAME, title);
            fragment.setArguments(args);
            ((BaseActivity)mActivity).setContent(fragment, 3);
        }
    }

    private boolean isSecondList() {
        // A group code in the arguments marks the second level; the top level has none.
        return mCurrentGroupCode != null;
    }

    @Override
    public boolean isFireActionOnSameAction() {
        // 第二階層の場合だけ同じ型でもアクション可とする
        return (mCurrentGroupCode != null);
    }

    /**
     * Holds the fragment explicitly. In the background it re-downloads the feed and rebuilds the
     * cache; then, on the main thread, it ends the refresh and redisplays the list.
     */
    private static class UpdateTask extends AsyncTask<Void, Void, Boolean> {
        private AvexProfileListFragment mFragment;
        private DataSourceManager.AvexGroupProfileDataSourceInfo mDataSource;

        UpdateTask(AvexProfileListFragment fragment, DataSourceManager.AvexGroupProfileDataSourceInfo dataSource) {
            mFragment = fragment;
            mDataSource = dataSource;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if(isCancelled()) {
                return false;
            }

            if (mFragment != null && mDataSource != null) {
                // The download is skipped, returning false, when the fragment or the data source
                // is missing.
                return AvexGroupProfileData.getInstance(mFragment.getActivity(), mDataSource.getFeedUrl()).downloadXmlAndRebuildCache();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Fragment が切り替わったあとでなければ更新完了にする
            if(!isCancelled() && !mFragment.isDetached()) {
                mFragment.getPullToRefreshListView().onRefreshComplete();
            }

            // Only a successful rebuild changes what is shown; when it returns false, the old list
            // stays.
            if(result) {
                int groupCount = AvexGroupProfileData.getInstance(mFragment.getActivity(), mDataSource.getFeedUrl()).getGroupCount();
                int itemCount = AvexGroupProfileData.getInstance(mFragment.getActivity(), mDataSource.getFeedUrl()).getItemCount();
                // グループが1つのみで要素が複数ある場合
                if(groupCount==1 && itemCount>1) {
                    // At the top level, a single group with several items is shown as a header
                    // instead of a list row. Its name and details fill the header, which is added
                    // once as non-selectable, loses its icon and no longer responds to clicks.
                    List<AvexGroupProfileItem> list = AvexGroupProfileData.getInstance(mFragment.getActivity(), mDataSource.getFeedUrl()).getGroupList();
                    // ヘッダーを追加する
                    if(!mFragment.mIsHeaderAdded) {
                        ((CheckedTextView) mFragment.mViewHeader.findViewById(R.id.group_text)).setText(list.get(0).getName());
                        mFragment.mGroupDetails = list.get(0);
                        mFragment.mListView.getRefreshableView().addHeaderView(mFragment.mViewHeader, null, false);
                        mFragment.mIsHeaderAdded = true;
                        mFragment.mCheckedTextView.setCompoundDrawables(null, null, null, null);
                    }
                    mFragment.mViewHeader.setOnClickListener(null);
                    mFragment.mViewHeader.setClickable(false);
                }
                // showList then removes that group entry from the list, because mIsHeaderAdded is
                // now true.
                mFragment.showList();
            }
        }
    }

    private void reload() {
        ConfigurationManager mConfigMgr = ConfigurationManager.getInstance(mActivity);
        // Subtitle color for the HTML text; white when it is not configured.
        int textColor = mConfigMgr.getColor("default_contents_subtitle_text_color", Color.WHITE);

        StringBuffer description = new StringBuffer();
        // The group's content is wrapped in an article element before being placed into the
        // template.
        description.append(String.format("<article>%s</article>", mGroupDetails.getContent()));
        String html = createHtmlSource(description.toString(), textColor);
        mWebView.loadDataWithBaseURL("about:blank", html, "text/html", "UTF-8", null);
        // 表示項目がなくなってしまった場合
        if(!mGroupDetails.hasContent()) {
            // アイコンを削除
            mCheckedTextView.setCompoundDrawables(null, null, null, null);
            mWebView.setVisibility(View.GONE);
            if(isSecondList()) {
                mCheckedTextView.setOnClickListener(null);
                mCheckedTextView.setClickable(false);
            } else {
                mViewHeader.setOnClickListener(null);
                mViewHeader.setClickable(false);

            }
        }
    }

    /**
     * HTML ソースを作成する
     */
    private String createHtmlSource(String description, int textColor) {
        // HEADER 部分の作成
        String header = getHtmlTemplate();
        // The color is written as #RRGGBB with alpha dropped, so opaque white gives #FFFFFF.
        // String.replace substitutes every occurrence of each placeholder in the template.
        StringBuffer body = new StringBuffer();

        // BODY 部分の作成
        body.append(description);

        // テンプレートの準備
        String color = String.format("#%02X%02X%02X", Color.red(textColor),
                Color.green(textColor), Color.blue(textColor));

        // HTML ドキュメント作成
        return header.replace("${description}", body.toString()).replace("${color}", color);
    }

    private String getHtmlTemplate() {
        // html template を読み込む
        Resources r = getResources();
        // The template is looked up by resource name at run time. Each line is appended with a
        // newline, and a read error yields an empty template, so createHtmlSource then returns an
        // empty string.
        int htmlTemplateId = r.getIdentifier("web_view_profile_list_template", "raw", mActivity.getPackageName());

        InputStream is = null;
        StringBuffer htmlTemplate = new StringBuffer();
        try {
            is = r.openRawResource(htmlTemplateId);
            BufferedReader reader
                    = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String temp;
            while((temp = reader.readLine()) != null) {
                htmlTemplate.append(temp);
                htmlTemplate.append("\n");
            }
        } catch(IOException e) {
            Log.e("AvexGroupProfileDetailFragment", "error while reading html template.", e);
            htmlTemplate = new StringBuffer();
        } finally {
            try {
                if(is != null) {
                    // Errors while closing are ignored; the template text already read is still
                    // returned.
                    is.close();
                }
            } catch(IOException e) {}
        }

        return htmlTemplate.toString();
    }
}
