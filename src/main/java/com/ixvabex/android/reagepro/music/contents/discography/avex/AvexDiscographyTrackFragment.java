/*
 * Shows one track: its title, an optional sample player in a WebView, and buy and download
 * buttons. All inputs come from the arguments bundle. When a trial code is present, an HTML
 * template is read from assets and a stream URL built from the code is substituted into it. The
 * result is loaded with the asset folder as base URL and kept in _html. Each button appears only
 * when its store count is positive; a tap logs a Tracker event, then opens the matching picker
 * from the store dialog class. onPause blanks the WebView and onResume reloads the saved page.
 */
package com.ixvabex.android.reagepro.music.contents.discography.avex;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.mk_group.mkportal.R;

@SuppressLint("SetJavaScriptEnabled")
public class AvexDiscographyTrackFragment extends CustomizableFragment
{
    private static final String HLS_HTML_TEMPLATE = "hls_web_view_template.html";
    @SuppressWarnings("unused")
    private static final String RTMP_HTML_TEMPLATE = "rtmp_web_view_template.html";
    @SuppressWarnings("unused")
    private static final boolean DEBUG_TRIAL = false;

    private WebView _webView;
    /**
     * The page last loaded into the WebView, kept so onResume can restore it. It stays null when
     * there is no trial code.
     */
    private String _html;
    /**
     * Set by onPause after blanking the WebView and cleared by onResume, so a reload happens only
     * after a pause.
     */
    private boolean _blanked;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // CHECKSTYLE:OFF
        View view = inflater.inflate(R.layout.contents_avex_discography_track, null, false);
        
        final Bundle args = getArguments();
        ConfigurationManager cm = ConfigurationManager.getInstance(getActivity());
        final long trackId       = args.getLong("_track_id");
        final String name        = args.getString("_track_name");
        final int storeNum           = args.getInt("_track_store_num");
        final int downloadStoreNum   = args.getInt("_track_download_store_num");
        String urlStr              = args.getString("_track_trial");
        
        // A missing or empty trial code gives 0. That hides the WebView instead of building a
        // stream URL, since _getHlsSourceUrl needs at least two characters.
        int urlLen = (urlStr != null) ? urlStr.length() : 0;
        
        _webView = (WebView)view.findViewById(R.id.track_trial_webview);
        
        if (urlLen > 0) {
            WebSettings ws = _webView.getSettings();
            ws.setJavaScriptEnabled(true);
            ws.setPluginState(WebSettings.PluginState.ON);
            ws.setLoadWithOverviewMode(true);
            ws.setUseWideViewPort(true);
            ws.setAllowFileAccess(true);
            _webView.setBackgroundColor(Color.BLACK);
            _webView.setVerticalScrollBarEnabled(false);
            _webView.setHorizontalScrollBarEnabled(false);
            // Link navigation is kept inside this WebView (see mWebViewClient).
            _webView.setWebViewClient(new mWebViewClient());
            _webView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    Tracker.getSession().trackMusicEvent(Tracker.MusicType.Track, 
                            Tracker.MusicEvent.SamplePlay, name);
                }
            });
            String template = _getTemplateHtml(HLS_HTML_TEMPLATE);
            String source = _getHlsSourceUrl(urlStr);
            // The template's ${source} placeholder receives the stream URL. If the asset could not
            // be read, the template is empty and an empty page loads.
            template = template.replace("${source}", source);
            // The asset base URL lets relative references in the template resolve to files under
            // the app's assets.
            _webView.loadDataWithBaseURL("file:///android_asset/", template, "text/html", "UTF-8", null);
            _html = template;
        } else {
            _webView.setVisibility(View.GONE);
        }
        
        TextView tv = (TextView)view.findViewById(R.id.track_trial_title);
        tv.setText(name);
        
        ImageButton button = (ImageButton)view.findViewById(R.id.track_buy_button);
        // storeNum and downloadStoreNum only decide visibility. The dialogs query the links again
        // by trackId when opened.
        if (storeNum > 0) {
            button.setImageDrawable(cm.getStateListDrawable(args, "track_download_button", 
                    new int[] { android.R.attr.state_pressed }));
            button.setVisibility(View.VISIBLE);
            
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Tracker.getSession().trackMusicEvent(Tracker.MusicType.Track, 
                            Tracker.MusicEvent.Buy, name);
                    AvexDiscographyStoreDialog.showTrackBuyDialog(getActivity(), trackId, name);
                }
            });
        } else {
            button.setVisibility(View.GONE);
        }

        // The same button variable is reused for the download button. Both buttons get their
        // pressed-state drawable from the same configuration key.
        button = (ImageButton)view.findViewById(R.id.track_dl_button);
                
        if (downloadStoreNum > 0) {
            button.setImageDrawable(cm.getStateListDrawable(args, "track_download_button", 
                    new int[] { android.R.attr.state_pressed }));
            button.setVisibility(View.VISIBLE);
            
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Tracker.getSession().trackMusicEvent(Tracker.MusicType.Track, 
                            Tracker.MusicEvent.Download, name);
                    AvexDiscographyStoreDialog.showTrackDownloadDialog(getActivity(), trackId, name);
                }
            });
        } else {
            button.setVisibility(View.GONE);
        }

        // CHECKSTYLE:ON
        return view;
    }

    @Override
    public boolean isFireActionOnSameAction()
    {
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Replaces the player page with an empty document while paused. This runs even when the
        // WebView is hidden, which leaves _html null.
        _webView.loadData("", "text/html", "UTF-8");
        _blanked = true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads only if a pause blanked the view and there is a saved page. A fragment without a
        // trial code stays blank.
        if (_blanked && _html != null) {
            _webView.loadDataWithBaseURL("file:///android_asset/", _html, "text/html", "UTF-8", null);
        }
        _blanked = false;
    }

    /**
     * Reads a UTF-8 asset line by line and appends a newline after each line, so any line ending
     * in the file becomes a newline.
     */
    private String _getTemplateHtml(String assetName)
    {
        // CHECKSTYLE:OFF
        StringBuffer sb = new StringBuffer();
        InputStream is = null;
        AssetManager am = getResources().getAssets();

        BufferedReader br = null;
        try {
            is = am.open(assetName);
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            while (true) {
                String line = br.readLine();
                if (line == null) break;
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
        } finally {
            // Only the underlying stream is closed. The reader only wraps it.
            if (is != null) {
                try { is.close(); } catch (IOException e) {}
            }
        }

        return sb.toString();
        // CHECKSTYLE:ON
    }

    /**
     * Fills the format's first slot with the last two characters of trial and the second with the
     * whole trial. For trial "123456" the values are "56" and "123456". A trial shorter than two
     * characters throws.
     */
    private String _getHlsSourceUrl(String trial)
    {
        String format = "http://as.smartstream.ne.jp/avex/_definst_/mp3:sp%s/x%s.mp3/playlist.m3u8";

        int len = trial.length();
        String val1 = trial.substring(len-2);
        String val2 = trial;

        return String.format(format, val1, val2);
    }

    @SuppressWarnings("unused")
    private String _getRtmpStreamId(String trial)
    {
        // Same substitution as _getHlsSourceUrl, producing only the stream-id part instead of a
        // full playlist URL.
        String format = "mp3:sp%s/x%s.mp3";
        int len = trial.length();
        String val1 = trial.substring(len-2);
        String val2 = trial;

        return String.format(format, val1, val2);
    }

    @SuppressWarnings("unused")
    private String _getRtmpService()
    {
        return "rtmp://as.smartstream.ne.jp/avex/";
    }

    /**
     * Loads every requested URL in the same view and returns true, so navigation never leaves this
     * WebView.
     */
    private class mWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            view.loadUrl(url);
            return true;
        }
    }
}
