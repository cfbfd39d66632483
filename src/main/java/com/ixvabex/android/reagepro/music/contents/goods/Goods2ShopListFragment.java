/*
 * Shows the shops selling one product as a ListView backed by CustomGoods2ShopListAdapter, which
 * is built from the product code given to the constructor. Dividers take the base background
 * colour at a height of 10 pixels. The share and sub menus are switched off on the host
 * BaseActivity, and a right swipe pops back to the previous screen.
 */
package com.ixvabex.android.reagepro.music.contents.goods;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.contents.goods.adapter.CustomGoods2ShopListAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;

import jp.co.mk_group.mkportal.R;

public class Goods2ShopListFragment extends CustomizableFragment {

	/**
	 * Held only in this field, not in the arguments bundle, and passed to the adapter when the
	 * view is created.
	 */
	private String _prodCD;
	
	/**
	 * The detail screen passes its item ID here and also copies its own arguments into this
	 * fragment.
	 */
	public Goods2ShopListFragment(String prodCD) {
		_prodCD = prodCD;				
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		ListView listView;

		// Create a new list-view
		listView = new ListView(getActivity());

		ConfigurationManager configManager = ConfigurationManager.getInstance(getActivity());

		// Change the divider color
		Drawable divider = new ColorDrawable(configManager.getColor("default_contents_base_background_color", Color.WHITE)); 
		// Dividers are painted in the base background colour, so rows appear separated by gaps 10
		// pixels high.
		listView.setDivider(divider);
		
		// Change the divider height
		listView.setDividerHeight(10);
		
		CustomGoods2ShopListAdapter adapter = new CustomGoods2ShopListAdapter(this, 
																					R.layout.contents_goods2_shop_list,
																					_prodCD);

		listView.setAdapter(adapter);

		((BaseActivity) getActivity()).disableShareMenu(true);
		((BaseActivity) getActivity()).disableSubMenu(true);

		// A right swipe pops back to the item detail; a left swipe does nothing.
		listView.setOnTouchListener(
			new OnSwipeTouchListener(((BaseActivity) getActivity()).getApplicationContext()) {
				
				@Override
				public void onSwipeRight() {
					((BaseActivity) getActivity()).performSwipeRightPopBack();
				}
				@Override
				public void onSwipeLeft() {
				}
			}
		);

		
		return listView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

}
