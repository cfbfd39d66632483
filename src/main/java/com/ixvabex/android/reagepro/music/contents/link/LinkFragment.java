/*
 * Shows a pull-to-refresh list of link rows built from the fragment's argument bundle. Each
 * indexed "items" sub-bundle becomes one row in a LinkItemAdapter. onActivityCreated sets the
 * colors and the refresh listener, then fills the list once from the arguments. A pull downloads
 * the configuration on a background task when the network is up and refills the list from the
 * parsed bundle. When the fragment is opened from the menu with exactly one item, onResume opens
 * that item's URL directly instead of waiting for a tap.
 */
package com.ixvabex.android.reagepro.music.contents.link;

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
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import jp.co.mk_group.mkportal.R;

public class LinkFragment extends CustomizablePullToRefreshListFragment{

    private LinkItemAdapter mAdapter = null;
    /**
     * Custom list styles parsed from the arguments and handed to the adapter, which styles each
     * row by its keyword.
     */
    private ConfigurationManager.CustomListStyle[] mCustomLists;
    private int mTextColor;
    private int mBgColor;
    /**
     * Read from the "from_menu" argument and cleared once the single-link shortcut fires, so this
     * instance auto-opens at most once.
     */
    private boolean isFromMenu = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.pull_list_fragment, container, false);
        Bundle bundle = getArguments();
        isFromMenu = bundle.getBoolean("from_menu");
        // The key is removed from the shared arguments, so a later onCreateView on the same bundle
        // reads getBoolean's default of false and does not auto-open again.
        bundle.remove("from_menu");
        final CustomizablePullToRefreshListView listView = (CustomizablePullToRefreshListView) root.findViewById(R.id.pull_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
                // Taps are ignored while a swipe gesture is in progress, so a horizontal swipe is
                // not also taken as a row selection.
                if (!BaseActivity.isSwipeInProgress()) {
                    onListItemClick(listView.getRefreshableView(), view, position, arg3);
                }
            }
        });
        listView.setOnTouchListener(listView.getSwipeTouchListener((BaseActivity) getActivity(), getArguments().getString("__action_name")));
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final ConfigurationManager config_manager = ConfigurationManager.getInstance(getActivity());
        final Bundle arguments = getArguments();
        mTextColor = config_manager.getColor("default_contents_sub_text_color", Color.BLACK);
        mBgColor = config_manager.getColor("default_contents_text_background_color", Color.WHITE);
        mCustomLists = ConfigurationManager.parseCustomLists(getActivity(), arguments);
        final PullToRefreshListView pullListView = getPullToRefreshListView();
        // The divider drawable is removed but a divider height is still set, so rows are separated
        // by a plain gap of that dimension.
        pullListView.getRefreshableView().setDivider(null);
        pullListView.getRefreshableView().setDividerHeight(
                getResources().getDimensionPixelSize(R.dimen.default_list_divider_height));
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                final BaseActivity activity = (BaseActivity)getActivity();
                new AsyncTask<Void, Void, Bundle>() {
                    @Override
                    protected Bundle doInBackground(Void... params) {
                        // The download and parse run off the main thread; ActionManager gets this
                        // fragment so it can build the bundle meant for it.
                        if (Util.isNetworkConnected(activity)) {
                            ConfigurationManager config_manager = ConfigurationManager.getInstance(activity);
                            String json_configuration = config_manager.downloadConfiguration();
                            ActionManager action_manager = ActionManager.getInstance(activity);
                            Bundle result = action_manager.parseActionArg(activity, json_configuration, LinkFragment.this);
                            return result;
                        }
                        // When offline, the original arguments are returned unchanged, so the
                        // refresh just redraws the existing items.
                        return arguments;
                    }

                    @Override
                    protected void onPostExecute(Bundle result) {
                        pullListView.onRefreshComplete();
                        // The fragment may have left its activity while the download ran. The
                        // indicator is still stopped first, but the list is left untouched.
                        if (getActivity() == null) {
                            return;
                        }
                        showLinkList(result);
                    }

                }.execute((Void)null);
            }
        });
        showLinkList(arguments);
    }

    /**
     * Keeps one adapter across refreshes. It is created and attached only on the first call, then
     * emptied and refilled from the bundle ActionManager returns for this fragment and the given
     * defaults.
     */
    private void showLinkList(Bundle defaultArguments) {
        if (mAdapter == null) {
            mAdapter = new LinkItemAdapter((BaseActivity)getActivity(),
                    R.layout.contents_generic_icon_label_group_info_item, mTextColor, mBgColor, mCustomLists);
            setListAdapter(mAdapter);
        }

        mAdapter.clearAllLinks();

        ActionManager action_manager = ActionManager.getInstance(getActivity());
        Bundle all_items = action_manager.getCachedArgument(this, defaultArguments);
        // Items sit under consecutive indexed keys built by JSONConverter.parseArrayKey. The loop
        // stops at the first missing index, so with items at 0, 1 and 3 only the first two rows
        // are added.
        for (int index=0; all_items.getBundle(JSONConverter.parseArrayKey("items", index)) != null; ++index) {
            Bundle item = all_items.getBundle(JSONConverter.parseArrayKey("items", index));
            mAdapter.addLink(item);
        }

        // The adapter's list was changed in place, so the view must be told before it redraws.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Index 0 is read straight from the adapter's list, which relies on showLinkList having
        // filled it in onActivityCreated.
        if (isOneLink() && isFromMenu){
            isFromMenu =false;
            List<LinkItemAdapter.LinkInfo> linkList = mAdapter.getLinkInfo();
            Util.handleUrlOpen(getActivity(), linkList.get(0).url, ((BaseActivity)getActivity()).getTitleText());
            Tracker.getSession().trackPageView(linkList.get(0).url, "Link_Android");
        }
    }
    /**
     * Counts consecutive indexed items in the original arguments, not in refreshed data. Only
     * exactly one item gives true; zero or two or more give false.
     */
    private boolean isOneLink() {
        Bundle arguments = getArguments();
        int index=0;
        while (arguments.getBundle(JSONConverter.parseArrayKey("items", index)) != null) {
            index++;
        }
        return index == 1;
    }
}
