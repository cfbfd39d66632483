/*
 * Shows the menu as a grid of items built by MenuItemAdapter from the fragment's arguments, tinted
 * from ConfigurationManager, with a localized cancel label. onCreateView inflates the views and
 * onActivityCreated, which runs after it and needs _menuGridView, builds the animations and sets
 * the adapter. closeMenu swaps the grid's layout animation to the exit controller; each finished
 * cell is counted and hidden, and once every child is done popBackAndExitMenu pops the tagged menu
 * fragments and tells the activity the menu is closed. _doAnimation chooses this animated path or
 * an immediate one.
 */
package com.ixvabex.android.reagepro.music.menu;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.GridLayoutAnimationController;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;

import jp.co.mk_group.mkportal.R;

public class ListMenuListFragment extends CustomizableFragment {

	private RelativeLayout _relativeLayout;
	private GridView _menuGridView;
	private String TAG = "ListMenuListFragment";
	/**
	 * Number of grid cells whose exit animation has ended; it reaches getChildCount() when the
	 * whole grid is gone and is then reset to 0.
	 */
	private int _exitAnimationCount = 0;
	/**
	 * Number of cells whose enter animation has ended, reset to 0 once it reaches the grid's child
	 * count.
	 */
	private int _enterAnimationCount = 0;
	private Animation _exitAnimation = null;
	private GridLayoutAnimationController _exitAnimationController = null;
	private Animation _enterAnimation = null;
	private GridLayoutAnimationController _enterAnimationController = null;
	/**
	 * When true, opening and closing run layout animations; when false, the adapter is set and the
	 * menu popped with no animation.
	 */
	private boolean _doAnimation = true;

	public ListMenuListFragment() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(_doAnimation){
			AccelerateInterpolator accel = new AccelerateInterpolator(1.5f);
			AccelerateDecelerateInterpolator accelA = new AccelerateDecelerateInterpolator();

			OvershootInterpolator bounce = new OvershootInterpolator(0.5f);
			_enterAnimation = AnimationUtils.loadAnimation(getActivity(),
					R.anim.slide_in_from_bottom_grid);
			// The two fractions are column and row delays as a share of the animation duration:
			// with 400 ms, each column starts 40 ms after the previous one and each row 200 ms
			// after the previous row.
			_enterAnimationController = new GridLayoutAnimationController(_enterAnimation, .1f, .5f);
			_enterAnimation.setInterpolator(accelA);
			_enterAnimation.setInterpolator(bounce);
			_enterAnimation.setDuration(400);
			// The controller adds this start offset to every cell's own delay, so the first cell
			// starts 150 ms in.
			_enterAnimation.setStartOffset(150);
			_enterAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					_relativeLayout.invalidate();

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The per-cell end callback runs once for each animated cell, which the
					// counter below relies on.
					ListMenuFragment.setMenuEnable();
					if (_relativeLayout != null) {
						_relativeLayout.invalidate();
					}
					_enterAnimationCount++;
					// Clipping was turned off by a previous close so cells could slide outside
					// their bounds; it is restored only after the last cell has arrived.
					if (_enterAnimationCount >= _menuGridView.getChildCount()) {
						_enterAnimationCount = 0;
						if (_relativeLayout != null) {
							_relativeLayout.setClipChildren(true);
						}
					}
				}
			});

			_exitAnimation = AnimationUtils.loadAnimation(getActivity(),
					R.anim.slide_out_to_bottom_grid);
			_exitAnimation.setInterpolator(accel);
			_exitAnimation.setDuration(300);
			_exitAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Sliding cells must be able to draw outside the layout's bounds while they
					// leave.
					_relativeLayout.setClipChildren(false);
					_exitAnimationCount++;
					// Cells are hidden from the end of the grid toward the start, matching
					// ORDER_REVERSE. With 6 children the first end hides child 5 and the sixth
					// hides child 0, so hidden cells don't reappear once their animation stops.
					if (_menuGridView.getChildAt(_menuGridView.getChildCount()-_exitAnimationCount) != null)
						_menuGridView.getChildAt(_menuGridView.getChildCount()-_exitAnimationCount).setVisibility(View.INVISIBLE);
					// Only after every cell has finished is the menu popped, so closing waits for
					// the whole reverse sweep.
					if (_exitAnimationCount >= _menuGridView.getChildCount()) {
						_exitAnimationCount = 0;
						popBackAndExitMenu();
					}					
				}
			});

			_exitAnimationController = new GridLayoutAnimationController(_exitAnimation, .1f, .5f);
			// Reverse order makes the last cell leave first, which the index arithmetic in the
			// exit listener assumes.
			_exitAnimationController.setOrder(GridLayoutAnimationController.ORDER_REVERSE);
			
			if( Util._DEBUG ) Log.d(TAG, "onAnimationEnded");

			_menuGridView.setAdapter(new MenuItemAdapter(
					(BaseActivity) getActivity(), R.layout.menu_gridmenu_item,
					getArguments()));
			if( Util._DEBUG ) Log.d(TAG, "onAnimationEnded  :: "+_menuGridView.getCount());
			// Setting a layout animation controller makes the grid run it on its next draw, which
			// invalidate requests, so the cells slide in once they are laid out.
			_menuGridView.setLayoutAnimation(_enterAnimationController);
			_menuGridView.invalidate();
			_exitAnimationCount = 0;
		}else{
			// Without animation the cells simply appear once the adapter is set.
			_menuGridView.setAdapter(new MenuItemAdapter(
					(BaseActivity) getActivity(), R.layout.menu_gridmenu_item,
					getArguments()));
		}
	}
	
	/**
	 * Pops the back stack once for each current fragment tagged as the blur or grid menu, then
	 * marks the menu closed on the hosting BaseActivity and calls its fireAction. popBackStack
	 * only schedules the pop, so looping over the fragment list is not disturbed.
	 */
	private void popBackAndExitMenu(){
		getFragmentManager().getBackStackEntryCount();  
		java.util.List<Fragment> currentFragments = getFragmentManager().getFragments();
		for (Fragment frg : currentFragments) {  
			if(frg != null){
				if( Util._DEBUG ) Log.d(TAG, " frg ID  " + frg.getId());
				if(frg.getTag() != null  ) {
					if( Util._DEBUG ) Log.d(TAG, " frg tag " + frg.getTag());
					if(frg.getTag().toString().equals("blur_menu_fragment") || frg.getTag().toString().equals("grid_menu_fragment")){
						getFragmentManager().popBackStack();
					}
				}				
			}
		}
		
		((BaseActivity) getActivity()).setMenuOpened(false);
		((BaseActivity) getActivity()).fireAction();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Lays the container out to fill its parent, then inflates the grid menu layout; the grid
		// view found here is used later by onActivityCreated and closeMenu.
		super.onCreateView(inflater, container, savedInstanceState);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		if (container != null) {
			container.setLayoutParams(lp);
		}
		View parent = inflater.inflate(R.layout.menu_gridmenu, container, false);
		_relativeLayout = (RelativeLayout) parent
				.findViewById(R.id.menu_background_grid_menu);
		
		ImageView menuBackground = (ImageView) parent
				.findViewById(R.id.menu_background_image_view);

        Bundle arg = getArguments();

		ConfigurationManager config = ConfigurationManager
				.getInstance(getActivity());
		// Without arguments the background keeps the layout's own colour.
		if (arg != null) {

			String menuBackgroundColor = config.getString(
					"default_menu_background_color", "NOCOLOR");

			// "NOCOLOR" is the default returned when no colour is configured, and it falls back to
			// opaque black.
			if (!menuBackgroundColor.equals("NOCOLOR")) {
				TypedValue outValue = new TypedValue();
				getResources().getValue(R.dimen.menu_alpha_value, outValue, true);
				float menuAlphaValue = outValue.getFloat();							
				String transColor = Util.addAlpha(menuBackgroundColor, menuAlphaValue);
				// The hex string from Util.addAlpha is parsed as a long because an ARGB value with
				// the top alpha bit set is too large for int parsing; the cast keeps the low 32
				// bits as the colour.
				menuBackground.setBackgroundColor((int) Long.parseLong(transColor, 16));

			} else {
				menuBackground.setBackgroundColor(Color.BLACK);
			}
		}

		TextView text_cancel_menu = (TextView) parent
				.findViewById(R.id.text_cancel_menu);
		text_cancel_menu.setText(MultipleLanguagesManager.getInstance(
				getActivity()).getMessageResource("menu_cancel"));

		text_cancel_menu.setTextColor(config.getColor(
				"default_menu_text_color", Color.WHITE));

		text_cancel_menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel runs the same close path as the rest of the menu.
				closeMenu();
			}
		});

		_menuGridView = (GridView) parent.findViewById(R.id.grid_menu_view);
		setTitleOverwrite(false);

		return parent;
	}
	
	/**
	 * Menu enabling is restored first; with animation, the actual pop happens later, in the exit
	 * listener once every cell has left, and without animation it happens right away.
	 */
	public void closeMenu() {
		
		ListMenuFragment.setMenuEnable();
		
		if(_doAnimation){
			_menuGridView.setLayoutAnimation(_exitAnimationController);
			_menuGridView.invalidate();	
		}else{
			popBackAndExitMenu();
		}
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation a = super.onCreateAnimation(transit, enter, nextAnim);
		
		// If the superclass supplies no animation, the transition resource id passed in is loaded
		// instead; an id of 0 means no animation, and null is returned.
		if(a == null) {
			if(nextAnim != 0) {
				a = AnimationUtils.loadAnimation(getActivity(), nextAnim);
				
			}
		}
		if(a !=null){
			a.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) { }
				@Override public void onAnimationRepeat(Animation animation) { }
				@Override public void onAnimationEnd(Animation animation) { }

			});
		}
		return a;				
	}	

	@Override
	public void onPause() {
		super.onPause();
	}

}
