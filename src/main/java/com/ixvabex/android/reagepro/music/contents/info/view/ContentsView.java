package com.ixvabex.android.reagepro.music.contents.info.view;

import android.content.Context;
import android.os.Bundle;
import android.widget.ListAdapter;

import com.ixvabex.android.reagepro.music.widget.CustomizableLoadMorePullToRefreshListView;

/**
 * List view that applies the config before attaching the adapter.
 */
public class ContentsView extends CustomizableLoadMorePullToRefreshListView {
	
	public ContentsView(final Context context, final Bundle config, final ListAdapter adapter) {
		super(context);
		setConfiguration(config);
		setAdapter(adapter);
	}
}
