/*
 * Lists blog entries in a pull-to-refresh list. Rows are built from the "items" array in the
 * fragment arguments, after passing through ActionManager's argument cache. A pull re-downloads
 * the configuration in the background when the network is up, registers it as the new data source
 * and parses fresh arguments for this fragment. The list is then rebuilt in the same adapter.
 * Tapping a row opens a BlogContentFragment whose cached arguments carry the key of the chosen
 * item.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.ActionManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.info.adapter.BlogInfoSourceAdapter;
import com.ixvabex.android.reagepro.music.contents.info.adapter.InfoSourceAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import jp.co.mk_group.mkportal.R;

public class BlogListFragment extends CustomizablePullToRefreshListFragment
{
    /**
     * Both colours are read in onActivityCreated before the first showSourceList call, because
     * they are passed to the adapter only when it is created.
     */
    private int                       mTextColor;
    private int                       mBgColor;
    private InfoSourceAdapter         mAdapter;

	/**
	 * Must be parsed before the first showSourceList call, since the adapter receives the array
	 * once in its constructor.
	 */
	private ConfigurationManager.CustomListStyle[] mCustomLists;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ((BaseActivity)getActivity()).disableShareMenu(true);
        ((BaseActivity)getActivity()).disableSubMenu(true);
        
        View root = inflater.inflate(R.layout.pull_list_fragment, container, false);

        final CustomizablePullToRefreshListView listView = (CustomizablePullToRefreshListView) root.findViewById(R.id.pull_listview);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Taps made while a swipe is in progress are ignored; the rest are forwarded with
                // the inner ListView.
                if(BaseActivity.isSwipeInProgress() == false) BlogListFragment.this.onListItemClick(listView.getRefreshableView(), view, position, id);
            }
        });
        
        // Swipe handling is tied to this screen's action name taken from the arguments.
        listView.setOnTouchListener(listView.getSwipeTouchListener((BaseActivity)getActivity(), getArguments().getString("__action_name")));
        
        return root;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        final ConfigurationManager configurationManager = ConfigurationManager.getInstance(getActivity());
        final Bundle arguments = getArguments();
        
        mTextColor = configurationManager.getColor("default_contents_sub_text_color", Color.BLACK);
        mBgColor = configurationManager.getColor("default_contents_text_background_color", Color.WHITE);
    	mCustomLists = ConfigurationManager.parseCustomLists(getActivity(), getArguments());
        
        // ListView.setDivider resets the divider height to the drawable's intrinsic height, so the
        // height has to be set after the divider is cleared.
        getPullToRefreshListView().getRefreshableView().setDivider(null);
        getPullToRefreshListView().getRefreshableView().setDividerHeight(getResources().getDimensionPixelSize(R.dimen.default_list_divider_height));
        
        final PullToRefreshListView listView = getPullToRefreshListView();

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
        {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView)
            {
                final BaseActivity activity = (BaseActivity)getActivity();
                new AsyncTask<Void, Void, Bundle>()
                {
                    @Override
                    protected Bundle doInBackground(Void... params)
                    {
                        // Without a network connection the original arguments are returned, so the
                        // refresh simply re-renders the current list.
                        Bundle bundle = arguments;
                        if( Util.isNetworkConnected(activity) )
                        {
                            String contents = ConfigurationManager.getInstance(activity).downloadConfiguration();
                            DataSourceManager dataSourceManager = DataSourceManager.getInstance(activity);
                            dataSourceManager.registerNewDataSource(contents);
                            
                            ActionManager actionManager = ActionManager.getInstance(activity);
                            bundle = actionManager.parseActionArg(activity, contents, BlogListFragment.this);
                        }
                        
                        return bundle;
                    }
                    
                    @Override
                    protected void onPostExecute(Bundle bundle)
                    {
                        // The refresh indicator is stopped first so it ends even when the fragment
                        // has been detached; showSourceList needs an attached activity.
                        listView.onRefreshComplete();
                        if (getActivity() == null) {
                            return;
                        }
                        showSourceList(bundle);
                    }
                }.execute((Void)null);
            }
        });
        
        showSourceList(arguments);
    }
    
    private void showSourceList(Bundle bundle)
    {
        // The adapter is created once, so colours and custom lists changed later do not reach it;
        // each later call only clears it and refills it.
        if (mAdapter == null)
        {
            mAdapter = new BlogInfoSourceAdapter((BaseActivity) getActivity(), R.layout.contents_generic_icon_label_group_info_item, mTextColor, mBgColor,mCustomLists);
            setListAdapter(mAdapter);
        }
        
        mAdapter.clearAllLinks();
        
        final ActionManager actionManager = ActionManager.getInstance(getActivity());
        // The bundle is passed through ActionManager.getCachedArgument, and its result is what the
        // items are read from.
        bundle = actionManager.getCachedArgument(this, bundle);
        
        // Reads "items" entries at increasing indexes until the first missing one, so a gap ends
        // the list and an empty array leaves no rows.
        for (int i = 0;; i++)
        {
            final Bundle sourceBundle = bundle.getBundle(JSONConverter.parseArrayKey("items", i));
            if (sourceBundle == null)
            {
                break;
            }
            
            mAdapter.addSource(sourceBundle);
        }
        
        mAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        if(BaseActivity.isSwipeInProgress() == true) return;
        // リストアイテムクリック
        final String key = JSONConverter.parseArrayKey("items", position - 1);
        final ActionManager actionManager = ActionManager.getInstance(getActivity());
        // The cached arguments for this fragment carry the chosen item key under "_target_item"
        // into the new BlogContentFragment.
        final Bundle baseArgs = actionManager.getCachedArgument(this, null);
        
        baseArgs.putString("_target_item", key);
        
        final BlogContentFragment f = new BlogContentFragment(false);
        f.setArguments(baseArgs);
        ((BaseActivity) getActivity()).setContent(f, BaseActivity.DEFAULT_COMPONENTS);
    }
    
}
