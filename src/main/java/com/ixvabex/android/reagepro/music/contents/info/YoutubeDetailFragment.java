/*
 * Shows one video entry: the player web view loads "_url", and the description, category and
 * formatted publication date are shown beneath it in the configured text colour. When paused, the
 * player page is replaced by an empty document. When resumed, the video is reloaded only if it was
 * blanked.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.widget.YoutubeWebView;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.mk_group.mkportal.R;

public class YoutubeDetailFragment extends CustomizableFragment {
	/**
	 * Uses the default locale, unlike the news detail's formatter. The pattern gives a four-digit
	 * year, a two-digit month and a two-digit day, separated by dots.
	 */
	private static SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy.MM.dd");
	private String _description, _category, _url;
	private int _textColor;
	private long _pubDate;
	private YoutubeWebView _webView;
	/**
	 * Set by onPause and cleared by onResume. It keeps the first resume after view creation from
	 * loading the video a second time.
	 */
	private boolean _blanked;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.contents_info_youtube_detail, container, false);
		TextView desc = (TextView)layout.findViewById(R.id.youtube_detail_description);
		TextView pubDateLabel = (TextView)layout.findViewById(R.id.youtube_detail_pubDate_label);
		TextView pubDateValue = (TextView)layout.findViewById(R.id.youtube_detail_pubDate_value);
		TextView categoryLabel = (TextView)layout.findViewById(R.id.youtube_detail_category_label);
		TextView categoryValue = (TextView)layout.findViewById(R.id.youtube_detail_category_value);
		_webView = (YoutubeWebView)layout.findViewById(R.id.youtube_detail_webview);
		Bundle args = getArguments();
		_textColor = ConfigurationManager.getInstance(getActivity()).getColor(args, "text_color", Color.BLACK);
		_url = args.getString("_url");
		_description = args.getString("_description");
		_category = args.getString("_category");
		_pubDate = args.getLong("_pubDate");
		desc.setTextColor(_textColor);
		pubDateLabel.setTextColor(_textColor);
		pubDateValue.setTextColor(_textColor);
		categoryLabel.setTextColor(_textColor);
		categoryValue.setTextColor(_textColor);
		_webView.loadYoutubeMovie(_url);
		desc.setText(_description);
		categoryValue.setText(_category);
		// The date is always shown, even when "_pubDate" is missing and reads as 0.
		pubDateValue.setText(_dateFormat.format(new Date(_pubDate)));
		return layout;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Loading an empty document replaces the player page while the fragment is paused.
		_webView.loadData("", "text/html", "UTF-8");
		_blanked = true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (_blanked) {
			_blanked = false;
			_webView.loadYoutubeMovie(_url);
		}
	}
}
