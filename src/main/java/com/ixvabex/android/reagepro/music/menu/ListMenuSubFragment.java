/*
 * Shows a list submenu whose rows come from SubMenuItemAdapter, fed with the static item list and
 * target fragment set by the two-argument constructor. The list frame slides in from the bottom
 * when the view is created, and the background is tinted from ConfigurationManager when arguments
 * are present. The cancel label runs closeSubMenu, which slides the list out and pops the back
 * stack for each fragment tagged "grid_menu_sub_fragment", keeping ListMenuFragment._subButton
 * unclickable while the slide-out plays.
 */
package com.ixvabex.android.reagepro.music.menu;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;

import java.util.List;

import jp.co.mk_group.mkportal.R;

public class ListMenuSubFragment extends CustomizableFragment {

	private ListView _listSubMenu;
	private String TAG = "ListMenuListFragment";
	/**
	 * Static, so every instance shares the last values passed to the two-argument constructor,
	 * including an instance later created through the no-argument constructor.
	 */
	public static Fragment _fragmentSub;
	public static List<String> _subMenuItem;

	public ListMenuSubFragment() {
	}

	public ListMenuSubFragment(List<String> subMenuItem, Fragment fragment) {
		_subMenuItem = subMenuItem;
		_fragmentSub = fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		if (container != null) {
			container.setLayoutParams(lp);
		}
		View parent = inflater.inflate(R.layout.menu_submenu, container, false);

		View listBg = parent
				.findViewById(R.id.frame_layout_list);

		// The slide-in is started directly on the list frame rather than through a layout
		// animation, so it begins as soon as the view is attached.
		Animation a = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_in_from_bottom_list);
		listBg.startAnimation(a);

		ImageView menuBackground = (ImageView) parent
				.findViewById(R.id.menu_background_image_view);
		
		_listSubMenu = (ListView) parent.findViewById(R.id.list_submenu_view);

		// The adapter receives this fragment along with the shared item list and target fragment.
		_listSubMenu.setAdapter(new SubMenuItemAdapter(
				(BaseActivity) getActivity(), R.layout.menu_submenu_item,
				getArguments(), this, _subMenuItem, _fragmentSub));

		if (getArguments() != null) {

			String menuBackgroundColor = ConfigurationManager.getInstance(
					getActivity()).getString(
					"default_menu_background_color", "NOCOLOR");

			// "NOCOLOR" is the configured default and means opaque black; otherwise the colour
			// gets alpha from the menu_alpha_value dimension and is parsed through a long so that
			// an alpha byte of 0x80 or more still fits in the int colour.
			if (!menuBackgroundColor.equals("NOCOLOR")) {
				TypedValue outValue = new TypedValue();
				getResources().getValue(R.dimen.menu_alpha_value, outValue, true);
    				float menuAlphaValue = outValue.getFloat();							
				String transColor = Util.addAlpha(menuBackgroundColor, menuAlphaValue);
				menuBackground.setBackgroundColor((int) Long.parseLong(transColor, 16));
			}
			
			else {
				menuBackground.setBackgroundColor(Color.BLACK);
			}
		}
		
		TextView text_cancel_menu = (TextView) parent
				.findViewById(R.id.text_cancel_menu);

		text_cancel_menu.setText(MultipleLanguagesManager.getInstance(
				getActivity()).getMessageResource("menu_cancel"));

		// The cancel text defaults to gray when no menu text colour is configured.
		text_cancel_menu.setTextColor(ConfigurationManager.getInstance(
				getActivity()).getColor("default_menu_text_color", Color.GRAY));

		text_cancel_menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeSubMenu();
			}
		});
		setTitleOverwrite(false);
		return parent;
	}

	public void closeSubMenu() {
		Animation a = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_out_to_bottom);
		// Fill-after keeps the list at its slid-out position after the animation ends, so it does
		// not jump back while the pop is pending.
		a.setFillAfter(true);
		java.util.List<Fragment> currentFragments = getFragmentManager()
				.getFragments();
		for (Fragment frg : currentFragments) {
			if (frg != null) {
				if (Util._DEBUG)
					Log.d(TAG, " frg ID  " + frg.getId());
				if (frg.getTag() != null) {
					if (Util._DEBUG)
						Log.d(TAG, " frg tag " + frg.getTag());
				}
				// For each matching fragment the slide-out is started on this fragment's own list
				// frame and the back stack is popped once; popBackStack only schedules the pop, so
				// the loop is not disturbed.
				if (frg.getTag() != null && frg.getTag().toString().equals("grid_menu_sub_fragment")) {
					a.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							// The submenu button cannot be clicked while the list is sliding out
							// and becomes clickable again when it ends.
							ListMenuFragment._subButton.setClickable(false);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							ListMenuFragment._subButton.setClickable(true);
						}
					});

					View listBG = getView().findViewById(R.id.frame_layout_list);
					listBG.startAnimation(a);
					getFragmentManager().popBackStack();
				}

			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
