/*
 * Shows rows from a Goods2Data source as a list, giving each row a group name, a "new" marker
 * taken from its pub_date and a thumbnail. newView inflates the layout, colors it from
 * ConfigurationManager and caches its child views in a ViewHolder. bindView walks the cursor's
 * columns to fill those views, and subclasses get the first chance at each one through
 * bindFieldView. A thumbnail stored as a blob is decoded at once; a row with only an image URL
 * starts an ImageDownloadTask, which fetches the bytes off the UI thread, writes them back through
 * Goods2Data and shows them if the view still belongs to that product. An observer on Goods2Data
 * requeries and refreshes the list, and dispose recycles bitmaps and cancels downloads once the
 * adapter is finished.
 */
package com.ixvabex.android.reagepro.music.data.goods;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Util;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.mk_group.mkportal.R;

public class Goods2Adapter extends CursorAdapter{

  /**
   * Day count passed to Util.isTimeInDays with each row's pub_date to decide whether the "new"
   * marker is visible.
   */
  private static final int NEW_DAYS = 6;
  private final Context _context;
  private final SimpleDateFormat _releaseDateFormat;
  private final Goods2Data _goods2Data;
  /**
   * Pending downloads keyed by product id; onMissingImage replaces any earlier task for the same
   * id, and dispose cancels them all.
   */
  private final HashMap<Long, ImageDownloadTask> _imageDownloadTasks = new HashMap<Long, ImageDownloadTask>();
  private Fragment _fragment;
  /**
   * Soft references let holders of discarded rows be collected while dispose can still recycle
   * bitmaps of the holders that remain.
   */
  private final ArrayList<SoftReference<ViewHolder>> _createdViewHolders = new ArrayList<SoftReference<ViewHolder>>();
  private final int _layout;
  /**
   * Filled in newView and read by bindView to reset the text background of rows that bindFieldView
   * does not handle.
   */
  private ConfigData _configData = new ConfigData();

  public Goods2Adapter(Context context, Goods2Data goods2Data, int layout,
      SimpleDateFormat releaseDateFormat,Fragment fragment) {
    // The starting cursor comes from goods2Data.select(). With flags 0, CursorAdapter registers no
    // content observer of its own, so refreshes arrive only through _dataSetObserver.
    super(context, goods2Data.select(), 0);
    _context = context;
    _layout = layout;
    _releaseDateFormat = releaseDateFormat;
    _goods2Data = goods2Data;
    _fragment = fragment;
  }

  /**
   * Shares a cursor that is passed in; getCloneAdapter uses this so a second adapter with another
   * layout shows the same rows.
   */
  protected Goods2Adapter(Context context, Goods2Data goods2Data, Cursor cursor, int layout,
		      SimpleDateFormat releaseDateFormat,Fragment fragment) {
    super(context, cursor, 0);
    _context = context;
    _layout = layout;
    _releaseDateFormat = releaseDateFormat;
    _goods2Data = goods2Data;
    _fragment = fragment;
  }

  /**
   * Recycles the created bitmaps and cancels the pending image downloads.
   */
  public void dispose() {
    // Holders that were already collected return null and are skipped.
    for (SoftReference<ViewHolder> reference : _createdViewHolders) {
      ViewHolder viewHolder = reference.get();

      if (viewHolder != null) {
        if (viewHolder.bitmapImage != null) {
          viewHolder.bitmapImage.recycle();
        }
        if (viewHolder.bitmapThumbnail != null) {
          viewHolder.bitmapThumbnail.recycle();
        }
      }
    }

    // After cancel(false), a running doInBackground is allowed to finish, but its isCancelled
    // checks stop further work and AsyncTask does not call onPostExecute.
    for (ImageDownloadTask task : _imageDownloadTasks.values()) {
      task.cancel(false);
    }

    _imageDownloadTasks.clear();
    _createdViewHolders.clear();
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
        .inflate(_layout, parent, false);
    ViewHolder viewHolder = new ViewHolder();

	// Colors are read again for every new row view, falling back to black text on white. _fragment
	// must be attached to an activity at this point.
	ConfigurationManager config = ConfigurationManager.getInstance(_fragment.getActivity());
	_configData.mainTextColor = config.getColor(
	    "default_contents_main_text_color", Color.BLACK);
	_configData.subTextColor = config.getColor(
	    "default_contents_sub_text_color", Color.BLACK);
	_configData.baseBgColor = config.getColor(
	    "default_contents_base_background_color", Color.WHITE);
	_configData.textBgColor = config.getColor(
	    "default_contents_text_background_color", Color.WHITE);

    // Any of these ids may be absent from the given layout. The null checks here and in bindView
    // let one adapter serve several layouts.
    viewHolder.viewListParent = view.findViewById(R.id.goods2_list_container);
    viewHolder.viewListContainer = view.findViewById(R.id.goods2_list_element_regular);
    viewHolder.viewTitle = view.findViewById(R.id.goods_title);
    viewHolder.viewNew = view.findViewById(R.id.goods_new);
    viewHolder.viewThumbnail = view.findViewById(R.id.goods_thumbnail);
    viewHolder.viewCustomImage = view.findViewById(R.id.custom_list_image);
    viewHolder.viewCustomLabel = view.findViewById(R.id.custom_list_label);
    viewHolder.viewCustomContainer = view.findViewById(R.id.goods_custom_list_container);
	viewHolder.viewCustomDivider = view.findViewById(R.id.divider_Line);
	
	if(viewHolder.viewListParent != null){
	  viewHolder.viewListParent.setBackgroundColor(_configData.baseBgColor);
	}
	if (viewHolder.viewListContainer != null) {
	  viewHolder.viewListContainer.setBackgroundColor(_configData.textBgColor);
	}
	if (viewHolder.viewTitle != null) {
	  ((TextView) viewHolder.viewTitle).setTextColor(_configData.subTextColor);
	}
	if (viewHolder.viewCustomLabel != null) {
	  ((TextView) viewHolder.viewCustomLabel).setTextColor(_configData.subTextColor);
	}
	
    // bindView gets the holder back from this tag, so the child views are looked up only once per
    // row view.
    view.setTag(viewHolder);
    _createdViewHolders.add(new SoftReference<ViewHolder>(viewHolder));

    return view;
  }

  @Override
  public final void bindView(View view, Context context, Cursor cursor) {
    // Only views built by newView carry a ViewHolder tag.
    ViewHolder viewHolder = (ViewHolder) view.getTag();

    // Binding follows the cursor's columns, so a view is filled only if its column appears in the
    // result set.
    for (int i = 0, l = cursor.getColumnCount(); i < l; i++) {
      String columnName = cursor.getColumnName(i);

      // The group_name column drives the title and all the custom views. Each one is offered to
      // bindFieldView with this column's index; if it is not bound there, the container gets its
      // configured background back and the other views are hidden.
      if (viewHolder.viewTitle != null && columnName.equals("group_name")) {
        if (!bindFieldView(viewHolder.viewTitle, cursor, i)
            && viewHolder.viewTitle instanceof TextView) {
          ((TextView) viewHolder.viewTitle).setText(cursor.getString(i));
        }
        if (viewHolder.viewListContainer != null) {
          if (!bindFieldView(viewHolder.viewListContainer, cursor, i)) {
            viewHolder.viewListContainer.setBackgroundColor(_configData.textBgColor);
          }
        }
        if (viewHolder.viewCustomImage != null) {
          if (!bindFieldView(viewHolder.viewCustomImage, cursor, i)) {
            viewHolder.viewCustomImage.setVisibility(View.GONE);
          }
        }
        if (viewHolder.viewCustomLabel != null) {
          if (!bindFieldView(viewHolder.viewCustomLabel, cursor, i)) {
            viewHolder.viewCustomLabel.setVisibility(View.GONE);
          }
        }
        if (viewHolder.viewCustomContainer != null) {
          if (!bindFieldView(viewHolder.viewCustomContainer, cursor, i)) {
            viewHolder.viewCustomContainer.setVisibility(View.GONE);
          }
        }
        if (viewHolder.viewCustomDivider != null) {
          if (!bindFieldView(viewHolder.viewCustomDivider, cursor, i)) {
            viewHolder.viewCustomDivider.setVisibility(View.GONE);
          }
        }
      } else if (columnName.equals("pub_date")) {
        // pub_date is read as a long and checked against NEW_DAYS, so the marker shows only for
        // recent rows.
        if (viewHolder.viewNew != null) {
          viewHolder.viewNew.setVisibility(Util.isTimeInDays(cursor.getLong(i), NEW_DAYS) ? View.VISIBLE
              : View.GONE);
        }
      } else if (viewHolder.viewThumbnail != null && columnName.equals("image")) {
        // A subclass bound the thumbnail itself, so the built-in blob, download and default
        // handling is skipped.
        if (bindFieldView(viewHolder.viewThumbnail, cursor, i)) {
          continue;
        }

        if (viewHolder.viewThumbnail instanceof ImageView) {
          long productId = cursor.getLong(cursor.getColumnIndex(Goods2Data.ProductField._id.name()));
          // The tag records which product this recycled view now shows; ImageDownloadTask compares
          // it before setting a late result.
          viewHolder.viewThumbnail.setTag(Long.toString(productId));

          // The holder is reused across rows, so its previous thumbnail is recycled before a new
          // one is decoded.
          if (viewHolder.bitmapThumbnail != null) {
            viewHolder.bitmapThumbnail.recycle();
            viewHolder.bitmapThumbnail = null;
          }

          // A non-null image column holds stored bytes. A null column falls back to downloading
          // from image_url, or to the default drawable when there is no URL.
          if (!cursor.isNull(i)) {
            byte[] imageData = cursor.getBlob(i);

            if (imageData != null) {
              viewHolder.bitmapThumbnail = BitmapFactory.decodeByteArray(imageData, 0,
                  imageData.length);

              ((ImageView) viewHolder.viewThumbnail).setImageBitmap(viewHolder.bitmapThumbnail);
            } else {
              ((ImageView) viewHolder.viewThumbnail).setImageBitmap(null);
            }
          } else {
            String imageUrl = cursor.getString(cursor.getColumnIndex(Goods2Data.ProductField.image_url.name()));

            if (!TextUtils.isEmpty(imageUrl)) {
              // For example, a row whose image is null but whose image_url is set starts a
              // download, and the view shows the loading drawable until it ends.
              onMissingImage((ImageView) viewHolder.viewThumbnail, productId);
            } else {
              // A default is used only when it is a BitmapDrawable; otherwise the thumbnail view
              // is hidden.
              Drawable drawable = getDefaultThumbnailDrawable();

              if (drawable != null && drawable instanceof BitmapDrawable) {
                ((ImageView) viewHolder.viewThumbnail).setImageDrawable(drawable);
              } else {
                ((ImageView) viewHolder.viewThumbnail).setVisibility(View.GONE);
              }
            }
          }
        }
      }

    }
  }

  @Override
  public final Object getItem(int position) {
    // Returns the adapter's shared cursor moved to the given position, so callers must read it
    // before anything moves it again.
    Cursor cursor = getCursor();

    cursor.moveToPosition(position);

    return cursor;
  }

  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
    super.registerDataSetObserver(observer);
    // Each registration also hooks _dataSetObserver into goods2Data so changes there reach the
    // list; unregisterDataSetObserver removes it in the same way.
    _goods2Data.registerDataSetObserver(_dataSetObserver);
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
    super.unregisterDataSetObserver(observer);
    _goods2Data.unregisterDataSetObserver(_dataSetObserver);
  }

  public final Goods2Adapter getCloneAdapter(int layout, Drawable defaultThumbnailDrawable,
      SimpleDateFormat releaseDateFormat,Fragment fragment) {
    // The clone uses this adapter's data source and current cursor together with a new layout,
    // date format and fragment.
    return new Goods2Adapter(_context, _goods2Data, getCursor(), layout,
        releaseDateFormat,fragment);
  }

  public Cursor newCursor(int start, int rowCount) {
    // Returns a window of rows from goods2Data: start is the first row and rowCount the number of
    // rows.
    return _goods2Data.select(start, rowCount);
  }

  protected Drawable getDefaultLoadingDrawable() {
    // Requires _fragment to be attached to an activity.
    return _fragment.getActivity().getResources().getDrawable(R.drawable.default_rss_loading);
  }

  protected void onMissingImage(ImageView view, long productId) {
    // The earlier task for this product is cancelled and dropped, so only the newest task can set
    // this product's image.
    if (_imageDownloadTasks.containsKey(productId)) {
      _imageDownloadTasks.get(productId).cancel(false);
      _imageDownloadTasks.remove(productId);
    }

    ImageDownloadTask imageDownloadTask = new ImageDownloadTask(_goods2Data, productId, view,
        getDefaultLoadingDrawable());

    _imageDownloadTasks.put(productId, imageDownloadTask);
    imageDownloadTask.execute();
  }

  /**
   * You can override this method to handle each view manually.
   * Returns <code>true</code> if the view has been bound.
   */
  public boolean bindFieldView(View view, Cursor cursor, int columnIndex) {
    // By default nothing is bound here, so bindView's built-in handling applies to every view.
    return false;
  }

  /**
   * Return <code>null</code> if you don't want to show the default thumbnail image.
   */
  protected Drawable getDefaultThumbnailDrawable() {
    // Returning null hides the thumbnail of rows that have neither stored bytes nor a URL.
    return null;
  }

  private final DataSetObserver _dataSetObserver = new DataSetObserver() {
    @Override
    public void onChanged() {
      // Reloads the current cursor in place before the list redraws.
      getCursor().requery();
      notifyDataSetChanged();
    }
  };

  /**
   * A static nested class holds no adapter reference; it keeps only the data source, the product
   * id, the target view and the loading drawable.
   */
  private static class ImageDownloadTask extends AsyncTask<Void, Void, byte[]> {
    private Goods2Data mGoods2Data;
    private long mProductId;
    private ImageView mImageView;
    private Drawable mLoadingDrawable;

    ImageDownloadTask(Goods2Data goods2Data, long productId, ImageView imageView,
        Drawable loadingDrawable) {
      mGoods2Data = goods2Data;
      mProductId = productId;
      mImageView = imageView;
      mLoadingDrawable = loadingDrawable;
    }

    @Override
    protected void onPreExecute() {
      if (isCancelled()) {
        return;
      }

      if (mLoadingDrawable != null) {
        mImageView.setImageDrawable(mLoadingDrawable);
      }
    }

    @Override
    protected byte[] doInBackground(Void... params) {
      if (isCancelled()) {
        return null;
      }

      Cursor cursor = null;
      byte[] imageData = null;

      try {
        // The URL is read again in the background from this product's row instead of being passed
        // in from bindView.
        cursor = mGoods2Data.selectGoods2GroupImageData(mProductId);

        if (cursor.moveToFirst()) {
          if (isCancelled()) {
            return null;
          }

          HttpClient httpClient = new HttpClient();

          ContentValues values = new ContentValues();

          values.put(Goods2Data.ProductField._id.name(), mProductId);

          String imageUrl = cursor.getString(cursor.getColumnIndex(Goods2Data.ProductField.image_url.name()));

          if (!TextUtils.isEmpty(imageUrl)) {
            // The fetched bytes are stored in the image column under the product's _id, so later
            // binds decode the blob instead of downloading again.
            imageData = httpClient.getBinary(imageUrl);
            values.put("image", imageData);

            if (!isCancelled()) {
              mGoods2Data.updateGoods2GroupImage(values);
            } else {
              return null;
            }
          }
        }
      } catch (Exception e) {
        return null;
      } finally {
        // The cursor is closed on every path, including the early returns inside the try.
        if (cursor != null) {
          cursor.close();
        }
      }

      return imageData;
    }

    @Override
    protected void onPostExecute(byte[] imageData) {
      // A cancelled task or an empty result leaves the view as it is.
      if (!isCancelled() && imageData != null) {
        // Skip views that have been rebound to another product meanwhile
        if (mImageView.getTag().toString().equals(Long.toString(mProductId))) {
          Bitmap bmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
          mImageView.setImageBitmap(bmp);
        }
      }
    }
  }

  /**
   * Caches the child views of one row view and the bitmaps decoded for whatever row it currently
   * shows.
   */
  private class ViewHolder {
    View viewListParent;
    View viewListContainer;
    View viewTitle;
    View viewNew;
    View viewThumbnail;
    View viewCustomImage;
    View viewCustomLabel;
    View viewCustomContainer;
    View viewCustomDivider;
    Bitmap bitmapImage;
    /**
     * Decoded from the row's blob in bindView; it is recycled when the holder is rebound to
     * another row or when dispose runs.
     */
    Bitmap bitmapThumbnail;
  }

  private class ConfigData {
    int baseBgColor;
    int textBgColor;
    int mainTextColor;
    int subTextColor;
    int subKeyColor;
  }
}
