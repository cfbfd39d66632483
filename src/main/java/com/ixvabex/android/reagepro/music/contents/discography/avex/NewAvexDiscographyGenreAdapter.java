/*
 * Holds the genre rows of the discography list. Each row is built from a bundle's item text and
 * data source, and its text is shown in a recycled item view tinted with one configured color.
 */
package com.ixvabex.android.reagepro.music.contents.discography.avex;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class NewAvexDiscographyGenreAdapter extends BaseAdapter {

    private BaseActivity _baseActivity;
    private List<GenreInfo> _genreInfos;
	private int _layout;
    private int _textColor;

    public NewAvexDiscographyGenreAdapter(BaseActivity activity, int layout, int textColor) {
        _genreInfos = new ArrayList<GenreInfo>();
        _baseActivity = activity;
		_layout = layout;
        _textColor = textColor;
    }
    
    /**
     * Keeps rows in the order they are added. A missing key leaves the text or data source null.
     */
    public void addGenre( Bundle info ){
        GenreInfo genreInfo = new GenreInfo();
        genreInfo.text = info.getString("contents_discography_item_text");
        genreInfo.dataSource = info.getString("data_source");
        _genreInfos.add(genreInfo);
    }

    public void clearAllGenre(){
        _genreInfos.clear();
    }

	@Override
	public int getCount() {
		return _genreInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return _genreInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		// The color and holder are set only when a view is inflated; a recycled view already
		// carries both, and the holder is read back from its tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)_baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(_layout, parent, false);
			
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.text.setTextColor(_textColor);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

        GenreInfo info = _genreInfos.get(position);
        holder.text.setText(info.text);

		return convertView;
	}

	private static class ViewHolder {
		public TextView text;
	}

    /**
     * dataSource is not shown in the row; the genre list fragment reads it when a row is tapped.
     */
    class GenreInfo {
        String text;
        String dataSource;
    }
}
