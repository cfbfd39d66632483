/*
 * Binds album rows from MusicData cursors into list or detail views, filling only the widgets that
 * the inflated layout contains. newView inflates the layout and caches widget lookups in a
 * ViewHolder. bindView then walks every cursor column and acts on the column name, so one adapter
 * serves several layouts. Text colors come from ConfigurationManager, read from the fragment
 * arguments. Album art is decoded from the stored blob; when the blob is null but an image URL
 * exists, an ImageDownloadTask fetches it and writes the bytes back into MusicData, and these
 * tasks are tracked per album id so dispose can cancel them. Protected hooks let subclasses
 * replace the dialogs, the track adapter, the date format and per-field binding.
 */
package com.ixvabex.android.reagepro.music.data.music;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.store.BuyDialog;
import com.ixvabex.android.reagepro.music.widget.CustomizableWrapContentListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.co.mk_group.mkportal.R;

public class MusicProductGroupAdapter extends CursorAdapter
{
    /**
     * Shared by all instances; formatReleaseDate renders release dates with it as year/month/day.
     */
    private static final SimpleDateFormat _sdfReleaseDate = new SimpleDateFormat( "yyyy/MM/dd", Locale.JAPAN );
    
    /**
     * Age window in days passed to Util.isTimeInDays with the release date; when that reports true
     * the new badge is visible, otherwise it is made INVISIBLE so the row keeps its space.
     */
    private static final int NEW_DAYS = 30;
    
    private Fragment _fragment;
    
    private int _layout;
    private boolean _isDetail;
    private String _store;
    
    /**
     * Per-row color cycles used in list mode: the row at cursor position p takes entry p % length,
     * so with two colors rows alternate. An empty array would make that modulo throw.
     */
    private Integer []_listNameTextColor;
    private Integer []_listReleaseDateTextColor;
    private int _detailNameTextColor;
    private int _detailArtistTextColor;
    private int _detailTrackNumTextColor;
    private int _detailReleaseDateTextColor;
    private int _detailDescriptionTextColor;
    private int _detailPriceTextColor;
    private int _detailCodeTextColor;
    
    /**
     * Running image downloads keyed by album id, so a later request for the same album replaces
     * the earlier one, and dispose can cancel them all.
     */
    private final HashMap< Long, ImageDownloadTask > _imageDownloadTasks = new HashMap< Long, ImageDownloadTask >();
    private MusicData _musicData;
    
    public MusicProductGroupAdapter( Fragment fragment,MusicData musicData, int layout, boolean isDetail, long storeId, int groupBy, String category)
    {
        // Flag 0 asks for neither auto-requery nor a content observer, so the cursor changes only
        // when it is swapped.
        super( fragment.getActivity(), musicData.selectAlbums( storeId, groupBy, category), 0 );
        // The category argument is stored as _store, which bindView later hands to every nested
        // track adapter.
        init( fragment, musicData, layout, isDetail, category );
    }
    
    public MusicProductGroupAdapter( Fragment fragment, MusicData musicData, int layout, boolean isDetail, long storeId, int groupBy, String category, int op_from, int op_count )
    {
        super( fragment.getActivity(), musicData.selectAlbums( storeId, groupBy, category, op_from, op_count), 0 );
        init( fragment, musicData, layout, isDetail, category );
    }
    
    public MusicProductGroupAdapter( MusicProductGroupAdapter adapter, int layout, boolean isDetail )
    {
        // Reuses the other adapter's cursor, fragment, data source and colors with a new layout
        // and detail flag; init is skipped, so configuration is not read again, and this instance
        // starts with its own empty download map.
        super( adapter._fragment.getActivity(), adapter.getCursor(), 0);
        _fragment = adapter._fragment;
        _layout = layout;
        _isDetail = isDetail;
        _store = adapter._store;
        _musicData = adapter._musicData;
        
        _listNameTextColor = adapter._listNameTextColor;
        _listReleaseDateTextColor = adapter._listReleaseDateTextColor;
        _detailNameTextColor = adapter._detailNameTextColor;
        _detailArtistTextColor = adapter._detailArtistTextColor;
        _detailTrackNumTextColor = adapter._detailTrackNumTextColor;
        _detailReleaseDateTextColor = adapter._detailReleaseDateTextColor;
        _detailDescriptionTextColor = adapter._detailDescriptionTextColor;
        _detailPriceTextColor = adapter._detailPriceTextColor;
        _detailCodeTextColor = adapter._detailCodeTextColor;
    }
    
    private void init( Fragment fragment, MusicData musicData, int layout, boolean isDetail, String store )
    {
        _fragment = fragment;
        _musicData = musicData;
        _layout = layout;
        _isDetail = isDetail;
        _store = store;
        
        final ConfigurationManager configMan = ConfigurationManager.getInstance( fragment.getActivity() );
        Bundle b = fragment.getArguments();
        // Each color setting falls back to text_color, which itself falls back to black.
        final int defTextColor = configMan.getColor( b, "text_color", Color.BLACK );
        _listNameTextColor = configMan.getColors( b, "album_name_text_color", defTextColor );
        _listReleaseDateTextColor = configMan.getColors( b, "album_release_date_text_color", defTextColor );
        _detailNameTextColor = configMan.getColor( b, "album_detail_name_text_color", defTextColor );
        _detailArtistTextColor = configMan.getColor( b, "album_detail_artist_text_color", defTextColor );
        _detailTrackNumTextColor = configMan.getColor( b, "album_detail_track_num_text_color", defTextColor );
        _detailReleaseDateTextColor = configMan.getColor( b, "album_detail_release_date_text_color", defTextColor );
        _detailDescriptionTextColor = configMan.getColor( b, "album_detail_description_text_color", defTextColor );
        _detailPriceTextColor = configMan.getColor( b, "album_detail_price_text_color", defTextColor );
        _detailCodeTextColor = configMan.getColor( b, "album_detail_code_text_color", defTextColor );
    }
    
    public void dispose()
    {
        for( ImageDownloadTask task : _imageDownloadTasks.values() )
        {
            // cancel(true) may interrupt a download in progress; the map is cleared afterwards so
            // finished entries are not cancelled again later.
            task.cancel( true );
        }
        _imageDownloadTasks.clear();
    }
    
    @Override
    public View newView( Context context, Cursor cursor, ViewGroup parent )
    {
        LayoutInflater inflater = ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View view = inflater.inflate( _layout, parent, false );
        
        ViewHolder holder = new ViewHolder();
        holder.viewName = ( TextView ) view.findViewById( R.id.music_album_name );
        holder.viewArtist = ( TextView ) view.findViewById( R.id.music_album_artist );
        holder.viewImage = ( ImageView ) view.findViewById( R.id.music_album_image );
        holder.viewReleaseDate = ( TextView ) view.findViewById( R.id.music_album_release_date );
        holder.viewNew = ( TextView ) view.findViewById( R.id.music_album_new );
        holder.viewDescription = ( TextView ) view.findViewById( R.id.music_album_description );
        View typeView = view.findViewById( R.id.music_album_type );
        // Only a TextView fills the type slot; any other view with that id leaves viewType null,
        // so the type column is not bound.
        if( null != typeView && typeView instanceof TextView )
        {
            holder.viewType = ( TextView ) typeView;
        }
        holder.viewPrice = ( TextView ) view.findViewById( R.id.music_album_price );
        holder.viewCode = ( TextView ) view.findViewById( R.id.music_album_code );
        holder.viewTrackNum = ( TextView ) view.findViewById( R.id.music_album_track_num );
        holder.viewTrackNumUnit = ( TextView ) view.findViewById( R.id.music_album_track_num_unit );
        holder.viewTracks = ( CustomizableWrapContentListView ) view.findViewById( R.id.music_album_tracks );
        if( null != holder.viewTracks )
        {
            // The nested track list is configured from the same fragment arguments as this
            // adapter.
            holder.viewTracks.setConfiguration( _fragment.getArguments() );
        }
        holder.buttonBuy = ( ImageButton ) view.findViewById( R.id.music_album_buy_button );
        if( null != holder.buttonBuy )
        {
            // The buy button image is a state list built from the album_buy_button setting, with a
            // pressed state.
            final StateListDrawable drawable =
                ConfigurationManager.getInstance( _fragment.getActivity() ).getStateListDrawable(
                    _fragment.getArguments(),
                    "album_buy_button",
                    new int[]{
                        android.R.attr.state_pressed,
                    }
                );
            holder.buttonBuy.setImageDrawable( drawable );
        }
        View dlButtonView = view.findViewById( R.id.music_album_dl_button );
        if( null != dlButtonView )
        {
            holder.buttonDl = ( ImageButton ) dlButtonView;
            if( null != holder.buttonDl )
            {
                // Same construction as the buy button, from the album_download_button setting.
                final StateListDrawable drawable =
                    ConfigurationManager.getInstance( _fragment.getActivity() ).getStateListDrawable(
                        _fragment.getArguments(),
                        "album_download_button",
                        new int[]{
                            android.R.attr.state_pressed,
                        }
                    );
                holder.buttonDl.setImageDrawable( drawable );
            }
        }
        
        holder.viewCustomImage = view.findViewById( R.id.custom_list_image );
        holder.viewCustomLabel = view.findViewById( R.id.custom_list_label );
        
        // Caching the holder on the row lets bindView skip findViewById when rows are recycled.
        view.setTag( holder );
        
        return view;
    }
    
    @Override
    public final void bindView( final View view, final Context context, final Cursor cursor )
    {
        final ViewHolder holder = ( ViewHolder ) view.getTag();
        // The row position selects the list-mode color from the color cycles.
        final int pos = cursor.getPosition();
        
        // Columns are handled in cursor order, each matched against field names; a widget absent
        // from the layout is null in the holder, so its column is skipped.
        for( int i = 0; i < cursor.getColumnCount(); i++ )
        {
            String column = cursor.getColumnName( i );
            if( null != holder.viewTracks && column.equals( MusicData.AlbumField._id.getName() ) )
            {
                final long id = cursor.getLong( i );
                // A new track adapter is built on every bind, so a recycled row lists the tracks
                // of the album it now shows.
                final MusicTracksAdapter adapter = createMusicTracksAdapter(
                    _fragment, id, _store
                );
                holder.viewTracks.setAdapter( adapter );
            }
            else if( null != holder.viewName && column.equals( MusicData.AlbumField.name.getName() ) )
            {
                // The bindFieldView hook goes first; the plain name text and color are applied
                // only when it returns false.
                if( !bindFieldView( holder.viewName, cursor, i ) )
                {
                    holder.viewName.setText( cursor.getString( i ) );
                    if( _isDetail )
                    {
                        holder.viewName.setTextColor( _detailNameTextColor );
                    }
                    else
                    {
                        holder.viewName.setTextColor(
                            _listNameTextColor[ pos % _listNameTextColor.length ]
                        );
                    }
                }
                // With the name column the hook is also offered the custom image and label;
                // whichever it declines is hidden.
                if( holder.viewCustomImage != null && !bindFieldView( holder.viewCustomImage, cursor, i ) )
                {
                    holder.viewCustomImage.setVisibility( View.GONE );
                }
                if( holder.viewCustomLabel != null && !bindFieldView( holder.viewCustomLabel, cursor, i ) )
                {
                    holder.viewCustomLabel.setVisibility( View.GONE );
                }
            }
            else if( null != holder.viewArtist && column.equals( MusicData.AlbumField.artist.getName() ) )
            {
                holder.viewArtist.setText( cursor.getString( i ) );
                holder.viewArtist.setTextColor( _detailArtistTextColor );
            }
            else if( null != holder.viewImage && column.equals( MusicData.AlbumField.image.getName() ) )
            {
                long id = cursor.getLong( cursor.getColumnIndex( MusicData.AlbumField._id.name() ) );
                // The album id is kept as the image view's tag so a finished download can check
                // that the view still shows this album.
                holder.viewImage.setTag( Long.toString( id ) );
                holder.viewImage.setVisibility( View.VISIBLE );
                
                // The bitmap decoded for the previous album on this recycled row is recycled
                // before anything new is decoded.
                if( null != holder.bitmapImage )
                {
                    holder.bitmapImage.recycle();
                    holder.bitmapImage = null;
                }
                if( !cursor.isNull( i ) )
                {
                    final byte[] data = cursor.getBlob( i );
                    if( data != null )
                    {
                        holder.bitmapImage = BitmapFactory.decodeByteArray( data, 0, data.length );
                        holder.viewImage.setImageBitmap( holder.bitmapImage );
                    }
                    else
                    {
                        holder.viewImage.setImageBitmap( null );
                    }
                }
                else
                {
                    // With no stored image, a non-empty image_url starts a background download,
                    // while an empty or null URL hides the image view.
                    String url = cursor.getString( cursor.getColumnIndex( MusicData.AlbumField.image_url.name() ) );
                    if( !TextUtils.isEmpty( url ) )
                    {
                        onMissingImage( holder.viewImage, id );
                    }
                    else
                    {
                        holder.viewImage.setVisibility( View.GONE );
                    }
                }
            }
            else if( null != holder.viewReleaseDate && column.equals( MusicData.AlbumField.release_date.getName() ) )
            {
                final long release_date = cursor.getLong( i );
                // dates at or past this sentinel mean "no release date"
                if( release_date >= 4102358400000L )
                {
                    holder.viewReleaseDate.setText( "" );
                    holder.viewReleaseDate.setVisibility( View.GONE );
                }
                else
                {
                    // The millisecond timestamp is turned into a Date and formatted through the
                    // overridable formatReleaseDate.
                    Date releaseDate = new Date( release_date );
                    holder.viewReleaseDate.setText( formatReleaseDate( releaseDate ) );
                    holder.viewReleaseDate.setVisibility( View.VISIBLE );
                }
                if( _isDetail )
                {
                    holder.viewReleaseDate.setTextColor( _detailReleaseDateTextColor );
                }
                else
                {
                    holder.viewReleaseDate.setTextColor(
                        _listReleaseDateTextColor[ pos % _listReleaseDateTextColor.length ]
                    );
                }
                if( null != holder.viewNew )
                {
                    // The badge uses INVISIBLE rather than GONE, so rows with and without it keep
                    // the same layout.
                    holder.viewNew.setVisibility(
                        Util.isTimeInDays( cursor.getLong( i ),NEW_DAYS ) ? View.VISIBLE : View.INVISIBLE
                    );
                }
            }
            else if( null != holder.viewDescription && column.equals( MusicData.AlbumField.description.getName() ) )
            {
                holder.viewDescription.setText( cursor.getString( i ) );
                holder.viewDescription.setTextColor( _detailDescriptionTextColor );
            }
            else if( null != holder.viewPrice && column.equals( MusicData.AlbumField.price.getName() ) )
            {
                // The price gets a currency sign plus the default locale's digit grouping with a
                // minimum width of three; 1500 shows as the sign followed by 1,500 where commas
                // group digits.
                holder.viewPrice.setText(
                    "\u00a5" + String.format( "%1$,3d", cursor.getInt( i ) )
                );
                holder.viewPrice.setTextColor( _detailPriceTextColor );
            }
            else if( null != holder.viewCode && column.equals( MusicData.AlbumField.code.getName() ) )
            {
                holder.viewCode.setText( cursor.getString( i ) );
                holder.viewCode.setTextColor( _detailCodeTextColor );
            }
            else if( null != holder.buttonBuy && column.equals( MusicData.AlbumField.store_num.getName() ) )
            {
                // A positive store count shows the buy button; the id and name are copied into
                // finals now, so a later click opens the dialog for this row even after the shared
                // cursor has moved.
                if( cursor.getInt( i ) > 0 )
                {
                    final long albumId = cursor.getLong( cursor.getColumnIndex( MusicData.AlbumField._id.getName() ) );
                    final String name = cursor.getString( cursor.getColumnIndex( MusicData.AlbumField.name.getName() ) );
                    holder.buttonBuy.setVisibility( View.VISIBLE );
                    holder.buttonBuy.setOnClickListener(
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick( View v )
                            {
                                showBuyDialog( context, albumId, name );
                            }
                        }
                    );
                }
                else
                {
                    holder.buttonBuy.setVisibility( View.GONE );
                }
            }
            else if( null != holder.buttonDl && column.equals( MusicData.AlbumField.download_store_num.getName() ) )
            {
                // Same rule as the buy button, driven by download_store_num and opening the
                // download dialog.
                if( cursor.getInt( i ) > 0 )
                {
                    final long albumId = cursor.getLong( cursor.getColumnIndex( MusicData.AlbumField._id.getName() ) );
                    final String name = cursor.getString( cursor.getColumnIndex( MusicData.AlbumField.name.getName() ) );
                    holder.buttonDl.setVisibility( View.VISIBLE );
                    holder.buttonDl.setOnClickListener(
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick( View v )
                            {
                                showDownloadDialog( context, albumId, name );
                            }
                        }
                    );
                }
                else
                {
                    holder.buttonDl.setVisibility( View.GONE );
                }
            }
            else if( null != holder.viewTrackNum && column.equals( MusicData.AlbumField.track_num.getName() ) )
            {
                holder.viewTrackNum.setText( cursor.getString( i ) );
                holder.viewTrackNum.setTextColor( _detailTrackNumTextColor );
                if( null != holder.viewTrackNumUnit )
                {
                    holder.viewTrackNumUnit.setTextColor( _detailTrackNumTextColor );
                }
            }
            else if( null != holder.imageUrl && column.equals( MusicData.AlbumField.image_url.getName() ) )
            {
                holder.imageUrl = cursor.getString( i );
            }
            else if( null != holder.viewType && column.equals( MusicData.AlbumField.original_type.getName() ) )
            {
                // The original type is wrapped in bracket characters and drawn in the price color.
                holder.viewType.setText(
                    String.format( "\u3010%s\u3011", cursor.getString( i ) )
                );
                holder.viewType.setTextColor( _detailPriceTextColor );
            }
        }
    }
    
    /**
     * Override point for the buy click; by default it opens the album purchase dialog.
     */
    protected void showBuyDialog( final Context context, final long id, final String name )
    {
        BuyDialog.ShowByAlbum( context, id, name );
    }
    
    /**
     * By default opens the same album dialog as showBuyDialog.
     */
    protected void showDownloadDialog( final Context context, final long id, final String name )
    {
        BuyDialog.ShowByAlbum( context, id, name );
    }
    
    /**
     * Override point for the track list's adapter and its item layout.
     */
    protected MusicTracksAdapter createMusicTracksAdapter( Fragment fragment, long id, String store )
    {
        return new MusicTracksAdapter(
            fragment,
            R.layout.contents_discography_album_pager_track_item,
            id,
            store );
    }
    
    @Override
    public final Object getItem( int position )
    {
        Cursor cursor = getCursor();
        // Returns the shared cursor moved to the row, not a copy, so callers must read it before
        // anything moves it again.
        cursor.moveToPosition( position );
        return cursor;
    }
    
    /**
     * Scans rows in order from the first and returns the zero-based position of the first row with
     * this id, or -1 when the cursor is empty or holds no match; the shared cursor is left moved.
     */
    public final int searchPosition( long id )
    {
        Cursor cursor = getCursor();
        final int idIndex = cursor.getColumnIndex( MusicData.AlbumField._id.getName() );
        if( !cursor.moveToFirst() )
        {
            return -1;
        }
        int index = 0;
        do
        {
            if( cursor.getLong( idIndex ) == id )
            {
                return index;
            }
            index++;
        }
        while( cursor.moveToNext() );
        return -1;
    }
    
    /**
     * Widget lookups for one row, plus the bitmap currently shown so it can be recycled on the
     * next bind.
     */
    private class ViewHolder
    {
        TextView viewName;
        CustomizableWrapContentListView viewTracks;
        TextView viewArtist;
        ImageView viewImage;
        TextView viewNew;
        TextView viewDescription;
        TextView viewType;
        TextView viewReleaseDate;
        TextView viewPrice;
        TextView viewCode;
        ImageButton buttonBuy;
        ImageButton buttonDl;
        TextView viewTrackNum;
        TextView viewTrackNumUnit;
        Bitmap bitmapImage;
        String imageUrl;
        View viewCustomImage;
        View viewCustomLabel;
    }
    
    /**
     * Declines every field by default; a subclass returns true to take over binding that view for
     * the given column.
     */
    protected boolean bindFieldView( View fieldView, Cursor cursor, int columnIndex )
    {
        return false;
    }
    
    protected String formatReleaseDate( Date date )
    {
        return _sdfReleaseDate.format( date );
    }
    
    protected void onMissingImage( ImageView imageView, long id )
    {
        // An earlier task for the same album is cancelled without interruption and dropped, so
        // only the newest view gets the result.
        if( _imageDownloadTasks.containsKey( id ) )
        {
            _imageDownloadTasks.get( id ).cancel( false );
            _imageDownloadTasks.remove( id );
        }
        final ImageDownloadTask task = new ImageDownloadTask(
            _musicData,
            id,
            imageView,
            getDefaultLoadingDrawable() );
        _imageDownloadTasks.put( id, task );
        task.execute( new Void[]{ null } );
    }
    
    /**
     * Shown in the image view while its download runs.
     */
    protected Drawable getDefaultLoadingDrawable()
    {
        return _fragment.getActivity().getResources().getDrawable( R.drawable.default_rss_loading );
    }
    
    protected int getDetailNameTextColor()
    {
        return _detailNameTextColor;
    }
    
    /**
     * Static, so it holds no reference to the adapter, only to the target view, data source and
     * loading drawable.
     */
    private static class ImageDownloadTask extends AsyncTask< Void, Void, byte[] >
    {
        private MusicData mMusicData;
        private long mAlbumId;
        private ImageView mImageView;
        private Drawable mLoadingDrawable;
        
        ImageDownloadTask( MusicData musicData, long id, ImageView imageView, Drawable loadingDrawable )
        {
            mMusicData = musicData;
            mAlbumId = id;
            mImageView = imageView;
            mLoadingDrawable = loadingDrawable;
        }
        
        @Override
        protected void onPreExecute()
        {
            if( isCancelled() ){ return; }
            if( null != mLoadingDrawable )
            {
                // Runs on the UI thread before the download starts, putting the loading image in
                // place.
                mImageView.setImageDrawable( mLoadingDrawable );
            }
        }
        
        @Override
        protected byte[] doInBackground( Void... nothings )
        {
            // Cancellation is checked before the query, before the request and before the database
            // write, so a task cancelled early returns null without storing anything.
            if( isCancelled() ){ return null; }
            Cursor cursor = null;
            try
            {
                // Queries selectAlbums again with the album id to read the current image_url.
                cursor = mMusicData.selectAlbums( mAlbumId, 255, null );
                if( cursor.moveToFirst() )
                {
                    if( isCancelled() ){ return null; }
                    HttpClient client = new HttpClient();
                    final ContentValues values = new ContentValues();
                    values.put( MusicData.AlbumField._id.getName(), mAlbumId );
                    String url = cursor.getString( cursor.getColumnIndex( MusicData.AlbumField.image_url.getName() ) );
                    if( TextUtils.isEmpty( url ) ){ return null; }
                    byte[] img = client.getBinary( url );
                    // The downloaded bytes are written to the image column, so the next bind
                    // decodes them from the cursor rather than downloading again.
                    values.put( MusicData.AlbumField.image.getName(), img );
                    if( isCancelled() ){ return null; }
                    mMusicData.updateAlbum( values, true );
                    return img;
                }
            }
            catch( HttpNetworkException e )
            {
                // download failed; the loading image stays
            }
            finally
            {
                // The cursor is closed on every path, including the early returns inside the try.
                if( null != cursor )
                {
                    cursor.close();
                }
            }
            return null;
        }
        
        @Override
        protected void onPostExecute( final byte[] img )
        {
            if( isCancelled() ){ return; }
            // The bitmap is applied only when the view's tag still names this album; a row
            // recycled for another album meanwhile is left untouched.
            if( null != img &&
                mImageView.getTag().toString().equals( Long.toString( mAlbumId ) ) )
            {
                Bitmap bitmapImage = BitmapFactory.decodeByteArray( img, 0, img.length );
                mImageView.setImageBitmap( bitmapImage );
            }
        }
    }
}
