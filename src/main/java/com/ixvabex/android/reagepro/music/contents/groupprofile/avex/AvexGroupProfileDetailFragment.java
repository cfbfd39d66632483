/*
 * Shows one group profile as a heading plus article HTML inside a WebView created in code. The
 * name and content come from the arguments or, when no name is passed but a data source key is,
 * from the first cached item of that source's feed. UpdateTask downloads the feed in the
 * background, rebuilds the cache and, on success, shows the first item again through reload.
 * reload fills a raw HTML template with the profile and with colors from ConfigurationManager.
 * Swipes on the WebView are turned into BaseActivity navigation calls, and clicked links are
 * passed to Util.handleUrlOpen instead of loading in place.
 */
package com.ixvabex.android.reagepro.music.contents.groupprofile.avex;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.data.groupprofile.avex.AvexGroupProfileData;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import jp.co.mk_group.mkportal.R;

public class AvexGroupProfileDetailFragment extends CustomizableFragment {

    private BackNotify mNotify = new BackNotify();

    private WebView _webView;
    private RelativeLayout _webViewHolder;
    /**
     * Kept so the swipe listeners read "__action_name" when the swipe happens, not when the view
     * is built.
     */
    private Bundle _arguments;

    public static final String ARG_KEY_NAME = "_name";
    public static final String ARG_KEY_CONTENT = "_content";
    /**
     * Heading and article body of the shown profile; set from the arguments, from the cached feed
     * in onCreate, or by UpdateTask after a successful download.
     */
    private String mName = null;
    private String mContent = null;

    private Handler mNotifyHandler = null;

    private UpdateTask mUpdateTask;
    /**
     * Assigned only in onCreate's feed branch; while it is null, UpdateTask downloads nothing and
     * returns false.
     */
    private DataSourceManager.AvexGroupProfileDataSourceInfo mDataSource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mName = args.getString(ARG_KEY_NAME);
        mContent = args.getString(ARG_KEY_CONTENT);
        // Removing the keys means a later onCreate on this same arguments bundle finds no name and
        // falls back to the data source.
        args.remove(ARG_KEY_NAME);
        args.remove(ARG_KEY_CONTENT);

        String data_source = args.getString("data_source");
        // True only when no name was passed and a data source key exists; a passed name skips the
        // feed entirely and leaves mDataSource null.
        if (!(mName != null || data_source == null)) {
            mDataSource =
                    (DataSourceManager.AvexGroupProfileDataSourceInfo)
                    DataSourceManager.getInstance(getActivity()).getDataSourceInfo(data_source);
            // The cached list is read synchronously on the main thread, and only its first item is
            // used.
            List<AvexGroupProfileData.AvexGroupProfileItem> items =
                    AvexGroupProfileData.getInstance(
                            getActivity(), mDataSource.getFeedUrl()).getItemList(null, 1, 0);
            if (items != null && items.size() > 0) {
                AvexGroupProfileData.AvexGroupProfileItem item = items.get(0);
                mName = item.getName();
                if (mName != null)
                    mContent = item.getContent();
            }
            // With nothing cached, a download starts at once; onActivityCreated calls
            // runUpdateTask again, which cancels this task and starts a new one.
            if (mName == null)
                runUpdateTask();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.contents_profile_detail, null, false);

        _webViewHolder = (RelativeLayout)v.findViewById(R.id.contents_profile_detail_webview);
        _webView = new WebView(getActivity());
        _webView.setBackgroundColor(Color.TRANSPARENT);
        _webView.getSettings().setLoadWithOverviewMode(true);
        _webView.getSettings().setUseWideViewPort(true);
        _webView.setVerticalScrollbarOverlay(true);
        // Returning true keeps the WebView on the profile page; each clicked link goes to
        // Util.handleUrlOpen with the activity's title and is recorded as a page view.
        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView wv, String url) {
                Util.handleUrlOpen(getActivity(), url, ((BaseActivity)getActivity()).getTitleText());
                Tracker.getSession().trackPageView(url, "webview");
                return true;
            }
        });

        _arguments = getArguments();
        String artistFlag = _arguments.getString("avex_group_profile_artist");
        // Only the string "true" enables two-way swipes; a missing or other flag gives the else
        // branch, where a right swipe pops back and a left swipe does nothing.
        if (artistFlag != null && artistFlag.equals("true")) {
            _webView.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)getActivity()).getApplicationContext()) {
                @Override
                public void onSwipeRight() {
                    // Without an action name a right swipe pops back; with one, both swipe
                    // directions pass it to the activity.
                    if (_arguments.getString("__action_name") == null)
                        ((BaseActivity)getActivity()).performSwipeRightPopBack();
                    else
                        ((BaseActivity)getActivity()).performSwipeRight(_arguments.getString("__action_name"));
                }

                @Override
                public void onSwipeLeft() {
                    ((BaseActivity)getActivity()).performSwipeLeft(_arguments.getString("__action_name"));
                }
            });
        } else {
            _webView.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity) getActivity()).getApplicationContext()) {
                @Override
                public void onSwipeRight() {
                    ((BaseActivity) getActivity()).performSwipeRightPopBack();
                }

                @Override
                public void onSwipeLeft() {
                }
            });
        }
        // Created once and kept when the view is rebuilt.
        if (mNotifyHandler == null)
            mNotifyHandler = new Handler();
        _webViewHolder.addView(_webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The download runs on every activity creation, while a known name is shown at once from
        // what is already held; a successful task then replaces it.
        runUpdateTask();
        if (mName != null)
            reload();
    }

    @Override
    public boolean isFireActionOnSameAction() {
        return true;
    }

    /**
     * プロフィールのHTMLを組み立ててWebViewに表示する
     */
    private void reload() {
        // The base text color comes from the arguments' "text_color" value, defaulting to white.
        int textColor = ConfigurationManager.getInstance(getActivity()).getColor(getArguments(), "text_color", Color.WHITE);
        // Name and content are inserted as they are, so HTML inside the content renders as markup.
        String articleStr = String.format("<h1>%s</h1><article>%s</article>", mName, mContent);
        String htmlSource = createHtmlSource(new StringBuffer().append(articleStr).toString(), textColor);
        _webView.loadDataWithBaseURL("about:blank", htmlSource, "text/html", "UTF-8", null);
    }

    private String createHtmlSource(String description, int defaultColor) {
        String html = getHtmlTemplate();
        String color;
        String mainColor;
        String subColor;
        String bgColor;
        String subTitleColor;
        String subKeyColor;

        // Each color is written as #RRGGBB with alpha dropped; for example 0x80FF8000 gives
        // #FF8000 and Color.WHITE gives #FFFFFF.
        color = String.format("#%02X%02X%02X", Color.red(defaultColor), Color.green(defaultColor), Color.blue(defaultColor));

        ConfigurationManager config = ConfigurationManager.getInstance(getActivity());
        // Main, sub and subtitle colors fall back to the base text color, the background to gray
        // and the subkey color to white.
        int mainTextColor = config.getColor("default_contents_main_text_color", defaultColor);
        mainColor = String.format("#%02X%02X%02X", Color.red(mainTextColor), Color.green(mainTextColor), Color.blue(mainTextColor));

        int subTextColor = config.getColor("default_contents_sub_text_color", defaultColor);
        subColor = String.format("#%02X%02X%02X", Color.red(subTextColor), Color.green(subTextColor), Color.blue(subTextColor));

        int bgTextColor = config.getColor("default_contents_text_background_color", Color.GRAY);
        bgColor = String.format("#%02X%02X%02X", Color.red(bgTextColor), Color.green(bgTextColor), Color.blue(bgTextColor));

        int subTitleTextColor = config.getColor("default_contents_subtitle_text_color", defaultColor);
        subTitleColor = String.format("#%02X%02X%02X", Color.red(subTitleTextColor), Color.green(subTitleTextColor), Color.blue(subTitleTextColor));

        int subKeyTextColor = config.getColor("default_title_subkey_color", Color.WHITE);
        subKeyColor = String.format("#%02X%02X%02X", Color.red(subKeyTextColor), Color.green(subKeyTextColor), Color.blue(subKeyTextColor));

        // Each placeholder is replaced at every occurrence; one the template lacks changes
        // nothing.
        return html
                .replace("${description}", description)
                .replace("${color}", color)
                .replace("${mainColor}", mainColor)
                .replace("${subColor}", subColor)
                .replace("${bgColor}", bgColor)
                .replace("${subTitleColor}", subTitleColor)
                .replace("${subKeyColor}", subKeyColor);
    }

    private String getHtmlTemplate() {
        InputStream in = null;
        try {
            Resources res = getActivity().getResources();
            // The template is found by resource name at run time, within this app's package.
            int resourceId = res.getIdentifier("web_view_profile_template", "raw", getActivity().getPackageName());
            in = res.openRawResource(resourceId);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuffer buffer = new StringBuffer();
            String str;
            while ((str = reader.readLine()) != null) {
                // Lines are rejoined with a newline after each, including the last.
                buffer.append(str).append("\n");
            }
            return buffer.toString();
        } catch (IOException e) {
            Log.e("AvexGroupProfileDetailFragment", "error while reading html template.", e);
            // With an empty template every replacement is a no-op, so the WebView shows an empty
            // page.
            return "";
        } finally {
            if (in != null) {
                try {
                    // Closed in finally so the stream is released whether reading succeeded or
                    // failed; a close error is ignored because the template is already read or
                    // already lost.
                    in.close();
                } catch (IOException e) {
                    // 処理を続ける
                }
            }
        }
    }

    /**
     * Runnable that pops back the same way a right swipe does.
     */
    public class BackNotify implements Runnable {
        @Override
        public void run() {
            ((BaseActivity)getActivity()).performSwipeRightPopBack();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity)getActivity()).disableShareMenu(true);
        ((BaseActivity)getActivity()).disableSubMenu(true);
    }

    private void runUpdateTask() {
        if (mUpdateTask != null) {
            // cancel(false) lets a running download finish, but a cancelled AsyncTask skips
            // onPostExecute, so the old task cannot overwrite the profile.
            mUpdateTask.cancel(false);
            mUpdateTask = null;
        }
        mUpdateTask = new UpdateTask(this, mDataSource);
        mUpdateTask.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling here keeps a late result from touching the destroyed fragment.
        if (mUpdateTask != null) {
            mUpdateTask.cancel(false);
            mUpdateTask = null;
        }
    }

    /**
     * Static nested task holding its own fragment and data source references; it downloads in the
     * background and updates the fragment's fields on the main thread.
     */
    private static class UpdateTask extends AsyncTask<Void, Void, Boolean> {
        private AvexGroupProfileDetailFragment mFragment;
        private DataSourceManager.AvexGroupProfileDataSourceInfo mDataSource;

        UpdateTask(
                AvexGroupProfileDetailFragment fragment,
                DataSourceManager.AvexGroupProfileDataSourceInfo dataSource) {
            mFragment = fragment;
            mDataSource = dataSource;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Exits before the download if cancelled before it started.
            if (isCancelled())
                return false;
            boolean result = false;
            if (mFragment != null && mDataSource != null) {
                AvexGroupProfileData data = AvexGroupProfileData.getInstance(
                        mFragment.getActivity(), mDataSource.getFeedUrl());
                result = data.downloadXmlAndRebuildCache();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task or a detached fragment leaves the current profile as it is.
            if (isCancelled() || mFragment.isDetached())
                return;

            if (result) {
                AvexGroupProfileData data = AvexGroupProfileData.getInstance(
                        mFragment.getActivity(), mDataSource.getFeedUrl());
                // Reads the rebuilt cache and shows its first item, if any.
                List<AvexGroupProfileData.AvexGroupProfileItem> items = data.getItemList(null, 1, 0);
                if (items != null && items.size() > 0) {
                    AvexGroupProfileData.AvexGroupProfileItem item = items.get(0);
                    mFragment.mName = item.getName();
                    // Unlike onCreate, the content is taken even when the name is null, and reload
                    // always runs.
                    mFragment.mContent = item.getContent();
                    mFragment.reload();
                }
            }
        }
    }

}
