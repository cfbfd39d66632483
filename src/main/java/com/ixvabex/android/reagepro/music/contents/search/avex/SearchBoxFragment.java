/*
 * Shows a search text box; pressing the keyboard's search action with non-empty text opens
 * SearchActivity with that keyword and this fragment's arguments.
 */
package com.ixvabex.android.reagepro.music.contents.search.avex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.SearchActivity;

import jp.co.mk_group.mkportal.R;

public class SearchBoxFragment extends Fragment {

	private EditText mEditText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.search_box, container, false);

		initView(view, getArguments());

		return view;
	}

	private void initView(View root, Bundle args) {
		mEditText = (EditText) root.findViewById(R.id.search_box_text);

		mEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView view, int actionId,
							KeyEvent event) {
						// Only the search action is handled; an empty keyword or any other action
						// returns false, so the event is left unconsumed and nothing opens.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							String keyword = mEditText.getText().toString();
							if (TextUtils.isEmpty(keyword)) {
								return false;
							}

							// The fragment's own arguments are passed along, so the configuration
							// it received reaches the search screen.
							SearchActivity.openWithKeyword(getArguments(),
									getActivity(), keyword);
							return true;
						}

						return false;
					}
				});

	}

}
