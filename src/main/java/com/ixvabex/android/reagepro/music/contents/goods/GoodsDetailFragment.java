/*
 * Shows one goods product in detail. onCreate reads the product row by id from the goods data,
 * along with colors and the buy-button drawable from the configuration, and stores them in fields
 * that onCreateView then binds to the layout. The thumbnail comes from the image bytes stored in
 * the row when present, and otherwise from an ImageDownloadTask that fetches the row's image URL.
 * The buy button either opens the product URL directly or, when the product has several store
 * links, offers a chooser dialog. Both buy paths record a buy event and a page view, and a right
 * swipe pops back to the previous screen.
 */
package com.ixvabex.android.reagepro.music.contents.goods;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.data.goods.GoodsData;
import com.ixvabex.android.reagepro.music.data.goods.avex.AvexGoodsData;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.co.mk_group.mkportal.R;

/**
 * 商品情報の詳細を表示する画面
 */
public class GoodsDetailFragment extends CustomizableFragment {

	/**
	 * Shared by every instance; formats release dates as a four-digit year, two-digit month and
	 * two-digit day separated by dots, in the device's default time zone.
	 */
	private static SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);
	
	/**
	 * The color fields below are resolved once in onCreate and only applied later, in
	 * onCreateView.
	 */
	private int _backgroundColor;
	private long _productId;
	private String _name;
	/**
	 * Stays null unless a non-empty custom label was passed, and a null or empty value is what
	 * hides the label view.
	 */
	private String _customLabel = null;
	/**
	 * Held as milliseconds since the epoch and turned into a Date only when displayed.
	 */
	private long _releaseDate;
	private String _code;
	/** 商品情報リンク */
	private String _url;
	private GoodsData _goodsData;
	private int _price;
	private String _imageUrl;
	/**
	 * Image bytes stored with the product row; when null, the thumbnail is downloaded from
	 * _imageUrl instead.
	 */
	private byte[] _image;
	private int _nameTextColor;
	private int _priceTextColor;
	private int _releaseDateTextColor;
	private int _codeTextColor;
	private int _imageBgColor;
	/**
	 * Drawable with a pressed state, built from the configuration bundle passed to newInstance.
	 */
	private StateListDrawable _buyButton;
	
	// Views
	private ImageView mThumbnailView;
	
	/**
	 * Created only when the row has no stored image, and cancelled in onDestroy.
	 */
	private ImageDownloadTask mImageDownloadTask;
	
	/**
	 * Packs every value into the arguments Bundle so it survives fragment re-creation. An empty
	 * name means the stored product name is used, and an empty customLabel hides the label.
	 */
	public static GoodsDetailFragment newInstance(Bundle configuration, long productId, String name, String customLabel) {
		GoodsDetailFragment fragment = new GoodsDetailFragment();
		Bundle args = new Bundle();
		args.putLong("productId", productId);
		args.putString("nameOverride", name);
		args.putString("customLabel", customLabel);
		args.putBundle("configuration", configuration);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		_goodsData = AvexGoodsData.getInstance(getActivity());
		_productId = args.getLong("productId");
		String name = args.getString("nameOverride");
		String customLabel = args.getString("customLabel");
		if (!TextUtils.isEmpty(customLabel)) {
			_customLabel = customLabel;
		}

		Bundle configuration = args.getBundle("configuration");

		ConfigurationManager c = ConfigurationManager.getInstance(getActivity());
		// Fallback chain: the text background color falls back to the overlay color, which in turn
		// falls back to black.
		int blackColor = c.getColor("default_contents_background_overlay_color", Color.BLACK);

		_backgroundColor = c.getColor("default_contents_text_background_color", blackColor);
		_imageBgColor = c.getColor("default_contents_text_background_color", blackColor);

		// The name and the label share the sub text color, while price, date and code share the
		// main text color; all of them fall back to text_color and then to black.
		int textColor = c.getColor("text_color", Color.BLACK);

		_nameTextColor = c.getColor("default_contents_sub_text_color", textColor);
		_priceTextColor = c.getColor("default_contents_main_text_color", textColor);
		_releaseDateTextColor = c.getColor("default_contents_main_text_color", textColor);
		_codeTextColor = c.getColor("default_contents_main_text_color", textColor);
		
		_buyButton = c.getStateListDrawable(configuration, "contents_goods_buy_button", new int[]{android.R.attr.state_pressed});
		
		Cursor cursor;
		// If the query returns no row, every product field keeps its default: null strings, a zero
		// price and a zero release date.
		cursor = _goodsData.selectProducts(_productId, "all");
		if (cursor.moveToFirst()) {
			if (TextUtils.isEmpty(name)) {
				_name = cursor.getString(cursor.getColumnIndex(GoodsData.ProductField.name.getName()));
			} else {
				_name = name;
			}

			_releaseDate = cursor.getLong(cursor.getColumnIndex(GoodsData.ProductField.release_date.getName()));
			_code = cursor.getString(cursor.getColumnIndex(GoodsData.ProductField.code.getName()));
			_url = cursor.getString(cursor.getColumnIndex(GoodsData.ProductField.url.getName()));
			_price = cursor.getInt(cursor.getColumnIndex(GoodsData.ProductField.price.getName()));
			_imageUrl = cursor.getString(cursor.getColumnIndex(GoodsData.ProductField.image_url.getName()));

			_image = cursor.getBlob(cursor.getColumnIndex(GoodsData.ProductField.image.getName()));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contents_goods_detail, container, false);
		
		LinearLayout layoutWrapper = (LinearLayout)view.findViewById(R.id.goods_detail_background);
		TextView nameView = (TextView)view.findViewById(R.id.goods_detail_name);
		TextView labelView = (TextView)view.findViewById(R.id.custom_label);
		TextView priceView = (TextView)view.findViewById(R.id.goods_detail_price);
		TextView releaseDateView = (TextView)view.findViewById(R.id.goods_detail_releaseDate);
		TextView codeView = (TextView)view.findViewById(R.id.goods_detail_code);

		ImageButton buyButton = (ImageButton)view.findViewById(R.id.goods_detail_buy_button);
		
		mThumbnailView = (ImageView)view.findViewById(R.id.goods_detail_thumbnail);
		
		layoutWrapper.setBackgroundColor(_backgroundColor);

		nameView.setTextColor(_nameTextColor);
		labelView.setTextColor(_nameTextColor);
		priceView.setTextColor(_priceTextColor);
		releaseDateView.setTextColor(_releaseDateTextColor);
		codeView.setTextColor(_codeTextColor);
		
		buyButton.setImageDrawable(_buyButton);
		
		mThumbnailView.setBackgroundColor(_imageBgColor);

		nameView.setText(_name);

		if (!TextUtils.isEmpty(_customLabel)) {
			labelView.setVisibility(View.VISIBLE);
			labelView.setText(_customLabel);
		} else {
			labelView.setVisibility(View.GONE);
		}
		
		// Uses comma grouping with a minimum width of three, so a price of 12345 shows as ¥12,345
		// and a price of 5 shows as ¥, two spaces, then 5.
		priceView.setText("\u00a5" + String.format("%1$,3d", _price));
		// Appends the Japanese word for "release" after the formatted date.
		releaseDateView.setText(_dateFormat.format(new Date(_releaseDate)) + "発売");
		codeView.setText(_code);
		
		// Downloaded bytes are not written back to _image, so a view re-created without a stored
		// image downloads the thumbnail again.
		if (_image != null) {
			setImageBitmap(_image);
		} else {
			mImageDownloadTask = new ImageDownloadTask();
			mImageDownloadTask.execute((Void)null);
		}
		
		layoutWrapper.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)getActivity()).getApplicationContext(), true) {
			@Override
			public void onSwipeRight() {
				((BaseActivity)getActivity()).performSwipeRightPopBack();
			}
			
			@Override
			public void onSwipeLeft() {
				// デフォルトの動きを無効化するための空のメソッド
			}
		});
		
		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Zero or one store link falls through to the product's own _url; only two or more
				// links bring up the chooser.
				Cursor linkCursor = AvexGoodsData.getInstance(getActivity()).selectStoreLinkByProduct(_productId);
				try {
					if (linkCursor.getCount() > 1) {
						showBuyDialog(linkCursor);
					} else {
						Util.handleUrlOpen(getActivity(), _url, ((BaseActivity)getActivity()).getTitleText());
						Tracker.getSession().trackGoodsEvent(Tracker.GoodsEvent.Buy, _name);
						Tracker.getSession().trackPageView(_url, "Goods_Android");
					}
				} finally {
					// The cursor can be closed right here because showBuyDialog copies every row
					// into its own map and list before it returns.
					linkCursor.close();
				}
			}
		});
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mImageDownloadTask != null) {
			// Passing false lets a running download finish, but AsyncTask then skips
			// onPostExecute, so no bitmap is set after destruction.
			mImageDownloadTask.cancel(false);
			mImageDownloadTask = null;
		}
	}
	
	@Override
	public boolean isFireActionOnSameAction() {
		return true;
	}

	/**
	 * decodeByteArray returns null for bytes it cannot decode, which leaves the thumbnail showing
	 * no image.
	 */
	private void setImageBitmap(byte[] bytes) {
		Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		mThumbnailView.setImageBitmap(bmp);
	}
	
	/**
	 * Reads every row up front so the caller can close the cursor. The list fixes the dialog order
	 * and the map gives each name its URL. Two stores with the same name both appear in the list,
	 * but both open the URL of the later row.
	 */
	private void showBuyDialog(Cursor linkCursor) {
		final HashMap<String, String> urls = new HashMap<String, String>();
		final ArrayList<String> sites = new ArrayList<String>();
		
		for (int i = 0; i < linkCursor.getCount(); i++) {
			linkCursor.moveToPosition(i);
			String siteName = linkCursor.getString(linkCursor.getColumnIndex(GoodsData.StoreField.name.name()));
			String siteUrl = linkCursor.getString(linkCursor.getColumnIndex(GoodsData.StoreLinkField.url.name()));

			urls.put(siteName, siteUrl);
			sites.add(siteName);
		}

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		
		dialogBuilder.setTitle("購入先を選択");
		dialogBuilder.setItems(sites.toArray(new String[0]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped item's index in sites, matching the array passed to
				// setItems.
				String url = urls.get(sites.get(which));
				Util.handleUrlOpen(getActivity(), url, sites.get(which));
				Tracker.getSession().trackGoodsEvent(Tracker.GoodsEvent.Buy, _name);
				Tracker.getSession().trackPageView(url, "Goods_Android");
				dialog.dismiss();
			}
		});
		
		dialogBuilder.show();
	}
	
	/**
	 * Shows the loading drawable, fetches the _imageUrl bytes off the UI thread, and sets the
	 * thumbnail only if non-empty bytes arrive while the fragment is still attached.
	 */
	private class ImageDownloadTask extends AsyncTask<Void, Void, byte[]> {
		
		@Override
		protected void onPreExecute() {
			if (isCancelled())
				return;
			
			mThumbnailView.setImageResource(R.drawable.default_rss_loading);
		}
		
		@Override
		protected byte[] doInBackground(Void... params) {
			if (isCancelled())
				return null;
			
			// An empty URL and a network error both yield null, which leaves the loading drawable
			// in place.
			if (!TextUtils.isEmpty(_imageUrl)) {
				HttpClient client = new HttpClient();
				try {
					return client.getBinary(_imageUrl);
				} catch (HttpNetworkException e) {
					return null;
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(byte[] result) {
			if (isCancelled())
				return;
			
			if (!isDetached() && result != null && result.length > 0) {
				setImageBitmap(result);
			}
		}
	}
}
