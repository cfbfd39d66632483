package com.ixvabex.android.reagepro.music.menu;

/**
 * Funktion for share 
 */
public interface ContainShare{

	/**
	 * Funktion for share
	 */
	void shareClick(ListMenuFragment.ShareType shareType);
		
}
