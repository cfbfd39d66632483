/*
 * Binds a list of frame beans to recycled ListView rows, one ViewHolder per row. For each row it
 * checks FramecameraDao's "frame_acouired" record and the bean's expiration date to decide whether
 * the alpha overlay shows. The same pass highlights the frame saved as the last choice in
 * ApplicationStateManager, formats the expiration date and shows a new mark for recent
 * acquisitions. Thumbnails come from the bean's stored image bytes; if there are none,
 * onMissingImage starts an ImageDownloadTask keyed by frame id in a shared map, so a later request
 * for the same id cancels the earlier one. Each thumbnail ImageView is tagged with its frame id,
 * so a finished download only paints a view still bound to that frame.
 */
package com.ixvabex.android.reagepro.music.contents.framecamera;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.point.PointFramesBean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import jp.co.mk_group.mkportal.R;

public class FrameCameraListAdapter extends BaseAdapter {

	private static final String TAG = "FrameCameraListAdapter";

	private Context _context;

	private ArrayList<PointFramesBean> _items;

    /**
     * Days added to the acquisition date to get the last day the new mark is shown; a frame
     * acquired on day 10 of a month keeps the mark through day 17.
     */
    private final static int NEW_MARK_VISIBLE_PERIOD = 7;

	private Bundle _config;
	private Drawable _defaultThumbnail;
	private ConfigurationManager _configurationManager;
	private int _layout;
	
	/**
	 * Thumbnail downloads in flight, keyed by frame id; an entry is only replaced or removed in
	 * onMissingImage, not when its task finishes.
	 */
	private HashMap<String, ImageDownloadTask> _imageDownloadTasks = new HashMap<String, ImageDownloadTask>();

	// データを設定し、コンストラクタを生成
	public FrameCameraListAdapter(Context context,
			ArrayList<PointFramesBean> items, int layout, Bundle config) {
		this._layout = layout;
		this._context = context;
		this._items = items;
		this._config = config;

		_configurationManager = ConfigurationManager.getInstance(context);
		
		// The configured thumbnail is used only when the config names one and it resolves to a
		// BitmapDrawable; every other case falls back to the built-in noimage drawable, so
		// _defaultThumbnail is never left null. _config itself must not be null.
		if(_config.getString("default_thumbnail") != null
		  && !"".equals(_config.getString("default_thumbnail"))){
			_defaultThumbnail = _configurationManager.getDrawable(_config,"default_thumbnail", null);
			if(_defaultThumbnail == null || ! (_defaultThumbnail instanceof BitmapDrawable)){
				_defaultThumbnail = context.getResources().getDrawable(R.drawable.noimage_thumbnail);
			}
		}else{
			_defaultThumbnail = context.getResources().getDrawable(R.drawable.noimage_thumbnail);
		}
		
	}
	/**
	 * Only swaps the reference; callers must call notifyDataSetChanged afterwards, as the
	 * fragment's UpdateTask does.
	 */
	public void setList(ArrayList<PointFramesBean> list) {
		this._items = list;
	}

	public ArrayList<PointFramesBean> getList() {
		return _items;
	}

	// データの個数を取得
	@Override
	public int getCount() {
		return _items.size();
	}
	// 指定した位置のデータを取得
	@Override
	public PointFramesBean getItem(int position) {
		return _items.get(position);
	}
	// 指定した位置のIDを取得
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Holds a row's child views in the row's tag, so a recycled convertView skips the findViewById
	 * lookups.
	 */
	class ViewHolder {

		LinearLayout base;

		ImageView thumbnail;		
		TextView frameNameText;
		TextView subTitleText;
		TextView dateText;
		
		ImageView newMark;
		
		View alpha;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// XMLからViewを生成
			LayoutInflater inflater = (LayoutInflater) _context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(_layout, parent, false);

			// 生成したViewよりレイアウト部品を取得
			holder = new ViewHolder();
			holder.base = (LinearLayout) convertView.findViewById(R.id.base);
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
			holder.frameNameText = (TextView) convertView.findViewById(R.id.frame_name_text);
			holder.subTitleText = (TextView) convertView.findViewById(R.id.subtitle_text);
			holder.dateText = (TextView) convertView.findViewById(R.id.date_text);
			holder.newMark = (ImageView) convertView.findViewById(R.id.new_mark);
			holder.alpha = convertView.findViewById(R.id.alpha);
			
			// Tagを設定
			convertView.setTag(holder);
		} else {
			// Tagよりレイアウト部品を取得
			holder = (ViewHolder) convertView.getTag();
		}

		// 指定した位置のデータを取得
		PointFramesBean item = getItem(position);

		MultipleLanguagesManager multipleLanguagesManager = MultipleLanguagesManager.getInstance(_context);
		
		///////////////////////////////////
		// 取得済みのフレームのみ表示切替の場合の処理↓↓↓↓↓↓

		FramecameraDao dao = FramecameraDao.getInstance(_context);

		// The overlay is hidden only when an acquired record exists, the frame is within its due
		// date and that record's delete_flg is 0; any other combination shows it.
		if(dao.select("frame_acouired", item.getFrame_id()) != null &&
				FrameCameraUtil.isInDueDate(item.getExpiration_date()) &&
				dao.select("frame_acouired", item.getFrame_id()).getAsInteger(
			    	RssData.FrameAcquiredField.delete_flg.name()).intValue() == 0){

			holder.alpha.setVisibility(View.GONE);
		}
		else {
			holder.alpha.setVisibility(View.VISIBLE);
		}
		
		///////////////////////////////////
		
		holder.base.setBackgroundResource(R.drawable.frame_item_default);

		String lastFrameID = ApplicationStateManager.getInstance(_context).getLastFrameId();
		if(item.getFrame_id().equals(lastFrameID)){
			holder.base.setBackgroundResource(R.drawable.frame_item_select);
		}
		holder.frameNameText.setText(item.getFrame_name());
		holder.subTitleText.setText(item.getSubtitle());

		// The tag must be set before a download can start, because ImageDownloadTask.onPostExecute
		// compares it with its frame id to drop results for a view that has since been rebound.
		holder.thumbnail.setTag(item.getFrame_id());
		// When isInDueDate is true, the stored bytes are decoded, or a download starts if there
		// are none; otherwise the default thumbnail is shown and nothing is fetched.
		boolean expired = FrameCameraUtil.isInDueDate(item.getExpiration_date());
		if(expired){
			
			byte[] thumbnail_image_blob = item.getThumbnail_image_blob();
			if(thumbnail_image_blob != null){
				Bitmap bitmap = BitmapFactory.decodeByteArray(item.getThumbnail_image_blob(), 0, thumbnail_image_blob.length);
				//サムネイル画像をセット
				Drawable drawable = new BitmapDrawable(bitmap);
				holder.thumbnail.setImageDrawable(drawable);
			} else {
				holder.thumbnail.setTag(item.getFrame_id());
				onMissingImage(holder.thumbnail, item);
			}
		}else{
			holder.thumbnail.setImageDrawable(_defaultThumbnail);
		}

		// 有効期限日付をセット
		holder.dateText.setVisibility(View.GONE);

		if(item.getExpiration_date() != null &&
		   ! item.getExpiration_date().isEmpty() &&
		   ! item.getExpiration_date().equals("0")){
			
			Calendar calendar = Calendar.getInstance();
	        DateFormat dft = new SimpleDateFormat("yyyyMMddhhmmss");
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
	        try {	
	            calendar.setTime(dft.parse(item.getExpiration_date()));
	            holder.dateText.setVisibility(View.VISIBLE);
				holder.dateText.setText(String.format(multipleLanguagesManager.getMessageResource("framecamera_frame_expiration_date"),
									sdf.format(calendar.getTime())));
	        	
	        }
	        catch(ParseException e) {
	       }
		}
		// INVISIBLE rather than GONE keeps the mark's space, so the row layout does not shift
		// between frames.
		if (isVsibleNewmark(item)) {
			holder.newMark.setVisibility(View.VISIBLE);
		} else {
			holder.newMark.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	/**
	 * 新着マークの表示判定
	 * @param frame
	 * @return true:表示 false:非表示
	 */
	private boolean isVsibleNewmark(PointFramesBean frame) {

		// Scans every acquired-frame row for a matching frame_id, so each bind costs time in
		// proportion to the number of acquired frames. No match, or a null or empty get_fame_date,
		// hides the mark. Otherwise the date is parsed as yyyyMMdd, NEW_MARK_VISIBLE_PERIOD days
		// are added, and the mark shows while that limit is at or after the current calendar value
		// from Util.
		String frameAcquiredDate = "";
		List<ContentValues> contentValues =  FramecameraDao.getInstance(_context).selectAll("frame_acouired");
		for( ContentValues values : contentValues ){
			if( frame.getFrame_id().equals( values.getAsString(RssData.FrameAcquiredField.frame_id.name()) ) ){
				frameAcquiredDate = values.getAsString(RssData.FrameAcquiredField.get_fame_date.name());
				break;
			}
		}

		// フレーム取得日が設定されていない場合は非表示
		if( frameAcquiredDate == null || frameAcquiredDate.isEmpty() ){
			return false;
		}

		Calendar now = Util.getCurrentCurendar(Calendar.DATE);
		Calendar acquiredDate = Calendar.getInstance();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {
			acquiredDate.setTime(sdf.parse(frameAcquiredDate));
			acquiredDate.add(Calendar.DAY_OF_MONTH, FrameCameraListAdapter.NEW_MARK_VISIBLE_PERIOD);// 期限日付
			Log.e("s",""+sdf.format(acquiredDate.getTime()));
        }
        catch(ParseException e) {
			Log.e(TAG, ""+e);
			// An acquisition date that does not parse hides the mark instead of failing the row.
			return false;
       	}

		// 表示期限日が現在日以降なら表示する
		if( acquiredDate.compareTo(now) >= 0 ) {
			return true;
		}
		else{
			return false;
		}

	}

	/**
	 * cancel(false) does not interrupt a running doInBackground, but a cancelled AsyncTask gets
	 * onCancelled rather than onPostExecute, so its result never reaches the view.
	 */
	protected void onMissingImage(ImageView imageView, PointFramesBean item){
		String guid  = item.getFrame_id();

		//すでに実行中のタスクがあれば止める
		if (_imageDownloadTasks.containsKey(guid)) {
			_imageDownloadTasks.get(guid).cancel(false);
			_imageDownloadTasks.remove(guid);
		}

		// The loading drawable is shown from onPreExecute; the default thumbnail is used when the
		// download fails or cannot be decoded.
		ImageDownloadTask task =
				new ImageDownloadTask(_context, item, guid, imageView,
				_context.getResources().getDrawable(R.drawable.default_rss_loading),
				_defaultThumbnail);

		task.execute();
		_imageDownloadTasks.put(guid, task);
	}

	/**
	 * Static, so it holds no reference to the adapter, only to the context, bean and target view
	 * it is given.
	 */
	private static class ImageDownloadTask extends AsyncTask<Void, Void, byte[]>{


		private Context mContext;
		private PointFramesBean mItem;
		private String mGuid;
		private ImageView mImageView;
		private Drawable mLoadingDrawable;
		private Drawable mdefaultThumbnail;

		ImageDownloadTask(Context context, 
				PointFramesBean item, 
				String guid,
				ImageView imageView,
				Drawable loadingDrawable,
				Drawable defaultThumbnail){
			this.mContext = context;
			this.mItem = item;
			this.mGuid = guid;
			this.mImageView = imageView;
			this.mLoadingDrawable = loadingDrawable;
			this.mdefaultThumbnail = defaultThumbnail;
		}

		@Override
		protected void onPreExecute(){
			if(this.isCancelled()){
				return;
			}
			if(mLoadingDrawable != null){
				mImageView.setImageDrawable(mLoadingDrawable);
			}
		}
		
		@Override
		protected byte[] doInBackground(Void... params) {
			if(this.isCancelled()){
				return null;
			}
			return thumbnailDownload(mContext, mItem);
		}
		
		@Override
		protected void onPostExecute(byte[] result) {
			// Discards the result when the view's tag no longer equals this task's frame id,
			// meaning the row now shows another frame.
			if(!mGuid.equals(mImageView.getTag())){
				return;
			}
			// A null result covers an empty thumbnail name, a bean that already has bytes, an
			// IOException and a stream that failed to decode; each of these falls back to the
			// default thumbnail.
			if(isCancelled()
					|| result == null){
				mImageView.setImageDrawable(mdefaultThumbnail);
				return;
			}

			Bitmap bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);

			if(bitmap != null){
				mImageView.setImageBitmap(bitmap);
			}else{
				mImageView.setImageDrawable(mdefaultThumbnail);
			}
		}	
		
	}
	
	/**
	 * Builds the URL from Util.getDownloadRootUrl plus the bean's thumbnail name, decodes the
	 * stream to a Bitmap and re-encodes it as PNG bytes. It returns null when the name is empty,
	 * the bean already holds image bytes, decoding fails or an IOException occurs. It runs on the
	 * AsyncTask's worker thread.
	 */
	private static byte[] thumbnailDownload(Context context, PointFramesBean item) {
		
		// サムネイル名が空の場合処理しない
		if(item.getThumbnail_image_name().isEmpty()){
			return null;
		}
		
		// DWしてある場合は処理しない
		if(item.getThumbnail_image_blob() != null){
			return null;
		}
		
		InputStream istream = null;
		try {  
			// ネットからファイルを取得  
			URL url = new URL(Util.getDownloadRootUrl(context) + item.getThumbnail_image_name());
			istream = url.openStream();

			// Bitmapを作成  
			Bitmap bitmap = BitmapFactory.decodeStream(istream);

			if (bitmap != null) {
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument of 100 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
				return byteArrayOutputStream.toByteArray();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The stream is closed in finally so it is released on both the success and the error
			// paths.
			if (istream != null) {
				try {
					istream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
}
