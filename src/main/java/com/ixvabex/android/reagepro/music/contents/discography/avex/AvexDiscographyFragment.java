/*
 * Builds a discography screen whose album lists, one per integer type, are filled from a remote
 * feed and paged on demand. Each list starts an update task when its adapter is empty or when the
 * user pulls to refresh. Tasks are kept per type in a sparse array, so a new refresh cancels the
 * earlier task for that type, and onDestroy cancels whatever is still registered. Scrolling to the
 * end requeries with a growing row limit. In the album pager, tapping a track that has store,
 * download or trial data opens a track fragment, and buy and download dialogs are logged through
 * Tracker before they are shown.
 */
package com.ixvabex.android.reagepro.music.contents.discography.avex;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixvabex.android.lib.widget.WrapContentListView;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.contents.discography.DiscographyDetailFragment;
import com.ixvabex.android.reagepro.music.contents.discography.DiscographyFragment;
import com.ixvabex.android.reagepro.music.data.music.AvexDiscListDownloadTask;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicAlbumsAdapter;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicData;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicTracksAdapter;
import com.ixvabex.android.reagepro.music.data.music.MusicAlbumsAdapter;
import com.ixvabex.android.reagepro.music.data.music.MusicData;
import com.ixvabex.android.reagepro.music.data.music.MusicTracksAdapter;
import com.ixvabex.android.reagepro.music.widget.CustomizableLoadMorePullToRefreshListView;
import com.ixvabex.android.reagepro.music.widget.CustomizableWrapContentListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.mk_group.mkportal.R;

public class AvexDiscographyFragment extends DiscographyFragment {
    /**
     * Holds at most one task per type. Entries are replaced but never removed, so a finished task
     * can stay here until the next refresh or onDestroy.
     */
    private SparseArray<UpdateTask> mUpdateTasks = new SparseArray<UpdateTask>();

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mUpdateTasks != null) {
            for (int i = 0; i < mUpdateTasks.size(); i++) {
                int type = mUpdateTasks.keyAt(i);
                UpdateTask updateTask = mUpdateTasks.get(type);
                if (updateTask != null) {
                    // cancel(false) only flags the task and does not interrupt it. A task that is
                    // still running then skips onPostExecute, and cancelling a finished task has
                    // no effect.
                    updateTask.cancel(false);
                }
            }
        }
    }

    @Override
    protected AlbumListView createAlbumListView(final int type) {
        final AvexAlbumListView albumListView = new AvexAlbumListView(type);

        // The "data_source" argument must name an Avex data source, otherwise this cast throws.
        final DataSourceManager.AvexMusicDataSourceInfo dataSource = (DataSourceManager.AvexMusicDataSourceInfo) DataSourceManager.getInstance(getActivity()).getDataSourceInfo(getArguments().getString("data_source"));

        albumListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                runUpdateTask(getActivity(), albumListView, dataSource, type);
            }
        });

        // 指定種別のデータがない場合は、更新タスクを実行
        if (albumListView.getAdapter().getCount() == 0) {
            // The refresh indicator shown here stays on until UpdateTask.onPostExecute calls
            // onRefreshComplete.
            albumListView.setRefreshing();
            runUpdateTask(getActivity(), albumListView, dataSource, type);
        }

        return albumListView;
    }

    @Override
    protected MusicAlbumsAdapter createMusicAlbumsAdapter(int type, boolean playable, long mediaProviderId, int categoryId, String keyword) {
        // The playable, mediaProviderId and keyword parameters are ignored. The first query is
        // non-playable, has no provider and no keyword, and loads rows 0 to 19 through LIMIT with
        // offset 0.
        return new AvexMusicAlbumsAdapter(AvexDiscographyFragment.this, type, false, -1, categoryId, null, AvexAlbumListView.LIMIT, 0);
    }

    @Override
    protected AlbumPagerAdapter createAlbumPagerAdapter(MusicAlbumsAdapter adapter) {
        return new AvexAlbumPagerAdapter(adapter);
    }

    private class AvexAlbumPagerAdapter extends AlbumPagerAdapter {
        /**
         * Dates come out as four-digit year, two-digit month and two-digit day, each separated by
         * a dot.
         */
        private final SimpleDateFormat _formatReleaseDate = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);

        AvexAlbumPagerAdapter(long albmId, int type) {
            super(albmId, R.layout.contents_avex_discography_album_pager_item, type);
        }

        AvexAlbumPagerAdapter(MusicAlbumsAdapter musicAlbumsAdapter) {
            super(musicAlbumsAdapter, R.layout.contents_avex_discography_album_pager_item);
        }

        @Override
        protected MusicTracksAdapter createMusicTracksAdapter(Fragment fragment, long albumId, String albumName) {
            return new AvexMusicTracksAdapter(fragment, R.layout.contents_avex_discography_album_pager_track_item, albumId, albumName);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View view = super.newView(context, cursor, parent);

            final CustomizableWrapContentListView tracksView = (CustomizableWrapContentListView) view.findViewById(R.id.music_album_tracks);
            tracksView.setOnItemClickListener(new WrapContentListView.OnItemClickListener() {
                @Override
                public void onItemClick(ViewGroup parent, View view, int position) {
                    Cursor cursor = (Cursor) tracksView.getAdapter().getItem(position);
                    AvexDiscographyTrackFragment fragment = new AvexDiscographyTrackFragment();

                    int storeNum = cursor.getInt(cursor.getColumnIndex(MusicData.TrackField.store_num.name()));
                    int downloadStoreNum = cursor.getInt(cursor.getColumnIndex(MusicData.TrackField.download_store_num.name()));
                    String trial = cursor.getString(cursor.getColumnIndex(MusicData.TrackField.trial.name()));

                    // A track with no store count, no download count and an empty or null trial is
                    // tapped with no effect.
                    if (storeNum > 0 || downloadStoreNum > 0 || (trial != null && trial.length() != 0)) {
                        // This is this fragment's own arguments Bundle, so the track keys are
                        // written into it and the same Bundle is passed to the track fragment.
                        // Each later tap overwrites the same keys.
                        Bundle args = AvexDiscographyFragment.this.getArguments();
                        args.putLong("_track_id", cursor.getLong(cursor.getColumnIndex(MusicData.TrackField._id.name())));
                        args.putString("_track_name", cursor.getString(cursor.getColumnIndex(MusicData.TrackField.name.name())));
                        args.putInt("_track_store_num", storeNum);
                        args.putInt("_track_download_store_num", downloadStoreNum);
                        args.putString("_track_trial", trial);
                        fragment.setArguments(args);

                        ((BaseActivity) getActivity()).setContent(fragment, BaseActivity.DEFAULT_COMPONENTS);
                    }
                }
            });

            return view;
        }

        @Override
        protected String formatReleaseDate(Date date) {
            // The text " in stores" is appended after the formatted date.
            return _formatReleaseDate.format(date) + " in stores";
        }

        @Override
        protected void showBuyDialog(Context context, long albumId, String albumName) {
            // The event is recorded before the dialog opens, so it is counted even if the user
            // dismisses the dialog.
            Tracker.getSession().trackMusicEvent(Tracker.MusicType.Album, Tracker.MusicEvent.Buy, albumName);
            AvexDiscographyStoreDialog.showAlbumBuyDialog(context, albumId, albumName);
        }

        @Override
        protected void showDownloadDialog(Context context, long albumId, String albumName) {
            Tracker.getSession().trackMusicEvent(Tracker.MusicType.Album, Tracker.MusicEvent.Download, albumName);
            AvexDiscographyStoreDialog.showAlbumDownloadDialog(context, albumId, albumName);
        }
    }

    private class AvexAlbumListView extends AlbumListView {
        public static final int LIMIT = 20;

        /**
         * The three fields below are the paging state. mCurrentCount starts at LIMIT on the
         * assumption that the first query filled a whole page.
         */
        private boolean mHasNext = true;
        private int mPage = 1;
        private int mCurrentCount = LIMIT;

        AvexAlbumListView(final int type) {
            super(R.layout.contents_avex_discography_album_list_item, type);
            setOnLoadMoreListener(new CustomizableLoadMorePullToRefreshListView.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    if (mHasNext) {
                        new AsyncTask<Void, Void, Cursor>() {
                            @Override
                            protected Cursor doInBackground(Void... params) {
                                // Each load-more reloads every row from offset 0 with a larger
                                // limit. With mPage = 1 it asks for 40 rows, with mPage = 2 it
                                // asks for 60.
                                return ((AvexMusicAlbumsAdapter) getAdapter()).newCursor(type, (mPage + 1) * LIMIT, 0);
                            }

                            @Override
                            protected void onPostExecute(Cursor cursor) {
                                ((AvexMusicAlbumsAdapter) getAdapter()).swapCursor(null);
                                ((AvexMusicAlbumsAdapter) getAdapter()).swapCursor(cursor);

                                // Paging stops once a larger limit brings no extra rows. For
                                // example, 35 rows is more than 20, so mCurrentCount becomes 35
                                // and mPage becomes 2. The next query for 60 rows also returns 35,
                                // so mHasNext becomes false. If the first page held fewer than 20
                                // rows, the first load-more already stops paging.
                                int requestedCount = cursor.getCount();
                                if (requestedCount <= mCurrentCount) {
                                    mHasNext = false;
                                } else {
                                    mCurrentCount = requestedCount;
                                    mPage++;
                                }

                                // onLoadMoreComplete is called on every path, here, on cancel and
                                // when there are no more pages, so the load-more footer never
                                // stays stuck.
                                onLoadMoreComplete();
                            }

                            @Override
                            protected void onCancelled() {
                                onLoadMoreComplete();
                            }
                        }.execute();
                    } else {
                        onLoadMoreComplete();
                    }
                }
            });
        }

        @Override
        protected DiscographyDetailFragment onCreateDiscographyDetailFragment(long albmId, String name, String subname, Bundle args) {
            // The detail fragment gets the shared AvexMusicData instance for this context.
            return AvexDiscographyDetailFragment.newFragment(albmId, name, subname, AvexMusicData.getInstance(getContext()), args);
        }
    }

    private void runUpdateTask(Context context, AvexAlbumListView albumListView, DataSourceManager.AvexMusicDataSourceInfo dataSource, int type) {
        // Flagging the previous task for this type as cancelled keeps it from ending the refresh
        // indicator that the new task now owns.
        if (mUpdateTasks.get(type) != null) {
            mUpdateTasks.get(type).cancel(false);
        }

        UpdateTask updateTask = new UpdateTask(context, albumListView, dataSource, type);
        updateTask.execute();
        // put replaces any older entry for this type, so only the newest task is cancelled in
        // onDestroy.
        mUpdateTasks.put(type, updateTask);
    }

    private class UpdateTask extends AsyncTask<Void, Void, Integer> {
        private Context mContext;
        private AvexAlbumListView mListView;
        private DataSourceManager.AvexMusicDataSourceInfo mDataSource;
        private int mType;

        UpdateTask(Context context, AvexAlbumListView listView, DataSourceManager.AvexMusicDataSourceInfo dataSource, int type) {
            this.mContext = context;
            this.mListView = listView;
            this.mDataSource = dataSource;
            this.mType = type;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Cancellation is checked before each slow step, because cancel(false) cannot stop a
            // step that is already running.
            if (isCancelled()) {
                return 0;
            }

            // Cached images for this type are cleared before the feed is fetched again.
            AvexMusicData.getInstance(mContext).clearAllImage(mType);

            if (isCancelled()) {
                return 0;
            }

            final AvexDiscListDownloadTask task = new AvexDiscListDownloadTask(mContext, AvexMusicData.getDownloadSiteNames(mContext));
            // The download runs synchronously on this background thread. Its integer result
            // becomes the task result, which onPostExecute does not read.
            return task.execute(mDataSource.getFeedUrl());
        }

        @Override
        protected void onPostExecute(Integer result) {
            // isDetached refers to the enclosing fragment. The list is only touched while the
            // fragment is still attached.
            if (!isCancelled() && !isDetached()) {
                mListView.onRefreshComplete();
            }
        }
    };
}
