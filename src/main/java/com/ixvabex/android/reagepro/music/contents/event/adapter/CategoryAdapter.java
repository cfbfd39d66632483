/*
 * Shows a list of category strings in a RecyclerView and highlights the row whose text equals the
 * currently chosen category. Each bind sets the row text from the list, then applies either the
 * selected style (solid rounded fill) or the unselected style (faint rounded fill). Colours come
 * from ConfigurationManager, with cyan as the fallback. Tapping a row passes that row's string to
 * onVersionClicked, an empty hook for subclasses. setCategries and setCategory only replace
 * fields, so the caller must notify the adapter before rows redraw.
 */
package com.ixvabex.android.reagepro.music.contents.event.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ConfigurationManager;

import java.util.ArrayList;

import jp.co.mk_group.mkportal.R;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	private ConfigurationManager _configurationManager;
	
	private Context _context;
	private int		_resource;
	/**
	 * Compared with equals against every list entry in onBindViewHolder, so it must be non-null by
	 * the time rows are bound.
	 */
	private String  _category;
	/**
	 * May be null, in which case getItemCount reports zero rows and nothing is ever bound.
	 */
	private ArrayList<String> _categories;
	
	class ViewHolder extends RecyclerView.ViewHolder {
		
		LinearLayout	shapeLayout;
		TextView		categorytextView;
	
		public ViewHolder(View view) {
			super(view);
			shapeLayout = (LinearLayout) view.findViewById(R.id.shape_layout);
			categorytextView = (TextView) view.findViewById(R.id.category);
		}
	
		public void setTexts(ArrayList<String> categories, int position) {
			
			String category 	= categories.get(position);
			categorytextView.setText(category);
		}
	
		/**
		 * Radius 13 is in dp and is scaled by screen density, so a density of 2.0 gives 26 px
		 * corners.
		 */
		private void setBackgroundSelect()
		{
			int mainTextColor = _configurationManager.getColor("default_navi_background2_color", Color.CYAN);
			int bgColor = _configurationManager.getColor("default_contents_title_text_color", Color.CYAN);
	
			GradientDrawable gradient = new GradientDrawable();
			gradient.mutate();
			gradient.setShape(GradientDrawable.RECTANGLE);
			gradient.setCornerRadius(13 * _context.getResources().getDisplayMetrics().density);
			gradient.setColor(bgColor);
			
			shapeLayout.setBackgroundDrawable(gradient);
			categorytextView.setTextColor(mainTextColor);
		}
	
		private void setBackgroundUnSelect()
		{
			int mainTextColor = _configurationManager.getColor("default_contents_title_text_color", Color.CYAN);
			int bgColor = _configurationManager.getColor("default_contents_title_text_color", Color.CYAN);
	
			GradientDrawable gradient = new GradientDrawable();
			gradient.mutate();
			gradient.setShape(GradientDrawable.RECTANGLE);
			gradient.setCornerRadius(13 * _context.getResources().getDisplayMetrics().density);
			gradient.setColor(bgColor);
			// Alpha 51 out of 255 is 20% opacity, so unselected rows get only a faint tint of the
			// same colour their text uses.
			gradient.setAlpha(51);
			shapeLayout.setBackgroundDrawable(gradient);
			categorytextView.setTextColor(mainTextColor);
		}
	}
	
	public CategoryAdapter(Context context, int resource, String category, ArrayList<String> categories) {
		_context = context;
		_resource = resource;
		_category = category;
		_categories = categories;
		_configurationManager = ConfigurationManager.getInstance(_context);
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Passing the parent with attach set to false gives the row correct layout params, while
		// leaving RecyclerView to attach the view itself.
		View view = LayoutInflater.from(_context).inflate(_resource, parent, false);
		final ViewHolder holder = new ViewHolder(view);
		
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at click time rather than captured here, because a holder
				// is reused for different rows as the list scrolls.
				int position = holder.getAdapterPosition();
				String category = _categories.get(position);
				onVersionClicked(category);
			}
		});
		
		return holder;
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ViewHolder vh = (ViewHolder) holder;
		
		vh.setTexts(_categories,position);
		// One of the two styles is applied on every bind, so a recycled holder never keeps a
		// highlight left over from its previous row.
		if(_category.equals(_categories.get(position) ) == true)
		{
			vh.setBackgroundSelect();
		}
		else
		{
			vh.setBackgroundUnSelect();
		}
	}
	
	@Override
	public int getItemCount() {
		return (_categories != null)?_categories.size():0;
	}
	
	public void setCategries(ArrayList<String> categories)
	{
		// Does not notify the adapter; the caller must call notifyDataSetChanged before the new
		// list is shown.
		_categories = categories;
	}
	
	public void setCategory(String category)
	{
		// Changing the selection alone does not restyle visible rows until the adapter is
		// notified.
		_category = category;
	}
	
	protected void onVersionClicked(@NonNull String category){}

}
