/*
 * Inflates a tab layout whose tab host pages its content, styles the tab strip background and tab
 * alignment from the fragment's arguments, and lets callers add, show and query tabs. onCreateView
 * must run first: it looks up the views, calls setup() on the tab host and sets the fill flag that
 * addTab later reads. Tab visibility is controlled only through the background view.
 */
package com.ixvabex.android.reagepro.music.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.ixvabex.android.lib.widget.PagerTabHost;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.widget.TabIndicatorView;

import jp.co.mk_group.mkportal.R;

/**
 * タブFragment。外部から{@link #addTab}などを経由して、タブを追加する。
 *
 */
public abstract class CustomizableTabFragment extends CustomizableFragment {

    // PagerTab
    private PagerTabHost _tabHost;
    private TabWidget _viewTabs;

    // 背景View
    private View _viewBackground;
    private View _viewBackgroundOverlay;

    /**
     * Set to true in onCreateView when the position setting is exactly "fill". addTab then makes
     * each new indicator stretch to the parent width instead of relying on gravity.
     */
    private boolean _fitToParentWidth = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View container_view = inflater.inflate(R.layout.tab_fragment, container, false);
        _viewBackground = container_view.findViewById(R.id.tab_background);
        _viewBackgroundOverlay = container_view.findViewById(R.id.tab_background_overlay);

        _viewTabs = (TabWidget) container_view.findViewById(android.R.id.tabs);
        _tabHost = (PagerTabHost) container_view.findViewById(android.R.id.tabhost);
        // The tab host needs setup() before any tab can be added.
        _tabHost.setup();

        ConfigurationManager configuration_manager = ConfigurationManager.getInstance(getActivity());
        Bundle bundle = getArguments();

        _viewBackground.setBackgroundColor(configuration_manager.getColor(bundle, "tab_background_color", 0));
        Drawable background_overlay = configuration_manager.getDrawable(bundle, "tab_background_overlay");
        // A drawable with no intrinsic height (zero or negative) would leave the overlay
        // collapsed, so a top padding of the default tab height gives it room.
        if (background_overlay.getIntrinsicHeight() <= 0) {
            _viewBackgroundOverlay.setPadding(0, getResources()
                    .getDimensionPixelSize(R.dimen.default_tab_height), 0, 0);
        }
        _viewBackgroundOverlay.setBackgroundDrawable(background_overlay);

        //タブの配置を設定する
        String tabAlignType = configuration_manager.getString(bundle, "tab_position", "fill");
        if (tabAlignType.equals("fill")) {
            _fitToParentWidth = true;
        } else {
            // Any other value of the same key is read back as a gravity, with center passed as the
            // default for the lookup.
            _viewTabs.setGravity(configuration_manager.getGravity(bundle, "tab_position", Gravity.CENTER));
        }

        //タブのスライド機能を設定する
        _tabHost.setOnTouchListener(_tabHost.getSwipeTouchListener((BaseActivity)getActivity(), 
                getArguments().getString("__action_name")));
        
        return container_view;
    }

    /**
     * 外部クラスが一般的な方法でタブを追加するためのメソッド.
     *
     * @param indicator タブのラベル
     * @param content_factory タブの中身を提供するFactory.
     */
    public void addTab(TabIndicatorView indicator,
            TabHost.TabContentFactory content_factory) {
        if (_fitToParentWidth) {
            indicator.setFitToParentWidth();
        }
        // The tag is the tab host's current child view count as a string, so it depends on how
        // many views the host holds at this moment rather than on a separate tab counter.
        _tabHost.addTab(Integer.toString(_tabHost.getChildCount()),
                indicator, content_factory);
    }

    /**
     * 指定したタブを前面に表示する.
     *
     * @param position タブ位置(0始まり)
     */
    public void showTab(int position) {
        _tabHost.setCurrentTab(position);
    }

    /**
     * タブの表示/非表示.
     *
     * @param visible falseなら背景ごと消す
     */
    public void setTabVisibility(boolean visible) {
        if (visible) {
            _viewBackground.setVisibility(View.VISIBLE);
        } else {
            // GONE also removes the background from layout so it takes no space; the tab widget
            // itself is not touched here.
            _viewBackground.setVisibility(View.GONE);
        }
    }

    public int getCurrentTab() {
        return _tabHost.getCurrentTab();
    }
}
