/*
 * Lists the categories of an RSS photo data source under a fixed "all" header row and opens a
 * PhotoThumbnailFragment for the chosen one. onCreate builds the adapter from the "data_source"
 * argument. onActivityCreated and the data-set observer then use the category count to decide
 * whether to show the list, start a refresh, or skip the list and open the only category directly.
 * Refreshes run through one UpdateTask at a time, and onDestroy cancels that task and drops the
 * observer registration. The isFirst flag gates both paths that jump to a single category.
 */
package com.ixvabex.android.reagepro.music.contents.photo;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.contents.photo.adapter.PhotoCategoryAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import jp.co.mk_group.mkportal.R;

public class PhotoCategoryListFragment extends CustomizablePullToRefreshListFragment {

        /**
         * Stays null unless the "data_source" argument names a known source; only RSS sources also
         * get an adapter.
         */
        private DataSourceManager.DataSourceInfo _dataSource;
        private PhotoCategoryAdapter _adapter;
        /**
         * Latest known number of categories, passed on to the thumbnail fragment as
         * ARGS_CATEGORY_COUNT.
         */
        private int _categoryCount;
        private UpdateTask mUpdateTask;
        /**
         * True until the observer sees exactly one category; while it is true, every data change
         * re-decides how the list is shown.
         */
        boolean isFirst = true;
        boolean isSolo = false;
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle arguments = getArguments();
            String data_source_name = arguments.getString("data_source");
            if (data_source_name != null) {
                _dataSource = DataSourceManager.getInstance(getActivity()).getDataSourceInfo(data_source_name);
                if (_dataSource instanceof DataSourceManager.RssDataSourceInfo) {
                    // The source is tagged as a photo source before the adapter and the update use
                    // it.
                    _dataSource.setDataSourceType("Photo");
                    _adapter = new PhotoCategoryAdapter(getActivity(), (DataSourceManager.RssDataSourceInfo)_dataSource, arguments);
                    _adapter.registerDataSetObserver(_dataSetObserver);
                    // Initial count taken from the adapter as built, before the updateSafely call
                    // below.
                    _categoryCount = _adapter.getCount();
                    DataSourceManager.getInstance(getActivity()).updateSafely(getActivity(), _dataSource);
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.pull_list_fragment, container, false);
            final CustomizablePullToRefreshListView listView = (CustomizablePullToRefreshListView) root.findViewById(R.id.pull_listview);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
                    if (!BaseActivity.isSwipeInProgress()) {
                        onListItemClick(listView.getRefreshableView(), view, position, arg3);
                    }
                }
            });
            listView.setOnTouchListener(listView.getSwipeTouchListener((BaseActivity) getActivity(), getArguments().getString("__action_name")));
            // Added as a clickable header ahead of the category rows; onListItemClick treats
            // positions up to 1 as non-category rows.
            View header = inflater.inflate(R.layout.contents_photo_category_header, null, false);
            ConfigurationManager config_manager = ConfigurationManager.getInstance(getActivity());
            final Bundle arguments = this.getArguments();
            TextView tv = (TextView)header.findViewById(R.id.category_all_text);
            tv.setText(MultipleLanguagesManager.getInstance(getActivity()).getMessageResource("photo_category_all"));
            tv.setGravity(Gravity.CENTER);
            // The color falls back in order: the configured sub text color, then the "text_color"
            // argument, then black.
            tv.setTextColor(config_manager.getColor("default_contents_sub_text_color", config_manager.getColor(arguments, "text_color", Color.BLACK)));
            ImageView next = (ImageView)header.findViewById(R.id.customizable_list_item_next_arrow);
            next.setVisibility(View.VISIBLE);
            listView.getRefreshableView().addHeaderView(header, null, true);
            setRootView(root);
            return root;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            PullToRefreshListView listView = getPullToRefreshListView();
            listView.getRefreshableView().setDivider(null);
            listView.getRefreshableView().setDividerHeight(getResources()
                    .getDimensionPixelSize(R.dimen.default_list_divider_height));
            listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    PhotoCategoryListFragment.this.runUpdateTask();
                }
            });
            // Without an adapter (no source or a non-RSS source) nothing is attached and no
            // refresh starts. With no categories yet, a refresh is forced. With exactly one, the
            // list is skipped on the first showing. Otherwise the adapter is attached now.
            if (_adapter != null)  {
                if (_adapter.getCount() == 0) {
                    getPullToRefreshListView().setRefreshing();
                    runUpdateTask();
                } else if (_adapter.getCount() == 1){
                    if(_adapter.getCount() == 1 && isFirst) {
                        setPhotoThumbnailFragment();
                    }
                }
                else {
                    setListAdapter(_adapter);
                }
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // cancel(false) lets running background work finish, but AsyncTask then skips
            // onPostExecute.
            if (mUpdateTask != null) {
                mUpdateTask.cancel(false);
                mUpdateTask = null;
            }

            if (_adapter != null) {
                // The observer is unregistered so adapter changes after destroy no longer reach
                // this fragment's views.
                _adapter.unregisterDataSetObserver(_dataSetObserver);
            }
        }

        /**
         * Called when the adapter's data changes and re-reads the cursor count. For example, a
         * count of 3 attaches the adapter, 0 hides the list view, and 1 clears isFirst and opens
         * that category directly.
         */
        final private DataSetObserver _dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                if (isFirst) {
                    Cursor cursor = _adapter.getCursor();
                    _categoryCount = cursor.getCount();
                    if (_categoryCount == 1) {
                        isFirst = false;
                        isSolo = true;
                        setPhotoThumbnailFragment();
                    } else if (_categoryCount == 0) {
                        getPullToRefreshListView().getRefreshableView().setVisibility(View.GONE);
                    } else {
                        isSolo = false;
                        setListAdapter(_adapter);
                    }
                }
            }
        };

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            Bundle arguments = getArguments();
            // The count is written into this fragment's own arguments bundle, which is then passed
            // to the new fragment.
            arguments.putInt("ARGS_CATEGORY_COUNT", _categoryCount);
            // Positions 0 and 1 give a null category, the header's "all" entry. Later rows map to
            // adapter index position - 2, so position 3 opens category 1.
            String category_name = position > 1 ? _adapter.getCategoryName(position-2) : null;

            PhotoThumbnailFragment fragment = PhotoThumbnailFragment.createInstance(category_name, arguments);
            BaseActivity activity = (BaseActivity)getActivity();
            activity.setContent(fragment, BaseActivity.DEFAULT_COMPONENTS, 3);
        }

        /**
         * Any earlier task is cancelled first, so only the newest update finishes the refresh.
         */
        private void runUpdateTask() {
            if (mUpdateTask != null) {
                mUpdateTask.cancel(false);
                mUpdateTask = null;
            }
            mUpdateTask = new UpdateTask();
            mUpdateTask.execute((Void)null);
        }

        private class UpdateTask extends AsyncTask<Void, Void, DataSourceManager.UpdateResult> {
            @Override
            protected DataSourceManager.UpdateResult doInBackground(Void... params) {
                // A task cancelled before it starts skips the update call entirely.
                if (isCancelled()) {
                    return null;
                }
                return DataSourceManager.getInstance(getActivity()).update(getActivity(), _dataSource);
            }

            @Override
            protected void onPostExecute(DataSourceManager.UpdateResult result) {
                // This only stops the refresh indicator; the UpdateResult is not read here. It is
                // skipped once the task is cancelled or the fragment detached, so a stale task
                // leaves the view alone.
                if (isCancelled() || isDetached()) {
                    return;
                }
                getPullToRefreshListView().onRefreshComplete();
            }
        }

        /**
         * Replaces this list with the thumbnails of category 0. It pops the back stack, marks the
         * arguments as solo with the current count, and sets the new fragment as content. Callers
         * reach it only when exactly one category is known.
         */
        private void setPhotoThumbnailFragment() {
            String category_name = _adapter.getCategoryName(0);
            getActivity().getSupportFragmentManager().popBackStack();
            Bundle arguments = getArguments();
            arguments.putBoolean("ARGS_SOLO_CATEGORY", true);
            arguments.putInt("ARGS_CATEGORY_COUNT", _categoryCount);
            PhotoThumbnailFragment fragment = PhotoThumbnailFragment.createInstance(category_name, arguments);
            BaseActivity activity = (BaseActivity)getActivity();
            activity.setContent(fragment);
        }
}
