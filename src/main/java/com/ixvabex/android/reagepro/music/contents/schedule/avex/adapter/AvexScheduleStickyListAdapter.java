/*
 * Fills a sticky-header list with schedule items of one category and groups rows under date
 * headers. updateHeaderInfo walks the whole query once and fills the static map _headerPosition.
 * Each row position maps to the first position of its run of equal pubDate values, plus that
 * date's formatted text. getHeaderId and getHeaderView read this map, and bindView draws an inline
 * header only on the first row of each run. newView reads the configured colours into _configData
 * and caches child views. bindView then fills the category, the title with its optional NEW badge
 * and custom-list label, and the arrow. The RssData, category, language code and header map are
 * static, so the most recently constructed adapter defines them for all instances.
 */
package com.ixvabex.android.reagepro.music.contents.schedule.avex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.stickylistheaders.StickyListHeadersAdapter;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.schedule.avex.AvexScheduleConfiguration;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.mk_group.mkportal.R;

public class AvexScheduleStickyListAdapter extends CursorAdapter
    implements StickyListHeadersAdapter {
	public static final String ELLIPSE = "\u2026";
	/**
	 * Character limit passed to Util.ellipsize before any NEW badge is appended.
	 */
	private final static int MAX_TITLE_LENGTH = 29;
	/**
	 * Window passed to Util.isTimeInDays against schedulePubDate to decide whether the NEW badge
	 * appears.
	 */
	private final static int NEW_DAYS = 6;

	/**
	 * Static so the static updateHeaderInfo can requery; each new adapter overwrites it.
	 */
	private static RssData _rssData;
	private static String _category;
	/**
	 * Placeholder text whose underscores and letters are styled with spans into a red badge.
	 */
	private final static String NEW_TEXT = "_NEW_";
	private AvexScheduleConfiguration _scheduleConfig;

	private int _layout;
	private static String langCode;
	private Context _context;
    private BaseActivity _baseActivity = null;
    /**
     * Replaced on every newView call; bindView reads it, so it depends on newView having run
     * first.
     */
    ConfigData _configData = null;
    /**
     * Keyed by cursor position; updateHeaderInfo overwrites entries position by position.
     */
    public static Map<Integer, HeaderInfo> _headerPosition = new HashMap<Integer, HeaderInfo>();

    private ConfigurationManager.CustomListStyle[] mCustomLists;

	/**
	 * Caches only successful keyword matches per exact title; misses are rescanned on every
	 * lookup.
	 */
	private Map<String, ConfigurationManager.CustomListStyle> mCustomListRows = new HashMap<String, ConfigurationManager.CustomListStyle>();

	public AvexScheduleStickyListAdapter(BaseActivity context, int layout, RssData data,
            Bundle config, String category, Fragment fragment) {
        // The list's own cursor and the header map come from the same selectWithCategorySchedule
        // query, so positions line up.
        super(context.getApplicationContext(), data.selectWithCategorySchedule(category), false);
		_rssData = data;
		_context = context.getApplicationContext();
		_category = category;
		_layout = layout;
		_scheduleConfig = AvexScheduleConfiguration.getInstance(_context, config);
		_baseActivity = context;
		// Styles are parsed from the fragment's activity and arguments, so the fragment must
		// already be attached.
		mCustomLists = ConfigurationManager.parseCustomLists(fragment.getActivity(), fragment.getArguments());
	    MultipleLanguagesManager languageManager = MultipleLanguagesManager.getInstance(_context);
	    langCode = languageManager.getLanguagesSuffix();
	    // Runs after the static fields are set; otherwise it would return without filling
	    // anything.
	    updateHeaderInfo();
	}

	private class ScheduleViewHolder{

		LinearLayout mainContainer;

		LinearLayout listContainer;
		ImageView lableImage;
		TextView lableText;
		ImageView dividerLine;

		View  divider;
		TextView  scheduleCategory;
		TextView  scheduletitle;
		ImageView nextArrow;
	}
    private class ConfigData{
    	int subKeyColor;
    	int subTextColor;
    	int mainTextColor;
    	int bgColor;
    	int baseBgColor;
    	int subTitleTextColor;
    }

    private static class HeaderInfo {
    	int _id;
    	int position;
    	String schedulePubDate;
    }
	/**
	 * Rebuilds the header map from a fresh query. With pubDate values A, A, B at positions 0, 1,
	 * 2, it stores header positions 0, 0, 2.
	 */
	public static void updateHeaderInfo(){
		if (_rssData == null || _category == null) {
			return;
		}
		Cursor cursor = _rssData.selectWithCategorySchedule(_category);
	    if(cursor != null && cursor.getCount() > 0){
	    	int position = 0 ;
	    	long pubDateTime = 0;
	    	cursor.moveToFirst();
	        try {
	            do {
	            	long pubDate = cursor.getLong(cursor.getColumnIndex(RssData.Field.pubDate.name()));
	            	HeaderInfo hInfo = new HeaderInfo();
	            	// pubDateTime starts at 0, so the first row resolves to position 0 whether or
	            	// not its date is 0.
	            	if(pubDate != pubDateTime){
	            		pubDateTime = pubDate;
	            		position = cursor.getPosition();
	            	}
	            	hInfo.position = position;
	        	 	// Rows without a date get empty header text, which isToday never matches.
	        	 	if(Util.isNoDate(pubDate)){
	        		   hInfo.schedulePubDate = "";
	        	   }else{
	        		   Date date = new Date(pubDate);
	        		   // The stored text is already formatted in the display language, so isToday
	        		   // must compare with the same formatter.
	        		   if("ja".equals(langCode)){
	        			   hInfo.schedulePubDate = _pubDateFormat.format(date);
	        		   }else{
	        			   hInfo.schedulePubDate = _pubDateFormatEn.format(date);
	        		   }
	        	   }
	        	   hInfo._id = cursor.getInt(cursor.getColumnIndex(RssData.Field._id.name()));

	        	   _headerPosition.put(cursor.getPosition(), hInfo);

	            } while (cursor.moveToNext());
	        } finally {
	            if (cursor != null) {
	                cursor.close();
	            }
	        }
	    }
	}
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ScheduleViewHolder viewHolder = (ScheduleViewHolder) view.getTag();
		int position = cursor.getPosition();
	   	// The header id is the first position of the row's date run, so position <= hid holds only
	   	// on that first row. Rows 1 and 2 in a run starting at 0 get hid 0 and skip the header.
	   	long hid = getHeaderId(position);
	   	MultipleLanguagesManager.getInstance(context);
	   	if(position <=hid){
	       	ConfigurationManager manager = ConfigurationManager.getInstance(_context);
	       	int baseBackgroundColor = manager.getColor("default_contents_base_background_color",Color.TRANSPARENT);
	       	int subTextColor = manager.getColor("default_contents_sub_text_color",Color.BLACK);
	       	view.findViewById(R.id.schedule_list_item_header).setBackgroundColor(baseBackgroundColor);
	       	TextView categoryHeader = (TextView)view.findViewById(R.id.schedule_category_header);
	       	categoryHeader.setTextColor(subTextColor);
	       	// A position with no entry gives null and leaves the header text unset.
	       	if(position <=_headerPosition.size()){
	       		HeaderInfo header = _headerPosition.get(position);
	       		if(header!=null){
	        		 if(isToday(header.schedulePubDate)){
	        			 if("ja".equals(langCode)){
	        				 categoryHeader.setText("今日");
	        			 }else{
	        				 categoryHeader.setText("Today");
	        			 }
	        		 }else{
	        			 if("ja".equals(langCode)){
	        				 categoryHeader.setText(header.schedulePubDate);
	        			 }else{
	        				 if((header.schedulePubDate != null) && (!"".equals(header.schedulePubDate))){
	        					 // English headers append the literal suffix " {JST}", and only
	        					 // when the date text is non-empty.
	        					 categoryHeader.setText(header.schedulePubDate+" "+"{JST}");
	        				 }else{
	        					 categoryHeader.setText("");
	        				 }
	        			 }
	        		 }
	        		 view.findViewById(R.id.schedule_list_item_header).setVisibility(View.VISIBLE);
	       	    }
	       	}

	        // The divider is hidden on header rows and shown between rows inside a run.
	        viewHolder.divider.setVisibility(View.GONE);
		}else{
			view.findViewById(R.id.schedule_list_item_header).setVisibility(View.GONE);
			viewHolder.divider.setVisibility(View.VISIBLE);
			viewHolder.divider.setBackgroundColor(_configData.baseBgColor);
		}

		// Walks every column but acts only on the _id, title and description columns, each for its
		// own view.
		for (int i = 0; i < cursor.getColumnCount(); i++) {
            String fieldName = cursor.getColumnName(i);

            if (viewHolder.scheduleCategory != null && fieldName.equals(RssData.Field._id.name())) {
            	String desp = null;
            	long id = cursor.getLong(cursor.getColumnIndex(RssData.Field._id.name()));
            	// Same rule as the RSS adapter: the first category other than "ALL" becomes the
            	// label.
            	Cursor categoryCursor = _rssData.selectCategoryForItem(id);
            	try {
            		for (int j = 0; j < categoryCursor.getCount(); j++) {
            			categoryCursor.moveToPosition(j);
            			String str = categoryCursor.getString(categoryCursor
            					.getColumnIndex(RssData.CategoryField.name.name()));
            			if (!str.equals("ALL")) {
            				desp = str;
            				break;
            			}
            		}
            		if (desp != null) {
            			viewHolder.scheduleCategory.setText(_scheduleConfig.getDispCategory(desp));
            		}
            	} finally {
            		categoryCursor.close();
            	}

            } else if (viewHolder.scheduletitle != null && fieldName.equals(RssData.Field.title.name())) {
            	String title = cursor.getString(cursor.getColumnIndex(RssData.Field.title.name()));

            	// A matching custom style removes its keyword from the shown title, so "keyword"
            	// never appears in the row text.
            	ConfigurationManager.CustomListStyle style = searchCustomListRow(title);
            	if(style != null){
                	title = title.replaceAll(Pattern.quote(style.getKeyword()), "");
            	}

            	String titleText = Util.ellipsize(title, MAX_TITLE_LENGTH, true);
            	// Mark recent items with a NEW badge
				if (Util.isTimeInDays(cursor.getLong(cursor
						.getColumnIndex(RssData.Field.schedulePubDate.name())), NEW_DAYS)) {
					// Example: "Live" becomes "Live _NEW_" (length 10). Index 5 to 10 gets a red
					// background and white text, indices 5 and 9 are red on red and act as
					// padding, and "NEW" at 6 to 9 is shrunk to 83 percent.
					titleText += " " + NEW_TEXT;
					Spannable newContent = new SpannableString(titleText);
					newContent.setSpan(new ForegroundColorSpan(Color.WHITE), titleText.length()
					        - NEW_TEXT.length(), titleText.length(),
					        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					newContent.setSpan(new ForegroundColorSpan(Color.RED), titleText.length() - 1,
					        titleText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					newContent.setSpan(new ForegroundColorSpan(Color.RED), titleText.length()
					        - NEW_TEXT.length(), titleText.length() - NEW_TEXT.length() + 1,
					        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					newContent.setSpan(new BackgroundColorSpan(Color.RED), titleText.length()
					        - NEW_TEXT.length(), titleText.length(),
					        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					newContent.setSpan(new RelativeSizeSpan(0.83f), titleText.length()
					        - NEW_TEXT.length() + 1, titleText.length() - 1,
					        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					viewHolder.scheduletitle.setText(newContent);
				} else {
					viewHolder.scheduletitle.setText(titleText);
				}
				if(viewHolder.lableImage != null){
					if(viewHolder.listContainer != null){
						// The label image is shown only when the matched style has an image, which
						// is loaded as a bitmap and scaled to the configured label height.
						if(style != null && style.getImage() != null){
							ConfigurationManager manager = ConfigurationManager.getInstance(_context);
							Drawable bgImage = manager.loadDrawable(style.getImage());
							Bitmap thumbnail = ((BitmapDrawable)bgImage).getBitmap();
							viewHolder.listContainer.setVisibility(View.VISIBLE);
							viewHolder.mainContainer.setBackgroundColor(style.getBackgroundColor());
							viewHolder.lableImage.setVisibility(View.VISIBLE);
							int img_h = (int)mContext.getResources().getDimension(R.dimen.content_lable_image_height);
							thumbnail = Util.getResizedBitmap(thumbnail, img_h);
							viewHolder.lableImage.setImageBitmap(thumbnail);
			                ViewGroup.LayoutParams layoutParams = viewHolder.lableImage.getLayoutParams();
					        // The view width is set to the scaled bitmap's width so the label
					        // keeps its aspect ratio.
					        layoutParams.width = thumbnail.getWidth();
					        viewHolder.lableImage.setLayoutParams(layoutParams);
						}else{
							// Background and visibility are reset explicitly because recycled
							// views may still carry a previous row's custom style.
							viewHolder.mainContainer.setBackgroundColor(_configData.bgColor);
							viewHolder.listContainer.setVisibility(View.GONE);
							viewHolder.lableImage.setVisibility(View.GONE);
						}
					}
				}
				if(viewHolder.lableText != null){
					if(style != null){
						viewHolder.lableText.setVisibility(View.VISIBLE);
						viewHolder.lableText.setText(style.getLabel());
					}else{
						viewHolder.lableText.setVisibility(View.GONE);
					}
				}
				if(viewHolder.dividerLine != null){
					if(style != null){
						viewHolder.dividerLine.setVisibility(View.VISIBLE);
					}else{
						viewHolder.dividerLine.setVisibility(View.GONE);
					}
				}
            } else if (viewHolder.nextArrow != null && fieldName.equals(RssData.Field.description.name())) {
            	String desp = cursor.getString(cursor
            	        .getColumnIndex(RssData.Field.description.name()));
            	// The arrow is shown only for items with a non-empty description; INVISIBLE keeps
            	// the title width stable.
            	if(desp != null && desp.length() > 0){
            		viewHolder.nextArrow.setVisibility(View.VISIBLE);
            	} else {
            		viewHolder.nextArrow.setVisibility(View.INVISIBLE);
            	}
            }
		}
	}


	/**
	 * Returns the first style in mCustomLists order whose keyword occurs in the title, or null for
	 * a null title or no match.
	 */
	private ConfigurationManager.CustomListStyle searchCustomListRow(String title) {
		if (title != null) {
			if (mCustomListRows.containsKey(title)) {
				return mCustomListRows.get(title);
			} else {
				for (int i = 0; i < mCustomLists.length; i++) {
					if (title.contains(mCustomLists[i].getKeyword())) {
						mCustomListRows.put(title, mCustomLists[i]);
						return mCustomLists[i];
					}
				}
			}
		}
		return null;
	}

	/**
	 * Reads all colours on every call, so configuration changes apply to newly inflated rows.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		ConfigurationManager manager = ConfigurationManager.getInstance(_context);
		_configData = new ConfigData();
		_configData.subKeyColor = manager.getColor("default_title_subkey_color",Color.BLUE);
		_configData.subTextColor = manager.getColor("default_contents_sub_text_color",Color.BLUE);
		_configData.mainTextColor = manager.getColor("default_contents_main_text_color", Color.BLUE);
		_configData.bgColor = manager.getColor("default_contents_text_background_color",Color.BLUE);
		_configData.baseBgColor = manager.getColor("default_contents_base_background_color",Color.WHITE);
		_configData.subTitleTextColor = manager.getColor("default_contents_subtitle_text_color",Color.WHITE);

		ScheduleViewHolder viewHolder = new ScheduleViewHolder();
		LayoutInflater mInflater = (LayoutInflater) _context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(_layout, parent, false);

		viewHolder.mainContainer = (LinearLayout) view.findViewById(R.id.schedule_main_list_container_item);
    	viewHolder.listContainer = (LinearLayout) view.findViewById(R.id.custom_list_container);
		viewHolder.lableImage = (ImageView) view.findViewById(R.id.custom_list_image);
		viewHolder.lableText = (TextView) view.findViewById(R.id.custom_list_label);
		viewHolder.dividerLine = (ImageView) view.findViewById(R.id.divider_Line);

		viewHolder.scheduleCategory = (TextView) view.findViewById(R.id.schedule_item_category);
		viewHolder.scheduletitle = (TextView) view.findViewById(R.id.schedule_item_title);
		viewHolder.nextArrow = (ImageView) view.findViewById(R.id.customizable_list_item_next_arrow);
		viewHolder.divider = view.findViewById(R.id.divider);

		viewHolder.scheduleCategory.setBackgroundColor(_configData.subKeyColor);
		viewHolder.scheduleCategory.setTextColor(_configData.subTitleTextColor);
		viewHolder.scheduletitle.setTextColor(_configData.mainTextColor);
		// Tinted with the base background colour using SRC_ATOP, which recolours only the shape's
		// drawn pixels.
		Drawable d = _baseActivity.getResources().getDrawable(R.drawable.shape_rounded_square);
    	viewHolder.dividerLine.setImageDrawable(d);
    	Drawable dDrawable = viewHolder.dividerLine.getDrawable();
    	if(dDrawable!=null){
    		dDrawable.setColorFilter(_configData.baseBgColor, PorterDuff.Mode.SRC_ATOP);
    	}
    	viewHolder.lableText.setTextColor(_configData.mainTextColor);
    	// Custom-list parts start hidden; bindView shows them only when a style matches.
    	viewHolder.listContainer.setVisibility(View.GONE);
    	viewHolder.lableText.setVisibility(View.GONE);
		viewHolder.dividerLine.setVisibility(View.GONE);
		view.setTag(viewHolder);

		return view;
	}
    /**
     * Inflates a fresh header every call without reusing convertView. The text rules match the
     * inline header in bindView.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
    	LayoutInflater mInflater = (LayoutInflater) _context
    			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	ConfigurationManager manager = ConfigurationManager.getInstance(_context);
    	int baseBackgroundColor = manager.getColor("default_contents_base_background_color",Color.TRANSPARENT);
    	int subTextColor = manager.getColor("default_contents_sub_text_color",Color.BLACK);
    	convertView = mInflater.inflate(R.layout.contents_schedule_uir_main_list_item_header, parent, false);
    	convertView.setBackgroundColor(baseBackgroundColor);
    	TextView categoryHeader = (TextView)convertView.findViewById(R.id.schedule_category_header);
    	categoryHeader.setTextColor(subTextColor);
       	// Positions outside the map return a header with colours but no text.
       	if(position >_headerPosition.size()){
       		return convertView;
       	}
        HeaderInfo header = _headerPosition.get(position);
       	if(header==null){
       		return convertView;
       	}
        if(isToday(header.schedulePubDate)){
			 if("ja".equals(langCode)){
				 categoryHeader.setText("今日");
			 }else{
				 categoryHeader.setText("Today");
			 }
		 }else{
			 if("ja".equals(langCode)){
				 categoryHeader.setText(header.schedulePubDate);
			 }else{
				 if((header.schedulePubDate != null) && (!"".equals(header.schedulePubDate))){
					 categoryHeader.setText(header.schedulePubDate+" "+"{JST}");
				 }else{
					 categoryHeader.setText("");
				 }
			 }
		 }
        return convertView;
    }
    /**
     * Rows sharing this id are grouped under one sticky header; a position with no entry returns
     * 0, joining the first group.
     */
    @Override
    public long getHeaderId(int position) {
      	if(position >_headerPosition.size()){
      		return 0;
      	}
        HeaderInfo header = _headerPosition.get(position);
        if(header!=null)return header.position;
        return 0;
    }
    /**
     * Shared static formatters; header text and isToday both use them, so their patterns must stay
     * identical.
     */
    private static final SimpleDateFormat _pubDateFormat = new SimpleDateFormat("MM月dd日 (E)",Locale.JAPAN);
    private static final SimpleDateFormat _pubDateFormatEn = new SimpleDateFormat("MM.dd EEE",Locale.ENGLISH);
    /**
     * Formats the current time with the language's formatter and compares strings, so only month,
     * day and weekday are compared, not the year.
     */
    private boolean isToday(String targetDateStr){
    	boolean isToday = false;
    	Calendar calendar = Calendar.getInstance();
    	if("ja".equals(langCode)){
    			String todayStr = _pubDateFormat.format(calendar.getTime());
    			if(todayStr.equals(targetDateStr)){
    				return true;
    			}
    		}else{
    			String todayStrEn = _pubDateFormatEn.format(calendar.getTime());
    			if(todayStrEn.equals(targetDateStr)){
    				return true;
    			}
    			
    		}
    	return isToday;
    }
}
