/*
 * Displays search results as a list, with a header line showing the keyword and hit count. The
 * JSON handed to the constructor and the keyword read from the arguments go to NewSearchAdapter,
 * which fills both the rows and the header. The header bar title is set when the view is created
 * and again on every resume, and a right swipe on the layout pops back.
 */
package com.ixvabex.android.reagepro.music.contents.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.header.CustomizableHeader;
import com.ixvabex.android.reagepro.music.header.HeaderFragment;

import jp.co.mk_group.mkportal.R;

import org.json.JSONObject;

public class NewSearchResultListFragment extends Fragment {
	/**
	 * Static, so a later search's constructor replaces the data that any instance builds its
	 * adapter from.
	 */
	private static JSONObject _jsonData;
	private static NewSearchAdapter _searchListAdapter;
	private MultipleLanguagesManager _multipleLanguagesManager = null;
    private static String _searchKeyword;

	NewSearchResultListFragment(JSONObject json) {
		_jsonData = json;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _multipleLanguagesManager = MultipleLanguagesManager.getInstance(getActivity());

		View layout = inflater.inflate(R.layout.contents_new_search_result_list, null, false);
		ListView listView = (ListView) layout.findViewById(R.id.discography_main_list_view);

		View headerView = inflater.inflate(R.layout.contents_new_search_result_header, null, false);
		TextView headerText = (TextView) headerView.findViewById(R.id.new_search_result_header_title);

		listView.setDivider(null);
        // Requires arguments carrying the keyword; NewSearchFragment puts it under SEARCH_ARGUMENT
        // before showing this fragment.
        _searchKeyword = getArguments().getString(NewSearchFragment.SEARCH_ARGUMENT);
		// The header is added before setAdapter so the list shows it above the rows.
		listView.addHeaderView(headerView);
		_searchListAdapter = new NewSearchAdapter(R.layout.contents_new_search_result_list_item, this, _searchKeyword, headerText, _jsonData);
		listView.setAdapter(_searchListAdapter);
        layout.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)getActivity()).getApplicationContext()) {
            public void onSwipeRight() {
                ((BaseActivity)getActivity()).performSwipeRightPopBack();
            }
            public void onSwipeLeft() {
            }
        });
        return layout;
	}

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CustomizableHeader customizableHeader = (CustomizableHeader) getFragmentManager().findFragmentById(R.id.header);

        if (customizableHeader != null && customizableHeader instanceof HeaderFragment) {
            customizableHeader.setTitleText(_multipleLanguagesManager.getMessageResource("search_result_title"));
        }

    }
	/**
	 * Disables the activity's sub menu and share menu and resets the header title each time this
	 * list is shown again.
	 */
	@Override
	public void onResume() {
		super.onResume();

		((BaseActivity) getActivity()).disableSubMenu(true);
		((BaseActivity) getActivity()).disableShareMenu(true);

		CustomizableHeader customizableHeader = (CustomizableHeader) getFragmentManager().findFragmentById(R.id.header);

		if (customizableHeader != null && customizableHeader instanceof HeaderFragment) {
			customizableHeader.setTitleText(_multipleLanguagesManager.getMessageResource("search_result_title"));
		}
	}

	/**
	 * Pops the top back-stack entry of this fragment's manager; NewSearchFragment calls it to drop
	 * an earlier result list.
	 */
	public void closeFragment() {
		getFragmentManager().popBackStack();
	}

}
