package com.ixvabex.android.reagepro.music.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the rows of the main menu.
 * <p>
 * The rows come from the menu configuration's <code>items[]</code>
 * (in the fragment arguments as <code>items[0]</code>, <code>items[1]</code>, ...).
 * Each item is read with the keys
 * <ul>
 * <li><code>menu_item_action</code>: action fired when the row is tapped</li>
 * <li><code>menu_item_text</code>: label of the row</li>
 * <li><code>menu_item_icon</code> (optionally <code>menu_item_icon_on</code> /
 * <code>menu_item_icon_off</code> for the selected / normal state): icon</li>
 * </ul>
 * The label colour is <code>default_menu_text_color</code>.
 * The item layout holds an ImageView <code>icon</code> and a TextView <code>text</code>.
 */
public class MenuItemAdapter extends BaseAdapter {

	/**
	 * One row of the menu
	 */
	static class MenuItemInfo {
		String action;
		String text;
		Drawable icon;
	}

	static class ViewHolder {
		ImageView icon;
		TextView text;
	}

	private final BaseActivity _baseActivity;
	private final int _layout;
	private final int _textColor;
	private final List<MenuItemInfo> _items = new ArrayList<MenuItemInfo>();

	/**
	 * Position of the selected row, -1 if none
	 */
	private int _selectedPosition = -1;

	/**
	 * Create the menu adapter
	 *
	 * @param baseActivity activity which fires the actions
	 * @param layout       layout of one row
	 * @param arguments    menu configuration converted to a bundle
	 */
	public MenuItemAdapter(BaseActivity baseActivity, int layout, Bundle arguments) {
		_baseActivity = baseActivity;
		_layout = layout;

		ConfigurationManager config = ConfigurationManager.getInstance(baseActivity);
		_textColor = config.getColor("default_menu_text_color", Color.WHITE);

		if (arguments != null) {
			int[] selectedState = new int[] { android.R.attr.state_selected };
			for (int i = 0; ; i++) {
				Bundle item = arguments.getBundle(JSONConverter.parseArrayKey("items", i));
				if (item == null) {
					break;
				}
				MenuItemInfo info = new MenuItemInfo();
				info.action = item.getString("menu_item_action");
				info.text = item.getString("menu_item_text");
				info.icon = config.getStateListDrawable(item, "menu_item_icon", selectedState);
				_items.add(info);
			}
		}
	}

	/**
	 * Returns the position of the row with the given action
	 *
	 * @param action action name
	 * @return position or -1 if no row has this action
	 */
	public int getPosition(String action) {
		if (action == null) {
			return -1;
		}
		for (int i = 0; i < _items.size(); i++) {
			if (action.equals(_items.get(i).action)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the action of the selected row
	 *
	 * @return action or <i>null</i> if no row is selected
	 */
	public String getSelectedAction() {
		if (_selectedPosition >= 0 && _selectedPosition < _items.size()) {
			return _items.get(_selectedPosition).action;
		}
		return null;
	}

	/**
	 * Select a row
	 *
	 * @param position position of the row
	 */
	public void setSelection(int position) {
		if (_selectedPosition != position) {
			_selectedPosition = position;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return _items.size();
	}

	@Override
	public Object getItem(int position) {
		return _items.get(position).action;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = ((LayoutInflater) _baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(_layout, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(android.support.v4.R.id.icon);
			holder.text = (TextView) convertView.findViewById(android.support.v4.R.id.text);
			if (holder.text != null) {
				holder.text.setTextColor(_textColor);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final MenuItemInfo info = _items.get(position);
		if (holder.icon != null) {
			holder.icon.setImageDrawable(info.icon);
		}
		if (holder.text != null) {
			holder.text.setText(info.text);
		}
		convertView.setSelected(position == _selectedPosition);

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (info.action == null) {
					return;
				}
				setSelection(position);
				// the grid menu closes with its animation, then the action is fired
				_baseActivity.fireAction(info.action, true, true);
			}
		});

		return convertView;
	}
}
