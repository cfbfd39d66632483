package com.ixvabex.android.reagepro.music.menu;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the rows of the sub menu.
 * <p>
 * The rows are the labels the current content handed to
 * {@link ListMenuFragment#setSubMenuContent(List, Fragment)}. Tapping a row
 * tells the content ({@link ContainSubmenu#subMenuItemClick(int)}) and closes
 * the sub menu. The row layout holds a TextView <code>text</code>.
 */
public class SubMenuItemAdapter extends BaseAdapter {

	private final BaseActivity _baseActivity;
	private final int _layout;
	private final ListMenuSubFragment _menuFragment;
	private final List<String> _items;
	private final Fragment _targetFragment;
	private final int _textColor;

	/**
	 * Create the sub menu adapter
	 *
	 * @param baseActivity   activity
	 * @param layout         layout of one row
	 * @param arguments      menu configuration converted to a bundle
	 * @param menuFragment   sub menu fragment, closed after a tap
	 * @param items          labels of the rows
	 * @param targetFragment content receiving the tap (a {@link ContainSubmenu})
	 */
	public SubMenuItemAdapter(BaseActivity baseActivity, int layout, Bundle arguments,
			ListMenuSubFragment menuFragment, List<String> items, Fragment targetFragment) {
		_baseActivity = baseActivity;
		_layout = layout;
		_menuFragment = menuFragment;
		_items = (items != null ? items : new ArrayList<String>());
		_targetFragment = targetFragment;
		_textColor = ConfigurationManager.getInstance(baseActivity)
				.getColor("default_menu_text_color", Color.WHITE);
	}

	@Override
	public int getCount() {
		return _items.size();
	}

	@Override
	public Object getItem(int position) {
		return _items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		TextView text;
		if (convertView == null) {
			convertView = ((LayoutInflater) _baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(_layout, parent, false);
			text = (TextView) convertView.findViewById(android.support.v4.R.id.text);
			if (text != null) {
				text.setTextColor(_textColor);
			}
			convertView.setTag(text);
		} else {
			text = (TextView) convertView.getTag();
		}

		if (text != null) {
			text.setText(_items.get(position));
		}

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_targetFragment instanceof ContainSubmenu) {
					((ContainSubmenu) _targetFragment).subMenuItemClick(position);
				}
				_menuFragment.closeSubMenu();
			}
		});

		return convertView;
	}
}
