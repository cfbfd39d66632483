package com.ixvabex.android.reagepro.music.data.music;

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

import jp.co.mk_group.mkportal.R;

/**
 * Lists the shops for a discography item. Tapping a shop name opens the URL stored in that view's
 * tag.
 */
public class AvexMusicProductShopDlAdapter extends CursorAdapter {
	/** Layout resource of a row */
	private int _layout;
	private Fragment _fragment;
	private int _textMainColor;
	private int _baseBGColor;
	private TextView _shopName;

	public AvexMusicProductShopDlAdapter(Fragment fragment, int layout,
			AvexMusicData avexMusicData, String categoryCD,
			int groupTypeCD, int topNum, int itemNum) {

		super(fragment.getActivity(), 
			avexMusicData.selectSiteList(categoryCD, groupTypeCD, topNum, itemNum), 0);
		_fragment = fragment;
		_layout = layout;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		cursor.getPosition();
		TextView shopName = (TextView) view.findViewById(R.id.discography_item_shop_name);

		// site_name sets the visible text and site_url sets the tag. The click listener reads the
		// URL from that tag, so every row needs a site_url column.
		for (int loop = 0; loop < cursor.getColumnCount(); loop++) {
			String fieldName = cursor.getColumnName(loop);
			if (shopName !=null) {
				if (fieldName.equals("site_name")) {
					shopName.setText(cursor.getString(cursor.getColumnIndex("site_name")));
				} else if ((fieldName.equals("site_url"))) {
					shopName.setTag(cursor.getString(cursor.getColumnIndex("site_url")));
				}
			}
		}
	}

    /**
     * Creates a new row view based on the layout file provided in the constructor.
     *
     * @param context The context
     * @param cursor  The cursor from which to get the data. The cursor is already
     *                moved to the correct position
     * @param parent  The parent to which the new view is attached to
     * @return the newly created view.
     */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = null;

		LayoutInflater _infService;
		_infService = (LayoutInflater)context.getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);
		view = _infService.inflate(_layout, parent, false);

		ConfigurationManager configMgr =
				ConfigurationManager.getInstance(_fragment.getActivity());

    	// 設定ファイルから表示カラーを取得
        _textMainColor = configMgr.getColor("default_contents_main_text_color",
            Color.BLACK);
        _baseBGColor = configMgr.getColor("default_contents_text_background_color",
            Color.WHITE);

		
		// The field is overwritten on each newView. The listener reads the clicked view, not this
		// field, so each row opens its own URL.
		_shopName = (TextView) view.findViewById(R.id.discography_item_shop_name);
		
		
		view.setBackgroundColor(_baseBGColor);
        
        _shopName.setTextColor(_textMainColor);

		// クリックを検知するリスナー登録
        _shopName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView shopName =(TextView) v;
				String shopUrl = ((String) shopName.getTag()).toString();
				// mContext is the activity passed to the superclass constructor, which is why this
				// cast holds.
				Util.handleUrlOpen((Activity) mContext, shopUrl,  shopName.getText().toString());
				Tracker.getSession().trackPageView(shopUrl, "Discography_Android");
			}

        });

		return view;
	}

}
