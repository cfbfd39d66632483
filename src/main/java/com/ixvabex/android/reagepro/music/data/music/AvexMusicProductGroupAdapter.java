/*
 * Shows product groups from a database cursor as list rows, each holding a regular layout and a
 * new-release layout that get the same data. bindView goes through the cursor's columns by name
 * and fills both layouts. Each column picks the row's layout, its image, release date, "new" mark,
 * type text or custom-list styling. An image stored as a blob is decoded at once; if none is
 * stored but a URL is, an ImageDownloadTask downloads it, saves it back through AvexMusicData and
 * shows it only if the row still shows that group. Album changes reported by AvexMusicData requery
 * the cursor and refresh the list.
 */
package com.ixvabex.android.reagepro.music.data.music;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.ConfigurationManager.CustomListStyle;
import com.ixvabex.android.reagepro.music.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.mk_group.mkportal.R;

/**
 * AvexMusicProductGroupAdapter - Avexの商品グループのCursorAdapter
 */
public class AvexMusicProductGroupAdapter extends CursorAdapter {

    /**
     * Application context taken from the fragment's activity in setupProductGroupAdapter; used to
     * reach the ConfigurationManager and AvexMusicData instances and resources during binding.
     */
    private Context mContext;
    /**
     * Only the value 255 lets bindView show the new-release layout; the group-name constructor
     * always passes 0.
     */
    private int _listType = 0;
    /**
     * Colors read from ConfigurationManager; newView overwrites them on every inflation, and
     * bindView reads textBgColor to reset row backgrounds.
     */
    private ConfigData _configData = new ConfigData();

    /**
     * Cache from a full group name to the custom-list style found for it; searchCustomListRow
     * stores only matches, so a name with no match is searched again on every bind.
     */
    private Map<String, CustomListStyle> mCustomListRows = new HashMap<String, CustomListStyle>();

    //=========================================================================
    // 内部クラス: Viewホルダ
    //=========================================================================
    private class ViewHolder {
        ImageView viewImage;
        ImageView newViewImage;
        TextView viewType;
        TextView newViewType;
        TextView viewAlbumGroup;
        TextView newViewAlbumGroup;
        TextView viewReleaseDate;
        TextView newViewReleaseDate;
        View viewItemNewRelease;
        View viewItemRegular;
        TextView viewNewMark;
        TextView newViewNewMark;
        ImageView dividerLine;
        ImageView newDividerLine;
        /**
         * Bitmap decoded from the cursor blob for this row, recycled before the next decode;
         * bitmaps delivered by ImageDownloadTask are not kept here.
         */
        Bitmap bitmapImage;
        ImageView customListImage;
        TextView customListLable;
        ImageView newCustomListImage;
        TextView newCustomListLable;
        View customListContainer;
        View customListContainerNew;
    }

    private class ConfigData {
        int mainTextColor;
        int subTextColor;
        int subKeyColor;
        int baseBgColor;
        int textBgColor;
	}

    //=========================================================================
    // 内部クラス: 画像ダウンロードタスク
    //=========================================================================
    private static class ImageDownloadTask extends AsyncTask<Void, Void, byte[]> {
        /**
         * Used on the background thread to fetch the image URL, download the image and store the
         * bytes under mGroupCD.
         */
        private AvexMusicData mMusicData;
        /**
         * Group code the image belongs to; onPostExecute compares it with mImageView's tag before
         * showing the result.
         */
        private String mGroupCD;
        private ImageView mImageView;
        private ImageView mNewImageView;
        private Drawable mLoadingDrawable;

        /**
         * Holds both image views of one row so that the downloaded bitmap goes to the regular and
         * the new-release layout together.
         */
        ImageDownloadTask(AvexMusicData musicData, String proudctClsCode,
                ImageView imageView, ImageView newImageView, Drawable loadingDrawable) {
            mMusicData = musicData;
            mGroupCD = proudctClsCode;
            mImageView = imageView;
            mNewImageView = newImageView;
            mLoadingDrawable = loadingDrawable;
        }

        /**
         * Shows the loading drawable in both views while the download runs; with a null drawable
         * the views keep whatever bindView set.
         */
        @Override
        protected void onPreExecute() {
            if (isCancelled()) {
                return;
            }
            if (mLoadingDrawable != null) {
                mImageView.setImageDrawable(mLoadingDrawable);
                mNewImageView.setImageDrawable(mLoadingDrawable);
            }
        }

        /**
         * Checks cancellation before and after the network call, so a task cancelled by
         * onMissingImage does not write to the database. An empty URL returns null without a
         * request, and HttpNetworkException is swallowed and also gives null.
         */
        @Override
        protected byte[] doInBackground(Void... params) {
            if (isCancelled()) {
                return null;
            }
            byte[] data = null;

            try {
                if (isCancelled()) {
                    return null;
                }
                HttpClient client = new HttpClient();
                String url = mMusicData.getDiscographyGroupImageUrl(mGroupCD);
                if (!TextUtils.isEmpty(url)) {
                    data = client.getBinary(url);
                    if (isCancelled()) {
                        return null;
                    }
                    // DBに保存
                    mMusicData.setDiscographyGroupImage(mGroupCD, data);
                }
            } catch (HttpNetworkException e) {
                // 通信例外は無視
                return null;
            }

            return data;
        }

        /**
         * The tag check is made on mImageView only; bindView sets that tag to the group code on
         * every bind, so a recycled view now showing another group fails the check.
         */
        @Override
        protected void onPostExecute(byte[] data) {
            if (isCancelled()) {
                return;
            }

            // AsyncTaskの途中にviewが再利用されて無関係なviewにイメージを設定する事故を防ぐ為、
            // viewのタグとイメージのキーが同じ場合にのみ画像を差し替える
            if (data != null && mImageView.getTag().toString().equals(mGroupCD)) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                mImageView.setImageBitmap(bitmap);
                mNewImageView.setImageBitmap(bitmap);
            }
        }
    }

    //=========================================================================
    // メンバ変数
    //=========================================================================
    private final DataSetObserver _dataSetObserver = new DataSetObserver() {
        // Runs when AvexMusicData reports album changes: requery reruns the cursor's query in
        // place, and notifyDataSetChanged makes the list rebind its visible rows.
        @Override
        public void onChanged() {
            // 現在のカーソルを再生成し、アダプタの変更を通知する
            getCursor().requery();
            notifyDataSetChanged();
        }
    };

    //=========================================================================
    // コンストラクタ
    //=========================================================================

    /**
     * コンストラクタ
     *
     * @param fragment 呼び出し元のFragment
     * @param layout 項目のレイアウトリソースID
     * @param musicData Avexデータ管理クラス
     *
     */
    public AvexMusicProductGroupAdapter(Fragment fragment, int layout, AvexMusicData musicData,int selectType,int listType) {
        // Flags 0 mean CursorAdapter registers no content observer of its own, so data changes
        // reach this adapter only through _dataSetObserver.
        super(fragment.getActivity(), musicData.selectDiscographyGroup(), 0);
        setupProductGroupAdapter(fragment,layout, musicData, selectType,listType);
    }

    /**
     * コンストラクタ 指定した商品グループ名のみを選択
     *
     * @param fragment 呼び出し元のFragment
     * @param layout 項目のレイアウトリソースID
     * @param musicData Avexデータ管理クラス
     * @param groupNames 検索する商品グループ名の配列
     */
    public AvexMusicProductGroupAdapter(Fragment fragment, int layout, AvexMusicData musicData,int selectType, String[] groupNames) {
        // List type is fixed at 0, so rows built by this constructor always use the regular
        // layout, even where is_newrelease is 1.
        super(fragment.getActivity(), musicData.selectDiscographyGroup(groupNames), 0);
        setupProductGroupAdapter(fragment,layout, musicData, selectType, 0);
    }

    /**
     * Shared setup for both constructors; mCustomLists is parsed from the fragment's arguments and
     * later matched against group names in searchCustomListRow.
     */
    private void setupProductGroupAdapter(Fragment fragment, int layout,
                                          AvexMusicData musicData, int selectType,
                                          int listType) {
        mContext = fragment.getActivity().getApplicationContext();
        _fragment = fragment;
        _avexMusicData = musicData;
        _layout = layout;
        mCustomLists = ConfigurationManager.parseCustomLists(fragment.getActivity(), fragment.getArguments());
        _listType  = listType;
    }

    //=========================================================================
    // オーバーライドメソッド
    //=========================================================================

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Builds the view and the ViewHolder once per recycled row; all per-row values are set
        // later in bindView.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(_layout, parent, false);

        // ViewHolderを生成
        ViewHolder holder = new ViewHolder();

        holder.viewImage = (ImageView) v.findViewById(R.id.music_album_image);
        holder.newViewImage = (ImageView) v.findViewById(R.id.music_new_album_image);
        holder.viewType = (TextView) v.findViewById(R.id.music_album_type);
        holder.newViewType = (TextView) v.findViewById(R.id.music_new_album_type);
        holder.viewAlbumGroup = (TextView) v.findViewById(R.id.music_album_group);
        holder.newViewAlbumGroup = (TextView) v.findViewById(R.id.music_new_album_group);
        holder.viewNewMark = (TextView) v.findViewById(R.id.music_new_mark);
        holder.newViewNewMark = (TextView) v.findViewById(R.id.music_new_new_mark);
        holder.viewAlbumGroup.setText("viewAlbumGroup");
        holder.newViewAlbumGroup.setText("newViewAlbumGroup");
        holder.viewReleaseDate = (TextView) v.findViewById(R.id.music_album_release_date);
        holder.newViewReleaseDate = (TextView) v.findViewById(R.id.music_new_album_release_date);
        holder.viewItemRegular = v.findViewById(R.id.music_album_list_element_regular);
        holder.viewItemNewRelease = v.findViewById(R.id.music_album_list_element_new);
        holder.customListImage = (ImageView) v.findViewById(R.id.custom_list_image);
        holder.customListLable = (TextView) v.findViewById(R.id.custom_list_label);
        holder.newCustomListImage = (ImageView) v.findViewById(R.id.custom_list_image_new);
        holder.newCustomListLable = (TextView) v.findViewById(R.id.custom_list_label_new);
        holder.customListContainer = v.findViewById(R.id.custom_list_container);
        holder.customListContainerNew = v.findViewById(R.id.custom_list_container_new);
        holder.dividerLine = (ImageView) v.findViewById(R.id.divider_Line);
        holder.newDividerLine = (ImageView) v.findViewById(R.id.divider_Line_new);
        // The colors are re-read on every inflation into the shared _configData, so the latest
        // configuration is used for new rows.
        ConfigurationManager manager = ConfigurationManager.getInstance(_fragment.getActivity());
        _configData.mainTextColor = manager.getColor("default_contents_main_text_color", Color.BLACK);
        _configData.subTextColor = manager.getColor("default_contents_sub_text_color", Color.BLACK);
        _configData.baseBgColor = manager.getColor("default_contents_base_background_color", Color.WHITE);
        _configData.textBgColor = manager.getColor("default_contents_text_background_color", Color.WHITE);

        // Null checks let layouts that lack some of these views still be inflated.
        if (holder.viewType != null) {
            holder.viewType.setTextColor(_configData.mainTextColor);
        }
        if (holder.newViewType != null) {
            holder.newViewType.setTextColor(_configData.mainTextColor);
        }

        if (holder.viewAlbumGroup != null) {
            holder.viewAlbumGroup.setTextColor(_configData.subTextColor);
        }

        if (holder.newViewAlbumGroup != null) {
            holder.newViewAlbumGroup.setTextColor(_configData.subTextColor);
        }

        if (holder.viewReleaseDate != null) {
            holder.viewReleaseDate.setTextColor(_configData.mainTextColor);
        }

        if (holder.newViewReleaseDate != null) {
            holder.newViewReleaseDate.setTextColor(_configData.mainTextColor);
        }

        if (holder.viewItemNewRelease != null) {
            holder.viewItemNewRelease.setBackgroundColor(_configData.textBgColor);
        }

        if (holder.viewItemRegular != null) {
            holder.viewItemRegular.setBackgroundColor(_configData.textBgColor);
        }

        // custom list
        if(holder.customListLable != null){
            holder.customListLable.setTextColor(_configData.mainTextColor);
        }

        if(holder.newCustomListLable != null){
            holder.newCustomListLable.setTextColor(_configData.mainTextColor);
        }

        // Both divider lines receive the same rounded-square drawable, tinted with the base
        // background color using SRC_ATOP so the shape keeps its outline.
        Drawable bg = _fragment.getActivity().getResources().getDrawable(R.drawable.shape_rounded_square);
        holder.dividerLine.setImageDrawable(bg);
        Drawable d = holder.dividerLine.getDrawable();
        if(d != null){
            d.setColorFilter(_configData.baseBgColor, PorterDuff.Mode.SRC_ATOP);
        }
        holder.newDividerLine.setImageDrawable(bg);
        Drawable d2 = holder.dividerLine.getDrawable();
        if(d2 != null){
            d2.setColorFilter(_configData.baseBgColor, PorterDuff.Mode.SRC_ATOP);
        }

        // Custom-list parts start hidden; bindView's group_name branch shows them only for a group
        // that matches a custom-list keyword.
        holder.customListLable.setTextColor(_configData.mainTextColor);
        holder.customListContainer.setVisibility(View.GONE);
        holder.customListImage.setVisibility(View.GONE);
        holder.customListLable.setVisibility(View.GONE);
        holder.dividerLine.setVisibility(View.GONE);

        holder.newCustomListLable.setTextColor(_configData.mainTextColor);
        holder.customListContainerNew.setVisibility(View.GONE);
        holder.newCustomListImage.setVisibility(View.GONE);
        holder.newCustomListLable.setVisibility(View.GONE);
        holder.newDividerLine.setVisibility(View.GONE);


        // bindView reads the holder back from this tag instead of calling findViewById for each
        // field.
        v.setTag(holder);

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Every column is visited and handled by name, so the order of columns in the cursor does
        // not matter; each branch also checks that the holder has the views it needs.
        ViewHolder h = (ViewHolder) view.getTag();
        final int columnCount = cursor.getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            String columnName = cursor.getColumnName(i);
            if (h.customListContainerNew != null && h.customListContainer != null && columnName.equals("is_newrelease")) {

                // Example: is_newrelease 1 with _listType 255 shows the new layout; is_newrelease
                // 1 with _listType 0, or any is_newrelease 0, shows the regular layout.
                if (cursor.getLong(cursor.getColumnIndex("is_newrelease")) == 1 && _listType == 255) {
                    view.findViewById(R.id.music_album_list_element_regular).setVisibility(View.GONE);
                    view.findViewById(R.id.music_album_list_element_new).setVisibility(View.VISIBLE);
                }else{
                    view.findViewById(R.id.music_album_list_element_regular).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.music_album_list_element_new).setVisibility(View.GONE);
                }

            } else if (h.viewImage != null && h.newViewImage != null && columnName.equals("image")) {
                // The group code read here keys both the view tag and any download task for this
                // row.
                String groupcode = cursor.getString(cursor.getColumnIndex("group_cd"));
                // The tag is set on every bind, before any async work, so a download started for
                // the view's earlier row is refused in onPostExecute.
                h.viewImage.setTag(groupcode);
                // Recycling is done before the new image is set, and every path below gives both
                // image views a new image, so neither view is left showing the recycled bitmap.
                if (h.bitmapImage != null) {
                    h.bitmapImage.recycle();
                    h.bitmapImage = null;
                }
                // Three cases: blob present gives a decoded bitmap; blob column null with a URL
                // starts a download; neither present hides the image views.
                if (!cursor.isNull(i)) {
                    h.newViewImage.setVisibility(View.VISIBLE);
                    h.viewImage.setVisibility(View.VISIBLE);
                    byte[] data = cursor.getBlob(i);
                    if (data != null) {
                        h.bitmapImage = BitmapFactory.decodeByteArray(data, 0, data.length);
                        h.viewImage.setImageBitmap(h.bitmapImage);
                        h.newViewImage.setImageBitmap(h.bitmapImage);
                    } else {
                        // Reached when the column is not SQL NULL but getBlob returns null.
                        h.viewImage.setImageDrawable(getDefaultLoadingDrawable());
                        h.newViewImage.setImageDrawable(getDefaultLoadingDrawable());
                    }
                } else {
                    // Clears the old bitmap at once so a recycled row does not show another
                    // group's image until the download's onPreExecute sets the loading drawable.
                    h.viewImage.setImageBitmap(null);
                    h.newViewImage.setImageBitmap(null);
                    // 画像URLがある場合は非同期で画像を取得し、無い場合は画像を非表示にする

                    String url = cursor.getString(cursor.getColumnIndex("image_url"));

                    if (!TextUtils.isEmpty(url)) {
                        h.newViewImage.setVisibility(View.VISIBLE);
                        h.viewImage.setVisibility(View.VISIBLE);
                        onMissingImage(h.viewImage, h.newViewImage, groupcode);
                    } else {
                        // With no URL the default thumbnail is set but both views are hidden, so
                        // the row shows no image space.
                        Drawable defaultDrawable = context.getResources().getDrawable(R.drawable.noimage_thumbnail);
                        h.viewImage.setImageDrawable(defaultDrawable);
                        h.newViewImage.setImageDrawable(defaultDrawable);
                        h.viewImage.setVisibility(View.GONE);
                        h.newViewImage.setVisibility(View.GONE);
                    }
                }
            } else if (h.viewReleaseDate != null && columnName.equals("release_date")) {
                long releaseDateMSecTime = cursor.getLong(i);
                // A release time of 0 means no date: the date and the new mark are hidden in both
                // layouts.
                if (releaseDateMSecTime == 0) {
                    h.viewReleaseDate.setVisibility(View.GONE);
                    h.newViewReleaseDate.setVisibility(View.GONE);
                    h.viewNewMark.setVisibility(View.GONE);
                    h.newViewNewMark.setVisibility(View.GONE);
                } else {
                    h.viewReleaseDate.setVisibility(View.VISIBLE);
                    h.newViewReleaseDate.setVisibility(View.VISIBLE);
                    // The stored value is taken as epoch milliseconds and formatted in the
                    // device's default time zone.
                    Date releaseDate = new Date(releaseDateMSecTime);
                    h.viewReleaseDate.setText(formatReleaseDate(releaseDate));
                    h.newViewReleaseDate.setText(formatReleaseDate(releaseDate));

                    // Util.isTimeInDays is called with the release time and NEW_DAYS (6); when it
                    // returns true the new mark is shown in both layouts.
                    if (Util.isTimeInDays(releaseDateMSecTime, NEW_DAYS)) {
                        h.viewNewMark.setVisibility(View.VISIBLE);
                        h.newViewNewMark.setVisibility(View.VISIBLE);
                    } else {
                        h.viewNewMark.setVisibility(View.GONE);
                        h.newViewNewMark.setVisibility(View.GONE);
                    }
                }
            } else if (h.viewType != null && columnName.equals("group_type")) {

                // Both null and the empty string hide the type text.
                String type = cursor.getString(i);
                if (type == null || "".equals(type)) {
                    h.viewType.setVisibility(View.GONE);
                    h.newViewType.setVisibility(View.GONE);
                } else {
                    h.viewType.setVisibility(View.VISIBLE);
                    h.newViewType.setVisibility(View.VISIBLE);
                    h.viewType.setText(type);
                    h.newViewType.setText(type);
                }
            } else if (h.viewAlbumGroup != null && columnName.equals("group_name")) {

	            // The style is looked up once and used by both the image section and the label
	            // section below.
	            CustomListStyle cl = searchCustomListRow(cursor.getString(i));

	            if(h.customListImage != null){
                    if(cl != null && cl.getImage() != null){
	                    // The style's image is loaded through ConfigurationManager and cast to
	                    // BitmapDrawable, so the image has to load as a bitmap drawable.
	                    ConfigurationManager manager = ConfigurationManager.getInstance(mContext);
	                    Drawable drawable = manager.loadDrawable(cl.getImage());
	                    Bitmap b = ((BitmapDrawable)drawable).getBitmap();
	                    // The bitmap is scaled by Util.getResizedBitmap to the
	                    // content_lable_image_height dimension, and that bitmap's width is used
	                    // for the image views below.
	                    Bitmap bmp = Util.getResizedBitmap(b, (int)mContext.getResources().getDimension(R.dimen.content_lable_image_height));
	                    h.customListContainer.setVisibility(View.VISIBLE);
                        h.customListContainerNew.setVisibility(View.VISIBLE);
	                    h.customListImage.setVisibility(View.VISIBLE);
	                    h.customListImage.setImageBitmap(bmp);
	                    // The view's width is set to the scaled bitmap's width so the view fits
	                    // the label image.
	                    ViewGroup.LayoutParams lp = h.customListImage.getLayoutParams();
	                    lp.width = bmp.getWidth();
	                    h.customListImage.setLayoutParams(lp);

                        h.newCustomListImage.setVisibility(View.VISIBLE);
                        h.newCustomListImage.setImageBitmap(bmp);
                        ViewGroup.LayoutParams lp2 = h.newCustomListImage.getLayoutParams();
                        lp2.width = bmp.getWidth();
                        h.newCustomListImage.setLayoutParams(lp2);

                        h.newDividerLine.setVisibility(View.VISIBLE);
	                    h.dividerLine.setVisibility(View.VISIBLE);

                        // A matched style replaces the textBgColor that newView set with the
                        // style's own background color.
                        if (h.viewItemNewRelease != null) {
                            h.viewItemNewRelease.setBackgroundColor(cl.getBackgroundColor());
                        }

                        if (h.viewItemRegular != null) {
                            h.viewItemRegular.setBackgroundColor(cl.getBackgroundColor());
                        }

	                    // Pattern.quote makes the keyword match literally, and every occurrence is
	                    // removed. For example, keyword "(Live)" turns "Tour (Live)" into "Tour ".
	                    h.viewAlbumGroup.setText(cursor.getString(i).replaceAll(Pattern.quote(cl.getKeyword()), ""));
                        h.newViewAlbumGroup.setText(cursor.getString(i).replaceAll(Pattern.quote(cl.getKeyword()), ""));
                    }else{
                        // Without a matched style image, the full name is shown and the
                        // backgrounds and custom-list views are reset, because a recycled row may
                        // still carry a styled group's settings.
                        h.viewAlbumGroup.setText(cursor.getString(i));
                        h.newViewAlbumGroup.setText(cursor.getString(i));

                        if (h.viewItemNewRelease != null) {
                            h.viewItemNewRelease.setBackgroundColor(_configData.textBgColor);
                        }

                        if (h.viewItemRegular != null) {
                            h.viewItemRegular.setBackgroundColor(_configData.textBgColor);
                        }

                        h.customListContainer.setVisibility(View.GONE);
                        h.customListContainerNew.setVisibility(View.GONE);
	                    h.customListImage.setVisibility(View.GONE);
                        h.newCustomListImage.setVisibility(View.GONE);
                        h.newDividerLine.setVisibility(View.GONE);
	                    h.dividerLine.setVisibility(View.GONE);
                    }
                }

                // The label follows the match alone: a matched style shows its label even when it
                // has no image.
                if(h.customListLable != null){
                    if(cl != null){
                        h.customListLable.setVisibility(View.VISIBLE);
                        h.customListLable.setText(cl.getLabel());
                        h.newCustomListLable.setVisibility(View.VISIBLE);
                        h.newCustomListLable.setText(cl.getLabel());
                    }else{
                        h.customListLable.setVisibility(View.GONE);
                        h.newCustomListLable.setVisibility(View.GONE);
                    }
                }


            }
        }
    }

    //=========================================================================
    // 保護メソッド
    //=========================================================================
    /**
     * リリース日の整形
     *
     * @param releaseDate
     *            リリース日時
     * @return 整形したリリース日の文字列
     */
    protected String formatReleaseDate(Date releaseDate) {
        // Uses the shared FORMAT_RELEASE_DATE, so a release on 7 March 2015 is shown as
        // "2015.03.07".
        return FORMAT_RELEASE_DATE.format(releaseDate);
    }

    /**
     * アイテムに対応した画像が無い場合の処理。
     * 非同期で画像の取得をメインスレッドと同時に開始する。
     *
     * @param imageView
     *            Viewアイテムの画像表示部品
     * @param newImageView
     *            新着用Viewアイテムの画像表示部品
     * @param productClsCode
     *            商品グループコード
     */
    protected void onMissingImage(ImageView imageView, ImageView newImageView, String productClsCode) {

        // An older task for the same group code is cancelled without interrupting it; its
        // isCancelled checks stop it before the database write and before any view update.
        if (_imageDownloadTasks.containsKey(productClsCode)) {
            _imageDownloadTasks.get(productClsCode).cancel(false);
            _imageDownloadTasks.remove(productClsCode);
        }

        // デフォルトの画像を表示して画像の読み込みを行う
        ImageDownloadTask task = new ImageDownloadTask(_avexMusicData, productClsCode, imageView, newImageView, getDefaultLoadingDrawable());
        // Only the latest task for each group code is kept in the map, so a later bind of the same
        // group can still cancel it.
        _imageDownloadTasks.put(productClsCode, task);
        task.execute((Void) null);
    }

    // 画像が見つからなかった場合にイメージの読み込み前に表示する画像
    protected Drawable getDefaultLoadingDrawable() {

        // A new drawable is loaded from resources on each call; bindView calls this once for each
        // of the two image views.
        return _fragment.getActivity().getResources().getDrawable(R.drawable.default_rss_loading);
    }

    /**
     * アルバム情報のCursorを再生成
     *
     * @param selectType
     *            選択タイプ
     * @param limit
     *            取得する件数
     * @param offset
     *            開始位置
     */
    public Cursor newCursor(int selectType, int limit, int offset) {
        // Only builds and returns a new album cursor from the AvexMusicData instance; the
        // adapter's current cursor is not changed here.
        AvexMusicData data = AvexMusicData.getInstance(mContext);
        return data.selectAlbums(-1, selectType, null, limit, offset);
    }

    /**
     * フィードURLを指定してアルバムを選択するCursorを生成
     *
     * @param feedUrl
     *            RSSのフィードURL
     * @param selectType
     *            選択タイプ
     * @param limit
     *            取得する件数
     * @param offset
     *            開始位置
     */
    public Cursor newCursorWithFeedUrl(String feedUrl, int selectType, int limit, int offset) {
        // Same as newCursor, but the album query is also given the feed URL.
        AvexMusicData data = AvexMusicData.getInstance(mContext);
        return data.selectAlbumsWithFeedUrl(feedUrl, -1, selectType, null, limit, offset);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Each registration with the adapter also subscribes _dataSetObserver to album changes, so
        // album updates requery this adapter's cursor while an observer is attached.
        super.registerDataSetObserver(observer);
        AvexMusicData.getInstance(mContext).registerAlbumDataSetObserver(_dataSetObserver);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Mirrors registerDataSetObserver so the album-change subscription is removed together
        // with the adapter observer.
        super.unregisterDataSetObserver(observer);
        AvexMusicData.getInstance(mContext).unregisterAlbumDataSetObserver(_dataSetObserver);
    }

    //=========================================================================
    // プライベートメソッド
    //=========================================================================

    private CustomListStyle searchCustomListRow(String groupName){
        // A null group name never matches, and no style is used.
        if(groupName == null){
            return null;
        }
        // A cached match is returned without scanning mCustomLists again.
        if(mCustomListRows.containsKey(groupName)){
            return mCustomListRows.get(groupName);
        }

        // Styles are tried in array order and the first one whose keyword occurs anywhere in the
        // group name is used and cached. For example, keywords "Live" and "Best" both match "Best
        // Live", and the earlier one wins.
        for(int j = 0; j < mCustomLists.length; j++){
            if(groupName.contains(mCustomLists[j].getKeyword())){
                mCustomListRows.put(groupName, mCustomLists[j]);
                return mCustomLists[j];
            }
        }
       // Misses are not cached, so the next bind of the same name scans the array again.
       return null;
    }

	//=========================================================================
    // 内部定数
    //=========================================================================
    private static final SimpleDateFormat FORMAT_RELEASE_DATE = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);

    //=========================================================================
    // インスタンスメンバ / 内部変数
    //=========================================================================
    private Fragment _fragment;
    /**
     * Layout resource ID that newView inflates for every row.
     */
    private int _layout;
    /**
     * Data source given to each ImageDownloadTask for the image URL lookup and for storing the
     * downloaded bytes.
     */
    private AvexMusicData _avexMusicData;
    /**
     * Maps a group code to its latest download task; onMissingImage cancels and replaces the entry
     * when the same group needs its image again.
     */
    private final HashMap<String, ImageDownloadTask> _imageDownloadTasks = new HashMap<String, ImageDownloadTask>();
    /**
     * Day count passed to Util.isTimeInDays to decide whether the new mark is shown.
     */
    private static final int NEW_DAYS = 6;


    /**
     * Custom-list styles from ConfigurationManager.parseCustomLists, scanned in order by
     * searchCustomListRow.
     */
    private CustomListStyle[] mCustomLists;
}
