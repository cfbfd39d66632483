/*
 * Binds rows of an RSS item cursor, queried from RssData for a set of feed URLs, into inflated
 * list item views. newView inflates the layout, caches its child views in a ViewHolder and keeps a
 * soft reference to it; bindView then walks every cursor column and routes each known field name
 * to its view, always offering the subclass hook bindFieldView first. Thumbnails come from a
 * stored blob, else from an async download keyed by guid, else from a default drawable. Decoded
 * bitmaps and running download tasks are tracked so dispose can recycle and cancel them.
 * Registering a list observer also hooks RssData, whose changes requery the cursor and notify the
 * list.
 */
package com.ixvabex.android.lib.rss;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.photo.PhotoPagerFragment;
import com.ixvabex.android.reagepro.music.widget.CustomWebView;
import com.ixvabex.android.reagepro.music.widget.CustomWebViewAppLinkClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.co.mk_group.mkportal.R;

/**
 * Subclasses customise the output through bindFieldView and the drawable and thumbnail hooks at
 * the end of the class.
 */
public class RssAdapter extends CursorAdapter {
	/**
	 * Holds the child views of one inflated item, any of which is null when the layout lacks that
	 * id; the two bitmap fields keep the last decoded bitmaps so they can be recycled on rebind or
	 * in dispose.
	 */
	public class ViewHolder {
		private View   viewTitle;
		View    viewLink;
		View    viewDescription;
		View    viewPubDate;
		View    viewCategory;
		View    viewNew;
		View    viewDescriptionPlane;
		View    viewImage;
		View    viewImageUrl;
		View    viewThumbnail;
		View    viewNextArrow;
		View    viewCustomImage;
		View    viewCustomLabel;
		View    viewRssCategoryName;
		View    viewPhotoCaption;
		View    viewTextContens;
		Bitmap  bitmapImage;
		Bitmap  bitmapThumbnail;

		/**
		 * Returns null when the layout has no rss_title view, and throws ClassCastException if
		 * that view is not a TextView.
		 */
		public TextView getViewTitle() {
			return (TextView) viewTitle;
		}

		public TextView getViewCustomLabel() {
			return (TextView) viewCustomLabel;
		}
	}

	/**
	 * Fetches the image bytes for one guid off the UI thread, shows the loading drawable
	 * meanwhile, and decodes the result into the image view only if the view still belongs to that
	 * guid.
	 */
	private static class ImageDownloadTask extends AsyncTask<Void, Void, byte[]> {
		private Context		mContext;
		private String[]	mFeedUrls;
		private String		mGuid;
		private ImageView	mImageView;
		private Drawable	mLoadingDrawable;

		ImageDownloadTask(Context context, String[] feedUrls, String guid, ImageView imageView, Drawable loadingDrawable) {
			mContext = context;
			mFeedUrls = feedUrls;
			mGuid = guid;
			mImageView = imageView;
			mLoadingDrawable = loadingDrawable;
		}

		@Override
		protected void onPreExecute() {
			// A task cancelled before it starts leaves the view untouched.
			if (isCancelled()) {
				return;
			}

			/**
			 * 表示する画像が無いときは別の画像を出しておく
			 */
			if (mLoadingDrawable != null) {
				mImageView.setImageDrawable(mLoadingDrawable);
			}
		}

		@Override
		protected byte[] doInBackground(Void... params) {
			if (isCancelled()) {
				return null;
			}

			// 該当の画像を取得して表示する
			return RssDownloadTask.downloadImage(mContext, mFeedUrls, mGuid);
		}

		@Override
		protected void onPostExecute(byte[] image) {
			if (isCancelled()) {
				return;
			}

			if (image == null) {
				return;
			}

			// bindView tags the thumbnail view with the row's guid before starting the download,
			// so a view recycled for another row carries a different guid and the stale result is
			// dropped.
			String viewTag = mImageView.getTag().toString();
			if (viewTag == null || !viewTag.equals(mGuid)) {
				return;
			}

			// The bitmap decoded here is not stored in the ViewHolder, so neither bindView nor
			// dispose recycles it.
			mImageView.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
		}
	}

	/**
	 * Soft references to every ViewHolder made by newView; dispose walks them and skips entries
	 * whose holder was already collected.
	 */
	private final ArrayList<SoftReference<ViewHolder>>	_createdViewHolders		= new ArrayList<SoftReference<ViewHolder>>();
	private final Context		_context;
	/**
	 * Download tasks by guid; onMissingImage cancels the previous task for a guid before adding a
	 * new one, so there is at most one entry per guid. Finished tasks stay in the map until
	 * replaced or until dispose.
	 */
	private final HashMap<String, ImageDownloadTask> _imageDownloadTasks	= new HashMap<String, ImageDownloadTask>();
	private final Fragment      _fragment;
	private final int			_layout;
	private final SimpleDateFormat	_pubDateFormat;
	private final RssData		_rssData;

	/**
	 * Registered on RssData alongside each list observer; when the stored items change it
	 * refreshes the current cursor in place and tells the list to redraw.
	 */
	private final DataSetObserver	_dataSetObserver	= new DataSetObserver() {

															@Override
															public void onChanged() {
																RssAdapter.this.getCursor().requery();
																try {
																	// A ConcurrentModificationException raised while
																	// notifying is swallowed, so that refresh is simply
																	// skipped.
																	RssAdapter.this.notifyDataSetChanged();
																} catch (ConcurrentModificationException e) {
																	// Ignore exception
																}
															}
														};

	private final String[]	_feedUrls;

	/**
	 * super needs the cursor before any field is set, so each constructor calls
	 * RssData.getInstance inside the super call and again to keep the instance; here the URL list
	 * is turned into an array twice for the same reason.
	 */
	public RssAdapter(Context context, int layout, List<String> feedUrls, SimpleDateFormat pubDateFormat) {
		super(context, RssData.getInstance(context, feedUrls.toArray(new String[feedUrls.size()])).selectIsAll(), 0);
		_context = context;
		_feedUrls = feedUrls.toArray(new String[feedUrls.size()]);
		_layout = layout;
		_pubDateFormat = pubDateFormat;
		_rssData = RssData.getInstance(context, _feedUrls);
		_fragment = null;
	}

	/**
	 * isPickup is passed to selectWithCategory as the category filter.
	 */
	public RssAdapter(Context context, int layout, String[] feedUrls, String isPickup, SimpleDateFormat pubDateFormat) {
		super(context, RssData.getInstance(context, feedUrls).selectWithCategory(isPickup), 0);
		_context = context;
		_feedUrls = feedUrls;
		_layout = layout;
		_pubDateFormat = pubDateFormat;
		_rssData = RssData.getInstance(context, feedUrls);
		_fragment = null;
	}

	/**
	 * start and count page the query, as in select(start, count).
	 */
	public RssAdapter(Context context, int layout, String[] feedUrls, String isPickup, SimpleDateFormat pubDateFormat, int start, int count) {
		super(context, RssData.getInstance(context, feedUrls).selectWithCategory(isPickup, start, count), 0);
		_context = context;
		_feedUrls = feedUrls;
		_layout = layout;
		_pubDateFormat = pubDateFormat;
		_rssData = RssData.getInstance(context, feedUrls);
		_fragment = null;
	}

	public RssAdapter(Context context, int layout, String[] feedUrls, SimpleDateFormat pubDateFormat) {
		super(context, RssData.getInstance(context, feedUrls).select(), 0);
		_context = context;
		_feedUrls = feedUrls;
		_layout = layout;
		_pubDateFormat = pubDateFormat;
		_rssData = RssData.getInstance(context, feedUrls);
		_fragment = null;
	}

	public RssAdapter(Context context, int layout, String[] feedUrls, SimpleDateFormat pubDateFormat, int start, int count) {
		super(context, RssData.getInstance(context, feedUrls).select(start, count), 0);
		_context = context;
		_feedUrls = feedUrls;
		_layout = layout;
		_pubDateFormat = pubDateFormat;
		_rssData = RssData.getInstance(context, feedUrls);
		_fragment = null;
	}

	/**
	 * The cursor comes from an RssData built with both URL sets, but _rssData, used for the
	 * observer and newCursor, is obtained from feedUrls alone.
	 */
	public RssAdapter(Context context, int layout, String[] feedUrls, String[] extraFeedUrls, SimpleDateFormat pubDateFormat) {
		super(context, RssData.getInstance(context, feedUrls, extraFeedUrls).select(), 0);
		_context = context;
		_feedUrls = feedUrls;
		_layout = layout;
		_pubDateFormat = pubDateFormat;
		_rssData = RssData.getInstance(context, feedUrls);
		_fragment = null;
	}

	/**
	 * Wraps an existing cursor; this is the only constructor that sets _fragment, which bindView
	 * needs for category name trimming and for photo caption web views.
	 */
	protected RssAdapter(Context context, String[] feedUrls, Cursor c, int layout, SimpleDateFormat pubDateFormat,
			Fragment fragment) {
		super(context, c, 0);
		_context = context;
		_feedUrls = feedUrls;
		_layout = layout;
		_pubDateFormat = pubDateFormat;
		_rssData = RssData.getInstance(context, feedUrls);
		_fragment = fragment;
	}

	public void dispose() {
		dispose(true);
	}

	/**
	 * With recycleBitmaps false the bitmaps are left alone, but holders are still forgotten and
	 * every tracked download is cancelled with interruption.
	 */
	public void dispose(boolean recycleBitmaps) {
		// Recycle bitmaps and remove SoftReferences
		for (SoftReference<ViewHolder> createdViewHolder : _createdViewHolders) {
			ViewHolder viewHolder = createdViewHolder.get();
			if (viewHolder == null) {
				continue;
			}

			if (viewHolder.bitmapImage != null && recycleBitmaps) {
				// A view drawing a recycled bitmap fails, so this belongs after the item views are
				// no longer shown.
				viewHolder.bitmapImage.recycle();
			}
			if (viewHolder.bitmapThumbnail != null && recycleBitmaps) {
				viewHolder.bitmapThumbnail.recycle();
			}
		}
		_createdViewHolders.clear();

		// Cancel all image download tasks
		for (ImageDownloadTask imageDownloadTask : _imageDownloadTasks.values()) {
			// A task cancelled here skips onPostExecute, so it never touches its image view.
			imageDownloadTask.cancel(true);
		}
		_imageDownloadTasks.clear();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The view is inflated with the parent for layout params but not attached; the list
		// attaches it.
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(_layout, parent, false);

		ViewHolder viewHolder = new ViewHolder();
		viewHolder.viewTitle = view.findViewById(R.id.rss_title);
		viewHolder.viewLink = view.findViewById(R.id.rss_link);
		viewHolder.viewDescription = view.findViewById(R.id.rss_description);
		viewHolder.viewPubDate = view.findViewById(R.id.rss_pubDate);
		viewHolder.viewNew = view.findViewById(R.id.rss_new);
		viewHolder.viewDescriptionPlane = view.findViewById(R.id.rss_description_plane);

		viewHolder.viewCategory = view.findViewById(R.id.rss_category);
		viewHolder.viewImage = view.findViewById(R.id.rss_image);
		viewHolder.viewImageUrl = view.findViewById(R.id.rss_image_url);
		viewHolder.viewThumbnail = view.findViewById(R.id.rss_thumbnail);
		viewHolder.viewNextArrow = view.findViewById(R.id.customizable_list_item_next_arrow);
		viewHolder.viewCustomImage = view.findViewById(R.id.custom_list_image);
		viewHolder.viewCustomLabel = view.findViewById(R.id.custom_list_label);
		viewHolder.viewRssCategoryName = view.findViewById(R.id.rss_category_name);
		viewHolder.viewPhotoCaption = view.findViewById(R.id.photo_caption);
		viewHolder.viewTextContens = view.findViewById(R.id.rss_textContnts);

		// Both views exist only in the photo layout; then the category name gets the subtitle
		// colours and the caption and image get the content text background.
		if (viewHolder.viewRssCategoryName != null && viewHolder.viewPhotoCaption != null) {
			int allMainTextColor = ConfigurationManager.getInstance(context).getColor(
					"default_contents_subtitle_text_color", Color.BLACK);
			((TextView) viewHolder.viewRssCategoryName).setTextColor(allMainTextColor);

			int allBackgroundColor = ConfigurationManager.getInstance(context).getColor(
					"default_title_subkey_color", Color.WHITE);
			viewHolder.viewRssCategoryName.setBackgroundColor(allBackgroundColor);

			allBackgroundColor = ConfigurationManager.getInstance(context).getColor(
					"default_contents_text_background_color", Color.WHITE);
			viewHolder.viewPhotoCaption.setBackgroundColor(allBackgroundColor);

			viewHolder.viewImage.setBackgroundColor(allBackgroundColor);
		}

		// The tag is how bindView gets the holder back for a recycled view.
		view.setTag(viewHolder);

		_createdViewHolders.add(new SoftReference<ViewHolder>(viewHolder));
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// For each column the name selects the first matching branch of the chain below, and each
		// branch tries bindFieldView before its default binding. Because the description column
		// matches the viewDescription branch first, the next-arrow branch for that column runs
		// only when the layout has no rss_description view.
		ViewHolder viewHolder = (ViewHolder) view.getTag();

		for (int i = 0; i < cursor.getColumnCount(); i++) {

			String fieldName = cursor.getColumnName(i);

			// With the default hook returning false the category view is hidden.
			if (viewHolder.viewCategory != null && fieldName.equals(RssData.Field._id.name())) {
				if (bindFieldView(viewHolder.viewCategory, cursor, i) == false) {
					viewHolder.viewCategory.setVisibility(View.GONE);
				}
			} else if (fieldName.equals(RssData.Field.title.name())) {
				if (viewHolder.viewTitle != null) {
					if (bindFieldView(viewHolder.viewTitle, cursor, i) == false) {
						if (viewHolder.viewTitle instanceof TextView) {
							((TextView) viewHolder.viewTitle).setText(cursor.getString(i));
						}
					}
				}
				if (viewHolder.viewCustomImage != null) {
					if (bindFieldView(viewHolder.viewCustomImage, cursor, i) == false) {
						viewHolder.viewCustomImage.setVisibility(View.GONE);
					}
				}
				if (viewHolder.viewCustomLabel != null) {
					if (bindFieldView(viewHolder.viewCustomLabel, cursor, i) == false) {
						viewHolder.viewCustomLabel.setVisibility(View.GONE);
					} else {
						// viewTextContens may be null here and is handed to the hook as is; the
						// result is ignored.
						bindFieldView(viewHolder.viewTextContens, cursor, i);
					}
				}
			} else if (viewHolder.viewLink != null && fieldName.equals(RssData.Field.link.name())) {
				if (bindFieldView(viewHolder.viewLink, cursor, i) == false) {
					if (viewHolder.viewLink instanceof TextView) {
						((TextView) viewHolder.viewLink).setText(cursor.getString(i));
					}
				}
			} else if (viewHolder.viewDescription != null && fieldName.equals(RssData.Field.description.name())) {
				if (bindFieldView(viewHolder.viewDescription, cursor, i) == false) {
					if (viewHolder.viewDescription instanceof TextView) {
						((TextView) viewHolder.viewDescription).setText(Html.fromHtml(cursor.getString(i)));
					}
				}
			} else if (viewHolder.viewPubDate != null && fieldName.equals(RssData.Field.pubDate.name())) {
				if (bindFieldView(viewHolder.viewPubDate, cursor, i) == false) {
					if (_pubDateFormat != null && (viewHolder.viewPubDate instanceof TextView)) {
						// The date is stored as epoch milliseconds and 0 means none: 0 hides the
						// view, any other value is shown through _pubDateFormat. With no format
						// set the view is left unchanged.
						long time = cursor.getLong(i);
						if (time == 0) {
							((TextView) viewHolder.viewPubDate).setVisibility(View.GONE);
						} else {
							((TextView) viewHolder.viewPubDate).setVisibility(View.VISIBLE);
							Date date = new Date(time);
							((TextView) viewHolder.viewPubDate).setText(_pubDateFormat.format(date));
						}
					}
				}
				// The pubDate column is also offered to the "new" marker view whatever happened
				// above; the default hook leaves it as inflated.
				bindFieldView(viewHolder.viewNew, cursor, i);
			} else if (viewHolder.viewDescriptionPlane != null
					&& fieldName.equals(RssData.Field.description_plane.name())) {
				if (bindFieldView(viewHolder.viewDescriptionPlane, cursor, i) == false) {
					if (viewHolder.viewDescriptionPlane instanceof TextView) {
						// Parsing and then calling toString drops the styling, so only the plain
						// text is shown.
						CharSequence charSequence = Html.fromHtml(cursor.getString(i));
						((TextView) viewHolder.viewDescriptionPlane).setText(charSequence.toString());
					}
				}
			} else if (viewHolder.viewNextArrow != null && fieldName.equals(RssData.Field.description.name())) {
				// The arrow shows when the hook returns false and is hidden when it returns true.
				if (bindFieldView(viewHolder.viewNextArrow, cursor, i) == false) {
					if (viewHolder.viewNextArrow instanceof ImageView) {
						((ImageView) viewHolder.viewNextArrow).setVisibility(View.VISIBLE);
					}
				} else {
					((ImageView) viewHolder.viewNextArrow).setVisibility(View.GONE);
				}
			} else if (viewHolder.viewImage != null && fieldName.equals(RssData.Field.image_local_path.name())) {
				if (bindFieldView(viewHolder.viewImage, cursor, i) == false) {
					if (viewHolder.viewImage instanceof ImageView) {

						// Release the previously decoded bitmap
						if (viewHolder.bitmapImage != null) {
							// The holder is reused across rows, so the old bitmap is released
							// before decoding the next.
							viewHolder.bitmapImage.recycle();
							viewHolder.bitmapImage = null;
						}

						String localPath = cursor.getString(i);
						// A null or empty path clears the image; decodeFile returns null for an
						// unreadable file, which also leaves it empty.
						if (localPath != null && localPath.length() > 0) {
							viewHolder.bitmapImage = BitmapFactory.decodeFile(localPath);
							((ImageView) viewHolder.viewImage).setImageBitmap(viewHolder.bitmapImage);

						} else {
							((ImageView) viewHolder.viewImage).setImageBitmap(null);
						}
					}
				}
			} else if (viewHolder.viewImageUrl != null && fieldName.equals(RssData.Field.image_url.name())) {
				if (bindFieldView(viewHolder.viewImageUrl, cursor, i) == false) {
					if (viewHolder.viewImageUrl instanceof TextView) {
						((TextView) viewHolder.viewImageUrl).setText(cursor.getString(i));
					}
				}
			} else if (viewHolder.viewThumbnail != null && fieldName.equals(RssData.Field.thumbnail.name())) {
				if (bindFieldView(viewHolder.viewThumbnail, cursor, i) == false) {
					if (viewHolder.viewThumbnail instanceof ImageView) {

						// The guid column is read here whatever column the loop is on, and the tag
						// is set before any download starts so ImageDownloadTask can check it.
						String guid = cursor.getString(cursor.getColumnIndex(RssData.Field.guid.name()));
						viewHolder.viewThumbnail.setTag(guid);

						// Release the previously decoded bitmap
						if (viewHolder.bitmapThumbnail != null) {
							viewHolder.bitmapThumbnail.recycle();
							viewHolder.bitmapThumbnail = null;
						}

						// Thumbnail choice: a stored blob first; else a URL, thumbnail_url then
						// image_url, starts a download; else the default drawable if allowed,
						// otherwise the view is hidden. Example: thumbnail NULL, thumbnail_url
						// empty, image_url set gives a download.
						if (!cursor.isNull(i)) {
							byte[] image = cursor.getBlob(i);
							if (image != null) {
								viewHolder.bitmapThumbnail = BitmapFactory.decodeByteArray(image, 0, image.length);
								((ImageView) viewHolder.viewThumbnail).setImageBitmap(viewHolder.bitmapThumbnail);
								((ImageView) viewHolder.viewThumbnail).setVisibility(View.VISIBLE);
							} else {
								((ImageView) viewHolder.viewThumbnail).setImageBitmap(null);
								((ImageView) viewHolder.viewThumbnail).setVisibility(View.VISIBLE);
							}
						} else {
							String url = cursor.getString(cursor.getColumnIndex(RssData.Field.thumbnail_url.name()));
							if (TextUtils.isEmpty(url)) {
								url = cursor.getString(cursor.getColumnIndex(RssData.Field.image_url.name()));
							}
							if (!TextUtils.isEmpty(url)) {
								((ImageView) viewHolder.viewThumbnail).setVisibility(View.VISIBLE);
								onMissingImage(((ImageView) viewHolder.viewThumbnail), guid);
							} else {
								// With the default hooks the drawable is null, so a row without
								// blob or URL hides its thumbnail.
								Drawable drawable = getDefaultThumbnailDrawable();
								if (isShowDefaultThumbnail(cursor, i) && drawable != null
										&& drawable instanceof BitmapDrawable) {
									((ImageView) viewHolder.viewThumbnail).setImageDrawable(drawable);
									((ImageView) viewHolder.viewThumbnail).setVisibility(View.VISIBLE);
								} else {
									((ImageView) viewHolder.viewThumbnail).setVisibility(View.GONE);
								}
							}
						}
					}
				}
			} else if (viewHolder.viewRssCategoryName != null && fieldName.equals(RssData.CategoryField.name.name())) {
				if (bindFieldView(viewHolder.viewRssCategoryName, cursor, i) == false) {
					if (viewHolder.viewRssCategoryName instanceof TextView) {
						String subTitle = null;
						// Only a PhotoPagerFragment trims its keyword from the category name; any
						// other fragment shows the raw value.
						if (_fragment instanceof PhotoPagerFragment) {
							subTitle = ((PhotoPagerFragment) _fragment).removeCustomListKeyword(cursor.getString(i));
						} else {
							subTitle = cursor.getString(i);
						}
						((TextView) viewHolder.viewRssCategoryName).setText(subTitle);
					}
				}
			} else if (viewHolder.viewPhotoCaption != null && fieldName.equals(RssData.Field.photo_caption.name())) {
				if (bindFieldView(viewHolder.viewPhotoCaption, cursor, i) == false) {
					// Captions are rendered only when the view is a CustomWebView and a fragment
					// was given, which only the protected constructor, as used by getCloneAdapter,
					// provides.
					if (viewHolder.viewPhotoCaption instanceof CustomWebView && _fragment != null) {
						CustomWebView webView = (CustomWebView) viewHolder.viewPhotoCaption;
						setUpWebView(webView, cursor.getString(i), _fragment);
					}
				}
			}
		}
	}

	/**
	 * Wraps the caption in div and article markup, fills the raw HTML template with it and the
	 * configured colours, filters it through Util.filterInformationHtml and loads it with an
	 * about:blank base URL.
	 */
	private void setUpWebView(CustomWebView webView, String description, Fragment fragment) {
		int backgroundColor = ConfigurationManager.getInstance(_context).getColor(
				"default_contents_text_background_color", Color.WHITE);
		webView.setBackgroundColor(backgroundColor);

		// Only on API 14 and 15, setLayerType is called by reflection with 1, the value of
		// View.LAYER_TYPE_SOFTWARE; any failure is ignored.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH
				|| Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			try {
				Method setLayerType = webView.getClass().getMethod("setLayerType", int.class, Paint.class);
				setLayerType.invoke(webView, 1, null);
			} catch (Throwable t) {
				// Do nothing
			}
		}

		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setVerticalScrollBarEnabled(false);
		// Link handling inside the caption is delegated to CustomWebViewAppLinkClient with the
		// hosting fragment.
		webView.setWebViewClient(new CustomWebViewAppLinkClient(fragment));
		int fontColor = ConfigurationManager.getInstance(_context).getColor(
				"default_contents_main_text_color", Color.WHITE);
		StringBuffer baseHtml = new StringBuffer();
		// A null description is formatted as the text "null".
		baseHtml.append(String.format("<div class=\"wrapbg\"><div class=\"main\"><article>%s</article></div>" + "</div>",
				description));
		description = _createHtmlSource(baseHtml.toString(), fontColor);
		description = Util.filterInformationHtml(description);
		webView.loadDataWithBaseURL("about:blank", description, "text/html", "UTF-8", null);
	}

	/**
	 * Replaces the template placeholders with the description and hex colours. Each colour drops
	 * its alpha: 0xFF336699 gives "#336699". The description goes in first, so a placeholder such
	 * as ${color} inside it is replaced as well.
	 */
	private String _createHtmlSource(String description, int fontColor) {
		String htmlBase = _getHtmlTemplate();
		String hexColor = String.format("#%02X%02X%02X", Color.red(fontColor), Color.green(fontColor),
				Color.blue(fontColor));

		ConfigurationManager configurationManager = ConfigurationManager.getInstance(_context);

		// Main and sub text colours fall back to fontColor, while both backgrounds fall back to
		// grey, not the white used in setUpWebView.
		int mainTextColor = configurationManager.getColor("default_contents_main_text_color", fontColor);
		String hexMainTextColor = String.format("#%02X%02X%02X", Color.red(mainTextColor), Color.green(mainTextColor),
				Color.blue(mainTextColor));

		int subTextColor = configurationManager.getColor("default_contents_sub_text_color", fontColor);
		String hexSubTextColor = String.format("#%02X%02X%02X", Color.red(subTextColor), Color.green(subTextColor),
				Color.blue(subTextColor));

		int allBackgroundColor = configurationManager.getColor("default_contents_text_background_color",
				Color.GRAY);
		String hexAllBackgroundColor = String.format("#%02X%02X%02X", Color.red(allBackgroundColor),
				Color.green(allBackgroundColor), Color.blue(allBackgroundColor));

		int baseBackgroundColor = configurationManager.getColor("default_contents_base_background_color",
				Color.GRAY);
		String hexBaseBackgroundColor = String.format("#%02X%02X%02X", Color.red(baseBackgroundColor),
				Color.green(baseBackgroundColor), Color.blue(baseBackgroundColor));

		htmlBase = htmlBase.replace("${description}", description);
		htmlBase = htmlBase.replace("${color}", hexColor);
		htmlBase = htmlBase.replace("${mainColor}", hexMainTextColor);
		htmlBase = htmlBase.replace("${subColor}", hexSubTextColor);
		htmlBase = htmlBase.replace("${bgColor}", hexAllBackgroundColor);
		htmlBase = htmlBase.replace("${baseBgColor}", hexBaseBackgroundColor);
		return htmlBase;
	}

	/**
	 * Reads the template from a raw resource looked up by name at runtime, ending every line with
	 * "\n". An IOException yields an empty template, so the web view loads an empty page.
	 */
	private String _getHtmlTemplate() {
		StringBuffer originalBuffer = new StringBuffer();
		InputStream inputStream = null;
		try {
			// A missing resource gives id 0, and openRawResource then throws
			// Resources.NotFoundException, which is not an IOException and is not caught here.
			int resourceId = _context.getResources().getIdentifier("web_view_photo_item_template", "raw",
					_context.getPackageName());
			inputStream = _context.getResources().openRawResource(resourceId);
			BufferedReader buf = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			String str;
			while ((str = buf.readLine()) != null) {
				originalBuffer.append(str);
				originalBuffer.append("\n");
			}
		} catch (IOException e) {
			return "";
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// Do nothing
				}
			}
		}

		String templateHtml = originalBuffer.toString();
		return templateHtml;
	}

	@Override
	public final Object getItem(int position) {
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		return cursor;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
		_rssData.registerDataSetObserver(_dataSetObserver);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
		_rssData.unregisterDataSetObserver(_dataSetObserver);
	}

	/**
	 * The clone reads this adapter's cursor object, so closing or changing it affects both
	 * adapters.
	 */
	public final RssAdapter getCloneAdapter(int layout, Drawable defaultThumbnail, SimpleDateFormat pubDateFormat,
			Fragment fragment) {

		// 本体のクラスのコンストラクタを使おう
		return new RssAdapter(_context, _feedUrls, getCursor(), layout, pubDateFormat, fragment);
	}

	protected RssData getRssData() {
		return _rssData;
	}

	/**
	 * Each newCursor returns a fresh query without installing it; changeCursor or swapCursor is
	 * left to the caller.
	 */
	public Cursor newCursor() {
		return getRssData().select();
	}

	public Cursor newCursor(int start, int count) {
		return getRssData().select(start, count);
	}

	public Cursor newCursor(String category) {
		return getRssData().selectWithCategory(category);
	}
	
	public Cursor newCursor(String category, int start, int count) {
		return getRssData().selectWithCategory(category, start, count);
	}

	/**
	 * Cancels any earlier task for the same guid without interrupting it, then starts a new one
	 * with the loading drawable and records it.
	 */
	protected void onMissingImage(ImageView imageView, String guid) {
		if (_imageDownloadTasks.containsKey(guid)) {
			ImageDownloadTask task = _imageDownloadTasks.get(guid);
			task.cancel(false);
			_imageDownloadTasks.remove(guid);
		}

		ImageDownloadTask imageDownloadTask = new ImageDownloadTask(_context, _feedUrls, guid, imageView,
				getDefaultLoadingDrawable());
		imageDownloadTask.execute(new Void[] { null });
		_imageDownloadTasks.put(guid, imageDownloadTask);
	}

	/**
	 * 特定のfieldに対してよしなに表示させたい場合に、その処理を記述する。 trueを返せば、標準のバインド処理は行われない。
	 * 
	 * @param view
	 * @param cursor
	 * @param columnIndex
	 * @return trueのとき、バインドした
	 */
	public boolean bindFieldView(View view, Cursor cursor, int columnIndex) {
		// The default binds nothing, so every branch of bindView falls through to its standard
		// binding.
		return false;
	}

	// 個別実装でhookする関数たち
	protected Drawable getDefaultLoadingDrawable() {
		// A null loading drawable means onPreExecute leaves the image view as it is until the
		// download finishes.
		return null;
	}

	protected Drawable getDefaultThumbnailDrawable() {
		return null;
	}

	/**
	 * The default allows the default thumbnail; it still shows only when
	 * getDefaultThumbnailDrawable returns a BitmapDrawable.
	 */
	protected boolean isShowDefaultThumbnail(Cursor cursor, int columnIndex) {
		return true;
	}

}
