// Stand-in for Google Play services' com.google.android.gms.maps.Projection, which is not served here: only the members this app calls.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Converts between map coordinates and screen pixels for one camera position and map size, with the
 * Web Mercator projection: at zoom z the whole world is 256dp * 2^z wide. The camera has no tilt or bearing.
 */
public final class Projection {

    private static final double TILE_SIZE_DP = 256.0;
    /** Just short of 180, which LatLng would wrap to -180. */
    private static final double EAST_EDGE = 180.0 - 1e-9;

    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;
    private final double mScale;

    Projection(CameraPosition camera, int width, int height, float density) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
        mScale = worldSize(camera.zoom, density);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - worldX(mCamera.target.longitude);
        // use the copy of the world nearest the centre
        dx -= Math.floor(dx + 0.5);
        double dy = worldY(location.latitude) - worldY(mCamera.target.latitude);
        return new Point((int) Math.round(mWidth / 2.0 + dx * mScale), (int) Math.round(mHeight / 2.0 + dy * mScale));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = worldX(mCamera.target.longitude) + (point.x - mWidth / 2.0) / mScale;
        double y = worldY(mCamera.target.latitude) + (point.y - mHeight / 2.0) / mScale;
        return new LatLng(latitude(y), longitude(x));
    }

    public VisibleRegion getVisibleRegion() {
        double cx = worldX(mCamera.target.longitude);
        double cy = worldY(mCamera.target.latitude);
        double halfWidth = mWidth / 2.0 / mScale;
        double halfHeight = mHeight / 2.0 / mScale;
        double west;
        double east;
        if (halfWidth * 2.0 >= 1.0) {
            west = -180.0;
            east = EAST_EDGE;
        } else {
            west = new LatLng(0, longitude(cx - halfWidth)).longitude;
            east = new LatLng(0, longitude(cx + halfWidth)).longitude;
        }
        double north = latitude(cy - halfHeight);
        double south = latitude(cy + halfHeight);
        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    /** Width of the whole world in pixels at the zoom level. */
    static double worldSize(float zoom, float density) {
        return TILE_SIZE_DP * density * Math.pow(2.0, zoom);
    }

    /** Longitude to a world x coordinate, 0 (180W) to 1 (180E). */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude to a world y coordinate, 0 (far north) to 1 (far south). */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    static double longitude(double worldX) {
        return worldX * 360.0 - 180.0;
    }

    static double latitude(double worldY) {
        double y = Math.max(0.0, Math.min(1.0, worldY));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
    }
}
