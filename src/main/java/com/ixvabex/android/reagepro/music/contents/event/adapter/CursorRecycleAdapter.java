/*
 * Binds rows of an RSS-backed database Cursor to RecyclerView items for event-schedule or
 * sightseeing lists, using the adapter type to choose which fields and badges appear. Cursor
 * handling follows the CursorAdapter pattern: init and swapCursor attach a ContentObserver and a
 * DataSetObserver. Content changes trigger a requery when auto-requery is on, and data-set
 * callbacks update mDataValid and notify listeners. onBindViewHolder moves the cursor to the row,
 * then bindView reads the columns into the tagged holder. A thumbnail comes from the stored blob
 * or is downloaded by an ImageDownloadTask keyed by guid, and the ImageView's guid tag stops
 * results from landing on recycled rows.
 */
package com.ixvabex.android.reagepro.music.contents.event.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.rss.RssDownloadTask;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.contents.event.SightseeingDao;
import com.ixvabex.android.reagepro.music.contents.event.util.CheckinUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import jp.co.mk_group.mkportal.R;

public class CursorRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/**
	 * An event row shows the new mark while its schedulePubDate plus this many days is still later
	 * than the current time.
	 */
	private static final int NEW_DAYS = 7;
	ConfigData _configData = null;
	private static RssData _rssData;

	private static String langCode;
	private static Cursor _cursor;
	
	private Context _context;
	private int _layout;
	private Bundle _config;
	protected boolean mDataValid;
	protected Cursor mCursor;
	protected Context mContext;
	protected int mRowIDColumn;
	protected ChangeObserver mChangeObserver;
	private final DataSetObservable mDataSetObservable = new DataSetObservable();
	protected DataSetObserver mDataSetObserver = new MyDataSetObserver();
	protected boolean mAutoRequery;
	private String[] _feedUrls;
	/**
	 * Holds one task per guid; starting a download for a guid that is already present cancels the
	 * earlier task first.
	 */
	private HashMap<String, ImageDownloadTask> _imageDownloadTasks =
			new HashMap<String, ImageDownloadTask>();
	private ConfigurationManager _configurationManager;
	private MultipleLanguagesManager _multipleLanguagesManager;
	private Drawable _defaultThumbnail;
	/**
	 * With TYPE_DEFAULT, bindView shows no subtitle and no dates, and leaves the new and check-in
	 * marks at whatever visibility they already have.
	 */
	private int _adapterType = 100;
	
	public static final int TYPE_DEFAULT = 100;
	public static final int TYPE_EVENT_SCHEDULE = 101;
	public static final int TYPE_SIGHT_SEEING = 102;
	
	
	/**
	 * The view fields start empty and are looked up in bindView on every bind, not in the
	 * constructor.
	 */
	private class EventScheduleViewHolder extends RecyclerView.ViewHolder {
		
		private View				view;
		private LinearLayout		base;
		private ImageView			thumbnail;
		private TextView			dayText;
		private TextView			titleText;
		private LinearLayout		subtitleArae;
		private ImageView			subtitleIcon;
		private TextView			subtitleText;
		private LinearLayout		priceArea;
		private ImageView			priceIcon;
		private TextView			priceText;
		private ImageView			newMark;
		private ImageView          checkinMark;
		private ImageView			icArrow;
		
		public EventScheduleViewHolder(View view) {
			super(view);
			this.view = view;
		}
		
		private View getView() {
			return itemView;
		}
		
	}
	
	/**
	 * config must be non-null because its default_thumbnail string is read here. The default
	 * thumbnail is that configured drawable only when it resolves to a BitmapDrawable; otherwise
	 * the bundled no-image drawable is used. The cursor is registered with auto-requery turned on.
	 */
	public CursorRecycleAdapter(Context context, int layout, RssData rssData, Bundle config, String[] feedUrls, Cursor c, int adapterType) {
	
		_context = context;
		_rssData = rssData;
		_config = config;
		_layout = layout;
		_feedUrls = feedUrls;
		_cursor  = c;
		_adapterType = adapterType;
		
		_configurationManager = ConfigurationManager.getInstance(_context);
		_multipleLanguagesManager = MultipleLanguagesManager.getInstance(_context);
		
		langCode = _multipleLanguagesManager.getLanguagesSuffix();
		
		if (_config.getString("default_thumbnail") != null && !"".equals(_config.getString("default_thumbnail")))
		{
			_defaultThumbnail = _configurationManager.getDrawable(_config, "default_thumbnail", null);
			if ((_defaultThumbnail == null) || !(_defaultThumbnail instanceof BitmapDrawable))
			{
				_defaultThumbnail = context.getResources().getDrawable(R.drawable.noimage_thumbnail);
			}
		}
		else
		{
			_defaultThumbnail = context.getResources().getDrawable(R.drawable.noimage_thumbnail);
		}
	
		init(context, c, true);
	
	}
	
	/**
	 * A null cursor leaves the adapter invalid with zero items and registers no observers. A
	 * non-null cursor must have an _id column, or getColumnIndexOrThrow throws
	 * IllegalArgumentException.
	 */
	protected void init(Context context, Cursor c, boolean autoRequery) {
		boolean cursorPresent = c != null;
		mAutoRequery = autoRequery;
		mCursor = c;
		mDataValid = cursorPresent;
		mContext = context;
		mRowIDColumn = cursorPresent ? mCursor.getColumnIndexOrThrow("_id") : -1;
		mChangeObserver = new ChangeObserver();
		if (cursorPresent) {
			mCursor.registerContentObserver(mChangeObserver);
			mCursor.registerDataSetObserver(mDataSetObserver);
		}
	}
	
	public Cursor getCursor() {
		return mCursor;
	}
	
	@Override
	public EventScheduleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		
		// Each holder creation rebuilds _configData from the current configuration, replacing the
		// object built for the previous holder.
		ConfigurationManager configurationManager = ConfigurationManager.getInstance(_context);
		
		_configData = new ConfigData();
		_configData.subKeyColor = configurationManager.getColor("default_title_subkey_color", Color.BLUE);
		_configData.subTextColor = configurationManager.getColor("default_contents_sub_text_color", Color.BLUE);
		_configData.mainTextColor = configurationManager.getColor("default_contents_main_text_color", Color.BLUE);
		_configData.bgColor = configurationManager.getColor("default_contents_text_background_color", Color.BLUE);
		_configData.baseBgColor = configurationManager.getColor("default_contents_base_background_color", Color.WHITE);
		_configData.subTitleTextColor  = configurationManager.getColor("default_contents_subtitle_text_color", Color.WHITE);
		
		LayoutInflater inflater = (LayoutInflater)_context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		View view = inflater.inflate(_layout, parent, false);
		final EventScheduleViewHolder holder = new EventScheduleViewHolder(view);
	
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = holder.getAdapterPosition();
				onVersionClicked(position);
			}
		});
		
		// The holder is stored as the view's tag so that bindView, which receives only the View,
		// can recover it.
		view.setTag(holder);
		
		return holder;
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Binding is only meaningful on a valid cursor that can reach the requested row; either
		// failure throws instead of showing stale data.
		if (!mDataValid) {
			throw new IllegalStateException("this should only be called when the cursor is valid");
		}
		if (!mCursor.moveToPosition(position)) {
			throw new IllegalStateException("couldn't move cursor to position " + position);
		}
		
		EventScheduleViewHolder vh = (EventScheduleViewHolder) holder;
		
		bindView(vh.getView(), mContext, mCursor);
	}
	
	@Override
	public int getItemCount() {
		if (mDataValid && mCursor != null) {
			return mCursor.getCount();
		}
		return 0;
	}
	
	public Cursor getItem(int position) {
		return null;	
	}

	/**
	 * Unlike swapCursor, this closes the replaced cursor. If the same cursor is passed again,
	 * swapCursor returns null and nothing is closed.
	 */
	public void changeCursor(Cursor cursor) {
		Cursor old = swapCursor(cursor);
		if (old != null) {
			old.close();
		}
	}
	
	/**
	 * Moves both observers from the old cursor to the new one and returns the old cursor unclosed,
	 * so the caller owns it afterwards.
	 */
	public Cursor swapCursor(Cursor newCursor) {
		if (newCursor == mCursor) {
			return null;
		}
		Cursor oldCursor = mCursor;
		if (oldCursor != null) {
			if (mChangeObserver != null) oldCursor.unregisterContentObserver(mChangeObserver);
			if (mDataSetObserver != null) oldCursor.unregisterDataSetObserver(mDataSetObserver);
		}
		
		mCursor = newCursor;
		if (newCursor != null) {
			if (mChangeObserver != null) newCursor.registerContentObserver(mChangeObserver);
			if (mDataSetObserver != null) newCursor.registerDataSetObserver(mDataSetObserver);
			mRowIDColumn = newCursor.getColumnIndexOrThrow("_id");
			mDataValid = true;
			notifyDataSetChanged();
		} else {
			mRowIDColumn = -1;
			mDataValid = false;
			// This notifies only observers added through registerDataSetObserver, not
			// RecyclerView's own observers, so visible rows are not refreshed by this path.
			notifyDataSetInvalidated();
		}
		return oldCursor;
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.registerObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.unregisterObserver(observer);
	}

	public void notifyDataSetInvalidated() {
		mDataSetObservable.notifyInvalidated();
	}

	/**
	 * mDataValid takes the requery result, so a failed requery makes getItemCount return zero and
	 * makes onBindViewHolder throw.
	 */
	protected void onContentChanged() {
		if (mAutoRequery && mCursor != null && !mCursor.isClosed()) {
			mDataValid = mCursor.requery();
		}
	}
	
	private class ChangeObserver extends ContentObserver {
		public ChangeObserver() {
			// Handler() binds to the Looper of the thread that creates the adapter, so
			// construction must happen on a thread that has one, such as the main thread.
			super(new Handler());
		}
	
		/**
		 * Returning true makes the observer also react to changes that the cursor's own owner
		 * triggers.
		 */
		public boolean deliverSelfNotifications() {
			return true;
		}
	
		public void onChange(boolean selfChange) {
			onContentChanged();
		}
	}

	private class MyDataSetObserver extends DataSetObserver {
		/**
		 * Called by the cursor, for example after a successful requery, to mark the data usable
		 * again and redraw all rows.
		 */
		public void onChanged() {
			mDataValid = true;
			notifyDataSetChanged();
		}
	
		public void onInvalidated() {
			mDataValid = false;
			notifyDataSetInvalidated();
		}
	}

	public void bindView(View view, Context context, Cursor cursor) {
		final EventScheduleViewHolder holder = (EventScheduleViewHolder) view.getTag();
		
		MultipleLanguagesManager.getInstance(context);

		// Every row view is looked up again on each bind, so the holder always points at the views
		// of the layout it was inflated from.
		holder.base = (LinearLayout)view.findViewById(R.id.base);
		holder.thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
		holder.dayText = (TextView)view.findViewById(R.id.day_text);
		holder.titleText = (TextView)view.findViewById(R.id.title_text);
		holder.subtitleArae = (LinearLayout)view.findViewById(R.id.subtitle_arae);
		holder.subtitleIcon = (ImageView)view.findViewById(R.id.subtitle_icon);
		holder.subtitleText = (TextView)view.findViewById(R.id.subtitle_text);
		holder.priceArea = (LinearLayout)view.findViewById(R.id.price_area);
		holder.priceIcon = (ImageView)view.findViewById(R.id.price_icon);
		holder.priceText = (TextView)view.findViewById(R.id.price_text);
		holder.newMark = (ImageView)view.findViewById(R.id.new_mark);
		holder.checkinMark = (ImageView)view.findViewById(R.id.checkin_mark);
		holder.icArrow = (ImageView)view.findViewById(R.id.ic_arrow);
	
		int mainTextColor = _configurationManager.getColor("default_contents_main_text_color", Color.BLACK);

		int subTextColor = _configurationManager.getColor("default_contents_sub_text_color", Color.BLACK);

		int bgColor = _configurationManager.getColor("default_contents_text_background_color", Color.BLACK);

		holder.base.setBackgroundColor(bgColor);
		
		byte[] thumbnailBytes = cursor.getBlob(cursor.getColumnIndex(RssData.Field.thumbnail.name()));
		Long fromDate         = cursor.getLong(cursor.getColumnIndex(RssData.Field.fromDate.name()));
		Long toDate           = cursor.getLong(cursor.getColumnIndex(RssData.Field.toDate.name()));
		String title          = cursor.getString(cursor.getColumnIndex(RssData.Field.title.name()));
		String subtitle       = null;
		if(_adapterType == TYPE_EVENT_SCHEDULE) {
			subtitle = cursor.getString(cursor.getColumnIndex(RssData.Field.subtitle.name()));
		} else if(_adapterType == TYPE_SIGHT_SEEING) {
			// Sightseeing rows show the location column in the subtitle slot, whereas event rows
			// show the subtitle column.
			subtitle = cursor.getString(cursor.getColumnIndex(RssData.Field.location.name()));
		}
		String price          = cursor.getString(cursor.getColumnIndex(RssData.Field.price.name()));
		Long schedulePubDate  = cursor.getLong(cursor.getColumnIndex(RssData.Field.schedulePubDate.name()));
		String guid           = cursor.getString(cursor.getColumnIndex(RssData.Field.guid.name()));
		
		Bitmap tmpBitmap = null;
		
		// The guid tag is set before any download starts, so a task that finishes later can tell
		// whether this ImageView now belongs to another row.
		holder.thumbnail.setTag(guid);
		if (thumbnailBytes != null)
		{
			tmpBitmap = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
			Drawable thumbnail = new BitmapDrawable(tmpBitmap);
			holder.thumbnail.setImageDrawable(thumbnail);
		}
		else
		{
			String url = cursor.getString(cursor.getColumnIndex(RssData.Field.thumbnail_url.name()));
			// Only a non-empty URL starts a download; otherwise the default thumbnail is shown
			// immediately.
			if (url != null && !url.equals(""))
			{
				holder.thumbnail.setTag(guid);
				onMissingImage(holder.thumbnail, guid);
			}
			else
			{
				holder.thumbnail.setImageDrawable(_defaultThumbnail);
			}
		}
		
		// Dates appear only for event rows where both timestamps are non-zero. Two timestamps on
		// the same calendar day format identically and are shown once; otherwise the text is
		// from~to.
		if ((fromDate != null && fromDate != 0L) && (toDate != null && toDate != 0L) && _adapterType == TYPE_EVENT_SCHEDULE){
			holder.dayText.setVisibility(View.VISIBLE);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
			
			String fromDateStr = sdf.format(new Date(fromDate));
			String toDateStr = sdf.format(new Date(toDate));
			
			if(fromDateStr.equals(toDateStr))
			{
				holder.dayText.setText(fromDateStr);
			}
			else
			{
				holder.dayText.setText(fromDateStr + "~" + toDateStr);
			}
			holder.dayText.setTextColor(mainTextColor);
		}
		else
		{
			holder.dayText.setVisibility(View.GONE);
		}

		if ((title != null && !title.equals("")))
		{
			holder.titleText.setVisibility(View.VISIBLE);
			holder.titleText.setText(title);
			holder.titleText.setTextColor(subTextColor);
		}
		else
		{
			holder.titleText.setVisibility(View.GONE);
		}

		if ((subtitle != null && !subtitle.equals(""))) 
		{
			holder.subtitleArae.setVisibility(View.VISIBLE);
			holder.subtitleIcon.setVisibility(View.VISIBLE);
			holder.subtitleText.setVisibility(View.VISIBLE);
			holder.subtitleText.setText(subtitle);
			holder.subtitleText.setTextColor(subTextColor);
		}
		else
		{
			holder.subtitleArae.setVisibility(View.GONE);
			holder.subtitleIcon.setVisibility(View.GONE);
			holder.subtitleText.setVisibility(View.GONE);
		}

		if ((price != null && !price.equals("")))
		{
			holder.priceArea.setVisibility(View.VISIBLE);
			holder.priceIcon.setVisibility(View.VISIBLE);
			holder.priceText.setVisibility(View.VISIBLE);
			holder.priceText.setText(price);
			holder.priceText.setTextColor(subTextColor);
		}
		else
		{
			holder.priceArea.setVisibility(View.GONE);
			holder.priceIcon.setVisibility(View.GONE);
			holder.priceText.setVisibility(View.GONE);
		}

		// Example: an item published 3 days ago gives a cut-off 4 days ahead, so it counts as new;
		// one published 8 days ago gives a cut-off 1 day past, so it does not.
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(schedulePubDate));
		c.add(Calendar.DATE, NEW_DAYS);
		Calendar now = Calendar.getInstance();
		now.setTime(new Date(System.currentTimeMillis()));
		
		// Check-in data is fetched for every row type, but only sightseeing rows use it.
		ContentValues checkindata = SightseeingDao.getInstance(context).getCheckinData(guid);
		
		if(_adapterType == TYPE_SIGHT_SEEING){
			holder.newMark.setVisibility(View.INVISIBLE);
			
			// The mark shows checkin_on when the user is already checked in. Otherwise it shows
			// checkin_off while CheckinUtil reports the check-in window as valid, and it is hidden
			// in all other cases.
			if((checkindata != null) && (checkindata.getAsInteger(RssData.CheckinField.is_checkin.name()) == 1)){
				holder.checkinMark.setVisibility(View.VISIBLE);
				Drawable thumbnail = context.getResources().getDrawable(R.drawable.checkin_on);
				holder.checkinMark.setImageDrawable(thumbnail);
			} else if((checkindata != null) && CheckinUtil.isCheckinValidity(
					                       checkindata.getAsInteger(RssData.CheckinField.checkin_type.name()),
					                       checkindata.getAsLong(RssData.CheckinField.fromDate.name()),
					                       checkindata.getAsLong(RssData.CheckinField.toDate.name()))) {
				holder.checkinMark.setVisibility(View.VISIBLE);
				Drawable thumbnail = context.getResources().getDrawable(R.drawable.checkin_off);
				holder.checkinMark.setImageDrawable(thumbnail);
			} else {
				holder.checkinMark.setVisibility(View.INVISIBLE);
			}
		} else if(_adapterType == TYPE_EVENT_SCHEDULE){
			holder.checkinMark.setVisibility(View.INVISIBLE);
			
			// The new mark is visible only while the cut-off calculated above is still in the
			// future.
			if (c.compareTo(now) > 0)
			{
				holder.newMark.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.newMark.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	protected void onMissingImage(ImageView im, String guid) {
		
		// cancel(false) lets a running download finish, but AsyncTask then calls onCancelled
		// instead of onPostExecute, so the old result is never applied.
		if (_imageDownloadTasks.containsKey(guid))
		{
			_imageDownloadTasks.get(guid).cancel(false);
			_imageDownloadTasks.remove(guid);
		}

		ImageDownloadTask task = new ImageDownloadTask(
			_context,
			_feedUrls,
			guid,
			im,
			_context.getResources().getDrawable(R.drawable.default_rss_loading),
			_defaultThumbnail);

		// AsyncTask.execute queues tasks on a single serial background executor, so downloads run
		// one after another.
		task.execute(new Void[]{null});
		
		_imageDownloadTasks.put(guid, task);
	}
  	
	/**
	 * Holds the colours read in onCreateViewHolder, with a blue fallback for most keys and a white
	 * fallback for the base background and subtitle text.
	 */
	private class ConfigData
	{
		int subKeyColor;
		int subTextColor;
		int mainTextColor;
		int bgColor;
		int baseBgColor;
		int subTitleTextColor;
	}
	
    /**
     * AsyncTask to download images
     */
    private static class ImageDownloadTask extends AsyncTask<Void, Void, byte[]> {
    	
    	private Context mContext;
    	private String[] mFeedUrls;
    	private String mGuid;
    	private ImageView mImageView;
    	private Drawable mLoadingDrawable;
    	private Drawable mdefaultThumbnail;
    	
    	/**
    	 * The task is a static class and holds no adapter reference; everything it needs is passed
    	 * in here.
    	 */
    	ImageDownloadTask(Context context,
    			String[] feedUrls, String guid, ImageView imView,
    			Drawable loadingDrawable, Drawable defaultThumbnail)
    	{
    		mContext = context;
    		mFeedUrls = feedUrls;
    		mGuid = guid;
    		mImageView = imView;
    		mLoadingDrawable = loadingDrawable;
    		mdefaultThumbnail = defaultThumbnail;
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		// Shows the loading drawable while the download is pending, unless the task was
    		// already cancelled.
    		if (isCancelled()) return;
    		
    		if (mLoadingDrawable != null) {
    			mImageView.setImageDrawable(mLoadingDrawable);
    		}
    	}
    	
    	@Override
    	protected byte[] doInBackground(Void... params) {
    		if (isCancelled()) return null;
    		
    		// A null result from the download is treated the same as a missing image in
    		// onPostExecute.
    		return RssDownloadTask.downloadImage(mContext, mFeedUrls, mGuid);
    	}
    	
    	@Override
    	protected void onPostExecute(byte[] buffer) {
    		// If the view has been rebound to another guid since the download began, the result is
    		// dropped so it cannot overwrite the newer row's image.
    		if (!mGuid.equals(mImageView.getTag())) {
    			return;
    		}
    		if (isCancelled()  || buffer == null) 
    		{
    			mImageView.setImageDrawable(mdefaultThumbnail);
    			return;
    		}
    		
    		// Bytes that do not decode to a bitmap fall back to the default thumbnail.
    		Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
    		if (bitmap != null) {
    			mImageView.setImageBitmap(bitmap);
    		}
    		else
    		{
    			mImageView.setImageDrawable(mdefaultThumbnail);
    		}
    	}
    }
  	
	/**
	 * Empty hook that receives the adapter position of a tapped row; subclasses override it to act
	 * on the click.
	 */
	protected void onVersionClicked(@NonNull int position){}

}
