/*
 * Lists goods groups in a pull-to-refresh list that loads more rows on demand and opens a group's
 * detail screen when tapped. onCreate resolves the data source named by the "data_source" argument
 * and builds the adapter only for the goods2 source type; onActivityCreated wires refresh and
 * load-more and starts an update when the adapter begins empty. Refresh runs UpdateTask, which
 * calls the data source manager's update off the main thread and then ends the refresh indicator.
 * Load-more requeries a larger cursor and compares row counts, and mPage, mCurrentCount and
 * mHasNext carry the result from one round to the next.
 */
package com.ixvabex.android.reagepro.music.contents.goods;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.contents.goods.adapter.CustomGoods2Adapter;
import com.ixvabex.android.reagepro.music.data.goods.avex.AvexGoods2Data;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizableLoadMorePullToRefreshListView;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import jp.co.mk_group.mkportal.R;

public class Goods2Fragment extends CustomizablePullToRefreshListFragment {
    //region constant

    public static final int LIMIT = 20;

    //endregion

    //region variable

    private UpdateTask mUpdateTask;

    // 次のデータが存在するかどうか
    private boolean mHasNext = true;

    // 現在の取得ページ数
    // 現在のリストビューに表示されている件数
    private int mPage = 1;
    /**
     * Starts at LIMIT, matching the first page of rows the adapter is created with.
     */
    private int mCurrentCount = LIMIT;

    private DataSourceManager.DataSourceInfo _dataSource;

    private CustomGoods2Adapter _adapter;

    //endregion

    //region lifecycle

    @Override
    public View onCreateView(LayoutInflater paramInflater,
                             ViewGroup paramViewGroup, Bundle paramBundle) {
        View view = super.onCreateView(paramInflater, paramViewGroup,
                paramBundle);
        ((BaseActivity) this.getActivity()).disableShareMenu(true);

        View header = paramInflater.inflate(R.layout.contents_dummy_header,
                null, false);
        CustomizablePullToRefreshListView listView = (CustomizablePullToRefreshListView) view
                .findViewById(R.id.pull_listview);
        // Adds a header row to the inner ListView; onListItemClick subtracts 2 from the position
        // for the rows above the first item.
        listView.getRefreshableView().addHeaderView(header);

        ((BaseActivity) this.getActivity()).disableSubMenu(true);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        String dataSourceName = args.getString("data_source");
        // Without a "data_source" argument, or for another source type, _adapter stays null and no
        // adapter is set later.
        if (dataSourceName != null) {
            _dataSource = DataSourceManager.getInstance(getActivity())
                    .getDataSourceInfo(dataSourceName);
            if (this._dataSource instanceof DataSourceManager.AvexGoods2DataSourceInfo) {
                AvexGoods2Data dataSource = AvexGoods2Data.getInstance(getActivity());

                _adapter = new CustomGoods2Adapter(getActivity(), dataSource,
                        args, LIMIT, 0, this);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast holds because onCreateCustomizablePullToRefreshListView below creates the
        // load-more list type.
        final CustomizableLoadMorePullToRefreshListView listView = (CustomizableLoadMorePullToRefreshListView) getPullToRefreshListView();

        ConfigurationManager config = ConfigurationManager.getInstance(getActivity()) ;
        listView.getRefreshableView().setDivider(new ColorDrawable(config.getColor("default_contents_base_background_color", Color.WHITE)));
        listView.getRefreshableView().setSelector(R.drawable.list_item_selector_clear);

        // ---------------------------------------------------------------------
        // プルダウンリロードの設定
        // ---------------------------------------------------------------------
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                runUpdateTask();
            }
        });

        // ---------------------------------------------------------------------
        // もっと見るのControllerクラス
        // ---------------------------------------------------------------------
        listView.setOnLoadMoreListener(new CustomizableLoadMorePullToRefreshListView.OnLoadMoreListener() {

            @Override
            public void onLoadMore() {
                // 取得するデータが存在せず重複読み込みを防ぐ
                if (!mHasNext) {
                    // Once mHasNext is false it is never set true again in this class, so every
                    // later load-more ends at once.
                    listView.onLoadMoreComplete();
                    return;
                }

                new AsyncTask<Void, Void, Cursor>() {
                    @Override
                    protected Cursor doInBackground(Void... params) {
                        // Requests all rows from offset 0 up to the next page, not just the new
                        // page: with mPage 1 it asks for 40 rows.
                        return _adapter.newCursor(
                                ((mPage + 1) * LIMIT), 0);
                    }

                    @Override
                    protected void onPostExecute(Cursor newCursor) {
                        _adapter.changeCursor(newCursor);

                        // Example: 20 shown and 40 returned gives mCurrentCount 40 and mPage 2, so
                        // the next request asks for 60; if only 55 come back the count still
                        // grows, mPage becomes 3 and 80 are asked for; 55 again then sets mHasNext
                        // false.
                        int newCount = newCursor.getCount();

                        // カウントの値を変更
                        if (newCount <= mCurrentCount) {
                            // 取得後のカーソルの件数が今の件数以下なら次のデータは無い
                            mHasNext = false;
                        } else {
                            // 次のリクエストのために
                            mCurrentCount = newCount;
                            mPage++;
                        }

                        // Called on both success and cancel so the load-more indicator never stays
                        // on.
                        listView.onLoadMoreComplete();
                    }

                    @Override
                    protected void onCancelled() {
                        listView.onLoadMoreComplete();
                    }
                }.execute((Void) null);
            }
        });

        if (_adapter != null) {
            setListAdapter(_adapter);

            // An empty adapter shows the refresh indicator and fetches at once, instead of waiting
            // for a pull.
            if (_adapter.getCount() == 0) {
                getPullToRefreshListView().setRefreshing();
                runUpdateTask();
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mUpdateTask != null) {
            // cancel(false) lets a running background call finish but skips its onPostExecute.
            mUpdateTask.cancel(false);
            mUpdateTask = null;
        }
    }

    //endregion

    @Override
    public void onListItemClick(ListView listView, View view, int position,
                                long id) {
        // ヘッダー2件分を除いた位置
        int itemPosition = position - 2;
        Cursor cursor = (Cursor) _adapter.getItem(itemPosition);
        cursor.moveToPosition(itemPosition);
        String group_cd = cursor.getString(cursor
                .getColumnIndex("group_cd"));
        String group_name = cursor.getString(cursor
                .getColumnIndex("group_name"));
        // The title text from the tapped row is used as both the share name and the detail
        // screen's display name.
        String name = ((TextView) view.findViewById(R.id.goods_title))
                .getText().toString();

        // These keys are written into this fragment's own arguments and read back by the
        // Goods2DetailFragment constructor.
        Bundle arguments = this.getArguments();

        arguments.putString("_share_name", name);
        arguments.putString("_share_link", cursor.getString(cursor
                .getColumnIndex("link")));
        arguments.putString("_group_name", group_name);
        Goods2DetailFragment detailFragment = new Goods2DetailFragment(
                group_cd, name, _dataSource, arguments);
        detailFragment.setArguments(arguments);

        ((BaseActivity) this.getActivity()).setContent(detailFragment,
                BaseActivity.DEFAULT_COMPONENTS, 3);
    }

    @Override
    protected CustomizablePullToRefreshListView onCreateCustomizablePullToRefreshListView(
            Context context) {
        CustomizablePullToRefreshListView ls = new CustomizableLoadMorePullToRefreshListView(
                context);
        // Background comes from configuration, red when the key is absent.
        ls.setBackgroundColor(ConfigurationManager.getInstance(getActivity()).getColor("default_contents_base_background_color", Color.RED));
        return ls;
    }

    // region update

    private void runUpdateTask() {
        // Any earlier task is cancelled first, so only the newest update ends the refresh
        // indicator.
        if (mUpdateTask != null) {
            mUpdateTask.cancel(false);
            mUpdateTask = null;
        }
        mUpdateTask = new UpdateTask();
        mUpdateTask.execute((Void) null);
    }

    private class UpdateTask extends
            AsyncTask<Void, Void, DataSourceManager.UpdateResult> {
        @Override
        protected DataSourceManager.UpdateResult doInBackground(Void... params) {
            if (this.isCancelled()) {
                return null;
            }

            // 通信処理&入れ替え
            return DataSourceManager.getInstance(getActivity()).update(
                    getActivity(), _dataSource);
        }

        @Override
        protected void onPostExecute(DataSourceManager.UpdateResult result) {
            // The update result is not inspected; a cancelled or detached fragment leaves the
            // refresh indicator untouched.
            if (this.isCancelled() || isDetached()) {
            } else {
                // リフレッシュ表示を終了
                getPullToRefreshListView().onRefreshComplete();
            }
        }
    }

    // endregion
}
