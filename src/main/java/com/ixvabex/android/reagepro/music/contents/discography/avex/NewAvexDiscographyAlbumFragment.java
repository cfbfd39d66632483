/*
 * Shows a paged pull-to-refresh list of albums for a data source named in the arguments. onCreate
 * looks up the source, builds the adapter and starts an UpdateTask. That task runs the
 * DataSourceManager update off the UI thread and then ends the refresh indicator. Pulling down
 * reruns the update. Reaching the list end re-queries the adapter with a larger row limit and
 * swaps in the new cursor, until the row count stops growing. Tapping an album opens a detail
 * fragment with that album's detail feed URL.
 */
package com.ixvabex.android.reagepro.music.contents.discography.avex;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.data.music.MusicData;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizableLoadMorePullToRefreshListView;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import jp.co.mk_group.mkportal.R;

@SuppressWarnings("deprecation")
public class NewAvexDiscographyAlbumFragment extends CustomizablePullToRefreshListFragment {
    public static final int LIMIT = 20;
    public static final String ARG_KEY_DATA_SOUECE = "_data_source";

    private NewAvexDiscographyAlbumsAdapter mAdapter = null;
    private String mDataSourceName;
    private DataSourceManager.AvexMusicDataSourceInfo mDataSource;
    private UpdateTask mUpdateTask;
    /**
     * Cleared once a load-more returns no more rows than before. After that, every load-more
     * request ends immediately.
     */
    private boolean mHasNext = true;
    private int mPage = 1;
    /**
     * Starts at LIMIT, the row count taken for page 1, and is compared against each load-more
     * result.
     */
    private int mCurrentCount = NewAvexDiscographyAlbumFragment.LIMIT;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mDataSourceName = args.getString(ARG_KEY_DATA_SOUECE);

        // Without a data source name, no adapter or update task is created, and onActivityCreated
        // leaves the list without an adapter.
        if (mDataSourceName != null) {
            mDataSource = (DataSourceManager.AvexMusicDataSourceInfo) DataSourceManager.getInstance(getActivity()).
                    getDataSourceInfo(mDataSourceName);
            mAdapter = new NewAvexDiscographyAlbumsAdapter(this, R.layout.contents_avex_new_discography_album_list_item,
                    mDataSource.getFeedUrl(), -1L, 255, null, LIMIT, 0);
            runUpdateTask();
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final CustomizableLoadMorePullToRefreshListView listView = (CustomizableLoadMorePullToRefreshListView)getPullToRefreshListView();
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                runUpdateTask();
            }
        });

        listView.setOnLoadMoreListener(new CustomizableLoadMorePullToRefreshListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (mHasNext) {
                    new AsyncTask<Void, Void, Cursor>() {
                        @Override
                        protected Cursor doInBackground(Void... params) {
                            // Asks for all rows up to the next page rather than just the new page.
                            // On page 1 this requests 40 rows at offset 0.
                            return mAdapter.newCursorWithFeedUrl(mDataSource.getFeedUrl(), 255, (mPage + 1) * LIMIT, 0);
                        }

                        @Override
                        protected void onPostExecute(Cursor newCursor) {
                            mAdapter.changeCursor(newCursor);
                            int newCount = newCursor.getCount();

                            // Example: with mCurrentCount 20 and a result of 35, the count becomes
                            // 35 and mPage becomes 2. If the next request for 60 rows also returns
                            // 35, mHasNext becomes false.
                            if (newCount <= mCurrentCount) {
                                mHasNext = false;
                            } else {
                                mCurrentCount = newCount;
                                mPage++;
                            }

                            listView.onLoadMoreComplete();
                        }

                        @Override
                        protected void onCancelled() {
                            // A cancelled task skips onPostExecute, so the footer is released here
                            // instead.
                            listView.onLoadMoreComplete();
                        }

                    }.execute((Void) null);
                } else {
                    listView.onLoadMoreComplete();
                }
            }
        });

        if (mAdapter != null) {
            setListAdapter(mAdapter);
            // An empty adapter triggers the refresh indicator and a new update. runUpdateTask
            // cancels the one started in onCreate, if it is still set.
            if (mAdapter.getCount() == 0) {
                getPullToRefreshListView().setRefreshing();
                runUpdateTask();
            }
        }
    }

    @Override
    protected CustomizablePullToRefreshListView onCreateCustomizablePullToRefreshListView(Context context) {
        return new CustomizableLoadMorePullToRefreshListView(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mUpdateTask != null) {
            mUpdateTask.cancel(false);
            mUpdateTask = null;
        }
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        // The adapter index is one less than the clicked list position.
        Cursor cursor = (Cursor) mAdapter.getItem(position - 1);

        String code = cursor.getString(cursor.getColumnIndex(MusicData.AlbumField.code.getName()));
        NewAvexDiscographyDetailFragment fragment = new NewAvexDiscographyDetailFragment();
        Bundle args = getArguments();
        // The detail URL is added to this fragment's own arguments bundle, which is then handed to
        // the detail fragment along with its existing keys.
        args.putString("_detail_url",
                mDataSource.getDetailFeedUrl(getActivity(), code));
        fragment.setArguments(args);
        ((BaseActivity)getActivity()).setContent(fragment);
    }

    private class UpdateTask extends AsyncTask<Void, Void, DataSourceManager.UpdateResult> {
        @Override
        protected DataSourceManager.UpdateResult doInBackground(Void... params) {
            if (isCancelled()) {
                return null;
            }

            // The update result is not used by onPostExecute. The list picks up new data only
            // through the adapter's own cursor queries.
            DataSourceManager.UpdateResult rv = DataSourceManager.getInstance(getActivity()).update(getActivity(),
                    mDataSource);
            return rv;
        }

        @Override
        protected void onPostExecute(DataSourceManager.UpdateResult result) {
            // Skips touching the list view if the task was cancelled or the fragment has been
            // detached.
            if (!isCancelled() && !isDetached()) {
                getPullToRefreshListView().onRefreshComplete();
            }
        }
    }

    private void runUpdateTask() {
        // Only one update task is tracked at a time. cancel(false) marks the previous task without
        // interrupting its background work, and its onPostExecute will not run.
        if (mUpdateTask != null) {
            mUpdateTask.cancel(false);
            mUpdateTask = null;
        }
        mUpdateTask = new UpdateTask();

        mUpdateTask.execute((Void) null);
    }
}
