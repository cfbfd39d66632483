/*
 * Shows a single list of shop and download entries for one product, optionally narrowed to a disc
 * and track. The product code, store type, disc and track numbers come from the constructor and go
 * straight to AvexMusicProductShopDlAdapter. The view disables the share and sub menus, and a
 * right swipe on the list pops back.
 */
package com.ixvabex.android.reagepro.music.contents.discography.avex;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicData;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicProductShopDlAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;

import jp.co.mk_group.mkportal.R;

public class AvexDiscographyShopDlListFragment extends CustomizableFragment {
	private String _prodCD;
	private AvexMusicData _musicData;
	/**
	 * Zero until the constructor sets them; they are passed unchanged to the adapter.
	 */
	private int _discNumber = 0;
	private int _trackNumber = 0;
	private int _storeType;

	/**
	 * コンストラクタ
	 * @param prodCD
	 * @param musicData
	 * @param storeType
	 * @param discNumber
	 * @param trackNumber
	 */
	public AvexDiscographyShopDlListFragment(String prodCD, AvexMusicData musicData, int storeType, int discNumber, int trackNumber) {
		_prodCD = prodCD;
		_musicData = musicData;
		_storeType = storeType;
		_discNumber = discNumber;
		_trackNumber = trackNumber;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The list is built in code rather than inflated, so all styling is set here.
		ListView listView = new ListView(getActivity());
		int divColor = ConfigurationManager.getInstance(getActivity()).getColor("default_contents_base_background_color", Color.WHITE);
		// The divider takes the content background color, so the ten-pixel dividers look like gaps
		// between entries.
		listView.setDivider(new ColorDrawable(divColor));
		listView.setDividerHeight(10);
        listView.setAdapter(new AvexMusicProductShopDlAdapter(this, R.layout.contents_discography_uir_product_shop_list, _musicData, _prodCD, _storeType, _discNumber, _trackNumber));
        listView.setPadding(
        		((int) getResources().getDimension(R.dimen.content_fragment_left)),
        		((int) getResources().getDimension(R.dimen.content_fragment_top)),
        		((int) getResources().getDimension(R.dimen.content_fragment_right)),
        		((int) getResources().getDimension(R.dimen.content_fragment_bottom)));
		((BaseActivity)getActivity()).disableShareMenu(true);
	    ((BaseActivity)getActivity()).disableSubMenu(true);

	    // リストスワイプ処理の実装
	    listView.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)getActivity()).getApplicationContext()){
			// A left swipe is deliberately handled as a no-op.
			@Override
			public void onSwipeLeft() {
			}
			// Swiping right returns to the previous screen through the activity.
			@Override
			public void onSwipeRight() {
				// スワイプ後の処理
				((BaseActivity)getActivity()).performSwipeRightPopBack();
			}
	    });
		return listView;
	}

	/**
	 * Only calls super; there is no fragment-specific resume or pause work.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
