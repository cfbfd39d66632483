/*
 * Opens a screen that shows one discography item's detail page inside a
 * NewAvexDiscographyDetailFragment. startWithDetailUrl packs a configuration bundle and a detail
 * URL into the intent extras. onCreate reads both back, and initView adds the URL to that
 * configuration bundle, which becomes the fragment's arguments. getContentViewId overrides the
 * base class hook that returns the layout resource.
 */
package com.ixvabex.android.reagepro.music;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.R;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ixvabex.android.reagepro.music.contents.discography.avex.NewAvexDiscographyDetailFragment;

public class DiscographyDetailActivity extends BaseModalActivity {
	
	/**
	 * Used both as the intent extra name and as the key under which the fragment finds the URL in
	 * its arguments.
	 */
	private static final String EXTRA_KEY_DETAIL_URL = "_detail_url";
	
	private static final String EXTRA_KEY_CONFIGURATION = "_configuration";
	
	/** 呼び出しもと画面からの設定値 */
	private Bundle mConfiguration;
	
	/** ディスコグラフィの外部リンク（詳細ページ）のURL */
	private String mDetailUrl;
	
	/**
	 * 外部リンク「詳細」ページへ遷移する
	 * @param activity
	 * @param configuration
	 * @param detailUrl
	 */
	public static void startWithDetailUrl(Activity activity, Bundle configuration, String detailUrl) {
		Intent intent = new Intent(activity, DiscographyDetailActivity.class);
		// The configuration must be non-null, because initView writes the URL into this same
		// bundle.
		intent.putExtra(EXTRA_KEY_CONFIGURATION, configuration);
		intent.putExtra(EXTRA_KEY_DETAIL_URL, detailUrl);
		activity.startActivity(intent);
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both extras are read before initView, which depends on them.
		mDetailUrl = getIntent().getStringExtra(EXTRA_KEY_DETAIL_URL);
		mConfiguration = getIntent().getBundleExtra(EXTRA_KEY_CONFIGURATION);
		initView();
	}

	private void initView() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		NewAvexDiscographyDetailFragment detailFragment = new NewAvexDiscographyDetailFragment();
		mConfiguration.putString(EXTRA_KEY_DETAIL_URL, mDetailUrl);
		detailFragment.setArguments(mConfiguration);
		// Replace removes any fragment already in the container, so a recreated activity ends up
		// with one fresh detail fragment.
		transaction.replace(R.id.content, detailFragment);
		transaction.commit();
	}
	
	@Override
	protected int getContentViewId() {
		return jp.co.mk_group.mkportal.R.layout.discography_detail_activity;
	}
}
