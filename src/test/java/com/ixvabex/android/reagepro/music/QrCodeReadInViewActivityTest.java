/*
 * Tests which scanned codes QrCodeReadInViewActivity accepts. decode injects a result straight
 * into the scanner view's callback, with no camera involved. accepted expects the scanner to
 * finish with RESULT_OK, and refused expects it to stay open with no result and, as given, a new
 * alert or none. The first test follows the whole path: a page link starts the scanner, and its
 * result makes BaseActivity open WebActivity.
 */
package com.ixvabex.android.reagepro.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import jp.co.mk_group.mkportal.R;

@RunWith(RobolectricTestRunner.class)
public class QrCodeReadInViewActivityTest {

	/** The device: a back camera, and the camera and storage permissions the user grants. */
	@Before
	public void device() {
		// Runs before each test, so the scanner's camera setup finds granted permissions and a
		// back camera at index 0.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
	}

	/** The scanner decodes a code: its own callback gets the result, as from the camera. */
	private static void decode(QrCodeReadInViewActivity scanner, String text, BarcodeFormat format) {
		DecoratedBarcodeView view = (DecoratedBarcodeView) scanner.findViewById(R.id.barcodeView);
		// Reads the field named "callback" on the inner BarcodeView by reflection, so this depends
		// on that library field's name.
		BarcodeCallback callback = ReflectionHelpers.getField(view.getBarcodeView(), "callback");
		// The Result carries only text and format, with no raw bytes or result points.
		callback.barcodeResult(new BarcodeResult(new Result(text, null, null, format), null));
	}

	private static QrCodeReadInViewActivity scanner() {
		return Robolectric.buildActivity(QrCodeReadInViewActivity.class).setup().get();
	}

	/** Decodes an accepted code and returns what the scanner hands back to its caller. */
	private static Intent accepted(String text) {
		QrCodeReadInViewActivity scanner = scanner();
		decode(scanner, text, BarcodeFormat.QR_CODE);
		// One accepted decode must be enough to finish the scanner.
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		return shadowOf(scanner).getResultIntent();
	}

	private static void refused(String text, BarcodeFormat format, boolean errorShown) {
		QrCodeReadInViewActivity scanner = scanner();
		// Remembered so that an alert left from an earlier scanner is not taken for a new error.
		AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		decode(scanner, text, format);
		assertFalse(scanner.isFinishing());
		assertNull(shadowOf(scanner).getResultIntent());
		AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// When errorShown is false, any new alert must not be showing; when both dialogs are null,
		// the comparison is false and no null is dereferenced.
		assertEquals(errorShown, error != before && error.isShowing());
	}

	@Test
	public void aScannedAvexUrlGoesBackToTheBrowserThatOpensIt() throws Exception {
		BaseActivity base = Host.launchApp();
		WebView page = (WebView) Host.show(base, "html_content").getView();
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "qrcamera://scan");
		ShadowActivity.IntentForResult scan = shadowOf(base).getNextStartedActivityForResult();
		QrCodeReadInViewActivity scanner = Robolectric.buildActivity(QrCodeReadInViewActivity.class, scan.intent).setup().get();

		decode(scanner, "https://www.avex.jp/mk/live?seat=A1&pointInfo=1", BarcodeFormat.QR_CODE);
		assertTrue(scanner.isFinishing());
		// Hands the scanner's result back to BaseActivity, as the system would on return.
		shadowOf(base).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		Intent browser = shadowOf(base).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), browser.getComponent().getClassName());
		// pointInfo=1 is stripped from the URL, and newsPoint is set in its place.
		assertEquals("https://www.avex.jp/mk/live?seat=A1", browser.getStringExtra("url"));
		assertTrue(browser.getBooleanExtra("newsPoint", false));
	}

	@Test
	public void onlyHttpsAvexUrlsOtherThanTheExcludedOneAreAcceptedWithoutPointInfo() throws Exception {
		// Starts the server and clears singletons, because the scanners below are built without
		// launchApp.
		Host.start();
		Intent result = accepted("https://shop.avex.jp/mk?pointInfo=1");
		assertEquals("https://shop.avex.jp/mk", result.getStringExtra("barcode_url"));
		assertTrue(result.getBooleanExtra("pointInfo", false));
		// pointInfo=1 is removed wherever it sits in the query, and the remaining parameters are
		// kept.
		assertEquals("https://avex.jp/mk?item=7", accepted("https://avex.jp/mk?pointInfo=1&item=7").getStringExtra("barcode_url"));
		result = accepted("https://avex.jp/mk?item=7&pointInfo=2");
		assertEquals("https://avex.jp/mk?item=7&pointInfo=2", result.getStringExtra("barcode_url"));
		// A pointInfo other than 1 stays in the URL and leaves the flag false.
		assertFalse(result.getBooleanExtra("pointInfo", true));

		// Plain http, and an https host other than avex.jp, are each refused with an error alert.
		refused("http://www.avex.jp/mk", BarcodeFormat.QR_CODE, true);
		refused("https://www.example.com/avex.jp", BarcodeFormat.QR_CODE, true);
		// The kyoto-city host is refused silently, even with pointInfo=1, and so is a non-QR
		// format.
		refused("https://kyoto-city.avex.jp/dl/", BarcodeFormat.QR_CODE, false);
		refused("https://kyoto-city.avex.jp/dl/?pointInfo=1", BarcodeFormat.QR_CODE, false);
		refused("https://www.avex.jp/mk", BarcodeFormat.EAN_13, false);
	}
}
