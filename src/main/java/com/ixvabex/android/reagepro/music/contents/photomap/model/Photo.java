package com.ixvabex.android.reagepro.music.contents.photomap.model;

import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * One photo on the photo map.
 */
public class Photo implements ClusterItem {

	/** id of the photo (guid in the photo API) */
	public final String _id;
	/** thumbnail shown on the map */
	public final Drawable _thumbnail;
	/** URL opened when the photo is tapped */
	public final String _descriptionurl;

	private final LatLng _position;

	public Photo(String id, Drawable thumbnail, String descriptionurl, LatLng position) {
		_id = id;
		_thumbnail = thumbnail;
		_descriptionurl = descriptionurl;
		_position = position;
	}

	@Override
	public LatLng getPosition() {
		return _position;
	}
}
