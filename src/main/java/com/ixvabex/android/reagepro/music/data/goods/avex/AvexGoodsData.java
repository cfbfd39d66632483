/*
 * Keeps one lazily created GoodsData for the whole process, built with whichever Context reaches
 * getInstance first; storeNameToStoreKey returns the store name unchanged as the key.
 */
package com.ixvabex.android.reagepro.music.data.goods.avex;

import android.content.Context;

import com.ixvabex.android.reagepro.music.data.goods.GoodsData;

public class AvexGoodsData extends GoodsData {

	private static AvexGoodsData _instance = null;
	
	public static AvexGoodsData getInstance(Context context) {
		if (_instance == null) {
			_instance = new AvexGoodsData(context);
		}
		return _instance;
	}

	private AvexGoodsData(Context context) {
		super(context);
	}
	
	public static String storeNameToStoreKey(String storeName) {
		
		return storeName;
	}
	
	
}
