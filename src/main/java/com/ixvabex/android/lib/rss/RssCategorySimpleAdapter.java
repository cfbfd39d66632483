/*
 * Shows the same RssData category cursor as a list with only a category name and an icon per row.
 * newView inflates the layout and caches both views in a holder. bindView walks each column,
 * offers the view to bindFieldView first, and otherwise sets the name text. For the thumbnail
 * column, the built-in path only releases a bitmap held from an earlier bind and sets no image, so
 * icons come from a subclass through bindFieldView. Registering an outside observer also hooks an
 * internal observer into RssData, which requeries the cursor and refreshes the list on change.
 */
package com.ixvabex.android.lib.rss;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;

import jp.co.mk_group.mkportal.R;

/**
 * RSSカテゴリーのみを扱うアダプター
 */
public class RssCategorySimpleAdapter extends CursorAdapter
{
    /**
     * Either view field is null when the inflated layout lacks that id; bitmapIcon is the bitmap
     * released on the next bind.
     */
    private class ViewHolder {
        /** カテゴリー名 */
        View viewName;
        /** アイコン */
        View viewIcon;
        /** アイコンビットマップ (開放用) */
        Bitmap bitmapIcon;
    }

    /**
     * レイアウトID
     */
    private final int _layout;

    /**
     * RSSデータクラス
     */
    private final RssData _rssData;

    /**
     * データセット監視クラス
     */
    private final DataSetObserver _dataSetObserver = new DataSetObserver()
    {
        // Requeries first so the refresh sees current rows; unlike the full category adapter, an
        // exception from notifying is not caught here.
        @Override
        public void onChanged()
        {
            // カーソルを再要求
            getCursor().requery();
            notifyDataSetChanged();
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
    public RssCategorySimpleAdapter(
            Context context, int layout, String[] feedUrls, SimpleDateFormat pubDateFormat)
    {
        // The superclass needs its cursor before the fields are set; flag 0 turns off
        // auto-requery, so refreshing depends on _dataSetObserver.
        super(context, RssData.getInstance(context, feedUrls).selectCategory(), 0);

        _layout = layout;
        // feedUrls are used only to look up RssData.
        _rssData = RssData.getInstance(context, feedUrls);
    }

    /**
     * 指定カーソル位置の項目オブジェクトを取得します。
     * カーソルを指定位置へ移動し、カーソルをそのまま返します。
     */
    @Override
    public final Object getItem(int position)
    {
        // Moves and returns the shared cursor itself, so a later getItem or bind moves it again.
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        return (cursor);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        // Each outside registration also registers the single internal observer with RssData.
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
        // Only positions at or past getCount throw; a negative position goes straight to the
        // cursor.
        if (position >= getCount()) {
            throw new InvalidParameterException();
        }
        Cursor cursor = (Cursor)getItem(position);
        return (cursor.getString(
                cursor.getColumnIndex(RssData.CategoryField.name.name())
        ));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        // XMLで定義したレイアウトからViewを取り出す
        LayoutInflater layout =
            (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layout.inflate(_layout, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.viewName = view.findViewById(R.id.rss_category_name);
        holder.viewIcon = view.findViewById(R.id.rss_category_icon);
        view.setTag(holder);

        return (view);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        // The holder was stored by newView; each column goes to at most one branch.
        ViewHolder holder = (ViewHolder)view.getTag();

        // ビューを動的に構築
        for (int idx = 0; idx < cursor.getColumnCount(); idx++) {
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
            }
            else if (holder.viewIcon != null && columnName.equals(
                // サムネイル列
                RssData.Field.thumbnail.name())
            ) {
                // 派生クラスに設定任意のビューがない場合
                if (!bindFieldView(holder.viewIcon, cursor, idx)) {
                    // The held bitmap is recycled and cleared so memory from an earlier bind of
                    // this recycled row is released.
                    if (holder.viewIcon instanceof ImageView) {
                        // 前回のビットマップが残っている場合解放
                        if (holder.bitmapIcon != null) {
                            holder.bitmapIcon.recycle();
                            holder.bitmapIcon = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * 指定RSSカテゴリー番号に対するビューを拡張します。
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
        // Returning false leaves every column to the built-in binding.
        return (false);
    }
}
