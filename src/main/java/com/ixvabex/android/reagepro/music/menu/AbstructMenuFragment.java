package com.ixvabex.android.reagepro.music.menu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;

import jp.co.mk_group.mkportal.R;

/**
 * Basic behaviour of all menu fragments
 */
public abstract class AbstructMenuFragment extends Fragment {

	/**
	 * Adapter for the item list
	 */
	private MenuItemAdapter _itemAdapter;

	/**
	 * Layout for the list items
	 */
	private int _itemLayout;

	/**
	 * Create menu fragment
	 * 
	 * @param layout
	 *            layout to use for the items
	 */
	AbstructMenuFragment(int layout) {
		super();
		_itemLayout = layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View v = getView();

		// adjust height if no background resource is set
		ConfigurationManager configurationManager = ConfigurationManager
				.getInstance(getActivity());
		Bundle arguments = getArguments();
		View menuBackground = v.findViewById(R.id.menu_background);
		menuBackground = v.findViewById(R.id.menu_background_new_menu);
		if (menuBackground != null) {
			int height = configurationManager.getDrawable(arguments,
					"menu_background_overlay").getIntrinsicHeight();
			// The default height is applied only when the overlay drawable reports no intrinsic
			// height (0 or negative, as a ColorDrawable does). A configured image keeps its own
			// height.
			if (height <= 0) {
				menuBackground.setMinimumHeight(getDefaultHeight());
			}
		}

		// The adapter is created only here, so until onActivityCreated has run, setSelection does
		// nothing and getSelectedAction returns null.
		_itemAdapter = new MenuItemAdapter((BaseActivity) getActivity(),
				_itemLayout, arguments);

	}

	/**
	 * Subclasses supply the minimum height in pixels, used only when the overlay drawable has no
	 * intrinsic height.
	 */
	protected abstract int getDefaultHeight();

	/**
	 * Set seleted item
	 * 
	 * @param position
	 *            position of item
	 */
	public void setSelection(int position) {
		if (_itemAdapter != null) {
			_itemAdapter.setSelection(position);
		}
	}

	/**
	 * Set seleted item
	 * 
	 * @param action
	 *            action of item
	 */
	public final void setSelection(String action) {
		if (_itemAdapter != null) {
			int position = _itemAdapter.getPosition(action);
			// A negative position means the action is not in the adapter, so the current selection
			// stays unchanged.
			if (position >= 0) {
				setSelection(position);
			}
		}
	}

	/**
	 * Returns action associated with currently selected item
	 * 
	 * @return action or <i>null</i> of no item is selected
	 */
	public final String getSelectedAction() {
		return (_itemAdapter != null ? _itemAdapter.getSelectedAction() : null);
	}

	/**
	 * Returns adapter for items
	 * 
	 * @return adapter
	 */
	protected final MenuItemAdapter getItemAdapter() {
		return _itemAdapter;
	}

}
