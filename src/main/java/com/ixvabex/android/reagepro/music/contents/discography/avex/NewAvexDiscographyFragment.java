/*
 * Lists discography genres in a pull-to-refresh list and opens the album list for the tapped
 * genre. Genres come from the nested item bundles of the arguments. A pull to refresh downloads
 * the configuration again when online, parses it back into an argument bundle and rebuilds the
 * list from that. When offline, it rebuilds from the original arguments.
 */
package com.ixvabex.android.reagepro.music.contents.discography.avex;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.ActionManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import jp.co.mk_group.mkportal.R;

public class NewAvexDiscographyFragment extends CustomizablePullToRefreshListFragment {

    /**
     * Created on the first showLinkList call and reused after that; each call clears it and fills
     * it again.
     */
    private NewAvexDiscographyGenreAdapter mAdapter = null;
    private int mTextColor;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ConfigurationManager cm = ConfigurationManager.getInstance(getActivity());
        final Bundle arguments = getArguments();
        mTextColor = cm.getColor(arguments, "text_color", Color.BLACK);

        final PullToRefreshListView listView = getPullToRefreshListView();
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                final BaseActivity activity = (BaseActivity)getActivity();
                new AsyncTask<Void, Void, Bundle>(){
                    @Override
                    protected Bundle doInBackground(Void... params) {
                        if ( Util.isNetworkConnected(activity) ) {
                            ConfigurationManager cm = ConfigurationManager.getInstance(activity);
                            String raw = cm.downloadConfiguration();
                            // parseActionArg turns the downloaded configuration into this
                            // fragment's argument bundle.
                            return ActionManager.getInstance(activity).parseActionArg(activity, raw, NewAvexDiscographyFragment.this);
                        }
                        // Offline, the list is simply rebuilt from the arguments it was first
                        // shown with.
                        return arguments;
                    }

                    @Override
                    protected void onPostExecute(Bundle result) {
                        listView.onRefreshComplete();
                        // The refresh indicator is stopped first; the list is rebuilt only while
                        // the fragment is still attached.
                        if (getActivity() == null) {
                            return;
                        }
                        showLinkList(result);
                    }

                }.execute();
            }
        });

        showLinkList(arguments);
    }

    private void showLinkList(Bundle args) {

        if ( mAdapter == null ) {
            mAdapter = new NewAvexDiscographyGenreAdapter((BaseActivity)getActivity(), R.layout.contents_generic_icon_label_group_info_item, mTextColor);
            setListAdapter(mAdapter);
        }
        mAdapter.clearAllGenre();

        // getCachedArgument may return a different bundle from the one passed in, so the items are
        // read from its result.
        args = ActionManager.getInstance(getActivity()).getCachedArgument(this, args);

        // Reads items in index order and stops at the first index with no bundle. Items at 0, 1
        // and 3 therefore give two genres.
        for ( int i = 0; true; i++ ) {
            String key = JSONConverter.parseArrayKey("items", i);

            Bundle item = args.getBundle(key);
            if ( item == null ) break;

            mAdapter.addGenre(item);
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The list position is one ahead of the adapter index, so position 1 selects the first
        // genre.
        NewAvexDiscographyGenreAdapter.GenreInfo genre = (NewAvexDiscographyGenreAdapter.GenreInfo) mAdapter.getItem(position - 1);
        NewAvexDiscographyAlbumFragment fragment = new NewAvexDiscographyAlbumFragment();
        Bundle args = getArguments();
        // The genre's data source is added to this fragment's own argument bundle, which is then
        // handed to the album page.
        args.putString("_data_source", genre.dataSource);
        fragment.setArguments(args);
        ((BaseActivity) getActivity()).setContent(fragment);
    }
}
