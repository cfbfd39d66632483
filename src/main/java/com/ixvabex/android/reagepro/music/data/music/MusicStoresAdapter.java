/*
 * Lists the stores linked to one album or track, with each row showing the store icon, name and
 * price. The static factories open a MusicData, run the matching store-link query and wrap its
 * cursor, and the constructor is private so adapters are built only that way. newView caches
 * widget lookups in a ViewHolder, and bindView fills them by matching cursor column names,
 * skipping widgets that the layout lacks.
 */
package com.ixvabex.android.reagepro.music.data.music;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.mk_group.mkportal.R;

public class MusicStoresAdapter extends CursorAdapter
{
    public static MusicStoresAdapter createAdapterForAlbum(
        Context context, int layout, long albumId )
    {
        // The MusicData here is local; the adapter keeps only the cursor returned by the query.
        MusicData data = new MusicData( context );
        return new MusicStoresAdapter(
            context, layout, data.selectStoreLinkByAlbum( albumId )
        );
    }
    public static MusicStoresAdapter createAdapterForTrack(
        Context context, int layout, long trackId )
    {
        MusicData data = new MusicData( context );
        return new MusicStoresAdapter(
            context, layout, data.selectStoreLinkByTrack( trackId )
        );
    }
    
    private final int _layout;
    
    private MusicStoresAdapter( Context context, int layout, Cursor cursor )
    {
        // Flag 0 requests neither auto-requery nor a content observer.
        super( context, cursor, 0 );
        _layout = layout;
    }
    
    @Override
    public View newView( Context context, Cursor cursor, ViewGroup parent )
    {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE );
        View view = inflater.inflate( _layout, parent, false );
        
        ViewHolder holder = new ViewHolder();
        holder.viewIcon = (ImageView)view.findViewById( R.id.music_store_link_icon );
        holder.viewName = (TextView)view.findViewById( R.id.music_store_link_name );
        holder.viewPrice = (TextView)view.findViewById( R.id.music_store_link_price );
        
        view.setTag( holder );
        
        return view;
    }

    @Override
    public final void bindView( final View view, Context context, Cursor cursor )
    {
        final ViewHolder holder = ( ViewHolder )view.getTag();
        for( int i = 0; i < cursor.getColumnCount(); i++ )
        {
            String column = cursor.getColumnName( i );

            if( null != holder.viewIcon &&
                column.equals( MusicData.StoreField.icon.getName() ) )
            {
                // The previous row's icon bitmap is recycled before a new one is decoded; a null
                // blob clears the image.
                if( null != holder.bitmapIcon )
                {
                    holder.bitmapIcon.recycle();
                    holder.bitmapIcon = null;
                }
                final byte[] data = cursor.getBlob( i );
                if( data != null )
                {
                    holder.bitmapIcon = BitmapFactory.decodeByteArray( data, 0, data.length );
                    holder.viewIcon.setImageBitmap( holder.bitmapIcon );
                }
                else
                {
                    holder.viewIcon.setImageBitmap( null );
                }
            }
            else if( null != holder.viewName &&
                column.equals( MusicData.StoreField.name.getName() ) )
            {
                holder.viewName.setText( cursor.getString( i ) );
            }
            else if( null != holder.viewPrice &&
                column.equals( MusicData.StoreLinkField.price.getName() ) )
            {
                // The format places a literal backslash before the integer, so 500 shows as \500.
                holder.viewPrice.setText( String.format( "\\%d", cursor.getInt( i ) ) );
            }
        }
    }

    @Override
    public final Object getItem( int position )
    {
        // Returns the shared cursor moved to the row, so callers must read it before anything
        // moves it again.
        Cursor cursor = getCursor();
        cursor.moveToPosition( position );
        return cursor;
    }
    
    private class ViewHolder
    {
        ImageView viewIcon;
        TextView viewName;
        TextView viewPrice;
        /**
         * The icon bitmap currently shown, kept so it can be recycled when the row is rebound.
         */
        Bitmap bitmapIcon;
    }
}
