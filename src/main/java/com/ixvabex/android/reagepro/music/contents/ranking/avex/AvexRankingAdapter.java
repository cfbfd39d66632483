/*
 * Backs a ranking list in which each row shows a rank badge or number, a product thumbnail, a
 * title, an artist and an info line, all in one text color. getView reuses rows through a
 * ViewHolder kept in the row's tag, then starts an ImageDownloadTask for the thumbnail. Tasks are
 * kept in a map by product code, so a new request for a code cancels the older task. The thumbnail
 * view's tag holds the product code it should show, and a finished download draws only if that tag
 * still matches.
 */
package com.ixvabex.android.reagepro.music.contents.ranking.avex;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.reagepro.music.data.ranking.avex.AvexRankingData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.mk_group.mkportal.R;

public class AvexRankingAdapter
	extends BaseAdapter
{
	private Context mContext;
	private List<AvexRankingData.RankingItem> mItems = new ArrayList<AvexRankingData.RankingItem>();
	private int mTextColor;
	private boolean mHideInfo = false;
	/**
	 * Download tasks keyed by product code; an entry is replaced when the same code is requested
	 * again.
	 */
	private final HashMap<String, ImageDownloadTask> _imageDownloadTasks = new HashMap<String, ImageDownloadTask>(); 

	/**
	 * Fetches one thumbnail: the loading drawable is shown on the UI thread first, the bytes are
	 * fetched in the background, and the decoded bitmap is set back on the UI thread.
	 */
	private static class ImageDownloadTask
		extends AsyncTask<Void, Void, byte[]>
	{
		private String mPrdCd;
		private String mImageUrl;
		private ImageView mImageView;
		private Drawable mLoadingDrawable;
		
		ImageDownloadTask(String prdCd, String imageUrl, ImageView imageView, Drawable drawable)
		{
			mPrdCd = prdCd;
			mImageUrl = imageUrl;
			mImageView = imageView;
			mLoadingDrawable = drawable;
		}

		@Override
		protected void onPreExecute()
		{
			if (isCancelled())
			{
				return;
			}

			if (mLoadingDrawable != null)
			{
				mImageView.setImageDrawable(mLoadingDrawable);
			}
		}

		@Override
		protected byte[] doInBackground(Void... params)
		{
			if (isCancelled())
			{
				return null;
			}

			try
			{
				HttpClient client = new HttpClient();
				return client.getBinary(mImageUrl);
			}
			catch (HttpNetworkException e)
			{
				// A network failure yields null, which onPostExecute treats as nothing to draw, so
				// the loading drawable stays in place.
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(byte[] data)
		{
			if (isCancelled() || data == null)
			{
				return;
			}
			
			// Only apply the image if the view still shows the same product
			if (mPrdCd.equals(mImageView.getTag()))
			{
				Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				mImageView.setImageBitmap(bmp);
			}
		}
	}
	
	/**
	 * The list is held by reference. setItems swaps it, and callers then need
	 * notifyDataSetChanged, as the fragment does.
	 */
	public AvexRankingAdapter(Context context, List<AvexRankingData.RankingItem> itemList, int textColor)
	{
		mContext = context;
		mItems = itemList;
		mTextColor = textColor;
	}

	/**
	 * Read only when a row is first inflated, so it must be set before the list builds its rows;
	 * reused rows keep the visibility they were created with.
	 */
	public void hideInfo(boolean hide)
	{
		mHideInfo = hide;
	}

	@Override
	public int getCount()
	{
		return mItems.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	public void setItems(List<AvexRankingData.RankingItem> items)
	{
		mItems = items;
	}

	private class ViewHolder
	{
		ImageView rankImage;
		ImageView thumbnail;
		TextView rankText;
		TextView title;
		TextView artist;
		TextView info;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.contents_avex_ranking_list_item, parent, false);
			holder = new ViewHolder();
			holder.rankImage = (ImageView)convertView.findViewById(R.id.rank_image);
			holder.rankText = (TextView)convertView.findViewById(R.id.rank_text);
			holder.thumbnail = (ImageView)convertView.findViewById(R.id.thumbnail);
			holder.title = (TextView)convertView.findViewById(android.support.v4.R.id.title);
			holder.artist = (TextView)convertView.findViewById(R.id.artist);
			holder.info = (TextView)convertView.findViewById(android.support.v4.R.id.info);
			holder.rankText.setTextColor(mTextColor);
			holder.title.setTextColor(mTextColor);
			holder.artist.setTextColor(mTextColor);
			holder.info.setTextColor(mTextColor);
			if(mHideInfo)
			{
				//情報部分を削除するための対処
				holder.info.setVisibility(View.GONE);
			}
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		final Resources resources = mContext.getResources();
		// Ranks count from 1: position 0 becomes rank 1 and looks up the drawable
		// "icon_ranking_1". getIdentifier returns 0 when no such drawable exists, and the badge
		// then keeps whatever image it had.
		final int rank = position + 1;
		final int resId = resources.getIdentifier("icon_ranking_" + rank, "drawable", mContext.getPackageName());
		if(resId > 0)
		{
			holder.rankImage.setImageResource(resId);
		}
		holder.rankText.setText(Integer.toString(rank));
		// Ranks 1 to 3 show the badge and hide the number; INVISIBLE keeps the hidden view's
		// space, unlike GONE.
		if(position < 3)
		{
			holder.rankImage.setVisibility(View.VISIBLE);
			holder.rankText.setVisibility(View.INVISIBLE);
		}
		else
		{
			holder.rankImage.setVisibility(View.INVISIBLE);
			holder.rankText.setVisibility(View.VISIBLE);
		}

		AvexRankingData.RankingItem item = mItems.get(position);

		// Tagging before the download starts lets a late result for this row's earlier product see
		// the mismatch and skip drawing.
		holder.thumbnail.setTag(item.getPrdCd());

		// An empty or null product code hides the thumbnail and starts no download.
		if (!TextUtils.isEmpty(item.getPrdCd()))
		{
			holder.thumbnail.setVisibility(View.VISIBLE);
			onMissingImage(holder.thumbnail, item.getPrdCd(), item.getImageUrl());
		}
		else
		{
			holder.thumbnail.setVisibility(View.GONE);
		}

		holder.title.setText(item.getPrdName());
		holder.artist.setText(item.getArtistName());
		// With code "A1", type "CD" and price "1000" this gives "A1 / [CD]  ¥1000(税抜)", the price
		// marked as excluding tax.
		holder.info.setText(String.format("%s / [%s]  ¥%s(税抜)",
				item.getPrdCd(), item.getPrdType(), item.getPrice()));

		return convertView;
	}

	/**
	 * Starts a fresh download even when the code was fetched before. An earlier task for the same
	 * code is cancelled without interrupting it, and its isCancelled checks make it drop its
	 * result.
	 */
	private void onMissingImage(ImageView view, String prdCd, String imageUrl)
	{
		if (_imageDownloadTasks.containsKey(prdCd))
		{
			_imageDownloadTasks.get(prdCd).cancel(false);
			_imageDownloadTasks.remove(prdCd);
		}
		
		Drawable loadingDrawable = mContext.getResources().getDrawable(R.drawable.default_rss_loading);
		
		ImageDownloadTask task = new ImageDownloadTask(prdCd, imageUrl, view, loadingDrawable);
		_imageDownloadTasks.put(prdCd, task);
		task.execute();
	}
	
}
