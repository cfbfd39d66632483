/*
 * Lists the package images of one product. The constructor takes its cursor from
 * selectGoods2ImageList(prodCD). newView inflates the row, applies the configured colors and
 * stores a ProductViewHolder as the view tag. bindView then dispatches on each column name. An
 * image stored as a blob is decoded directly. A missing image with a URL starts an
 * ImageDownloadTask through onMissingImage, which writes the fetched bytes back through
 * Goods2Data. Downloads are tracked per row _id, so a new request for the same row cancels the
 * earlier one. Registering an outside observer also subscribes _dataSetObserver on Goods2Data,
 * which requeries the cursor and redraws the list.
 */
package com.ixvabex.android.reagepro.music.contents.goods.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.data.goods.Goods2Data;
import com.ixvabex.android.reagepro.music.data.goods.avex.AvexGoods2Data;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.co.mk_group.mkportal.R;

/**
 * グッズ(アイテム)のアイテム詳細画面に使用するアダプタ。パッケージタイプ、パッケージ画像が表示されるのに使われる。
 */
public class CustomGoods2ItemDetailAdapter extends CursorAdapter {
	/**
	 * Pattern is year, month and day joined by dots, in the Japanese locale; only
	 * formatReleaseDate uses it.
	 */
	private static final SimpleDateFormat FORMAT_RELEASE_DATE = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);

	//アイテム用色
	private int _baseBGColor;
	private int _textBGColor;
	private int _textMainColor;
	private int _textTitleColor;
	private int _textSubColor;

    private int _layout;
    private Context _context;
    private Fragment _fragment;
    private DataSourceManager.DataSourceInfo _dataSource;
    /**
     * Keyed by the cursor row _id; an entry is replaced only when the same row asks for a new
     * download in onMissingImage.
     */
    private final HashMap<Long, ImageDownloadTask> _imageDownloadTasks = new HashMap<Long, ImageDownloadTask>();
    private Goods2Data _goods2Data;
    private String _groupCD;
    
	public CustomGoods2ItemDetailAdapter(Fragment fragment, int layout, DataSourceManager.DataSourceInfo dataSource, String groupCD, String prodCD) {
		super(fragment.getActivity(),
			  AvexGoods2Data.getInstance(fragment.getActivity()).selectGoods2ImageList(prodCD),
			  0);
        // The application context is kept rather than the activity; code that needs the activity
        // goes through _fragment.
        _context = fragment.getActivity().getApplicationContext();
        _fragment = fragment;
        _dataSource = dataSource;
		_layout = layout;
		_groupCD = groupCD;
        _goods2Data = AvexGoods2Data.getInstance(_fragment.getActivity());
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		cursor.getPosition();
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = vi.inflate(_layout, parent, false);

        // Colors are read again on every newView call and overwrite the fields, so every row gets
        // the same configured values.
        ConfigurationManager config = ConfigurationManager.getInstance(_fragment.getActivity());

        // グッズ(アイテム)の画面用色を取得
        _textMainColor = config.getColor("default_contents_main_text_color", Color.BLACK);   // 文字色
        _textTitleColor = config.getColor("default_contents_title_text_color", Color.BLACK); // タイトル文字色
        _textSubColor = config.getColor("default_contents_sub_text_color", Color.BLACK);     // サブ情報文字色
        _baseBGColor = config.getColor("default_contents_base_background_color", Color.WHITE);   // 背景色
        _textBGColor = config.getColor("default_contents_text_background_color", Color.WHITE);   // テキストコンテンツ背景色

        // 角丸図形にキーカラーを設定
        _fragment.getActivity().getResources().getDrawable(R.drawable.shape_rounded_square)
            .setColorFilter(config.getColor("default_title_key_color", Color.CYAN), PorterDuff.Mode.SRC_ATOP);

        // Keeping the holder as the view tag lets bindView reach the child views on recycled rows
        // without looking them up again.
        ProductViewHolder holder = setUpView(view);

        // グッズ(アイテム)の画面色を設定
        holder.productContainerMain.setBackgroundColor(_textBGColor);   // 要素背景色
        holder.productPackageInfo.setTextColor(_textMainColor);         // パッケージ画像文言色
        view.setTag(holder);
        return view;
	}

    /**
     * Only the container, image and package info views are looked up; packagePrdType, productPrice
     * and buyButton stay null, so the null checks in bindView skip their branches.
     */
    private ProductViewHolder setUpView(View view) {
        ProductViewHolder holder = new ProductViewHolder();

        // 一覧アイテム部
        holder.productContainerMain = (LinearLayout) view.findViewById(R.id.goods2_group_list_item);
        holder.packageImage = (ImageView) view.findViewById(R.id.goods2_item_image);
        holder.productPackageInfo = (TextView) view.findViewById(R.id.goods2_package_info);

        return holder;
    }

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ProductViewHolder holder = (ProductViewHolder) view.getTag();

		// Dispatch is by column name, so the order of columns in the cursor does not matter; the
		// image branch still reads _id and image_url directly by name.
		for (int i = 0; i < cursor.getColumnCount(); ++i) {
			String tagName = cursor.getColumnName(i);


			if (holder.packageImage != null && tagName.equals("image")) {
				long dbId = cursor.getLong(cursor.getColumnIndex("_id"));
				// The row id in the tag lets ImageDownloadTask.onPostExecute tell whether a
				// recycled view still shows the row it was started for.
				holder.packageImage.setTag(dbId);
				holder.packageImage.setVisibility(View.VISIBLE);
				// The previous row's bitmap is released before this row's image is chosen, because
				// the holder owns the bitmap it decoded.
				if (holder.bitmapImage != null) {
					holder.bitmapImage.recycle();
					holder.bitmapImage = null;
				}
				// There are three outcomes: blob present, decode it; column null with no URL,
				// placeholder and hide the view; column null with a URL, download it.
				if (cursor.isNull(i) == false) {
					byte[] byteImage = cursor.getBlob(i);
					if (byteImage != null) {
						holder.bitmapImage = BitmapFactory.decodeByteArray(byteImage, 0, byteImage.length);
						holder.packageImage.setImageBitmap(holder.bitmapImage);
					} else {
						holder.packageImage.setImageBitmap(null);
					}
				} else {
					String thumbnailUrl = cursor.getString(cursor.getColumnIndex("image_url"));
					if (TextUtils.isEmpty(thumbnailUrl)) {
						// URL無しならノーイメージ
						holder.bitmapImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.noimage_thumbnail);
						holder.packageImage.setImageBitmap(holder.bitmapImage);
						holder.packageImage.setVisibility(View.GONE);
					} else {
						// The loading drawable is shown until the download finishes; the
						// downloaded bitmap is not stored in the holder.
						onMissingImage(thumbnailUrl, holder.packageImage, dbId);
					}
				}
			}else if (holder.packagePrdType != null && tagName.equals("prd_name")) {
				holder.packagePrdType.setText(cursor.getString(i));



			}else if (holder.productPrice != null && tagName.equals("price")) {
				// A zero price hides the view, but the formatted text is still set below.
				if (cursor.getDouble(i) == 0) {
					//　priceが0の場合は非表示とする。
					holder.productPrice.setVisibility(View.GONE);
				}else {
					holder.productPrice.setVisibility(View.VISIBLE);
				}
				// This gives the Japanese currency format, e.g. 1500 shows as 1,500 with the yen
				// sign.
				NumberFormat format = NumberFormat.getCurrencyInstance(Locale.JAPAN);
				holder.productPrice.setText(format.format(cursor.getDouble(i)));



			}else if(tagName.equals("item_id")){
				// 購入ボタン用
				Holder itemHolder = new Holder();

				itemHolder.prodCD = cursor.getString(i); // 商品CD
				if(holder.buyButton != null){
					holder.buyButton.setTag(itemHolder);
				}



			}else if(holder.productPackageInfo != null && tagName.equals("image_comment")){
				holder.productPackageInfo.setText(cursor.getString(i));



			}
		}
	}



	protected String formatReleaseDate(Date date) {
        return FORMAT_RELEASE_DATE.format(date);
    }

	protected Drawable getDefaultLoadingDrawable() {
		return _fragment.getActivity().getResources().getDrawable(R.drawable.default_rss_loading);
	}

    /**
     * cancel(false) does not interrupt a running download; the task's isCancelled checks stop it
     * before it writes to the database or touches the view.
     */
    protected void onMissingImage(String url, ImageView imageView, long dbId) {
        if (_imageDownloadTasks.containsKey(dbId)) {
            _imageDownloadTasks.get(dbId).cancel(false);
            _imageDownloadTasks.remove(dbId);
        }
        ImageDownloadTask imageDownloadTask = new ImageDownloadTask(_goods2Data, dbId, imageView, getDefaultLoadingDrawable());
        _imageDownloadTasks.put(dbId, imageDownloadTask);
        imageDownloadTask.execute(url);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    	super.registerDataSetObserver(observer);
        // The internal observer is registered once for each outside observer that registers.
        _goods2Data.registerDataSetObserver(_dataSetObserver);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    	super.unregisterDataSetObserver(observer);
        _goods2Data.unregisterDataSetObserver(_dataSetObserver);
    }

    /**
     * After a download stores its bytes, the requeried cursor carries the blob, so the next bind
     * decodes it instead of downloading again.
     */
    private final DataSetObserver _dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // requery
            getCursor().requery();
            notifyDataSetChanged();
        }
    };


    /**
     * Holds one row's child views and the bitmap that row decoded, so bindView can recycle that
     * bitmap on the next bind.
     */
    private class ProductViewHolder {
        LinearLayout productContainerMain;
        ImageView dividerLine;
        ImageView packageImage;
        TextView packagePrdType;
    	TextView productPrice;
    	TextView productPackageInfo;
        Button buyButton;
        Bitmap bitmapImage;
    }

    /**
     * Set as the buy button's tag. Only prodCD is filled in this adapter.
     */
    public class Holder{
    	String prodCD;// 商品コード
		int discNum;  // ディスク番号
		int trackNum;  // Track番号
    }



/**
 * The task is static, so it holds no adapter reference; it keeps only the data source, the row id,
 * the target view and the loading drawable.
 */
static private class ImageDownloadTask extends AsyncTask<String, /* URL */
											Void, /* Progress */
											byte[] /* 画像情報 */> {

	private long dbId;
	private ImageView mImageView;
	private Drawable mLoadingDrawable;
	private Goods2Data mGoods2Data;

	ImageDownloadTask(Goods2Data goods2Data, long dbId, ImageView imageView, Drawable loadingDrawable) {
		super();
		mGoods2Data = goods2Data;
		this.dbId = dbId;
		mImageView = imageView;
		mLoadingDrawable = loadingDrawable;
	}

	@Override
	protected void onPreExecute() {
		if (isCancelled()) {
			return;
		}

		if (mLoadingDrawable != null) {
			// The loading drawable replaces any stale image from a recycled row while the fetch
			// runs.
			mImageView.setImageDrawable(mLoadingDrawable);
		}
	}

	@Override
	protected byte[] doInBackground(String... params) {
		if (isCancelled()) {
			return null;
		}
		byte[] byteImage = null;
		try {
			if (isCancelled()) {
				return null;
			}
			HttpClient http = new HttpClient();
			ContentValues cv = new ContentValues();
			// The row is identified by _id; updateGoods2ImageImage receives it together with the
			// downloaded bytes under "image".
			cv.put("_id", dbId);

			// An empty URL skips both the fetch and the database write, and the task returns null.
			if(!(TextUtils.isEmpty(params[0]))){
				byteImage = http.getBinary(params[0]);
				cv.put("image", byteImage);
				// This check runs after the fetch and before the write, so a cancelled task never
				// stores the bytes.
				if (isCancelled()) {
					return null;
				}
				mGoods2Data.updateGoods2ImageImage(cv);
			}

		} catch (Exception e) {
			return null;
		}
		return byteImage;
	}

	@Override
	protected void onPostExecute(byte[] result) {
		Bitmap bitmap;
		if (isCancelled()) {
			return;
		}
		if (result != null) {
			// bindView stores a Long tag, so its string form matches Long.toString(dbId); for
			// example, row 42 compares "42" with "42".
			if(mImageView.getTag().toString().equals(Long.toString(dbId))) {	// 取得した画像が違うときはセットしない
				bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
				mImageView.setImageBitmap(bitmap);
			}
		}
	}
}

}
