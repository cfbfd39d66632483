/*
 * Shows the search overlay, enables its button only while the text field is non-empty, and fetches
 * results from the configured search URL in a background task. On success the task closes any
 * earlier result list and creates a new NewSearchResultListFragment holding the JSON. It stores
 * the keyword in this fragment's arguments for that list, closes the overlay and hands the new
 * fragment to the activity. The button, text field, result fragment and URL are static, so each
 * onCreateView or search overwrites them for all instances.
 */
package com.ixvabex.android.reagepro.music.contents.search;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import jp.co.mk_group.mkportal.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NewSearchFragment extends CustomizableFragment {
	/**
	 * Configuration key for the search endpoint; the encoded query text is appended directly to
	 * its value.
	 */
	public final static String SEARCH_URL = "default_search_api_url";
    /**
     * Argument key under which the search keyword is passed to the result list.
     */
    public final static String SEARCH_ARGUMENT = "new_search_keyword";

	private static Button _searchButton;
	private static EditText _searchText;
	private static NewSearchResultListFragment _fragment;
	/**
	 * Written by the background task and read in onPostExecute; null means the last request or
	 * parse failed.
	 */
	private JSONObject _json;
	private static String search_url = "";
    private MultipleLanguagesManager _multipleLanguagesManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);


		final ConfigurationManager cm = ConfigurationManager.getInstance(getActivity());
        _multipleLanguagesManager = MultipleLanguagesManager.getInstance(getActivity());

		View rootView = inflater.inflate(R.layout.search, container, false);
        LinearLayout screenLayout = (LinearLayout) rootView.findViewById(R.id.search_view_background);

		View searchView = rootView.findViewById(R.id.frame_layout_list);
		Animation myFadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_top_search);
		searchView.startAnimation(myFadeInAnimation);

        TextView searchViewTitle;
        searchViewTitle = (TextView) rootView.findViewById(R.id.text_app_search);
        searchViewTitle.setText(_multipleLanguagesManager.getMessageResource("app_search_text"));

		_searchText = (EditText) rootView.findViewById(R.id.search_text);
        _searchText.setHint(_multipleLanguagesManager.getMessageResource("search_hint_uir"));
		_searchButton = (Button) rootView.findViewById(jp.co.garvebex.sdk.push.R.id.search_button);
        _searchButton.setText(_multipleLanguagesManager.getMessageResource("search_button_name"));

        TextView cancelMenu = (TextView) rootView.findViewById(R.id.text_cancel_menu);
        cancelMenu.setText(_multipleLanguagesManager.getMessageResource("menu_cancel"));

        TextView textExplanation = (TextView) rootView.findViewById(R.id.text_explanation);
        textExplanation.setTextColor(cm.getColor("default_menu_text_color", Color.WHITE));

        textExplanation.setText(_multipleLanguagesManager.getMessageResource("search_explanation"));

		// Null when not configured, in which case the search button does nothing.
		search_url = cm.getString(SEARCH_URL, null);

        searchViewTitle.setTextColor(cm.getColor("default_menu_text_color", Color.WHITE));
        cancelMenu.setTextColor(cm.getColor("default_menu_text_color", Color.WHITE));
        _searchButton.setTextColor(cm.getColor("default_contents_title_text_color", Color.WHITE));

		cancelMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeMenu();
			}
		});

		// "NOCOLOR" is a sentinel default meaning no menu colour is configured; the screen then
		// falls back to black.
		String backgroundStringColor	= cm.getString("default_menu_background_color", "NOCOLOR");
		if (!backgroundStringColor.equals("NOCOLOR")) {


			TypedValue outValue = new TypedValue();

			// The alpha comes from a float dimension resource and is merged into the colour string
			// by Util.addAlpha.
			getResources().getValue(R.dimen.search_alpha_value, outValue, true);

            String transparentBackgroundColor = Util.addAlpha(backgroundStringColor, outValue.getFloat());
            // The string is parsed as hexadecimal. Long is needed because a value with a high
            // alpha byte such as FF000000 exceeds int range, and the cast keeps the low 32 bits as
            // the ARGB int (here -16777216, which is Color.BLACK).
            screenLayout.setBackgroundColor((int) Long.parseLong(transparentBackgroundColor, 16));
		} else {
			screenLayout.setBackgroundColor(Color.BLACK);
		}

		// Starts disabled because the field is empty; the text watcher below toggles it.
		enableSearchButton(false);

		_searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (null==search_url) {
					return;
				}

				// The raw text is kept for the result screen, while the URL gets the UTF-8 encoded
				// form plus the language suffix; for example, "a b" is sent as "a+b".
				SearchResultGetter searchResult = new SearchResultGetter(true,_searchText.getText().toString());
				try {
                    searchResult.execute(search_url + URLEncoder.encode(_searchText.getText().toString(), "UTF-8") + "&lang=" + _multipleLanguagesManager.getLanguagesSuffix());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
		_searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

			}

			// The button is enabled exactly when the field holds at least one character,
			// whitespace included.
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
				String searchTxt = _searchText.getText().toString();
				int nCount = searchTxt.length();
				boolean flag = false;
				if (nCount > 0) {
					flag = true;
				}
				enableSearchButton(flag);
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
        setTitleOverwrite(false);

		return rootView;
	}

	/**
	 * A fresh drawable is tinted with the configured key colour (blue by default) when enabled or
	 * a fixed grey when disabled, then set as the button background.
	 */
	private void enableSearchButton(boolean isEnabled) {

		ConfigurationManager cm = ConfigurationManager.getInstance(getActivity());
        Drawable customDrawable = getActivity().getResources().getDrawable(R.drawable.shape_rounded_rectangle);

        _searchButton.setEnabled(isEnabled);
        if(isEnabled){
            customDrawable.setColorFilter(cm.getColor("default_title_key_color", Color.BLUE), PorterDuff.Mode.SRC_ATOP);
        }else{
            customDrawable.setColorFilter(Color.rgb(176, 186, 192), PorterDuff.Mode.SRC_ATOP);
        }
        _searchButton.setBackgroundDrawable(customDrawable);

	}
	/**
	 * Slides the list frame out and pops the back stack once for every attached fragment tagged
	 * "search_fragment". setFillAfter keeps the frame at its end position so it does not reappear
	 * before the pop.
	 */
	public void closeMenu() {
		Animation outAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_to_top);
		outAnimation.setFillAfter(true);
		List<Fragment> fragments = getFragmentManager().getFragments();
		for (Fragment listFragment : fragments) {
			if (listFragment!=null) {
				if (listFragment.getTag()!=null) {
					if (listFragment.getTag().toString().equals("search_fragment")) {
						getView().findViewById(R.id.frame_layout_list).startAnimation(outAnimation);
						getFragmentManager().popBackStack();
					}
				}
			}
		}
	}

	/**
	 * Runs the search request off the main thread; onPreExecute and onPostExecute run on the main
	 * thread around it.
	 */
	private class SearchResultGetter extends AsyncTask<String, Void, Void> {
		private boolean mIsShowProgressDialog;
        private String mSearchText;

		private ProgressDialog mProgressDialog = null;

		SearchResultGetter(boolean isShowProgressDialog, String searchText) {
			mIsShowProgressDialog = isShowProgressDialog;
            mSearchText = searchText;
		}

		@Override
		protected void onPreExecute() {
			if (mIsShowProgressDialog) {
				mProgressDialog = new ProgressDialog(getActivity());
				mProgressDialog.setMessage("Loading...");
				mProgressDialog.setCancelable(true);
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// cancel(false) does not interrupt the request, but AsyncTask then calls
						// onCancelled instead of onPostExecute, so the result is dropped.
						SearchResultGetter.this.cancel(false);
						dialogInterface.dismiss();
					}
				});
				mProgressDialog.show();
			}
		}

		@Override
		protected Void doInBackground(String... urls) {
			ApplicationStateManager manager = ApplicationStateManager.getInstance(((BaseActivity) getActivity()).getApplicationContext());
			HttpClient client = new HttpClient(manager.getDefaultHttpHeaders());
			String result = "";
			// Cleared first, so a network or JSON failure leaves null and onPostExecute skips the
			// screen change.
			_json = null;
			try {
				result = client.get(urls[0]);
				_json = new JSONObject(result);
			} catch (HttpNetworkException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {

			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// Navigates only if the task was not cancelled, this fragment is still attached and a
			// JSON object was parsed.
			if (!isCancelled() && !isDetached() && _json != null) {
				// The result list from an earlier search is popped before its static reference is
				// replaced.
				if (_fragment != null && _fragment.isAdded()) {
					_fragment.closeFragment();
				}

				_fragment = new NewSearchResultListFragment(_json);
                // The keyword is added to this fragment's own arguments bundle, and that same
                // bundle is handed to the result fragment.
                Bundle searchKeywordBundle = getArguments();
                searchKeywordBundle.putString(SEARCH_ARGUMENT, mSearchText);

                _fragment.setArguments(searchKeywordBundle);
				// POP_BACK_STACK_INCLUSIVE removes any "new_search_result_list" entry and
				// everything above it before the new list is shown.
				getFragmentManager().popBackStack("new_search_result_list", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				closeMenu();
				((BaseActivity) (getActivity())).setContent(_fragment, BaseActivity.DEFAULT_COMPONENTS, 3);
				((BaseActivity) (getActivity())).setExitOnBack(false);
			}
		}
	}
}
