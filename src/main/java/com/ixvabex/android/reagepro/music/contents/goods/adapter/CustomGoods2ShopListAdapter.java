/*
 * Lists the shops that sell one product, using a cursor from selectGoods2ItemSiteList(prodCD).
 * newView inflates a row, colors it and attaches a click listener to the shop name. bindView
 * writes site_name as that TextView's text and site_url as its tag. On a click, the listener reads
 * the URL back from the tag, opens it through Util.handleUrlOpen and records a page view with
 * Tracker.
 */
package com.ixvabex.android.reagepro.music.contents.goods.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.data.goods.avex.AvexGoods2Data;

import jp.co.mk_group.mkportal.R;

/**
 * グッズ(アイテム)のアイテム詳細画面に使用するアダプタ。購入店舗が表示されるのに使われる。
 */
public class CustomGoods2ShopListAdapter extends CursorAdapter {
	private int _layout;
	private Fragment _fragment;

	// アイテム用色
	private int _baseBGColor;
	private int _textMainColor;
    /**
     * This field is reassigned by every newView and bindView call, so it only refers to the row
     * being handled right after assignment.
     */
    private TextView _shopName;

	public CustomGoods2ShopListAdapter(Fragment fragment, int layout, String prodCD) {
		super(fragment.getActivity(), AvexGoods2Data.getInstance(fragment.getActivity()).selectGoods2ItemSiteList(prodCD), 0);
        _fragment = fragment;
		_layout = layout;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		cursor.getPosition();
		// 再利用された行でも、その行の店舗名に設定する
		_shopName = (TextView) view.findViewById(R.id.goods2_item_shop_name);
		for (int i = 0; i < cursor.getColumnCount(); ++i) {
			String tagName = cursor.getColumnName(i);
			if(_shopName != null){
				if(tagName.equals("site_name")){
					_shopName.setText(cursor.getString(cursor.getColumnIndex("site_name")));
				}else if(tagName.equals("site_url")){
					_shopName.setTag(cursor.getString(cursor.getColumnIndex("site_url")));
				}
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = vi.inflate(_layout, parent, false);

        // カスタマイズ設定の取得
        ConfigurationManager config = ConfigurationManager.getInstance(_fragment.getActivity());

        // グッズ(アイテム)の画面色取得
        _textMainColor = config.getColor("default_contents_main_text_color", Color.BLACK);	// 文字色
        // The row background reads the text background key, not the base background key.
        _baseBGColor = config.getColor("default_contents_text_background_color", Color.WHITE);	// テキストコンテンツ背景色

        _shopName = (TextView) view.findViewById(R.id.goods2_item_shop_name);
        view.setBackgroundColor(_baseBGColor);
        _shopName.setTextColor(_textMainColor);
        _shopName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 店舗のURLを開く
				TextView siteTitle = (TextView) v;
				String siteUrl = siteTitle.getTag().toString();
				// mContext is the context given to the CursorAdapter constructor, which is the
				// fragment's activity, so the cast to Activity holds.
				Util.handleUrlOpen((Activity) mContext, siteUrl, siteTitle.getText().toString());
				Tracker.getSession().trackPageView(siteUrl, "Goods2_Android");
			}
		});

        return view;
	}

}
