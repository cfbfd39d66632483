/*
 * Plays a YouTube video by loading a small generated HTML page with an embed iframe, not the given
 * page itself. loadYoutubeMovie takes the video id from a watch or embed URL, HTML-escapes it and
 * puts it into a fixed 1000×540 page. init turns on JavaScript, plugins and wide-viewport overview
 * mode so that page is scaled to fit the view. Links followed inside the page open in this same
 * WebView.
 */
package com.ixvabex.android.reagepro.music.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * YoutubeWebView
 * 
 */
public class YoutubeWebView extends WebView {

    private static final Pattern YOUTUBE_URL_PATTERN = Pattern.compile("^https?://www\\.youtube\\.com/watch\\?v=(.+)");
    private static final Pattern YOUTUBE_URL_PATTERN_EMBED = Pattern.compile("^https?://www\\.youtube\\.com/embed/(.+)");
    /**
     * Page and iframe size in CSS pixels; with wide viewport and overview mode the view zooms out
     * until the 1000-pixel width fits.
     */
    private static final int VIDEO_WIDTH = 1000;
    private static final int VIDEO_HEIGHT = 540;

    /**
     * コンストラクタ
     * 
     * @param context Context
     */
    public YoutubeWebView(Context context) {
        super(context);
        init();
    }

    /**
     * コンストラクタ
     * 
     * @param context Context
     * @param attrs AttributeSet
     */
    public YoutubeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * コンストラクタ
     * 
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyle Style
     */
    public YoutubeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * WebViewを初期化
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        WebSettings webSettings = getSettings();
        // enable
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // Overview mode together with the wide viewport shows the whole fixed-width page at first
        // instead of its top-left corner.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // JavaScriptを有効に
        webSettings.setJavaScriptEnabled(true);
        setWebViewClient(new mWebViewClient());
    }

    /**
     * YoutubeMovieを読み込む
     * 
     * @param url 動画のEmbed URL
     */
    public void loadYoutubeMovie(String url) {
        String embedHtml = createEmbedHtml(url);
        // The page is loaded straight from the string, with no base URL.
        loadData(embedHtml, "text/html", "UTF-8");
    }

    /**
     * YoutubeビデオのHTMLタグを作成する
     * 
     * @param url 動画のEmbed URL
     * @return Embed用HtmlTag文字列
     */
    private String createEmbedHtml(String url) {
        // Escaping keeps characters such as quotes or '<' in the id from breaking out of the src
        // attribute.
        String movieId = TextUtils.htmlEncode(extractMovieId(url));
        return String.format(
                "<!DOCTYPE html><html><head><style>html,body{width: %spx; height: %spx;}, *{padding: 0; margin: 0;}</style></head><body><iframe width=\"%s\" height=\"%s\" src=\"http://www.youtube.com/embed/%s\" frameborder=\"0\" allowfullscreen></iframe></body></html>", VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_WIDTH,
                VIDEO_HEIGHT, movieId);
    }

    /**
     * 動画IDを抽出する
     * 
     * @param url Youtube URL
     * @return 動画ID
     */
    private String extractMovieId(String url) {
        String id = "";
        Matcher matcher = YOUTUBE_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            id = matcher.group(1);
            if (id.indexOf("&") != -1) {
                id = id.split("&")[0];
            }
        } else {
            Matcher embedMatcher = YOUTUBE_URL_PATTERN_EMBED.matcher(url);
            if (embedMatcher.find()) {
                id = embedMatcher.group(1);
            }
        }
        return id;
    }

    private class mWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            // Loading the URL here and returning true keeps navigation inside this view instead of
            // handing it to another app.
            return true;
        }
    }
}
