package com.ixvabex.android.reagepro.music.widget;

import android.content.ActivityNotFoundException;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.search.NewSearchAppLinkHelper;

public class CustomWebViewAppLinkClient extends WebViewClient {

    private Fragment _fragment;
    private MultipleLanguagesManager _multipleLanguagesManager;
    private String _actionName = "";

    public CustomWebViewAppLinkClient(Fragment fragment) {
        _fragment = fragment;
        // The fragment's activity is read here, once, when the client is built.
        _multipleLanguagesManager = MultipleLanguagesManager.getInstance(_fragment.getActivity());
    }

    public CustomWebViewAppLinkClient(Fragment fragment, String actionName) {
        _fragment = fragment;
        _multipleLanguagesManager = MultipleLanguagesManager.getInstance(_fragment.getActivity());
        _actionName = actionName;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("applink://")) {

            try {
                String[] values = url.replace("applink://", "").split("/", 2); // e.g :
                                                                               // "applink://1/1000001"
                if (!Util.isValidParameter(values)) {
                    Toast.makeText(_fragment.getActivity(),
                            _multipleLanguagesManager.getMessageResource("search_item_not_found"),
                            Toast.LENGTH_SHORT).show();
                    return true;
                }

                NewSearchAppLinkHelper newSearchAppLinkHelper = new NewSearchAppLinkHelper(
                        _fragment);
                NewSearchAppLinkHelper.SearchResultItem result = newSearchAppLinkHelper.getSearchResultItem();

                result.setMenu_id(values[0]);
                if (values.length == 2) {
                    result.setKey_id(values[1]);
                }
                result.setWhereFrom(0);
                newSearchAppLinkHelper.handleOpenDetailFragment(result);

            } catch (Exception e) {
                Toast.makeText(_fragment.getActivity(),
                        _multipleLanguagesManager.getMessageResource("search_item_not_found"),
                        Toast.LENGTH_SHORT).show();
            }
            // applink URLs are never loaded by the WebView, whether handling succeeded or not.
            return true;
        } else {
            try {
                if (_actionName != null && _actionName.equals("frame")
                        && url.startsWith("framecamera://")) {
                    Util.handleUrlOpen(_fragment.getActivity(), _fragment.getArguments(), url);
                } else {
                    // Casts the hosting activity to BaseActivity so its title text can be passed
                    // along.
                    Util.handleUrlOpen(_fragment.getActivity(), url,
                            ((BaseActivity) _fragment.getActivity()).getTitleText());
                }

                // screen: webview
                Tracker.getSession().trackPageView(url, "webview");

            } catch (ActivityNotFoundException e) {
                // No activity matched, so returning false lets the WebView load the URL itself;
                // the page view is not tracked in this case.
                return false;
            }
            return true;
        }
    }
}
