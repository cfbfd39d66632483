/*
 * Builds a read-only screen showing the saved point user ID and PIN, each under a localized label,
 * with a localized explanatory message beneath them. Colours come from the configuration with
 * fixed fallbacks, and texts come from the message resources. A missing or empty ID or PIN is
 * replaced by the "not registered" message. A right swipe pops back to the previous screen. The
 * header title comes from the idConfirmation argument and is applied both when the view is created
 * and on every resume.
 */
package com.ixvabex.android.reagepro.music.contents.point;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.header.CustomizableHeader;

import jp.co.mk_group.mkportal.R;

/**
 * ID/PIN確認画面
 * <p>
 * Shows the ID and PIN of the point account (as saved by the registration or
 * the restore), which the user enters to take the account over.
 * Arguments: <code>idConfirmation</code> (title of the screen).
 */
public class IDPINCheckFragment extends CustomizableFragment {

	private ApplicationStateManager _applicationStateManager;
	private MultipleLanguagesManager _multipleLanguagesManager;
	private ConfigurationManager _configurationManager;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		_applicationStateManager = ApplicationStateManager.getInstance(getActivity());
		_multipleLanguagesManager = MultipleLanguagesManager.getInstance(getActivity());
		_configurationManager = ConfigurationManager.getInstance(getActivity());
		// The two label views take the title text colour on the title key colour. The ID and PIN
		// values take the sub text colour, and the message takes the main text colour.
		int titletextColor = _configurationManager.getColor("default_contents_title_text_color", Color.WHITE);
		int titlekeyColor = _configurationManager.getColor("default_title_key_color", Color.CYAN);
		int subtextColor = _configurationManager.getColor("default_contents_sub_text_color", Color.BLACK);
		int maintextColor = _configurationManager.getColor("default_contents_main_text_color", Color.BLACK);

		// Does nothing when no header fragment is found or there are no arguments, so the view is
		// still built without a title.
		setHeaderTitle();

		//---------------------------------------------
		// ID/PIN確認画面
		//---------------------------------------------
		final View view = inflater.inflate(R.layout.contents_idpin_check, container, false);
		view.findViewById(R.id.idpin_check_base).setBackgroundColor(
				_configurationManager.getColor("default_contents_text_background_color", Color.WHITE));

		TextView idLabel = (TextView) view.findViewById(R.id.idpin_check_id_label);
		idLabel.setText(_multipleLanguagesManager.getMessageResource("id_input"));
		idLabel.setTextColor(titletextColor);
		idLabel.setBackgroundColor(titlekeyColor);

		TextView pinLabel = (TextView) view.findViewById(R.id.idpin_check_pin_label);
		pinLabel.setText(_multipleLanguagesManager.getMessageResource("pin_input"));
		pinLabel.setTextColor(titletextColor);
		pinLabel.setBackgroundColor(titlekeyColor);

		// Looked up once and shared by both values, so the ID and the PIN show the same text when
		// neither is saved.
		String notRegistered = _multipleLanguagesManager.getMessageResource("idpin_check_not_registered");

		TextView id = (TextView) view.findViewById(R.id.idpin_check_id);
		// An ID saved as "" shows the same not-registered text as one never saved, because
		// valueOrDefault treats null and empty alike.
		id.setText(valueOrDefault(_applicationStateManager.getPointUserId(), notRegistered));
		id.setTextColor(subtextColor);

		TextView pin = (TextView) view.findViewById(R.id.idpin_check_pin);
		pin.setText(valueOrDefault(_applicationStateManager.getPointPinCode(), notRegistered));
		pin.setTextColor(subtextColor);

		TextView message = (TextView) view.findViewById(R.id.idpin_check_message);
		message.setText(_multipleLanguagesManager.getMessageResource("idpin_check_message"));
		message.setTextColor(maintextColor);

		// Casts the activity to BaseActivity on each swipe, so this screen must be hosted by a
		// BaseActivity or a ClassCastException follows.
		view.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity) getActivity()).getApplicationContext(), true) {
			@Override
			public void onSwipeRight() {
				((BaseActivity) getActivity()).performSwipeRightPopBack();
			}

			// Left swipes trigger no action on this screen.
			@Override
			public void onSwipeLeft() {
				// Do nothing.
			}
		});
		setTitleOverwrite(false);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The header is looked up by id on every call rather than kept in a field, so the title is
		// set again on whatever header is present after the fragment returns to the foreground.
		setHeaderTitle();
	}

	private void setHeaderTitle() {
		// The lookup gives null when no fragment has the header id; the title is then left
		// unchanged.
		CustomizableHeader header = (CustomizableHeader) getFragmentManager().findFragmentById(R.id.header);
		if (header != null && getArguments() != null) {
			header.setTitleText(getArguments().getString("idConfirmation"));
		}
	}

	/**
	 * Only null and the empty string are replaced; whitespace is not trimmed, so " " is shown as
	 * it is.
	 */
	private static String valueOrDefault(String value, String defaultValue) {
		return (value == null || value.length() == 0) ? defaultValue : value;
	}
}
