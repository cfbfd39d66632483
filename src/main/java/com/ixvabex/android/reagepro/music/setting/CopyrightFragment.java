package com.ixvabex.android.reagepro.music.setting;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.header.CustomizableHeader;
import com.ixvabex.android.reagepro.music.widget.CustomWebView;
import com.ixvabex.android.reagepro.music.widget.CustomWebViewAppLinkClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.mk_group.mkportal.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CopyrightFragment extends CustomizableFragment {

    private RelativeLayout _webViewHolder;

    private CustomWebView _webView;

    /**
     * Runnable handed to the web view together with mNotifyHandler, so a back signal from the page
     * pops this screen.
     */
    private BackNotify mNotify = new BackNotify();
    private Handler mNotifyHandler =  null;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.contents_copyright, container, false);

        ConfigurationManager configurationManager = ConfigurationManager.getInstance(getActivity());

        int bgColor = configurationManager.getColor("default_contents_text_background_color", 0xFFFFFFFF);
        int fontColor = configurationManager.getColor("default_contents_main_text_color", 0xFF000000);

        final LinearLayout base = (LinearLayout) root.findViewById(R.id.base);
        base.setBackgroundColor(bgColor);

        TextView copyright = (TextView)root.findViewById(R.id.copyright);
        // Produces two lines, e.g. "Sample\nVer.1.2.0"; the name is empty when no home action is
        // configured, and the version is empty when the package lookup fails.
        copyright.setText(getApplicationName() + "\nVer." + getVersionName());
        copyright.setTextColor(fontColor);

        _webViewHolder = (RelativeLayout)root.findViewById(R.id.contents_info_detail_webview);

        _webView = new CustomWebView(getActivity());
        _webView.setBackgroundColor(configurationManager.getColor("default_contents_text_background_color", 0xFFFFFFFF));
        // On API 14 and 15 the web view is switched to a software layer through reflection; any
        // failure there is ignored and the view keeps its default layer.
        if (Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15) {
            try {
                Class cls = _webView.getClass();
                Class params[] = new Class[]{Integer.TYPE, Paint.class};
                java.lang.reflect.Method method = cls.getMethod("setLayerType", params);
                method.invoke(_webView, View.LAYER_TYPE_SOFTWARE, null);
            } catch (Throwable th) { }
        }
        _webView.setWebChromeClient(new WebChromeClient());
        _webView.getSettings().setLoadWithOverviewMode(true);
        _webView.getSettings().setUseWideViewPort(true);
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.setVerticalScrollBarEnabled(false);
        _webView.setWebViewClient(new CustomWebViewAppLinkClient(this));

        // The handler is created once and kept when the view of the same fragment instance is
        // rebuilt.
        if(mNotifyHandler == null){
            mNotifyHandler =  new Handler();
        }
        _webView.SetNotifyBackHandler(mNotifyHandler, mNotify);

        // The web view is created in code and added to the holder at full width, with its height
        // wrapping the content.
        _webViewHolder.addView(_webView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final CustomizableHeader header = (CustomizableHeader) getFragmentManager().findFragmentById(R.id.header);
        if (header != null) {
            header.setTitleText(getArguments().getString("copyright"));
        }

        root.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)getActivity()).getApplicationContext()) {
            @Override
            public void onSwipeRight(){
                final BaseActivity baseActivity = (BaseActivity)getActivity();
                baseActivity.performSwipeRightPopBack();
            }

            @Override
            public void onSwipeLeft(){
            }
        });

        this.setTitleOverwrite(false);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        ConfigurationManager configurationManager = ConfigurationManager.getInstance(getActivity());

        // Text color comes from the arguments' "text_color" entry, and is white when that entry is
        // absent.
        int fontColor = configurationManager.getColor(getArguments(), "text_color", 0xFFFFFFFF);

        // テキストのソース生成 (HTML)
        StringBuffer description = new StringBuffer();
        // The notice text is placed inside nested wrapbg and main divs and an article element
        // before it is substituted into the template.
        description.append(String.format("<div class=\"wrapbg\"><div class=\"main\"><article>%s</article></div></div>", readCopyrightText()));
        String htmlSource = _createHtmlSource(description.toString(), fontColor);

        // The filtered HTML is then loaded as UTF-8 text/html with about:blank as its base URL.
        htmlSource = Util.filterInformationHtml(htmlSource);

        // テキストのソースをウェブビューにロード
        _webView.loadDataWithBaseURL("about:blank", htmlSource, "text/html", "UTF-8", null);
    }

    private String readCopyrightText() {
        String result = null;

        final int noticeId = getResources().getIdentifier("copyright", "raw", getActivity().getPackageName());

        if (noticeId > 0) {

            final InputStream notesInputStream = getResources().openRawResource(noticeId);

            try {
                final BufferedReader notesReader = new BufferedReader(new InputStreamReader(notesInputStream));
                final StringBuffer buffer = new StringBuffer();

                String str;
                while ((str = notesReader.readLine()) != null) {
                    buffer.append(str);
                    buffer.append("\n");
                }

                result = buffer.toString();
            } catch (IOException e) {
            } finally {
                try {
                    notesInputStream.close();
                } catch (IOException e) {
                }
            }
        }

        return result;
    }

    /**
     * Scans the configured action array and takes contents_title_text from the argument of any
     * action whose name starts with "home"; if several match, the last one wins. An entry missing
     * a required key falls back to the app_name string resource, which a later matching entry can
     * still overwrite. Returns an empty string when the array is absent or nothing matches.
     */
    private String getApplicationName() {
        String label = "";

        JSONArray homeAction = ConfigurationManager.getInstance(getActivity()).getJSONArray("action");

        if (homeAction != null) {
            for (int idx = 0, len = homeAction.length(); idx < len; idx++) {
                try {
                    JSONObject action = homeAction.getJSONObject(idx);

                    if (action.getString("action_name").startsWith("home")) {
                        JSONObject actionArg = action.getJSONObject("action_arg");

                        label = actionArg.getString("contents_title_text");
                    }
                } catch (JSONException e) {
                    int nameId = getResources().getIdentifier("app_name", "string", getActivity().getPackageName());

                    if (nameId != 0) {
                        label = getResources().getString(nameId);
                    }

                    e.printStackTrace();
                }
            }
        }

        return label;
    }

    /**
     * Returns the installed package's version name, or an empty string when the package lookup
     * throws NameNotFoundException.
     */
    private String getVersionName() {
        String versionName = "";

        PackageManager packageManager = getActivity().getPackageManager();

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }


    /**
     * 任意のコンテンツをセットしたHTMLソースを生成します。
     *
     * @param description コンテンツ説明
     */
    private String _createHtmlSource(String description, int fontColor) {
        final StringBuffer htmlSource = new StringBuffer();
        String template = _getHtmlTemplate();

        // Every ${description} occurrence in the template is replaced by the given markup.
        htmlSource.append(template.replace("${description}", description));

        return htmlSource.toString();
    }

    /**
     * テンプレートとなるHTMLをrawリソースから読み込みます。
     *
     * @return テンプレートとなるHTMLのテキスト
     */
    private String _getHtmlTemplate() {
        InputStream is = null;
        String ret = "";

        try {
            // The template comes from the raw resource web_view_copyright_template, read as UTF-8
            // with a newline after each line; on a read error the result stays an empty string.
            int resId = getActivity().getResources().getIdentifier("web_view_copyright_template", "raw", getActivity().getPackageName());
            is = getActivity().getResources().openRawResource(resId);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuffer html = new StringBuffer();
            String str;

            while ((str = reader.readLine()) != null) {
                html.append(str);
                html.append("\n");
            }

            ret = html.toString();
        } catch (IOException e) {
            Log.e("TAG", "error while reading html template.", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }

        return ret;
    }

    /**
     * Run when the web view signals back; it pops this screen the same way a right swipe does.
     */
    public class BackNotify implements Runnable {
        @Override
        public void run() {
            final BaseActivity baseActivity = (BaseActivity)getActivity();
            baseActivity.performSwipeRightPopBack();
        }
    }
}
