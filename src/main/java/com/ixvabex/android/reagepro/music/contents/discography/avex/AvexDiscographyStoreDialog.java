/*
 * Builds store-picker dialogs for albums and tracks. Each method gets store names and URLs, either
 * from the caller or from a cursor over the music data singleton. It shows them in an AlertDialog
 * list with a fixed title. Tapping an item opens that URL through Util.handleUrlOpen, records a
 * Tracker page view and dismisses the dialog. The context is cast to Activity inside the click
 * listener, so callers must pass an Activity. The album variants keep the first URL per store
 * name, while the track variants add one list entry per cursor row.
 */
package com.ixvabex.android.reagepro.music.contents.discography.avex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;

import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicData;
import com.ixvabex.android.reagepro.music.data.music.MusicData;

import java.util.ArrayList;
import java.util.HashMap;

public class AvexDiscographyStoreDialog
{
    /**
     * Pairs sites[which] with urls[which] by position, so urls must be at least as long as sites.
     * The cast to Activity happens only when an item is tapped, so a non-Activity context fails at
     * that point, not when the dialog is built.
     */
    public static void showBuyDialog(final Context context, final String[] sites, final String[] urls)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("購入先を選択");
        builder.setItems(sites, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String url = urls[which];
                Util.handleUrlOpen((Activity)context, url, sites[which]);
                // Every dialog in this class records its page view with the chosen URL under the
                // same category string.
                Tracker.getSession().trackPageView(url, "Discography_Android");
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * The cursor is read once into sites (display order) and urls (store name to URL). The
     * listener never touches the database, and the cursor can be closed before the dialog appears.
     * The name parameter is not read.
     */
    public static void showAlbumBuyDialog(Context context, final long albumId, final String name)
    {
        AvexMusicData dd = AvexMusicData.getInstance(context);
        Cursor cursor;
        
        // CHECKSTYLE:OFF
        cursor = dd.selectStoreLinkByAlbum(albumId);
        final HashMap<String, String> urls = new HashMap<String, String>();
        final ArrayList<String> sites = new ArrayList<String>();

        try {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                String site = cursor.getString(cursor.getColumnIndex(MusicData.StoreField.name.name()));
                String url = cursor.getString(cursor.getColumnIndex(MusicData.StoreLinkField.url.name()));
                // First row wins for each store name. With rows (A, u1), (B, u2), (A, u3), the
                // dialog lists A then B, and A opens u1.
                if (!urls.containsKey(site)) {
                    urls.put(site, url);
                    sites.add(site);
                }
            }
        } finally { 
            // Closing in finally releases the cursor even if a column lookup or getString throws
            // partway through the rows.
            cursor.close(); 
        }
                
        // A final copy of the context for the anonymous listener, which casts it to Activity on
        // click.
        final Context c = context;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("購入先を選択");
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String site = sites.get(which);
                // which indexes sites directly, because items was built from sites in the same
                // order.
                String url = urls.get(site);
                Util.handleUrlOpen((Activity)c, url, sites.get(which));
                Tracker.getSession().trackPageView(url, "Discography_Android");
                dialog.dismiss();
            }
        };

        // An empty cursor yields an empty item array, and the dialog is still shown with only its
        // title.
        CharSequence[] items = sites.toArray(new String[] {});
        builder.setItems(items, onClickListener).show();
        // CHECKSTYLE:ON
    }
    
    /**
     * Same flow and first-wins rule as showAlbumBuyDialog, but the rows come from the album's
     * download-store query. The title is also the same.
     */
    public static void showAlbumDownloadDialog(Context context, final long albumId, final String name)
    {
        AvexMusicData dd = AvexMusicData.getInstance(context);
        Cursor cursor;
        
        // CHECKSTYLE:OFF
        cursor = dd.selectDownloadStoreLinkByAlbum(albumId);
        final HashMap<String, String> urls = new HashMap<String, String>();
        final ArrayList<String> sites = new ArrayList<String>();

        try {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                String site = cursor.getString(cursor.getColumnIndex(MusicData.StoreField.name.name()));
                String url = cursor.getString(cursor.getColumnIndex(MusicData.StoreLinkField.url.name()));
                if (!urls.containsKey(site)) {
                    urls.put(site, url);
                    sites.add(site);
                }
            }
        } finally { cursor.close(); }
        
        final Context c = context;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("購入先を選択");
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String site = sites.get(which);
                String url = urls.get(site);
                Util.handleUrlOpen((Activity)c, url, sites.get(which));
                Tracker.getSession().trackPageView(url, "Discography_Android");
                dialog.dismiss();
            }
        };

        CharSequence[] items = sites.toArray(new String[] {});
        builder.setItems(items, onClickListener).show();
        // CHECKSTYLE:ON
    }

    /**
     * Per-track picker over the track's store links. There is no first-wins check here. Each row
     * appends to sites, while urls keeps the last URL read for a name. A name repeated across rows
     * is listed once per row, and each of those entries opens that last URL.
     */
    public static void showTrackBuyDialog(Context context, final long trackId, final String name)
    {
        // CHECKSTYLE:OFF
        AvexMusicData dd = AvexMusicData.getInstance(context);
        Cursor cursor = dd.selectStoreLinkByTrack(trackId);
        final HashMap<String, String> urls = new HashMap<String, String>();
        final ArrayList<String> sites = new ArrayList<String>();

        try {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                String site = cursor.getString(cursor.getColumnIndex(MusicData.StoreField.name.name()));
                String url = cursor.getString(cursor.getColumnIndex(MusicData.StoreLinkField.url.name()));
                urls.put(site, url);
                sites.add(site);
            }
        } finally { cursor.close(); }
        
        final Context c = context;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("購入先を選択");
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String key = sites.get(which);
                String url = urls.get(key);
                Util.handleUrlOpen((Activity)c, url, sites.get(which));
                Tracker.getSession().trackPageView(url, "Discography_Android");
                dialog.dismiss();
            }
        };

        CharSequence[] items = sites.toArray(new String[] {});
        builder.setItems(items, onClickListener).show();
        // CHECKSTYLE:ON
    }

    /**
     * Same as showTrackBuyDialog, except the rows come from the track's download-store query.
     */
    public static void showTrackDownloadDialog(Context context, final long trackId, final String name)
    {
        // CHECKSTYLE:OFF
        AvexMusicData dd = AvexMusicData.getInstance(context);
        Cursor cursor = dd.selectDownloadStoreLinkByTrack(trackId);
        final HashMap<String, String> urls = new HashMap<String, String>();
        final ArrayList<String> sites = new ArrayList<String>();

        try {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                String site = cursor.getString(cursor.getColumnIndex(MusicData.StoreField.name.name()));
                String url = cursor.getString(cursor.getColumnIndex(MusicData.StoreLinkField.url.name()));
                urls.put(site, url);
                sites.add(site);
            }
        } finally { cursor.close(); }
        
        final Context c = context;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("購入先を選択");
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String site = sites.get(which);
                String url = urls.get(site);
                Util.handleUrlOpen((Activity)c, url, sites.get(which));
                Tracker.getSession().trackPageView(url, "Discography_Android");
                dialog.dismiss();
            }
        };

        CharSequence[] items = sites.toArray(new String[] {});
        builder.setItems(items, onClickListener).show();
        // CHECKSTYLE:ON
    }
}
