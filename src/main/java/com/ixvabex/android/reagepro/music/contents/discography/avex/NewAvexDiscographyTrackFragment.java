/*
 * Shows one track's detail screen: its name, an optional embedded sample player, and buy and
 * download buttons. onCreateView reads the track name, the store arrays and a trial code from the
 * fragment arguments. A non-empty trial code is turned into a playlist URL, put into an HTML
 * template read from assets, and loaded into a WebView; otherwise the WebView is hidden. The
 * filled-in page is kept in a field so onPause can blank it to stop playback and onResume can
 * reload it. Taps on the sample and on the buttons are reported to the Tracker with the track
 * name.
 */
package com.ixvabex.android.reagepro.music.contents.discography.avex;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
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
import com.ixvabex.android.reagepro.music.header.CustomizableHeader;
import com.ixvabex.android.reagepro.music.header.ModalHeaderFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.mk_group.mkportal.R;

@SuppressLint("SetJavaScriptEnabled")
public class NewAvexDiscographyTrackFragment extends CustomizableFragment {

	/**
	 * Asset file name of the player page; its ${source} placeholder receives the playlist URL.
	 */
	private static final String HLS_HTML_TEMPLATE = "hls_web_view_template.html";
	private static final String RTMP_HTML_TEMPLATE = "rtmp_web_view_template.html";

	private static final boolean DEBUG_TRIAL = false;
	
	/**
	 * Argument keys read in onCreateView; the four store keys hold string arrays, and the others
	 * hold plain strings.
	 */
	public static final String ARG_KEY_TRACK_NAME = "_track_name";
	public static final String ARG_KEY_STORE_NAMES = "_track_store_names";
	public static final String ARG_KEY_STORE_URLS = "_track_store_urls";
	public static final String ARG_KEY_DOWNLOAD_STORE_NAMES = "_track_download_store_names";
	public static final String ARG_KEY_DOWNLOAD_STORE_URLS = "_track_download_store_urls";
	public static final String ARG_KEY_TRIAL = "_trial";

	/**
	 * Keeps every link the page navigates to inside this WebView by loading it here and returning
	 * true, so it is not handed to another app.
	 */
	private class mWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	@Override
	public boolean isFireActionOnSameAction() {
		return true;
	}

	/**
	 * _html holds the filled-in player page and is null when there is no trial; _blanked records
	 * that onPause replaced the page with empty content.
	 */
	private WebView _webView;
	private String _html;
	private boolean _blanked;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.contents_avex_discography_track, null, false);

		// 引数を取得
		final Bundle arguments = getArguments();

		final ConfigurationManager config = ConfigurationManager.getInstance(getActivity());

		// The four store arrays must be present in the arguments, because their lengths are read
		// below without a null check.
		final String name = arguments.getString(ARG_KEY_TRACK_NAME);
		final String[] storeNames = arguments.getStringArray(ARG_KEY_STORE_NAMES);
		final String[] storeUrls = arguments.getStringArray(ARG_KEY_STORE_URLS);
		final String[] downloadStoreNames = arguments.getStringArray(ARG_KEY_DOWNLOAD_STORE_NAMES);
		final String[] downloadStoreUrls = arguments.getStringArray(ARG_KEY_DOWNLOAD_STORE_URLS);
		final String trial = arguments.getString(ARG_KEY_TRIAL);

		if (trial != null) {
			trial.length();
		}

		_webView = (WebView) view.findViewById(R.id.track_trial_webview);

		// Only a non-empty trial code gets a configured player; with a null or empty code the
		// WebView is hidden and _html stays null, so onResume never reloads anything.
		if (trial != null && trial.length() > 0) {
			WebSettings webSettings = _webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setPluginState(WebSettings.PluginState.ON);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);
			webSettings.setAllowFileAccess(true);
			_webView.setBackgroundColor(0xFF000000);
			_webView.setVerticalScrollBarEnabled(false);
			_webView.setHorizontalScrollBarEnabled(false);

			_webView.setWebViewClient(new mWebViewClient());
			
			_webView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Tracker.getSession().trackMusicEvent(Tracker.MusicType.Track, Tracker.MusicEvent.SamplePlay, name);
				}
			});

			// The asset base URL lets the template load relative files from the app's assets; the
			// placeholder becomes the playlist URL built by _getHlsSourceUrl.
			String html = _getTemplateHtml(HLS_HTML_TEMPLATE);
			html = html.replace("${source}", _getHlsSourceUrl(trial));
			_webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
			// Saved so onResume can restore the page after onPause blanks it.
			_html = html;
		} else {
			_webView.setVisibility(View.GONE);
		}

		// トライアル名を設定
		TextView trialTitle = (TextView) view.findViewById(R.id.track_trial_title);
		trialTitle.setText(name);

		ImageButton buyButton = (ImageButton) view.findViewById(R.id.track_buy_button);
		// The buy button shows only when at least one store name exists; a tap opens the store
		// dialog with the name array and its matching URL array.
		if (storeNames.length > 0) {
			final Drawable dlDrawable = config.getStateListDrawable(arguments,
					"track_download_button", new int[] { android.R.attr.state_pressed });
			buyButton.setImageDrawable(dlDrawable);
			buyButton.setVisibility(View.VISIBLE);
			buyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Tracker.getSession().trackMusicEvent(Tracker.MusicType.Track, 
							Tracker.MusicEvent.Buy, name);
					AvexDiscographyStoreDialog.showBuyDialog(getActivity(), storeNames, storeUrls);
				}
			});
		} else {
			buyButton.setVisibility(View.GONE);
		}

		ImageButton dlButton = (ImageButton) view.findViewById(R.id.track_dl_button);
		// Same pattern for download stores, but the tap reports a Download event instead of Buy.
		if (downloadStoreNames.length > 0) {
			final Drawable dlDrawable = config.getStateListDrawable(arguments,
					"track_download_button", new int[] { android.R.attr.state_pressed });
			dlButton.setImageDrawable(dlDrawable);
			dlButton.setVisibility(View.VISIBLE);
			dlButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Tracker.getSession().trackMusicEvent(Tracker.MusicType.Track, 
							Tracker.MusicEvent.Download, name);
					AvexDiscographyStoreDialog.showBuyDialog(getActivity(), downloadStoreNames, downloadStoreUrls);
				}
			});
		} else {
			dlButton.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// 停止
		_webView.loadData("", "text/html", "UTF-8");
		_blanked = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads only when a pause really blanked the page and a player page exists; the flag is
		// then cleared, so a later resume without a pause does not reload again.
		if (_blanked && _html != null) {
			_webView.loadDataWithBaseURL("file:///android_asset/", _html, "text/html", "UTF-8", null);
		}
		_blanked = false;
		// When the fragment in the header container is the modal kind, its title is replaced with
		// a fixed product-details label.
		CustomizableHeader header = (CustomizableHeader) getFragmentManager().findFragmentById(R.id.header);
		if (header != null && header instanceof ModalHeaderFragment) {
			// テキスト変更
			((ModalHeaderFragment) header).setTitleText("商品詳細");
		}
	}

	/**
	 * Reads an asset as UTF-8 text line by line and ends each line with \n, so all line breaks
	 * come out the same. If opening or reading fails, it returns whatever was read so far, which
	 * may be an empty string, and it still closes the stream.
	 */
	private String _getTemplateHtml(String name) {
		StringBuffer builder = new StringBuffer();
		AssetManager manager = getResources().getAssets();
		InputStream stream = null;
		try {
			stream = manager.open(name);
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8")); 
			String str;
			while ((str = reader.readLine()) != null) {
				builder.append(str).append("\n");
			}
		} catch (IOException e) {
			// NOP
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					// NOP
				}
			}
		}

		return builder.toString();
	}

	/**
	 * Builds the playlist URL from the trial code: the last two characters fill the first slot and
	 * the whole code fills the second, so ABC123 gives sp23 and xABC123.mp3 in the path. The code
	 * needs at least two characters.
	 */
	private String _getHlsSourceUrl(String trial) {
		final String kCdnFormat = "http://as.smartstream.ne.jp/avex/_definst_/mp3:sp%s/x%s.mp3/playlist.m3u8";
		return String.format(kCdnFormat, trial.substring(trial.length() - 2), trial);
	}

	private String _getRtmpStreamId(String trial) {
		final String kCdnFormat = "mp3:sp%s/x%s.mp3";
		return String.format(kCdnFormat, trial.substring(trial.length() - 2), trial);
	}

	private String _getRtmpService() {
		return "rtmp://as.smartstream.ne.jp/avex/";
	}

}
