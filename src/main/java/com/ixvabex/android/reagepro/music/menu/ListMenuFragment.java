/*
 * Builds the bottom menu bar with three buttons: more, sub and share. Each button, when tapped,
 * asks the hosting BaseActivity to show a fragment in its menu area, using slot 0, 1 or 2. The sub
 * and share targets are kept in static fields that other code fills through setSubMenuContent and
 * setShareMenuContent, so those calls must happen before a tap. Each button makes itself
 * non-clickable when tapped. Only the more button is made clickable again, by onResume and by the
 * start of this fragment's transition animation. Icons come from configured image keys, and fall
 * back to language-specific drawables.
 */
package com.ixvabex.android.reagepro.music.menu;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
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

import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Util;

import java.util.EnumSet;
import java.util.List;

import jp.co.mk_group.mkportal.R;

/**
 * Implementation of menu fragment
 */
public class ListMenuFragment extends AbstructMenuFragment {

	/**
	 * Static so that static methods such as setMenuEnable and getShareMenu can reach them. Each
	 * new instance overwrites them in onActivityCreated, and they stay null until the first
	 * instance gets there.
	 */
	public static FrameLayout _moreButton = null;
	public static FrameLayout _subButton = null;
	public static FrameLayout _shareButton = null;
	/**
	 * Entries and fragment handed to ListMenuSubFragment on a sub tap. Both are static, so they
	 * can be set before any instance exists.
	 */
	private static List<String> _subMenuItem = null;
	private static Fragment _fragmentSub = null;
	/**
	 * Receives the share action. When _isSchedule is false it is cast to ContainShare, so it must
	 * implement that interface in that case.
	 */
	private static Fragment _fragmentShare = null;

	/**
	 * Picks what the share button does: true opens ListMenuShareFragment, false calls shareClick
	 * directly with Social_Share.
	 */
	private static boolean _isSchedule = false;

	private String TAG = "ListMenuFragment";

	private MultipleLanguagesManager _multipleLanguagesManager;

	private ImageView _subMenuMask = null;
	private ImageView _shareMenuMask = null;
	private ImageView _subMenuImg = null;
	private ImageView _shareMenuImg = null;

	/**
	 * Kind of share action
	 */
	public enum ShareType {
		Social_Share, Scheduel_Share
	}

	public static boolean hasShareSocial() {
		return ListMenuFragment.hasShareSocial;
	}

	public static void setShareSocial(boolean value) {
		ListMenuFragment.hasShareSocial = value;
	}

	/**
	 * Read only when the share menu opens, and passed on there as the "is_share_social" argument.
	 */
	private static boolean hasShareSocial = false;

	/**
	 * Create menu fragment
	 */
	public ListMenuFragment() {
		// The base class uses this layout for the MenuItemAdapter items.
		super(R.layout.menu_listmenu_item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only inflates the view here; the views are wired in onActivityCreated, after the base
		// class has built its adapter.
		View v = inflater.inflate(R.layout.menu_listmenu, container, false);

		// The icon code in onActivityCreated and in both disable methods relies on this having run
		// first.
		_multipleLanguagesManager = MultipleLanguagesManager
				.getInstance(getActivity());

		return v;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View v = getView();
		ConfigurationManager configurationManager = ConfigurationManager
				.getInstance(getActivity());
		Bundle arguments = getArguments();
		_moreButton = (FrameLayout) v.findViewById(R.id.more);
		_subButton = (FrameLayout) v.findViewById(R.id.sub);
		_shareButton = (FrameLayout) v.findViewById(R.id.share);
		FrameLayout moreMask = (FrameLayout) v
				.findViewById(R.id.menu_background_new_menu);

		// A clickable view consumes the touches it receives, so taps on this background are
		// handled by it.
		moreMask.setClickable(true);

		_subMenuMask = (ImageView) v.findViewById(R.id.sub_icon_mask);
		_shareMenuMask = (ImageView) v.findViewById(R.id.share_icon_mask);
		_subMenuImg = (ImageView) v.findViewById(R.id.sub_icon);
		_shareMenuImg = (ImageView) v.findViewById(R.id.share_icon);
		ImageView moreIcon = (ImageView) v.findViewById(R.id.more_icon);
		
		// The icon is the configured "manubar_main_image" if that key is set and loads as a
		// BitmapDrawable. Otherwise it is the language-specific "main" drawable; a null load and a
		// drawable of another type (ClassCastException) both fall back to it.
		if (configurationManager.getString(
				"manubar_main_image", null) != null) {
			try {
				BitmapDrawable bd = (BitmapDrawable) ConfigurationManager
				.getInstance(getActivity()).loadDrawable(configurationManager.getString(
						"manubar_main_image", null));
				if (bd != null) {
					moreIcon.setImageBitmap(bd.getBitmap());
				} else {
					moreIcon.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("main"));
				}
				} catch (ClassCastException e) {
					moreIcon.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("main"));
				}
		} else {
			moreIcon.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("main"));
		}
		
		_subMenuImg.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("sub"));
		_shareMenuImg.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("share"));

		// set the background color of menu
		_moreButton.setBackgroundColor(configurationManager.getColor(
				"default_navi_background_color", Color.BLACK));
		// Sub and share read the same color key, with CYAN as the default.
		_subButton.setBackgroundColor(configurationManager.getColor(
				"default_navi_background2_color", Color.CYAN));
		_shareButton.setBackgroundColor(configurationManager.getColor(
				"default_navi_background2_color", Color.CYAN));

		_moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A new list fragment is built on each tap, and it gets this fragment's own
				// arguments bundle.
				Fragment fragmentList = new ListMenuListFragment();
				fragmentList.setArguments(getArguments());
				((BaseActivity) getActivity()).setExitOnBack(false);
				((BaseActivity) getActivity()).setMenuOpened(true);
				((BaseActivity) getActivity()).setMenuContent(fragmentList,
						EnumSet.noneOf(BaseActivity.Component.class), 0);
				// Stays non-clickable until onResume or onAnimationStarted calls setMenuEnable, so
				// repeated taps cannot open the list again in the meantime.
				_moreButton.setClickable(false);
			}
		});

		_subButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reads the static entries and fragment at tap time, so it uses the latest values
				// given to setSubMenuContent.
				Fragment fragment = new ListMenuSubFragment(_subMenuItem,
						_fragmentSub);
				fragment.setArguments(getArguments());
				((BaseActivity) getActivity()).setExitOnBack(false);
				((BaseActivity) getActivity()).setMenuOpened(true);
				((BaseActivity) getActivity()).setMenuContent(fragment,
						EnumSet.noneOf(BaseActivity.Component.class), 1);
				// Nothing in this class makes the sub or share button clickable again; only
				// _moreButton is reset.
				_subButton.setClickable(false);
			}
		});

		_shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// schedule: open the share menu, just like ListMenuSubFragment
				// otherwise: share directly on the social share
				if (_isSchedule) {
					Fragment newfragment = new ListMenuShareFragment(_fragmentShare);
					// pass whether social sharing is available to ListMenuShareFragment
					Bundle args = getArguments();
					// getArguments returns this fragment's own bundle, so this flag is written
					// into it and the same bundle is shared with the new fragment.
					args.putBoolean("is_share_social", hasShareSocial());
					newfragment.setArguments(args);
					((BaseActivity) getActivity()).setExitOnBack(false);
					((BaseActivity) getActivity()).setMenuOpened(true);
					((BaseActivity) getActivity()).setMenuContent(newfragment,
							EnumSet.noneOf(BaseActivity.Component.class), 2);
					_shareButton.setClickable(false);
				} else {
					((ContainShare) _fragmentShare).shareClick(ShareType.Social_Share);
				}
			}

		});
	}

	@Override
	protected int getDefaultHeight() {
		// The base class uses this when the "menu_background_overlay" drawable reports no positive
		// intrinsic height.
		return getResources().getDimensionPixelSize(
				R.dimen.default_menu_listmenu_height);
	}

	/**
	 * set the enable of menu
	 */
	public static void setMenuEnable() {

		// Static, so it acts on the button of the most recently created instance, if there is one.
		if (_moreButton != null) {
			_moreButton.setClickable(true);
		}
	}

	/**
	 * enable or disable the share menu
	 * @param disabled true of false
	 */
	public void disableShareMenu(boolean disabled) {
		
		// Does nothing when _shareMenuMask is null, as it is before onActivityCreated. The mask is
		// set clickable when disabled and not clickable when enabled, and its background is set to
		// 0 in both cases. The icon uses "manubar_share_inactive_image" or
		// "manubar_share_active_image", with the same fallback rules as the main icon, to
		// "share_disable" or "share".
		ConfigurationManager configurationManager = ConfigurationManager
		.getInstance(getActivity());
		
		if (_shareMenuMask != null) {
			if (disabled) {
				TypedValue tv = new TypedValue();
				// Reads a float dimension resource; resolveRefs true follows any reference to
				// reach the final value.
				getResources().getValue(R.dimen.sub_menu_alpha_value, tv, true);
				float alpha = tv.getFloat();
				Util.addAlpha("#4c4c4c", alpha);

				_shareMenuMask.setBackgroundColor(0);
				_shareMenuMask.setClickable(true);
				if (configurationManager.getString(
						"manubar_share_inactive_image", null) != null) {
					try {
						BitmapDrawable bd = (BitmapDrawable) ConfigurationManager
						.getInstance(getActivity()).loadDrawable(configurationManager.getString(
								"manubar_share_inactive_image", null));
						if (bd != null) {
							_shareMenuImg.setImageBitmap(bd.getBitmap());
						} else {
							_shareMenuImg.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("share_disable"));
						}
						} catch (ClassCastException e) {
							_shareMenuImg.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("share_disable"));
						}
				} else {
					_shareMenuImg.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("share_disable"));
				}
				
			} else {
				_shareMenuMask.setBackgroundColor(0);
				_shareMenuMask.setClickable(false);
				if (configurationManager.getString(
						"manubar_share_active_image", null) != null) {
					try {
						BitmapDrawable bd = (BitmapDrawable) ConfigurationManager
						.getInstance(getActivity()).loadDrawable(configurationManager.getString(
								"manubar_share_active_image", null));
						if (bd != null) {
							_shareMenuImg.setImageBitmap(bd.getBitmap());
						} else {
							_shareMenuImg.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("share"));
						}
						} catch (ClassCastException e) {
							_shareMenuImg.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("share"));
						}
				} else {
					_shareMenuImg.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("share"));
				}
			}
		}
	}

	/**
	 * enable or disable the sub menu
	 * @param disabled true of false
	 */	
	public void disableSubMenu(boolean disabled) {
		
		// Mirrors disableShareMenu for the sub button. Here the guard is on _subMenuImg, which is
		// assigned together with _subMenuMask in onActivityCreated.
		ConfigurationManager configurationManager = ConfigurationManager
		.getInstance(getActivity());
		
		if (_subMenuImg != null) {

			if (disabled) {

				TypedValue tv = new TypedValue();
				getResources().getValue(R.dimen.sub_menu_alpha_value, tv, true);
				float alpha = tv.getFloat();
				Util.addAlpha("#4c4c4c", alpha);

				_subMenuMask.setBackgroundColor(0);
				_subMenuMask.setClickable(true);
				if (configurationManager.getString(
						"manubar_sub_inactive_image", null) != null) {
					try {
						BitmapDrawable bd = (BitmapDrawable) ConfigurationManager
						.getInstance(getActivity()).loadDrawable(configurationManager.getString(
								"manubar_sub_inactive_image", null));
						if (bd != null) {
							_subMenuImg.setImageBitmap(bd.getBitmap());
						} else {
							_subMenuImg.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("sub_disable"));
						}
						} catch (ClassCastException e) {
							_subMenuImg.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("sub_disable"));
						}
				} else {
					_subMenuImg.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("sub_disable"));
				}
				
			} else {
				_subMenuMask.setBackgroundColor(0);
				_subMenuMask.setClickable(false);
				if (configurationManager.getString(
						"manubar_sub_active_image", null) != null) {
					try {
						BitmapDrawable bd = (BitmapDrawable) ConfigurationManager
						.getInstance(getActivity()).loadDrawable(configurationManager.getString(
								"manubar_sub_active_image", null));
						if (bd != null) {
							_subMenuImg.setImageBitmap(bd.getBitmap());
						} else {
							_subMenuImg.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("sub"));
						}
						} catch (ClassCastException e) {
							_subMenuImg.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("sub"));
						}
				} else {
					_subMenuImg.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("sub"));
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Makes the more button clickable again on return, since its click handler turned that
		// off.
		if (_moreButton != null) {
			_moreButton.setClickable(true);
		}
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation a = super.onCreateAnimation(transit, enter, nextAnim);
		// If the base class gives no animation but the transition names an animation resource,
		// that resource is loaded so the listener can be attached. A nextAnim of 0 leaves a null
		// result and no listener.
		if (a == null && nextAnim != 0) {
			a = AnimationUtils.loadAnimation(getActivity(), nextAnim);
		}

		if (a != null) {
			a.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {
					onAnimationStarted();
				}

				public void onAnimationEnd(Animation animation) {
					onAnimationEnded();
				}

				public void onAnimationRepeat(Animation animation) {
					onAnimationRepeated();
				}
			});
		}

		return a;
	}

	protected void onAnimationRepeated() {
		if (Util._DEBUG) {
			Log.d(TAG, "onAnimationRepeated");
		}
	}

	protected void onAnimationEnded() {
		if (Util._DEBUG) {
			Log.d(TAG, "onAnimationEnded");
		}
	}

	protected void onAnimationStarted() {
		if (Util._DEBUG) {
			Log.d(TAG, "onAnimationStarted");
		}
		// Any enter or exit animation of this fragment therefore re-enables the more button.
		setMenuEnable();
	}

	public static void setShareMenuContent(Fragment fragment, boolean isSchedule) {

		// Only stored here; it takes effect on the next share tap.
		_fragmentShare = fragment;
		_isSchedule = isSchedule;

	}

	public static void setSubMenuContent(List<String> items, Fragment fragment) {
		// A null list keeps the previous entries, but the fragment is always replaced, even by
		// null.
		if (items != null) {
			_subMenuItem = ellipsizeSubMenu(items);
		}
		_fragmentSub = fragment;
		
	}

	/**
	 * Returns null until an instance has run onActivityCreated.
	 */
	public static FrameLayout getShareMenu() {
		return _shareButton;
	}

	private static List<String> ellipsizeSubMenu(List<String> items) {
		if (items == null) {
			return null;
		}
		// Rewrites the caller's list in place rather than a copy, passing each entry through
		// Util.ellipsize with a limit of 17.
		for (int loop = 0; loop < items.size(); loop++) {
			items.set(loop, Util.ellipsize(items.get(loop), 17, true));
		}
		return items;
	}
}
