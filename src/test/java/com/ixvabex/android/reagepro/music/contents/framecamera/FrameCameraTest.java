package com.ixvabex.android.reagepro.music.contents.framecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.Host;
import com.ixvabex.android.reagepro.music.contents.point.PointFramesBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.mk_group.mkportal.R;

@RunWith(RobolectricTestRunner.class)
public class FrameCameraTest {

	/**
	 * Set by openFramePage or by the test itself; waitFor reads the current content fragment
	 * through it, so it must be assigned before any helper runs.
	 */
	private BaseActivity base;

	/** The device: a back camera, and the camera and storage permissions the user grants. */
	@Before
	public void device() {
		// Granted up front so that opening the camera and writing to shared storage do not stop at
		// a runtime permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Registered as camera id 0, so the preview fragment finds a back-facing camera to open
		// through ShadowCamera.
		ShadowCamera.addCameraInfo(0, back);
	}

	/** Opens the frame camera page and waits for the frame list it downloads (F003 needs nothing, so it is acquired). */
	private WebView openFramePage() throws Exception {
		base = Host.launchApp();
		WebView page = (WebView) Host.show(base, "frame").getView();
		final FramecameraDao dao = FramecameraDao.getInstance(base);
		// Polls until the "frame" table holds four frames and F003 has a row in "frame_acouired";
		// if either never happens, runUntil returns false and the assertion fails.
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return dao.selectAll("frame").size() == 4 && dao.select("frame_acouired", "F003") != null;
			}
		}));
		return page;
	}

	/**
	 * Polls until the activity's current content fragment is an instance of the given class, then
	 * returns it cast, so callers can go straight to its view.
	 */
	private <T> T waitFor(final Class<T> screen) throws Exception {
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isInstance(Host.content(base));
			}
		}));
		return screen.cast(Host.content(base));
	}

	/**
	 * Polls until the view is VISIBLE; the captured picture is shown asynchronously after
	 * shooting, so it cannot be checked right after the click.
	 */
	private void waitVisible(final View view) throws Exception {
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return view.getVisibility() == View.VISIBLE;
			}
		}));
	}

	/**
	 * Clicks the preview's frame-change button, waits for the list fragment to replace the
	 * preview, then waits until its adapter holds at least one row before returning the ListView.
	 */
	private ListView openFrameList(Fragment preview) throws Exception {
		preview.getView().findViewById(R.id.frame_change_button).performClick();
		final ListView list = (ListView) waitFor(FrameCameraListFragment.class).getView().findViewById(R.id.frame_listview);
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() > 0;
			}
		}));
		return list;
	}

	/**
	 * Reads the frame id from the PointFramesBean that the adapter holds at that position.
	 */
	private static String id(ListView list, int position) {
		return ((PointFramesBean) list.getAdapter().getItem(position)).getFrame_id();
	}

	/**
	 * Builds a fresh row view for the position and reports whether its alpha overlay is shown,
	 * which is how a row is rendered greyed.
	 */
	private static boolean greyed(ListView list, int position) {
		return list.getAdapter().getView(position, null, list).findViewById(R.id.alpha).getVisibility() == View.VISIBLE;
	}

	@Test
	public void framePageOpensThePreviewThatComposesTheFrameSavesAndShares() throws Exception {
		WebView page = openFramePage();
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/files/frame_camera.html"));
		// Sends the page's custom-scheme URL through the client as the web view would, which makes
		// the app open the camera preview.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "framecamera://preview");
		FrameCameraPreviewFragment preview = waitFor(FrameCameraPreviewFragment.class);
		// mCamera is private, so it is read by reflection to check that the shadow camera is
		// previewing.
		assertTrue(shadowOf((Camera) ReflectionHelpers.getField(preview, "mCamera")).isPreviewing());

		ListView list = openFrameList(preview);
		// Position 1 is expected to hold F003, the frame openFramePage waited to see acquired.
		assertEquals("F003", id(list, 1));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		preview = waitFor(FrameCameraPreviewFragment.class);
		View screen = preview.getView();
		final ImageView frame = (ImageView) screen.findViewById(R.id.frame_imageview);
		// Choosing a frame brings back a preview whose frame bitmap loads asynchronously, so the
		// test waits for the drawable before reading the name.
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return frame.getDrawable() != null;
			}
		}));
		assertEquals("MK 3rd anniversary frame", ((TextView) screen.findViewById(R.id.frame_name_textview)).getText().toString());

		ImageView picture = (ImageView) screen.findViewById(R.id.preview_imageview);
		screen.findViewById(R.id.shoot_button).performClick();
		waitVisible(picture);
		// Robolectric bitmaps carry a text description of what was drawn into them; the shot's
		// description must contain the frame's, showing the frame was drawn onto the picture.
		String frameDrawn = shadowOf(((BitmapDrawable) frame.getDrawable()).getBitmap()).getDescription();
		assertTrue(shadowOf(((BitmapDrawable) picture.getDrawable()).getBitmap()).getDescription().contains(frameDrawn));

		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		screen.findViewById(R.id.save_button).performClick();
		// Saving writes exactly one file into the public DCIM directory, and the count is checked
		// right after the click.
		assertEquals(1, dcim.list().length);
		// Reads the first four bytes and, decoding them as ISO-8859-1 so each byte maps to one
		// char, compares them with the PNG file signature.
		byte[] head = new byte[4];
		new FileInputStream(new File(dcim, dcim.list()[0])).read(head);
		assertEquals("\u0089PNG", new String(head, "ISO-8859-1"));

		screen.findViewById(R.id.shoot_button).performClick();
		waitVisible(picture);
		screen.findViewById(R.id.share_button).performClick();
		// Sharing also saves the shot, so DCIM now holds two files.
		assertEquals(2, dcim.list().length);
		// The share starts a chooser wrapping an ACTION_SEND intent of type image/png whose stream
		// URI comes from the app's file provider and names a file present in DCIM.
		Intent chooser = shadowOf(base).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("jp.co.mk_group.mkportal.fileprovider", shared.getAuthority());
		assertTrue(new File(dcim, shared.getLastPathSegment()).isFile());
	}

	@Test
	public void dueDateAndAcquisitionConditionsDecideWhatTheListOffers() throws Exception {
		// isInDueDate returns true for "0", an empty string and a 14-digit timestamp in the year
		// 2999, and false for one in 2020 and for text that is not a timestamp.
		assertTrue(FrameCameraUtil.isInDueDate("0"));
		assertTrue(FrameCameraUtil.isInDueDate(""));
		assertTrue(FrameCameraUtil.isInDueDate("29991231115959"));
		assertFalse(FrameCameraUtil.isInDueDate("20200101115959"));
		assertFalse(FrameCameraUtil.isInDueDate("soon"));

		WebView page = openFramePage();
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "framecamera://preview");
		ListView list = openFrameList(waitFor(FrameCameraPreviewFragment.class));
		// F002 has expired and F004 can't be acquired (acquisition_possibility 1): neither is offered
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("F001", id(list, 0));
		// F001 is offered but greyed because its acquisition condition is not met yet, while the
		// other offered row is not greyed.
		assertTrue(greyed(list, 0));
		assertFalse(greyed(list, 1));
		assertFalse(FrameCameraUtil.isAcquiredFrame(base, "F001"));

		// F001 waits for a check-in at spot 1001: tapping it tells its message and keeps the list
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// The toast carries F001's condition message; the list stays on screen and no frame id is
		// stored as the last one used.
		assertEquals("Welcome to MK Cafe!", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.content(base) instanceof FrameCameraListFragment);
		assertEquals("", ApplicationStateManager.getInstance(base).getLastFrameId());
	}

	@Test
	public void theFramePageOfAPointUserGetsTheIdsAndTheNumericProductId() throws Exception {
		// The point user id, UUID and access token are saved before the page is shown so its
		// client can read them when the page finishes.
		base = Host.launchApp();
		ApplicationStateManager state = ApplicationStateManager.getInstance(base);
		state.savePointUserId("70000001");
		state.savePointUuid("uuid-frame-page");
		state.savePointAccessToken("token-frame-page");
		WebView page = (WebView) Host.show(base, "frame").getView();

		final List<String> scripts = new ArrayList<String>();
		// A WebView subclass that records each script passed to evaluateJavascript instead of
		// running it, so the test can see what the client injects.
		WebView browser = new WebView(base) {
			@Override
			public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
				scripts.add(script);
			}
		};
		// Calls the page-finished hook directly with the last loaded URL, which triggers the
		// script injection.
		shadowOf(page).getWebViewClient().onPageFinished(browser, shadowOf(page).getLastLoadedUrl());
		// The product id is injected as a bare number while the user id and token are quoted
		// strings; each assignment only runs if the page defines that variable.
		assertTrue(scripts.contains("javascript:if (\"appcms_product_id\" in window) appcms_product_id=1001"));
		assertTrue(scripts.contains("javascript:if (\"appcms_user_id\" in window) appcms_user_id='" + state.getPointUserId() + "'"));
		assertTrue(scripts.contains("javascript:if (\"appcms_access_token\" in window) appcms_access_token='" + state.getPointAccessToken() + "'"));
	}
}
