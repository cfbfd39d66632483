/*
 * Binds the category rows returned by RssData's selectCategory into list item views, keeping one
 * ViewHolder per inflated row. For each row, bindView walks every column and sends each known
 * column name to its matching holder view. Each view is first offered to bindFieldView so a
 * subclass can take it over; otherwise the adapter fills in text, a formatted date or a thumbnail.
 * A thumbnail stored as a blob is decoded and its bitmap kept in the holder, so the next bind of
 * that recycled row can release it. When a row has only a thumbnail or image URL, an
 * ImageDownloadTask is started, keyed by GUID. Registering any outside observer also registers an
 * internal observer with RssData, so data changes requery the cursor and refresh the list.
 */
package com.ixvabex.android.lib.rss;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;

import jp.co.mk_group.mkportal.R;

/**
 * RSSカテゴリーアダプター
 */
public class RssCategoryAdapter extends CursorAdapter
{
    /**
     * Caches the views that newView finds, so bindView does not search the layout again; any field
     * is null when the layout lacks that id. bitmapLatestThumbnail keeps the bitmap decoded in
     * bindView, so the next bind of the same recycled row can recycle it.
     */
    public static class ViewHolder {
        /** カテゴリー名 */
        public View viewName;
        /** 記事数 */
        public View viewCount;
        /** 最新記事: タイトル */
        public View viewLatestTitle;
        /** 最新記事: 公開日時 */
        public View viewLatestPubDate;
        /** 未読アイコン */
        public View viewNew;
        /** 最新記事: サムネイル */
        public View viewLatestThumbnail;
        /** 最新記事: 自由入力ラベル */
        public View viewCustomLabel;
        /** 最新記事: 自由入力イメージ */
        public View viewCustomImage;
        /** 最新記事サムネイル (開放用) */
        public Bitmap bitmapLatestThumbnail;
        /**
         * Casts without a check: it throws ClassCastException if the custom label is not a
         * TextView, and returns null when the layout has no custom label.
         */
        public TextView getViewCustomLabel() {
            return ((TextView)viewCustomLabel);
        }
    }

    /**
     * 画像ダウンロードタスク
     */
    private static class ImageDownloadTask extends AsyncTask<Void, Void, byte[]>
    {
        /** コンテキスト */
        private Context mContext;
        /** フィードURL */
        private String[] mFeedUrls;
        /** GUID */
        private String mGuid;
        /** 画像要求ビュー */
        private ImageView mImageView;
        /**
         * Shown in the ImageView while the download runs; when it is null, the view keeps whatever
         * bindView left in it.
         */
        private Drawable mLoadingDrawable;

        ImageDownloadTask(Context context, String[] feedUrls, String guid, ImageView imageView,
                Drawable loadingDrawable) {
            mContext = context;
            mFeedUrls = feedUrls;
            mGuid = guid;
            mImageView = imageView;
            mLoadingDrawable = loadingDrawable;
        }

        @Override
        protected void onPreExecute()
        {
            if (mLoadingDrawable != null) {
                mImageView.setImageDrawable(mLoadingDrawable);
            }
        }

        @Override
        protected byte[] doInBackground(Void... params)
        {
            // Runs off the UI thread; a null result counts as a failed download and leaves the
            // view as it was.
            return (RssDownloadTask.downloadImage(mContext, mFeedUrls, mGuid));
        }

        @Override
        protected void onPostExecute(byte[] data)
        {
            // The GUID tag check matters because list rows are recycled: if this ImageView was
            // rebound to another article while the download ran, its tag no longer matches and the
            // downloaded bytes are dropped.
            if (data != null) {
                // 画像ダウンロードに成功
                if (mImageView.getTag().toString().equals(mGuid)) {
                    // ダウンロードに成功したイメージを表示
                    mImageView.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
                }
            }
        }
    }

    /**
     * コンテキスト
     */
    private final Context _context;

    /**
     * レイアウトID
     */
    private final int _layout;

    /**
     * 公開日時フォーマット
     */
    private final SimpleDateFormat _pubDateFormat;

    /**
     * フィードURL
     */
    private final String[] _feedUrls;

    /**
     * RSSデータクラス
     */
    private final RssData _rssData;

    /**
     * ダウンロードタスク (Guidがキー)
     */
    private final HashMap<String, ImageDownloadTask> _imageDownloadTasks = new HashMap<String, ImageDownloadTask>();

    /**
     * データセット監視クラス
     */
    private final DataSetObserver _dataSetObserver = new DataSetObserver()
    {
        // The cursor is requeried before notifying so the list reads fresh rows; a
        // ConcurrentModificationException raised while notifying is ignored, and that refresh is
        // skipped.
        @Override
        public void onChanged()
        {
            // カーソルを再要求
            getCursor().requery();
            try {
                notifyDataSetChanged();
            }
            catch (ConcurrentModificationException e) {
            }
        }
    };

    /**
     * コンストラクター
     *
     * @param context
     *      コンテキスト
     * @param layout
     *      レイアウトID
     * @param feedUrls
     *      フィードURLのリスト
     * @param pubDateFormat
     *      公開日時フォーマット
     */
    public RssCategoryAdapter(
            Context context, int layout, String[] feedUrls, SimpleDateFormat pubDateFormat)
    {
        // The superclass needs the cursor before any field can be set, so RssData is looked up
        // here and again for _rssData. Flags of 0 turn off the adapter's own auto-requery, so
        // refreshing relies on _dataSetObserver.
        super(context, RssData.getInstance(context, feedUrls).selectCategory(), 0);

        _context = context;
        _layout = layout;
        _pubDateFormat = pubDateFormat;
        _feedUrls = feedUrls;
        _rssData = RssData.getInstance(context, feedUrls);
    }

    /**
     * 指定カーソル位置の項目オブジェクトを取得します。
     * カーソルを指定位置へ移動し、カーソルをそのまま返します。
     */
    @Override
    public final Object getItem(int position)
    {
        // Returns the adapter's shared cursor itself, not a copy of the row, so a later getItem or
        // bind moves it; read the values before making another call.
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        return (cursor);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        // Every outside registration also registers the same single _dataSetObserver with RssData;
        // whether repeated registrations pile up depends on RssData.
        super.registerDataSetObserver(observer);
        // RSSデータクラスにも登録します。
        _rssData.registerDataSetObserver(_dataSetObserver);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        super.unregisterDataSetObserver(observer);
        _rssData.unregisterDataSetObserver(_dataSetObserver);
    }

    /**
     * 指定位置のRSSカテゴリ名を取得します。
     *
     * @param position
     *      ポジション
     * @return
     *      カテゴリ名
     */
    public String getCategoryName(int position)
    {
        // Only the upper bound is checked: with 3 categories, position 3 throws
        // InvalidParameterException, while a negative position goes straight to the cursor.
        if (position >= getCount()) {
            throw new InvalidParameterException();
        }
        Cursor cursor = (Cursor)getItem(position);
        return (cursor.getString(
                cursor.getColumnIndex(RssData.CategoryField.name.name())
        ));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // XMLで定義したレイアウトからViewを取り出す
        LayoutInflater layout =
            (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because the list view attaches the row itself.
        View view = layout.inflate(_layout, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.viewName = view.findViewById(R.id.rss_category_name);
        holder.viewCount = view.findViewById(R.id.rss_category_count);
        holder.viewLatestTitle = view.findViewById(R.id.rss_category_latest_title);
        holder.viewLatestPubDate = view.findViewById(R.id.rss_category_latest_pubDate);
        holder.viewNew = view.findViewById(R.id.rss_category_new);
        holder.viewLatestThumbnail = view.findViewById(R.id.rss_category_latest_thumbnail);
        holder.viewCustomImage = view.findViewById(R.id.custom_list_image);
        holder.viewCustomLabel = view.findViewById(R.id.custom_list_label);
        // The holder is stored as the row's tag so bindView can get it back without findViewById.
        view.setTag(holder);

        return (view);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        ViewHolder holder = (ViewHolder)view.getTag();

        // ビューを動的に構築
        for (int idx = 0; idx < cursor.getColumnCount(); idx++) {
            // Columns are handled in cursor order, and each column goes to at most one branch; a
            // branch whose view is null is skipped, so that column is not shown.
            String columnName = cursor.getColumnName(idx);
            if (holder.viewName != null && (columnName.equals(
                // カテゴリ名列
                RssData.CategoryField.name.name()
            ))) {
                // 派生クラスに設定任意のビューがない場合
                if (!bindFieldView(holder.viewName, cursor, idx)) {
                    if (holder.viewName instanceof TextView) {
                        ((TextView)holder.viewName).setText(cursor.getString(idx));
                    }
                }
                // The custom image and label are offered the category name column; unless a
                // subclass binds them, they are hidden, because the base bindFieldView returns
                // false.
                if (holder.viewCustomImage != null
                        && !bindFieldView(holder.viewCustomImage, cursor, idx)) {
                    holder.viewCustomImage.setVisibility(View.GONE);
                }
                if (holder.viewCustomLabel != null
                        && !bindFieldView(holder.viewCustomLabel, cursor, idx)) {
                    holder.viewCustomLabel.setVisibility(View.GONE);
                }
            }
            else if (holder.viewLatestTitle != null && columnName.equals(
                // 記事タイトル列
                RssData.Field.title.name()
            )) {
                // 派生クラスに設定任意のビューがない場合
                if (!bindFieldView(holder.viewLatestTitle, cursor, idx)) {
                    if (holder.viewLatestTitle instanceof TextView) {
                        ((TextView)holder.viewLatestTitle).setText(cursor.getString(idx));
                    }
                }
            }
            else if (holder.viewLatestPubDate != null && columnName.equals(
                // 公開日時列
                RssData.Field.pubDate.name()
            )) {
                // 派生クラスに設定任意のビューがない場合
                if (!bindFieldView(holder.viewLatestPubDate, cursor, idx)) {
                    // pubDate holds epoch milliseconds; a value of 0 formats as the start of 1970
                    // in the formatter's time zone. Without a format, the date view is left
                    // untouched.
                    if (_pubDateFormat != null &&
                            holder.viewLatestPubDate instanceof TextView) {
                        // 公開日設定
                        Date pubDate = new Date(cursor.getLong(idx));
                        ((TextView)holder.viewLatestPubDate).setText(
                                _pubDateFormat.format(pubDate));
                    }
                }
                // The unread marker is offered the pubDate column only through bindFieldView; the
                // base class has no default for it, so its state is set only by a subclass.
                bindFieldView(holder.viewNew, cursor, idx);
            }
            else if (holder.viewCount != null && columnName.equals(
                // 記事数列
                RssData.CategoryField.item_count.name()
            )) {
                // 派生クラスに設定任意のビューがない場合
                if (!bindFieldView(holder.viewCount, cursor, idx)) {
                    if (holder.viewCount instanceof TextView) {
                        ((TextView)holder.viewCount).setText(cursor.getString(idx));
                    }
                }
            }
            else if (holder.viewLatestThumbnail != null && columnName.equals(
                // サムネイル列
                RssData.Field.thumbnail.name())
            ) {
                // 派生クラスに設定任意のビューがない場合
                if (!bindFieldView(holder.viewLatestThumbnail, cursor, idx)) {
                    if (holder.viewLatestThumbnail instanceof ImageView) {
                        // GUIDを取得
                        String guid = cursor.getString(cursor.getColumnIndex(
                                RssData.Field.guid.name()));
                        // ビューにGUIDを格納
                        holder.viewLatestThumbnail.setTag(guid);
                        // Visibility is restored here because an earlier bind of this recycled row
                        // may have set it to GONE when no image existed.
                        holder.viewLatestThumbnail.setVisibility(View.VISIBLE);

                        // 前回のビットマップが残っている場合解放
                        if (holder.bitmapLatestThumbnail != null) {
                            ((ImageView)holder.viewLatestThumbnail).setImageBitmap(null);
                            // The image is cleared before recycling so the view never draws a
                            // recycled bitmap.
                            holder.bitmapLatestThumbnail.recycle();
                            holder.bitmapLatestThumbnail = null;
                        }

                        // サムネイルデータを設定
                        if (!cursor.isNull(idx)) {
                            // サムネイルデータが正常に取得できている場合
                            byte[] data = cursor.getBlob(idx);
                            // decodeByteArray returns null for data it cannot decode, which leaves
                            // the view empty.
                            if (data != null) {
                                // データからビットマップ作成
                                holder.bitmapLatestThumbnail = BitmapFactory.decodeByteArray(
                                        data, 0, data.length);
                                // ビューに設定
                                ((ImageView)holder.viewLatestThumbnail).setImageBitmap(
                                        holder.bitmapLatestThumbnail);
                            } else {
                                ((ImageView)holder.viewLatestThumbnail).setImageBitmap(null);
                            }
                        } else {
                            // ダウンロードの処理
                            // サムネイルURLを格納している列のインデックスを取得
                            String thumUrl = cursor.getString(cursor.getColumnIndex(
                                RssData.Field.thumbnail_url.name()
                            ));
                            // Falls back to image_url when thumbnail_url is null or empty.
                            if (TextUtils.isEmpty(thumUrl)) {
                                thumUrl = cursor.getString(cursor.getColumnIndex(
                                    RssData.Field.image_url.name()
                                ));
                            }
                            // A URL only decides whether to download; the download itself is
                            // looked up by feed URLs and GUID, and the GUID tag set above lets the
                            // task check the row is still the same.
                            if (!TextUtils.isEmpty(thumUrl)) {
                                // サムネイルURLが存在する場合、ダウンロードを行う
                                onMissingImage((ImageView)holder.viewLatestThumbnail, guid);
                            } else {
                                // サムネイルURLも存在しない場合、デフォルト画像を表示、なければ非表示
                                Drawable defaultDrawable = getDefaultThumbnailDrawable();
                                // Only a BitmapDrawable default is used; any other drawable type
                                // hides the view, the same as null.
                                if (defaultDrawable != null &&
                                        defaultDrawable instanceof BitmapDrawable) {
                                    ((ImageView)holder.viewLatestThumbnail).setImageDrawable(
                                            defaultDrawable);
                                } else {
                                    ((ImageView)holder.viewLatestThumbnail).setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 指定RSSカテゴリーIDに対するビューを拡張します。
     *
     * @param view
     *      ビュー
     * @param cursor
     *      カーソル
     * @param columnIndex
     *      対象のカラム位置
     * @return
     *      ビューを処理した場合true、しなかった場合false
     *      falseの場合、デフォルトの処理を同クラスが行います。
     */
    public boolean bindFieldView(View view, Cursor cursor, int columnIndex)
    {
        // Returning false makes bindView use its built-in binding for every column; override this
        // and return true to take over a view.
        return (false);
    }

    /**
     * サムネイル画像がない場合に来る通知
     */
    protected void onMissingImage(ImageView view, String guid)
    {
        // Entries are only ever added to the map, so a GUID that once had a task never gets a
        // second one in this adapter's life, even after that task finishes or fails.
        if (!_imageDownloadTasks.containsKey(guid)) {
            // ダウンロードを開始
            ImageDownloadTask task = new ImageDownloadTask(_context,
                    _feedUrls, guid, view, getDefaultLoadingDrawable());
            // execute runs onPreExecute at once on this thread, then downloads on the AsyncTask
            // executor.
            task.execute((Void) null);
            _imageDownloadTasks.put(guid, task);
        }
    }

    /**
     * 画像ダウンロード時に表示するドローワブルを取得します。
     *
     * @return
     *      ドローワブル。nullの場合、処理しないことを表します。
     */
    protected Drawable getDefaultLoadingDrawable()
    {
        // Null by default, so no loading image is shown unless a subclass overrides this.
        return (null);
    }

    /**
     * サムネイル画像もサムネイルURLも存在しない場合に設定する
     * ドローワブルを独自設定する場合はオーバーライドします。
     *
     * @return
     *      ドローワブル。nullの場合、
     *      イメージビューを表示しません。
     */
    protected Drawable getDefaultThumbnailDrawable()
    {
        // Null by default, so rows with no thumbnail and no URL hide their thumbnail view.
        return (null);
    }
}
