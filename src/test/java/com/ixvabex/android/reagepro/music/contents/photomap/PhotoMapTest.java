package com.ixvabex.android.reagepro.music.contents.photomap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.Host;
import com.ixvabex.android.reagepro.music.WebActivity;
import com.ixvabex.android.reagepro.music.contents.photomap.model.PhotoMapDatabaseOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import jp.co.mk_group.mkportal.R;

/**
 * Photo map (photo_map, photomap:// links): the photos of the visible area from the photo-map API, clustered.
 * The stubs server's photos (photomap/photos.json): two near Tokyo Station, one by the palace, one in Osaka, one in Sapporo.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoMapTest {

	/**
	 * These are the known places of the photos; markerAt compares marker positions with them.
	 */
	private static final LatLng TOKYO_STATION = new LatLng(35.681236, 139.767125);
	private static final LatLng PALACE = new LatLng(35.6852, 139.7528);
	private static final LatLng OSAKA = new LatLng(34.7025, 135.4959);
	private static final LatLng SAPPORO = new LatLng(43.0687, 141.3508);

	private BaseActivity base;
	private PhotoMapFragment photoMap;
	private GoogleMap map;

	@Test
	public void theAreaPhotosShowClusteredAndATapShowsThumbnailsAndDescriptions() throws Exception {
		openMapWithThumbnails();
		// Osaka and Sapporo are outside the area the map asked for
		assertEquals(2, map.getMarkers().size());
		Marker cluster = markerAt(TOKYO_STATION);
		Marker palace = markerAt(PALACE);
		assertNotNull(cluster);
		assertNotNull(palace);

		// A marker for a single photo opens that photo's page directly.
		map.performMarkerClick(palace);
		assertEquals(page("M0003"), shadowOf(base).getNextStartedActivity().getStringExtra("url"));

		// A cluster marker shows a dialog instead, with a grid holding one thumbnail per photo in
		// the cluster.
		map.performMarkerClick(cluster);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		GridView grid = (GridView) shadowOf(dialog).getView();
		ListAdapter thumbnails = grid.getAdapter();
		assertEquals(2, thumbnails.getCount());
		// photo1.png, as the stubs server serves it, is 160 pixels wide
		assertEquals(160, ((BitmapDrawable) thumbnails.getItem(0)).getBitmap().getWidth());
		// Tapping the first thumbnail in the grid opens that photo's page.
		grid.performItemClick(null, 0, 0);
		assertEquals(page("M0001"), shadowOf(base).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void movingTheCameraAsksForTheNewAreaOnly() throws Exception {
		openMapWithThumbnails();
		// Zoom 13.2 centred on Osaka narrows the visible area enough that Sapporo stays outside
		// it.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(OSAKA, 13.2f));
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return markerAt(OSAKA) != null;
			}
		}));
		assertEquals(null, markerAt(SAPPORO));
	}

	@Test
	public void aPagePastTheEndBringsNoPhotos() throws Exception {
		openMapWithThumbnails();
		// Emptying the table clears the stored photos, so the markers must come from the next
		// request alone.
		PhotoMapDatabaseOpenHelper.getInstance(base).getWritableDatabase().delete("PhotoMap", null, null);
		// the photos of the area are all on the first page of 100
		photoMap.photo_map_api(1);
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return map.getMarkers().isEmpty();
			}
		}));
	}

	@Test
	public void aPhotomapLinkInTheBrowserOpensThePhotoMapBackInTheApp() throws Exception {
		base = Host.launchApp();
		WebActivity.openWithUrl(base, "http://127.0.0.1:18089/pages/mk_official.html", "MK");
		Intent browse = shadowOf(base).getNextStartedActivity();
		WebActivity web = Robolectric.buildActivity(WebActivity.class, browse).setup().get();
		WebView page = (WebView) web.findViewById(R.id.webview);
		// The app's activity is paused, as it would be while the web activity is in front.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(base);

		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "photomap://"));
		assertTrue(web.isFinishing());
		// Once the app's activity resumes, the test waits for the photo map to become its content.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(base);
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Host.content(base) instanceof PhotoMapFragment;
			}
		}));
	}

	/** Opens the photo map from the menu and waits for its markers and their thumbnails. */
	private void openMapWithThumbnails() throws Exception {
		base = Host.launchApp();
		photoMap = (PhotoMapFragment) Host.show(base, "photo_map");
		SupportMapFragment mapFragment = (SupportMapFragment) photoMap.getChildFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
			}
		});
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// A count of zero rows with a null thumbnail means every stored photo has its
				// thumbnail.
				return map != null && !map.getMarkers().isEmpty() && DatabaseUtils.queryNumEntries(
						PhotoMapDatabaseOpenHelper.getInstance(base).getReadableDatabase(), "PhotoMap", "thumbnail is null") == 0;
			}
		}));
	}

	private Marker markerAt(LatLng position) {
		for (Marker marker : map.getMarkers()) {
			// Positions match within 1e-6 degrees, about a tenth of a metre of latitude, which
			// allows for rounding in the marker coordinates.
			if (Math.abs(marker.getPosition().latitude - position.latitude) < 1e-6
					&& Math.abs(marker.getPosition().longitude - position.longitude) < 1e-6) {
				return marker;
			}
		}
		return null;
	}

	private static String page(String photoId) {
		// Builds the page url that a tap on the photo with this id is expected to open.
		return "http://127.0.0.1:18089/photomap/" + photoId + ".html";
	}
}
