/*
 * Shows photos on a map as clustered thumbnail markers, fetched page by page from a configured web
 * API for an area around the visible region and cached in a local SQLite table. The map arrives
 * asynchronously in onMapReady, and locations arrive through the fused location client connected
 * in onResume. The first camera idle without a location, or the first location update, calls
 * start(), which wires the cluster manager and fires the first request. Each API page is inserted
 * into the table; after the last page, select() rebuilds cluster items from the table and
 * get_Thumnbail() downloads missing thumbnails, stores them as blobs and re-runs select() in
 * batches. The flags isFirst, isAPI and isCanselTask are shared by these callbacks to decide when
 * to start, when to refetch after panning and when to stop loops.
 */
package com.ixvabex.android.reagepro.music.contents.photomap;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.PermissionChecker;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.photomap.model.Photo;
import com.ixvabex.android.reagepro.music.contents.photomap.model.PhotoMapDatabaseOpenHelper;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.header.CustomizableHeader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.mk_group.mkportal.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own map ready callback, location client callback, location source for the map's
 * my-location layer and cluster click handler, so all of those callbacks land on this one instance
 * and share its fields.
 */
public class PhotoMapFragment extends CustomizableFragment implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, GoogleMap.OnMyLocationButtonClickListener,
        LocationSource, ClusterManager.OnClusterClickListener<Photo>,
        ClusterManager.OnClusterInfoWindowClickListener<Photo>, ClusterManager.OnClusterItemClickListener<Photo>,
        ClusterManager.OnClusterItemInfoWindowClickListener<Photo> {

    private ApplicationStateManager _applicationStateManager;
    private PhotoMapDatabaseOpenHelper _openHelper;
    private Bundle _arguments;
    /**
     * Set by the map through activate() and cleared by deactivate(); onLocationChanged forwards
     * locations to it and ignores them while it is null.
     */
    private OnLocationChangedListener onLocationChangedListener = null;
    private GoogleApiClient mGoogleApiClient;
    private GoogleMap mMap;
    /**
     * Only the first entry is read, as the LocationRequest priority in onConnected.
     */
    private int[] priority = new int[]{100, 102, 104, 105};
    private ClusterManager<Photo> mClusterManager;
    private BitmapAdapter _adapter;
    /**
     * Latitude and longitude of the first location received; both still 0.0 means none has
     * arrived, which the camera listeners test before moving the camera to the configured point.
     */
    double mLatitude = 0.0;
    double mlongitude = 0.0;
    /**
     * Request area from onGetArea: the visible region widened by 50 screen pixels on each side,
     * read by addParam to build the query.
     */
    double topLatitude;
    double leftLongitude;
    double bottomLatitude;
    double rightLongitude;
    /**
     * Corners of the area used by the most recent request, written in addParam; onGetArea compares
     * a new view with them to decide whether to refetch.
     */
    LatLng righttop = null;
    LatLng leftbottom = null;
    private AlertDialog _AlertDialog;
    /**
     * Counts API items skipped by insert because their guid was already stored; reset to 0 before
     * each new fetch.
     */
    int cluster_count = 0;
    /**
     * Shown for rows whose thumbnail has not been downloaded yet; select() uses it.
     */
    private Drawable _defaultLoadingThumbnail;
    private int badge_text_color;
    private int badge_color;
    /**
     * True until start() has run for the current view; onDestroyView sets it back so the next map
     * callbacks start again.
     */
    private boolean isFirst = true;
    /**
     * True while an API request chain is running; start and onGetArea skip new requests while it
     * is set.
     */
    private boolean isAPI;
    /**
     * Set in onDestroyView; stops the select and get_Thumnbail loops once a download task exists
     * and makes pending downloads return without fetching.
     */
    private boolean isCanselTask = false;
    /**
     * Table name used by insert and update; the raw SQL strings name the table directly.
     */
    protected static final String TABLE_PHOTOMAP = "PhotoMap";
    /**
     * Holds only the most recently started thumbnail download, which is the one onDestroyView
     * cancels.
     */
    private AsyncTask<String, Void, Bitmap> imagedownloadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("photo_map","onCreateView");
        View view = inflater.inflate(R.layout.contents_photo_map, container, false);

        _applicationStateManager = ApplicationStateManager.getInstance(getActivity());
        _openHelper = PhotoMapDatabaseOpenHelper.getInstance(getActivity());
        _arguments = getArguments();
        badge_text_color = Color.WHITE;
        badge_color = Color.RED;

        _defaultLoadingThumbnail = getActivity().getResources().getDrawable(R.drawable.default_rss_loading);

        // フラグメントのロード完了後からこのフラグメントでスワイプ操作を許可します。
        if (view != null) {
            // Swipes are forwarded to the hosting BaseActivity using the __action_name argument of
            // this fragment.
            view.setOnTouchListener(new OnSwipeTouchListener(getActivity().getApplicationContext()) {

                @Override
                public void onSwipeLeft() {
                    ((BaseActivity) activity).performSwipeLeft(_arguments.getString("__action_name"));
                }

                @Override
                public void onSwipeRight() {
                    // A missing action name or one ending in applink pops back instead of
                    // navigating to the neighbouring action.
                    if (_arguments.getString("__action_name") == null ||  _arguments.getString("__action_name").endsWith("applink")) {
                        ((BaseActivity) activity).performSwipeRightPopBack();
                    } else {
                        ((BaseActivity) activity).performSwipeRight(_arguments.getString("__action_name"));
                    }
                }
            });
        }

        // The cached table is kept for seven days. Example: now on the 10th gives a cutoff on the
        // 3rd; a cache date on the 2nd is before it, so the table is dropped, recreated and the
        // date reset, while a cache date on the 4th keeps the table.
        Date nowDate = new Date( System.currentTimeMillis() );
        Calendar cal = Calendar.getInstance();
        cal.setTime(nowDate);
        cal.add(Calendar.DATE, -7);
        Date beforeSevenDay = cal.getTime();
        Date cashDate = _applicationStateManager.getDatePhotomap();

        Log.e("photo_map","nowDate:" + nowDate);
        Log.e("photo_map","beforeSevenDay:" + beforeSevenDay);
        Log.e("photo_map","cashDate:" + cashDate);

        //キャッシュ日付からphotomapテーブルを作り直すか判別
        if(cashDate != null) {
            if (beforeSevenDay.after(cashDate)) { // cashDate が7日より前なら作り直す
                dropPhotomapTbl();
                _applicationStateManager.saveDatePhotomap(nowDate);
            }
        }else{
            // With no stored date only today is recorded, so the seven-day window starts now.
            _applicationStateManager.saveDatePhotomap(nowDate);
        }

        //photo_mapHeader名の取得
        String headerName = getHeaderName();

        // ヘッダーを取得します。
        CustomizableHeader header = (CustomizableHeader)getFragmentManager().findFragmentById(R.id.header);
        // The title comes from the photo_map action configuration, or PhotoMap by default.
        if (header != null) {
            setTitleOverwrite(false);
            header.showDrawable(false);
            header.setTitleText(headerName);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.e("photo_map","onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        /*GoogleMap*/
        SupportMapFragment mapFragment = (SupportMapFragment)getChildFragmentManager()
                .findFragmentById(R.id.map);
        // getMapAsync calls onMapReady later; the client is only built here and is connected in
        // onResume and disconnected in onPause.
        mapFragment.getMapAsync(this);

        /*Google Map API*/
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

    }

    /**
     * Needs mMap set, since the cluster manager and renderer are built on it. The manager must be
     * assigned before PhotoRenderer is built because the renderer's constructor reads it. This
     * replaces the camera idle listener set in onMapReady with the cluster manager, so afterwards
     * idle events only re-cluster and no longer recenter. onGetArea runs before the first request
     * so addParam has the request bounds.
     */
    protected void start() {
        isCanselTask = false;
        mClusterManager = new ClusterManager<Photo>(getActivity(), getMap());
        mClusterManager.setRenderer(new PhotoRenderer());
        getMap().setOnCameraIdleListener(mClusterManager);
        getMap().setOnMarkerClickListener(mClusterManager);
        getMap().setOnInfoWindowClickListener(mClusterManager);
        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterInfoWindowClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);

        onGetArea();
        cluster_count = 0;
        if(!isAPI){
            photo_map_api(0);
        }
    }

    /**
     * Draws single photos as a square thumbnail icon and groups as the first member's thumbnail
     * with a round count badge, using two IconGenerators that each own one reusable view.
     */
    private class PhotoRenderer extends DefaultClusterRenderer<Photo> {
        private final IconGenerator mIconGenerator = new IconGenerator(
                getActivity());
        private final IconGenerator mClusterIconGenerator = new IconGenerator(
                getActivity());
        private final ImageView mImageView;
        private final ImageView mClusterImageView;
        private final int mDimension;
        private TextView count;


        /**
         * The count view is the amu_text view of the multi_profile layout, the view that
         * IconGenerator.makeIcon(text) fills with its text; its colour is set once here, its size
         * and background in shouldRenderAsCluster.
         */
        public PhotoRenderer() {
            super(getActivity(), getMap(), mClusterManager);
            View multiProfile = getActivity().getLayoutInflater().inflate(
                    R.layout.multi_profile, null);
            mClusterIconGenerator.setContentView(multiProfile);
            mClusterImageView = (ImageView) multiProfile
                    .findViewById(jp.co.garvebex.sdk.push.R.id.image);

            mImageView = new ImageView(getActivity());
            mDimension = (int) getResources().getDimension(
                    R.dimen.custom_profile_image);
            mImageView.setLayoutParams(new ViewGroup.LayoutParams(mDimension,
                    mDimension));
            mIconGenerator.setContentView(mImageView);


            count = (TextView)multiProfile
                    .findViewById(R.id.amu_text);
            count.setTextColor(badge_text_color);


        }

        /**
         * One ImageView is reused for every item, so the icon is generated right after the
         * drawable is set and before the next item changes it.
         */
        @Override
        protected void onBeforeClusterItemRendered(Photo person,
                                                   MarkerOptions markerOptions) {
            Log.e("photo_map","onBeforeClusterItemRendered");
            // Draw a single photo.
            mImageView.setImageDrawable(person._thumbnail);
            Bitmap icon = mIconGenerator.makeIcon();
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
            icon.recycle();
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<Photo> cluster,
                                               MarkerOptions markerOptions) {
            Log.e("photo_map", "onBeforeClusterRendered");
            int width = mDimension;
            int height = mDimension;
            Drawable drawable = null ;

            // The loop breaks on the iteration after the first assignment, so the first item's
            // thumbnail is the one shown.
            for (Photo p : cluster.getItems()) {
                // Use the first thumbnail.
                if(drawable != null){
                    break;
                }
                drawable = p._thumbnail;
            }
            drawable.setBounds(0, 0, width, height);
            mClusterImageView.setImageDrawable(drawable);
            // makeIcon with the size string puts the member count into the badge, so a cluster of
            // 12 shows 12.
            Bitmap icon = mClusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()));
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
            icon.recycle();
        }

        /**
         * Besides deciding, this styles the shared badge for the cluster being checked. Example
         * with mDimension 60: above 999 items the badge is 40 by 40 with radius 20, otherwise 30
         * by 30 with radius 15; a radius of half the side makes it a circle. Only groups of two or
         * more render as clusters; a single photo is drawn as its own thumbnail.
         */
        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            Log.e("photo_map", "shouldRenderAsCluster");
            Log.e("cluster.getSize", String.valueOf(cluster.getSize()));
            if(cluster.getSize() > 999){
                count.setHeight(mDimension * 2 / 3);
                count.setWidth(mDimension * 2 / 3);
                GradientDrawable cir2 = new GradientDrawable();
                cir2.mutate();
                cir2.setColor(badge_color);
                cir2.setCornerRadius(mDimension * 1 / 3);
                count.setBackgroundDrawable(cir2);
            }else{
                count.setWidth(mDimension / 2 );
                count.setHeight(mDimension  / 2);
                GradientDrawable cir2 = new GradientDrawable();
                cir2.mutate();
                cir2.setColor(badge_color);
                cir2.setCornerRadius(mDimension / 4);
                count.setBackgroundDrawable(cir2);
            }
            return cluster.getSize() > 1 ;
        }

        /**
         * Drops the drawable held by the single-item view when the renderer is removed.
         */
        @Override
        public void onRemove() {
            mImageView.setImageDrawable(null);
        }
    }

    /**
     * The locals here shadow the fields: the locals are the visible region corners, while the
     * fields receive the widened area. The screen points (-50,-50) and the south-east corner's
     * screen point plus 50 are converted back to coordinates, giving bounds 50 pixels beyond every
     * edge.
     */
    public void onGetArea(){
        //マップオブジェクトからプロジェクションを取得します
        Projection projection = mMap.getProjection();
        //プロジェクションから VisibleRegion(可視領域)を取得します
        VisibleRegion vr =  projection.getVisibleRegion();

        //可視領域から取得した、緯度経度情報

        double topLatitude = vr.latLngBounds.northeast.latitude;//北の緯度
        double leftLongitude = vr.latLngBounds.southwest.longitude;//南の経度
        double bottomLatitude = vr.latLngBounds.southwest.latitude;//南の緯度
        double rightLongitude = vr.latLngBounds.northeast.longitude; //東の経度

        Point _tl = getMap().getProjection().toScreenLocation(new LatLng(bottomLatitude,rightLongitude));

        LatLng topLeft = projection.fromScreenLocation(new Point(-50, -50)); //left and up 50 px
        LatLng bottomRight = projection.fromScreenLocation(new Point(_tl.x + 50, _tl.y + 50)); // right and down 50 px

        LatLngBounds area = new LatLngBounds.Builder().include(topLeft).include(bottomRight).build();
        this.topLatitude = area.northeast.latitude;//北の緯度
        this.leftLongitude = area.southwest.longitude;//南の経度
        this.bottomLatitude = area.southwest.latitude;//南の緯度
        this.rightLongitude = area.northeast.longitude; //東の経度

        // Refetches only when no request is running, start() has run and a previous request set
        // the bounds. A page 0 request is made only when neither the north-west nor the south-east
        // visible corner lies inside the last requested area, so pans that keep one corner inside
        // keep the current items.
        if(!isAPI && !isFirst) {
            if (righttop != null && leftbottom != null) {
                Log.e("photo_map", "bounds緯度:" + righttop.latitude + "～" + leftbottom.latitude + "\n経度:" + righttop.longitude + "～" + leftbottom.longitude);
                LatLngBounds bounds = new LatLngBounds(leftbottom, righttop);
                if (!bounds.contains(new LatLng(topLatitude, leftLongitude)) && !bounds.contains(new LatLng(bottomLatitude, rightLongitude))) {
                    Log.e("photo_map", "photo_map_api");
                    cluster_count = 0;
                    mClusterManager.clearItems();
                    photo_map_api(0);
                }
            }
        }

    }

    private GoogleMap getMap() {
        return mMap;
    }

    /**
     * Either coarse or fine location is enough to enable the my-location layer and to request
     * updates.
     */
    private boolean hasLocationPermission() {
        Context context = getActivity().getApplicationContext();
        return PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onResume() {
        Log.e("photo_map","onResume");
        super.onResume();
        // Connecting leads to onConnected, which requests updates; onPause disconnects so updates
        // stop while the fragment is paused.
        mGoogleApiClient.connect();

        // Reloads markers from the table when the cancel flag is set, start() has run and the
        // cluster manager exists.
        if(isCanselTask && !isFirst && mClusterManager != null){
            select();
        }

    }

    @Override
    public void onPause() {
        Log.e("photo_map", "onPause");
        super.onPause();
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onDestroyView(){
        Log.e("photo_map", "onDestroyView");
        super.onDestroyView();
        // Clearing items and clustering removes the markers before the map itself is cleared. The
        // flags then stop running loops and pending downloads and make the next map callbacks call
        // start() again; cancel reaches only the last download task started.
        if(mClusterManager != null) {
            mClusterManager.clearItems();
            mClusterManager.cluster();
            Log.e("photo_map","mClusterManager.cluster()");
            System.gc();
        }
        if(getMap() != null) {
        getMap().clear();
        }
        isCanselTask = true;
        isFirst = true;
        if(imagedownloadTask != null){
            imagedownloadTask.cancel(true);
        }
    }

    /**
     * setLocationSource(this) makes the map call activate with its listener, so locations from the
     * fused client reach the my-location dot through onLocationChanged. The built-in my-location
     * button stays hidden.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.e("photo_map","onMapReady");
        ((BaseActivity)activity).checkLocationSetting(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mMap = googleMap;
        mMap.setLocationSource(this);
        if (hasLocationPermission()) {
            mMap.setMyLocationEnabled(true);
        }
        mMap.setOnMyLocationButtonClickListener(this);
        mMap.setIndoorEnabled(false);
        mMap.setBuildingsEnabled(false);

        if (hasLocationPermission()) {
            mMap.setMyLocationEnabled(true);
        }
        UiSettings settings = getMap().getUiSettings();

        settings.setCompassEnabled(true);//コンパスはON
        settings.setMyLocationButtonEnabled(false);
        settings.setTiltGesturesEnabled(false);
        settings.setRotateGesturesEnabled(true);
        settings.setIndoorLevelPickerEnabled(false);
        settings.setMapToolbarEnabled(false);//地図を開くボタン(右下)

        mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
            }
        });
        // While no location has arrived, every camera move recomputes the request area.
        mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                if(mLatitude == 0.0 && mlongitude == 0.0) {
                    onGetArea();
                }
            }
        });


        // Without a location, each idle moves the camera to the configured point at zoom 13.2, and
        // the first such idle calls start(). This listener lasts only until start() replaces it
        // with the cluster manager.
        getMap().setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {

            @Override
            public void onCameraIdle() {

                if(mLatitude == 0.0 && mlongitude == 0.0) {
                    LatLng _assign_point = assign_point();
                    CameraUpdate c = CameraUpdateFactory.newLatLngZoom(_assign_point, 13.2F);
                    getMap().moveCamera(c);

                    onGetArea();
                    if(isFirst){
                        isFirst = false;
                        start();
                    }
                }
            }

        });

    }


    /**
     * On the first location the camera is fitted to a box holding both that location and the
     * configured point, with 100 pixels of padding; later updates only move the dot and recompute
     * the area. The first update also calls start() if the camera idle path has not already done
     * so.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.e("photo_map","onLocationChanged");
        if (onLocationChangedListener != null) {
            onLocationChangedListener.onLocationChanged(location);
            if(mLatitude == 0.0 && mlongitude == 0.0) {
                LatLngBounds.Builder b = new LatLngBounds.Builder(); //Build a Bounds using a LatLngBounds.Builder
                mLatitude = location.getLatitude();
                mlongitude = location.getLongitude();


                b.include(new LatLng( mLatitude, mlongitude)).include(assign_point());
                CameraUpdate c = CameraUpdateFactory.newLatLngBounds(b.build(), 100);//Set the camera to the greatest possible zoom level that includes the bounds.
                getMap().moveCamera(c);
            }

            onGetArea();
            if(isFirst){
                isFirst = false;
                start();
            }
        }


    }

    /**
     * Returns without requesting updates when no location permission is held. The last known
     * location, if any, goes through onLocationChanged at once so the camera can be fitted before
     * the first update. The interval is 5000 ms and the fastest interval 16 ms.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.e("photo_map","onConnected");

        if (!hasLocationPermission()) {
            return;
        }

        LocationRequest request = LocationRequest.create()
                .setPriority(priority[0])
                .setInterval(5 * 1000)  // 5 seconds, in milliseconds
                .setFastestInterval(1 * 16);
        Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if(location != null)
        {
            onLocationChanged(location);
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, request, this);

    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e("photo_map", "onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("photo_map", "onConnectionFailed");

    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Returning false keeps the map's default behaviour of moving the camera to the user's
        // location.
        Log.e("photo_map", "onMyLocationButtonClick");
        return false;
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        Log.e("photo_map", "activate");
        onLocationChangedListener = listener;
    }

    @Override
    public void deactivate() {
        Log.e("photo_map", "deactivate");
        onLocationChangedListener = null;
    }

    /*
    *　クラスター選択時の挙動
    * ズームが小さい場合はクラスター位置へズームイン、
    * 十分にズームしている場合はクラスター内の写真を一覧表示する
    * */
    @Override
    public boolean onClusterClick(Cluster<Photo> cluster) {
        Log.e("photo_map","onClusterClick");
        Log.e("getMap().getMaxZoomLevel()", String.valueOf(getMap().getMaxZoomLevel()));
        Log.e("getMap().getCameraPosition().zoom", String.valueOf(getMap().getCameraPosition().zoom));
        // Below zoom 12.8 the camera zooms four levels toward the cluster, for example from 10 to
        // 14; at 12.8 or more a dialog lists the cluster's thumbnails in a grid.
        if(getMap().getCameraPosition().zoom < 12.8){
            LatLng pos = cluster.getPosition();
            try {
                getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(pos, getMap().getCameraPosition().zoom + 4));
            }catch (Exception e){
                e.printStackTrace();
            }
        }else {

            // The three lists are filled in the same order, so a grid position indexes the
            // matching guid, drawable and description URL.
            final ArrayList<String> _id = new ArrayList<String>();
            final ArrayList<Drawable> _list = new ArrayList<Drawable>();
            final ArrayList<String> _description = new ArrayList<String>();
            for(Photo item : cluster.getItems()){
                _id.add(item._id);
                _list.add(item._thumbnail);
                _description.add(item._descriptionurl);
            }

            // Kept in a field so select() can swap in downloaded thumbnails while the dialog is
            // open.
            _adapter = new BitmapAdapter(getActivity(), R.layout.cluster_list, _list, _id);
            GridView gridView = new GridView(getActivity());
            gridView.setAdapter(_adapter);
            // Columns are 90 dp wide, matching the size BitmapAdapter scales each thumbnail to.
            gridView.setColumnWidth((int)(90 * getResources().getDisplayMetrics().density));
            gridView.setNumColumns(3);
            gridView.setHorizontalSpacing(10);
            gridView.setVerticalSpacing(10);

            gridView.setOnItemClickListener(new GridView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int position, long arg3) {
                    Log.e("gridView", "onItemClick");
                    Util.handleUrlOpen(getActivity(), _description.get(position), null, true);
                }
            });
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setView(gridView);
            _AlertDialog = dialog.create();
            _AlertDialog.show();
        }
        // Returning true consumes the click in both branches.
        return true;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<Photo> cluster) {
        Log.e("photo_map","onClusterClick");
    }

    /**
     * Opens the photo's description URL; returning false leaves the click unconsumed for the map's
     * default marker handling.
     */
    @Override
    public boolean onClusterItemClick(Photo photo) {
        Log.e("photo_map","onClusterItemClick");
        Util.handleUrlOpen(getActivity(), photo._descriptionurl, null, true);
        return false;
    }
    public void onClusterItemInfoWindowClick(Photo photo) {
        Log.e("photo_map","onClusterItemInfoWindowClick");
    }

    /**
     * Fetches one page of up to 100 photos for the current request area on the thread pool, and
     * each item's id, thumbnail URL, description, latitude and longitude become a row through
     * insert. Paging example: with all_count 250, page 0 leaves 250, page 1 leaves 150 and page 2
     * leaves 50, so startindex 0, 100 and 200 are requested, then select and get_Thumnbail run. A
     * null result, nonzero code, zero count or JSON error ends the chain and clears isAPI.
     */
    public void photo_map_api(final int page){
        Log.e("photo_map","photo_map_apiURL : " + photoapi_url() + addParam(page));
        PhotoMapAPI task = new PhotoMapAPI(new PhotoMapAPI.AsyncCallback() {
            @Override
            public void preExecute() {
                isAPI = true;
            }

            @Override
            public void postExecute(JSONObject result) {
                if(result == null) {
                    isAPI = false;
                    return;
                }
                try {
                    Boolean api_result = result.getBoolean("result");
                    int code = result.getInt("code");
                    int all_count = result.getInt("all_count");
                    if(api_result && code == 0 && all_count != 0){
                        JSONArray items = result.getJSONArray("items");
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject json = items.getJSONObject(i);
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("guid", json.getString("id"));
                            contentValues.put("thumbnail_url", json.getString("thumbnail"));
                            contentValues.put("description", json.getString("description"));
                            contentValues.put("latitude", json.getString("latitude"));
                            contentValues.put("longitude", json.getString("longitude"));
                            insert(contentValues);
                        }
                        if(all_count - page * 100 > 100){
                            photo_map_api(page + 1);
                        }else{
                            select();
                            get_Thumnbail();
                            isAPI = false;
                        }
                    }else{
                        isAPI = false;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    isAPI = false;
                }
            }

            @Override
            public void progressUpdate(int percent) {
            }

            @Override
            public void cancel() {
            }
        });
        task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, photoapi_url() + addParam(page));
    }

    /**
     * guid is the last path segment of default_point_api_url, for example abc for a value ending
     * in /abc, and stays empty when the key is absent.
     */
    private String addParam(int page){
        String param = "";
        String guid = "";

        ConfigurationManager configurationManager = ConfigurationManager.getInstance(getActivity());
        if(configurationManager.getString("default_point_api_url", null) != null) {
            String[] seperator = configurationManager.getString("default_point_api_url", null).split("/", 0);
            guid = seperator[seperator.length - 1];
        }

        String start_index = String.valueOf(page * 100);

        String SW_LONGITUDE_str = String.format("%1$.6f",leftLongitude);//経度:西へ行くほどマイナス
        String NW_LATITUDE_str = String.format("%1$.6f",topLatitude);//緯度:南へ南下するほどマイナス
        String NE_LONGITUDE_str = String.format("%1$.6f",rightLongitude);
        String SE_LATITUDE_str = String.format("%1$.6f",bottomLatitude);

        // Records this request's area as the reference bounds that onGetArea compares later views
        // against.
        righttop = new LatLng(topLatitude,rightLongitude);
        leftbottom = new LatLng(bottomLatitude,leftLongitude);


        // param starts empty, so no question mark is found and the ?productid= form is built, with
        // startx the north latitude, starty the west longitude, endx the south latitude and endy
        // the east longitude, each to six decimals.
        if(guid != null){
            if (param.indexOf("?") == -1) {
                param = "?productid=" + guid + "&startx=" + NW_LATITUDE_str + "&starty=" + SW_LONGITUDE_str + "&endx=" + SE_LATITUDE_str + "&endy=" + NE_LONGITUDE_str + "&limit=100" + "&startindex=" + start_index;
            } else {
                param = "&productid=" + guid + "&startx=" + SW_LONGITUDE_str + "&starty=" + NW_LATITUDE_str + "&endx=" + NE_LONGITUDE_str + "&endy=" + SE_LATITUDE_str + "&limit=100" + "&startindex=" + start_index;
            }
        }
        return param;
    }

    /**
     * Scans every action without stopping, so the last action whose name starts with photo_map
     * decides the URL; an empty string is returned when none matches. JSON errors for one entry
     * are logged and the scan continues.
     */
    private String photoapi_url(){
        String api_url = "";
        ConfigurationManager configurationManager = ConfigurationManager.getInstance(getActivity());
        JSONArray actions = configurationManager.getJSONArray("action");
        if (actions != null) {
            for (int i = 0; i < actions.length(); i++) {
                try {
                    JSONObject action = actions.getJSONObject(i);
                    String actionName = action.getString("action_name");

                    if (actionName.startsWith("photo_map")) {
                        JSONObject actionArgs = null;
                        actionArgs = action.getJSONObject("action_arg");
                        api_url = actionArgs.getString("photo_map_api_url");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return api_url;

    }

    /**
     * Same scan as photoapi_url, keeping the last matching title; PhotoMap is used when no action
     * supplies contents_title_text.
     */
    private String getHeaderName(){
        String contents_title_text = null;
        ConfigurationManager configurationManager = ConfigurationManager.getInstance(getActivity());
        JSONArray actions = configurationManager.getJSONArray("action");

        if (actions != null) {
            for (int i = 0; i < actions.length(); i++) {
                try {
                    JSONObject action = actions.getJSONObject(i);
                    String actionName = action.getString("action_name");

                    if(actionName.startsWith("photo_map")){
                        JSONObject actionArgs = action.getJSONObject("action_arg");
                        contents_title_text = actionArgs.getString("contents_title_text");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if(contents_title_text == null){
            contents_title_text = "PhotoMap";
        }
        return contents_title_text;
    }


    /**
     * Unlike the other scans, this stops at the first photo_map action. If no action matches or
     * its keys are missing, both strings stay empty and Double.parseDouble throws
     * NumberFormatException.
     */
    public LatLng assign_point(){
        String _latitude = "";
        String _longitude = "";
        ConfigurationManager configurationManager = ConfigurationManager.getInstance(getActivity());
        JSONArray actions = configurationManager.getJSONArray("action");
        if (actions != null) {
            for (int i = 0; i < actions.length(); i++) {
                try {
                    JSONObject action = actions.getJSONObject(i);
                    String actionName = action.getString("action_name");

                    if(actionName.startsWith("photo_map")){
                        JSONObject actionArgs = action.getJSONObject("action_arg");
                        _latitude = actionArgs.getString("photo_map_latitude");
                        _longitude = actionArgs.getString("photo_map_longitude");
                        break;

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return new LatLng(Double.parseDouble(_latitude), Double.parseDouble(_longitude));
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }

    /**
     * Rows are keyed by guid: a guid already in the table is not inserted again and only
     * increments cluster_count. A null guid makes hasData return false, so such rows are always
     * inserted.
     */
    public void insert(ContentValues _values){
        SQLiteDatabase database = _openHelper.getWritableDatabase();

        if(!hasData(_values.getAsString("guid"))) {

            database.beginTransaction();
            try {
                database.insert(TABLE_PHOTOMAP, null, _values);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }else{
            cluster_count++;
        }

    }

    /**
     * True when at least one row has this guid; null returns false without querying.
     */
    public boolean hasData(String guid) {
        if (guid == null) {
            return false;
        }
        SQLiteDatabase database = _openHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery("select thumbnail_url from PhotoMap where guid = ?;", new String[]{guid});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores downloaded thumbnail blobs into the row for a guid; a null guid is ignored.
     */
    public void update(ContentValues _values, String guid){
        if (guid == null) {
            return;
        }
        SQLiteDatabase database = _openHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            database.update(TABLE_PHOTOMAP, _values, "guid=?", new String[]{guid});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Rebuilds every cluster item from the whole table: rows with a thumbnail blob get the decoded
     * bitmap, rows without one get the default loading drawable. Latitude and longitude are stored
     * as text and parsed here. Requires mClusterManager, so it can only run after start().
     */
    public void select(){

        SQLiteDatabase database = _openHelper.getReadableDatabase();
                    /*select all*/
        Cursor c = database.rawQuery("select * from PhotoMap;", null);

        boolean isEof = c.moveToFirst();
        mClusterManager.clearItems();
        if( _AlertDialog != null) {
            if (_AlertDialog.isShowing()) {

            }
        }
        // Reading stops once a download task exists and onDestroyView has set the cancel flag.
        while (isEof && (imagedownloadTask == null || !isCanselTask)) {
            String _id = c.getString(c.getColumnIndex("guid"));
            byte[] _thumbnail_data = c.getBlob(c.getColumnIndex("thumbnail"));
            String thumbnail_url = c.getString(c.getColumnIndex("thumbnail_url"));
            String descriptionurl = c.getString(c.getColumnIndex("description"));
            Double latitude = Double.parseDouble(c.getString(c.getColumnIndex("latitude")));
            Double longitude = Double.parseDouble(c.getString(c.getColumnIndex("longitude")));
            if(_thumbnail_data != null) {
                Log.e("select", "_thumbnail_data != null");
                Bitmap _thumbNailImage = BitmapFactory.decodeByteArray(_thumbnail_data, 0, _thumbnail_data.length);
                BitmapDrawable _thumbnailDrawable = new BitmapDrawable(_thumbNailImage);
                mClusterManager.addItem(new Photo(_id, _thumbnailDrawable, descriptionurl, new LatLng(latitude, longitude)));
                // While the cluster dialog is open, the decoded thumbnail replaces the adapter
                // entry with the same guid; notifyDataSetChanged after the loop redraws the grid.
                if (_AlertDialog != null) {
                    if (_AlertDialog.isShowing() ) {
                        Log.e("photo_map","check_dialog_flag");
                        if(_id != null && _adapter != null) {
                            Log.e("photo_map","check_dialog_flag_adapter");
                            _adapter.changeList(_id, _thumbnailDrawable);
                        }
                    }
                }

            }else{
                mClusterManager.addItem(new Photo(_id, _defaultLoadingThumbnail, descriptionurl, new LatLng(latitude, longitude)));
            }
            isEof = c.moveToNext();
        }

        if(_AlertDialog != null && _AlertDialog.isShowing()) {
            _adapter.notifyDataSetChanged();
        }
        c.close();
        // Existing markers are cleared before cluster() so the renderer draws all items afresh.
        mClusterManager.getMarkerCollection().clear();
        mClusterManager.cluster();
        Log.e("photo_map", "mClusterManager.cluster()");
        // Also clears isAPI, since this is the last step of a request chain.
        isAPI = false;
    }

    //APIにて取得したPhotoのtableのthumbnailがnullのデータに対してのimageデータの取得
    public void get_Thumnbail(){
        Log.e("photo_map","get_Thumnbail");

            // Starts one download per row still missing a thumbnail. count is 1-based, so with 25
            // rows the 10th, 20th and 25th downloads are flagged to re-run select() when they
            // finish, refreshing the map in batches of ten and once at the end. The downloads
            // complete asynchronously, after this method has returned.
            SQLiteDatabase database = _openHelper.getWritableDatabase();
            database.beginTransaction();
            try {
                Cursor c = database.rawQuery("select guid, thumbnail_url from PhotoMap where thumbnail is null", null);
                boolean isEof = c.moveToFirst();
                int count = 1;

                while (isEof && (imagedownloadTask == null || !isCanselTask)){
                    String _id = c.getString(c.getColumnIndex("guid"));
                    String thumbnail_url = c.getString(c.getColumnIndex("thumbnail_url"));
                    if (c.getCount() == count || count % 10 == 0) {//最後または10件ごとにクラスタを更新する
                        Log.e("photo_map", "cluster_add");
                        imageDownload(_id, thumbnail_url, true);
                    } else {
                        imageDownload(_id, thumbnail_url, false);
                    }
                    count++;
                    isEof = c.moveToNext();
                }
                c.close();
            }finally {
                if(database != null){
                    database.endTransaction();
                }
            }

    }
    /**
     * Drops and recreates the table in one transaction, emptying the cache. Latitude and longitude
     * are text columns, and thumbnail is a blob that stays null until a download stores it.
     */
    private void dropPhotomapTbl(){
        Log.e("photo_map", "dropPhotomapTbl");
        SQLiteDatabase database = _openHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            // 既存のデータベースを捨ててしまう
            database.execSQL("drop table if exists PhotoMap;");
            // 作り直し
            database.execSQL("create table PhotoMap( _id INTEGER PRIMARY KEY,guid text,thumbnail_url text,thumbnail blob,description text,latitude text,longitude text);");

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Downloads one thumbnail URL in the background and, on the main thread, stores it in the row
     * for its guid; the cluster flag decides whether the map is refreshed afterwards.
     */
    private class imageDownload extends AsyncTask<String, Void, Bitmap> {
        private String _id;
        private boolean _cluster;

        imageDownload(String  id,boolean cluster){
            this._id = id;
            this._cluster = cluster;
        }
        @Override
        protected Bitmap doInBackground(String... params) {
            // Returns null once the fragment's view has been destroyed, so no network request is
            // made.
            if (isCanselTask) {
                return null;
            }
            InputStream in = null;
            try {
                in = new URL(params[0]).openStream();
                Bitmap thumbnail = BitmapFactory.decodeStream(in);
                return thumbnail;
            } catch (IOException e) {
                e.printStackTrace();
                // An I/O failure yields null, leaving the row's thumbnail null; the row keeps the
                // loading drawable and is picked up again by a later get_Thumnbail run.
                return null;
            } finally {
                if(in != null){
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {


            if(bitmap != null){
                Log.e("photo_map", "imageDownload");
                    /*tableにdataを保存*/
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The bitmap is re-encoded as JPEG at quality 100 before being saved, whatever
                // format the server sent.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] _byteArray = baos.toByteArray();
                ContentValues _values = new ContentValues();
                _values.put("thumbnail", _byteArray);
                update(_values, _id);

                if (_cluster) {
                    select();
                }
            }
        }
        @Override
        protected void onCancelled() {
            Log.e("photo_map", "onCancelled");
        }

    }

    /**
     * Each call overwrites imagedownloadTask, so the field points only to the latest task.
     * execute() runs these tasks on AsyncTask's serial executor one at a time, while API pages use
     * the thread pool.
     */
    private void imageDownload(String id, String thumbnail_url, boolean cluster_flag){
        imagedownloadTask = new imageDownload(id,cluster_flag);
        imagedownloadTask.execute(thumbnail_url);
    }


    /**
     * Grid adapter over the thumbnail list built in onClusterClick; _guids runs parallel to
     * _objects so changeList can find a position by guid.
     */
    public class BitmapAdapter extends ArrayAdapter<Drawable> {
        private int resourceId;
        private List<Drawable> _objects;
        private List<String> _guids;

        public BitmapAdapter(Context context,
                             int resource, List<Drawable> objects ,List<String> guids) {
            super(context, resource, objects);
            this.resourceId = resource;
            this._objects = objects;
            this._guids = guids;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;

            // Recycled views are reused; otherwise the cluster_list layout is inflated, and its
            // root must be an ImageView for the cast.
            if (convertView == null) {
                // 受け取ったビューがnullなら新しくビューを生成
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(resourceId, null);
                imageView = (ImageView)convertView;
            }else {
                imageView = (ImageView)convertView;
            }

            // Every entry must be a BitmapDrawable or this cast throws ClassCastException. Each
            // bitmap is scaled to 90 dp square, for example 180 by 180 pixels at density 2.0, and
            // stretched with FIT_XY.
            Bitmap bitmap = ((BitmapDrawable)_objects.get(position)).getBitmap();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            Bitmap bmpScaled = Bitmap.createScaledBitmap(bitmap, (int)(90 * metrics.density), (int)(90 * metrics.density), false);
            imageView.setImageDrawable(new BitmapDrawable(getResources(), bmpScaled));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            return imageView;
        }

        /**
         * Replaces the drawable of the first entry with a matching guid and leaves the list
         * unchanged if none matches; the caller must call notifyDataSetChanged to redraw.
         */
        public void changeList(String guid,Drawable drawable) {
            for(int i = 0; i < _guids.size(); i++ ){
                if(_guids.get(i).equals(guid)){
                    Log.e("photo_map","guid");
                    _objects.set(i,drawable);
                    break;
                }
            }

        }


    }
}
