/*
 * Shows a store picker for an album or a single track. Each public entry point builds a list
 * adapter of store links for the given id and hands it to showDialog, which presents it in an
 * alert dialog. Picking a row opens that store's link through an ACTION_VIEW intent. It then
 * records a JumpMarket event tagged with the music type and title.
 */
package com.ixvabex.android.reagepro.music.contents.store;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListAdapter;

import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.data.music.MusicData;
import com.ixvabex.android.reagepro.music.data.music.MusicStoresAdapter;

import jp.co.mk_group.mkportal.R;

public class BuyDialog {
    public static void ShowByAlbum(final Context context, final long albumId, final String trackTitle) {
        ListAdapter adapter =
            MusicStoresAdapter.createAdapterForAlbum(context,
                                                     R.layout.contents_sotre_buydialog_list_item,
                                                     albumId);
        showDialog(context, adapter, Tracker.MusicType.Album, trackTitle);
    }

    public static void ShowByTrack(final Context context, final long trackId, final String trackTitle) {
        ListAdapter adapter =
            MusicStoresAdapter.createAdapterForTrack(context,
                                                     R.layout.contents_sotre_buydialog_list_item,
                                                     trackId);
        showDialog(context, adapter, Tracker.MusicType.Track, trackTitle);
    }

    /**
     * Both entry points share this dialog and differ only in the adapter and in the music type
     * they record.
     */
    private static void showDialog(final Context context, final ListAdapter adapter, final Tracker.MusicType trackType, final String trackTitle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.store_buydialog_title);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                // The adapter's items are cursor rows positioned at the picked index, so the url
                // column is read from the tapped row.
                Cursor cur = (Cursor)adapter.getItem(which);

                Uri    storeUri = Uri.parse(cur.getString(cur.getColumnIndex(MusicData.StoreLinkField.url.getName())));
                Intent intent = new Intent(Intent.ACTION_VIEW, storeUri);
                context.startActivity(intent);

                // Tracking runs after startActivity, so if no activity can handle the link and
                // startActivity throws, no event is logged.
                Tracker.getSession().trackMusicEvent(trackType,
                                                     Tracker.MusicEvent.JumpMarket,
                                                     trackTitle);
            }
        });
        builder.show();
    }
}
