/*
 * Shows the detail page for one YouTube link item, using the values passed in the fragment's
 * argument bundle. It colors the text from ConfigurationManager and shows a thumbnail, either from
 * bytes in the bundle or downloaded from an image URL. A preview button opens the video through a
 * vnd.youtube: URI, using the ID taken from the link. Swiping right on the image, the description
 * or the padding view pops back. onResume turns the share menu on only for shareable items with a
 * valid URL, and shareClick passes the title and URL to Share.socialShare.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Share;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.menu.ContainShare;
import com.ixvabex.android.reagepro.music.menu.ListMenuFragment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.mk_group.mkportal.R;

public class YoutubeDetailLinkFragment extends CustomizableFragment implements ContainShare {

	/**
	 * Link of the video; a null or empty value hides the whole preview area and keeps sharing
	 * disabled.
	 */
	private String _url;

	private String _imageUrl;

	private String _title;

	private byte[] _thumbnail;

	private String _description;

	private long _pubDate;

	private String _category;

	private ImageView _prevewImage;

	private ImageButton _prevewImageButton;

	private boolean _isShare;

	private int _bgColor;

	/**
	 * Shared formatter for the publication date: four-digit year, then two-digit month and day,
	 * separated by dots.
	 */
	private static SimpleDateFormat _dateFormat = new SimpleDateFormat(
			"yyyy.MM.dd");

	private int _textColor;

	private static final Pattern YOUTUBE_URL_PATTERN = Pattern
			.compile("^https?://www\\.youtube\\.com/watch\\?v=(.+)");

	/**
	 * For embed links, group 1 is the rest of the URL, returned unchanged.
	 */
	private static final Pattern YOUTUBE_URL_PATTERN_EMBED = Pattern
			.compile("^https?://www\\.youtube\\.com/embed/(.+)");

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		((BaseActivity)getActivity()).disableSubMenu(true);
		ListMenuFragment.setShareMenuContent(this, false);

		View view = inflater.inflate(
				R.layout.contents_info_youtube_detail_link, container, false);

		View previewContainer = view.findViewById(R.id.youtube_detail_preview_container);
		_prevewImage = (ImageView) view
				.findViewById(R.id.youtube_detail_preview_image);
		_prevewImageButton = (ImageButton) view
				.findViewById(R.id.youtube_detail_preview_link_button);

		TextView description = (TextView) view
				.findViewById(R.id.youtube_detail_description);

		TextView pubDateLavel = (TextView) view
				.findViewById(R.id.youtube_detail_pubDate_label);

		TextView pubDate = (TextView) view
				.findViewById(R.id.youtube_detail_pubDate_value);

		TextView categoryLavel = (TextView) view
				.findViewById(R.id.youtube_detail_category_label);

		TextView category = (TextView) view
				.findViewById(R.id.youtube_detail_category_value);

		// Missing keys come back as Bundle defaults: null strings and arrays, false for is_share,
		// and 0 for the date.
		Bundle bundle = getArguments();

		_isShare = bundle.getBoolean("is_share");
		_url = bundle.getString("_url");
		_title = bundle.getString("_title");
		_thumbnail = bundle.getByteArray("_thumbnail");
		_description = bundle.getString("_description");
		_category = bundle.getString("_category");
		_pubDate = bundle.getLong("_pubDate");
		_imageUrl = bundle.getString("_imageUrl");

		// With no link there is nothing to preview or open, so the image and button container is
		// removed from layout.
		if (  (_url == null) || ("".equals(_url))  ) {
			previewContainer.setVisibility(View.GONE);
		}


		ConfigurationManager config = ConfigurationManager
				.getInstance(getActivity());

		_textColor = config.getColor("default_contents_main_text_color", Color.BLACK);

		description.setTextColor(_textColor);
		pubDateLavel.setTextColor(_textColor);
		pubDate.setTextColor(_textColor);
		categoryLavel.setTextColor(_textColor);
		category.setTextColor(_textColor);

		_bgColor = config.getColor("default_contents_text_background_color",
				Color.WHITE);



		view.findViewById(R.id.text_background)
				.setBackgroundColor(_bgColor);


		// Bundled thumbnail bytes take precedence; a download starts only when they are absent and
		// an image URL is given, otherwise the layout's default image stays.
		if (_thumbnail != null) {
			_prevewImage.setImageBitmap(BitmapFactory.decodeByteArray(
					_thumbnail, 0, _thumbnail.length));
		} else {
			if (_imageUrl != null && !"".equals(_imageUrl)) {
				imageDownload(_prevewImage, _imageUrl);
			}
		}

		description.setText(_description);
		category.setText(_category);
		// _pubDate is milliseconds since the epoch; a missing value of 0 formats as the epoch day.
		pubDate.setText(_dateFormat.format(new Date(_pubDate)));


		_prevewImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// extractMovieId returns "" for links matching neither pattern, producing the bare
				// URI "vnd.youtube:".
				String mov = extractMovieId(_url);

				Intent youtubeIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(String.format("vnd.youtube:%s", mov)));

				// If no installed app handles the vnd.youtube scheme, the exception is only logged
				// and the tap does nothing.
				try {
					getActivity().startActivity(youtubeIntent);
				} catch (ActivityNotFoundException ex) {
					ex.printStackTrace();
				}
			}
		});


		// Each of these three views pops back on a right swipe and ignores left swipes.
		view.findViewById(R.id.youtube_detail_preview_image).setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)getActivity()).getApplicationContext(), true) {
			@Override
			public void onSwipeRight() {
				((BaseActivity)getActivity()).performSwipeRightPopBack();
			}
		    public void onSwipeLeft(){
		    }

		});

		view.findViewById(R.id.youtube_detail_description).setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)getActivity()).getApplicationContext(), true) {
			@Override
			public void onSwipeRight() {
				((BaseActivity)getActivity()).performSwipeRightPopBack();
			}
		    public void onSwipeLeft(){
		    }

		});

		view.findViewById(R.id.youtube_padding_view).setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)getActivity()).getApplicationContext(), true) {
			@Override
			public void onSwipeRight() {
				((BaseActivity)getActivity()).performSwipeRightPopBack();
			}
		    public void onSwipeLeft(){
		    }

		});

		return view;
	}

	/**
	 * YouTubeのURLから動画IDを取り出します。該当しない場合は空文字を返します。
	 */
	private String extractMovieId(String url) {

		// The patterns are anchored with ^, so find only matches links that start with the YouTube
		// host.
		Matcher matcher = YOUTUBE_URL_PATTERN.matcher(url);

		if (matcher.find()) {
			String movs[] = matcher.group(1).split("&");
			return movs[0];
		}

		matcher = YOUTUBE_URL_PATTERN_EMBED.matcher(url);
		if (matcher.find()) {
			return matcher.group(1);
		}

		return "";
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sharing is enabled only when the bundle allowed it and the URL is non-empty and passes
		// URLUtil.isValidUrl; every other case disables the share menu.
		if (_isShare) {
			if (_url != null && (_url.length() != 0) && URLUtil.isValidUrl(_url)) {
				((BaseActivity)getActivity()).disableShareMenu(false);
			}
			else {
				((BaseActivity)getActivity()).disableShareMenu(true);
			}
		}
		else {
			((BaseActivity)getActivity()).disableShareMenu(true);
		}

	}

	@Override
	public void shareClick(ListMenuFragment.ShareType type) {
		// Only social sharing is handled; other share types are ignored.
		if (type.equals(ListMenuFragment.ShareType.Social_Share)) {
			Intent intent = Share.socialShare(_title, _url);
			startActivity(intent);
		}
	}

	/**
	 * 画像のダウンロード処理を行います。
	 *
	 * @param thumbnail
	 *            画像を表示するビュー。
	 * @param url
	 *            画像のURL。
	 */
	private void imageDownload(final ImageView thumbnail, String url) {

		// doInBackground runs off the main thread; onPostExecute runs on the UI thread, so the
		// ImageView is touched only there.
		AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(String... params) {

				URL url;
				Bitmap bitmap = null;
				InputStream is = null;

				try {
					// MalformedURLException is an IOException, so an invalid URL also ends in the
					// catch below and returns null.
					url = new URL(params[0]);

					is = url.openStream();

					// decodeStream returns null when the data is not a decodable image, which
					// onPostExecute then skips.
					bitmap = BitmapFactory.decodeStream(is);

					return bitmap;

				} catch (IOException ex) {
					ex.printStackTrace();
					return null;
				} finally {
					// The stream is closed on both success and failure; a failed close is only
					// logged.
					if (is != null) {
						try {
							is.close();
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {

				// 画像を取得できた場合にのみ設定
				if (bitmap != null) {
					thumbnail.setImageBitmap(bitmap);
				}
			}
		};
		// The URL becomes params[0] of doInBackground.
		task.execute(url);
	}
}
