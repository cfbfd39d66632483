// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor, which is not served here: only the members this app calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker image, made by {@link BitmapDescriptorFactory}. */
public final class BitmapDescriptor {

    private final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    @Override
    public String toString() {
        return "BitmapDescriptor{" + mBitmap.getWidth() + "x" + mBitmap.getHeight() + "}";
    }
}
