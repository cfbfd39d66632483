/*
 * Keeps one lazily created Goods2Data for the whole process, built with whichever Context reaches
 * getInstance first; storeNameToStoreKey returns the store name unchanged as the key.
 */
package com.ixvabex.android.reagepro.music.data.goods.avex;

import android.content.Context;

import com.ixvabex.android.reagepro.music.data.goods.Goods2Data;

public class AvexGoods2Data extends Goods2Data {

	private static AvexGoods2Data _instance = null;
	
	public static AvexGoods2Data getInstance(Context context) {
		if (_instance == null) {
			_instance = new AvexGoods2Data(context);
		}
		return _instance;
	}

	private AvexGoods2Data(Context context) {
		super(context);
	}
	
	public static String storeNameToStoreKey(String storeName) {
		
		return storeName;
	}
	
}
