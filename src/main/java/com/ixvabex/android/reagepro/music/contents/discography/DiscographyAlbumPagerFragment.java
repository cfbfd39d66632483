/*
 * A pager fragment that only answers true to isFireActionOnSameAction and otherwise leaves all
 * behaviour to its base class.
 */
package com.ixvabex.android.reagepro.music.contents.discography;

import android.os.Bundle;

import com.ixvabex.android.reagepro.music.fragment.CustomizablePagerFragment;

public class DiscographyAlbumPagerFragment extends CustomizablePagerFragment{

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public boolean isFireActionOnSameAction() {
		return true;
	}

}
