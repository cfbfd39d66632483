/*
 * Opens a modal screen hosting a search fragment, fed by a configuration bundle and a keyword
 * passed through the launching intent. openWithKeyword packs both into extras, onCreate reads them
 * back, and initView adds the keyword to the bundle before handing it to the fragment.
 */
package com.ixvabex.android.reagepro.music;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.R;
import android.support.v4.app.FragmentTransaction;

import com.ixvabex.android.reagepro.music.contents.search.avex.SearchFragment;

/**
 * 
 *
 * 検索専用画面
 */
public class SearchActivity extends BaseModalActivity
{
	
	/** configuration */
	private static final String EXTRA_KEY_CONFIGURATION = "configuration";
	
	/** key word */
	private static final String EXTRA_KEY_KEYWORD = "keyword";
	
	/** search box configuration */
	private Bundle mSearchBoxConfiguration;
	/** search keyword */
	private String mKeyword;
	
	/**
	 * 
	 * キーワード付き検索画面オープン
	 *
	 * @param configuration
	 * @param activity
	 * @param keyword
	 */
	public static void openWithKeyword(Bundle configuration, Activity activity, String keyword)
	{
		Intent intent = new Intent(activity, SearchActivity.class);
		
		// The configuration bundle travels as an extra and is read back with getBundleExtra in
		// onCreate.
		intent.putExtra(EXTRA_KEY_CONFIGURATION, configuration);
		intent.putExtra(EXTRA_KEY_KEYWORD, keyword);
		activity.startActivity(intent);
		
		return ;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mKeyword = getIntent().getStringExtra(EXTRA_KEY_KEYWORD);
		mSearchBoxConfiguration = getIntent().getBundleExtra(EXTRA_KEY_CONFIGURATION);
		
		initView();
	}

	
	
	/**
	 * 
	 * 画面初期化
	 *
	 */
	private void initView()
	{
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		
		SearchFragment fragment = new SearchFragment();
		
		// Requires the configuration extra; the keyword is written into that same bundle under
		// "_keyword", so the fragment receives both together.
		mSearchBoxConfiguration.putString("_keyword", mKeyword);
		fragment.setArguments(mSearchBoxConfiguration);
		
		// R here is the imported support design R class, while the layout at getContentViewId
		// comes from the app's own R.
		transaction.replace(R.id.content, fragment);
		transaction.commit();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

    /* (non-Javadoc)
     * @see com.ixvabex.android.reagepro.music.BaseModalActivity#getContentViewId()
     */
    @Override
    protected int getContentViewId()
    {
        // Qualified in full because the short name R refers to the imported support design class.
        return jp.co.mk_group.mkportal.R.layout.search_activity;
    }
}
