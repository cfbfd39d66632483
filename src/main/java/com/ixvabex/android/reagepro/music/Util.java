package com.ixvabex.android.reagepro.music;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.contents.framecamera.FrameCameraPreviewFragment;
import com.ixvabex.android.reagepro.music.contents.photomap.PhotoMapFragment;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.mk_group.mkportal.R;

/**
 * Static helpers shared by the screens: content-server URLs, URL routing, bitmaps, dates and text.
 */
public class Util {

	private static final String TAG = "Util";

	/** Verbose logging switch for the screens that check it. */
	public static final boolean _DEBUG = false;

	/** Request code under which the QR camera reports back (BaseActivity and WebActivity handle 9001). */
	private static final int REQUEST_CODE_QR_CAMERA = 9001;

	private static final String SCHEME_APPLINK = "applink";
	private static final String SCHEME_QR_CAMERA = "qrcamera";
	private static final String SCHEME_FRAME_CAMERA = "framecamera";
	private static final String SCHEME_PHOTO_MAP = "photomap";
	private static final String SCHEME_INTENT = "intent";
	private static final String PARAM_OPEN_WITH_BROWSER = "open_with_browser=1";

	private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

	private static final String ELLIPSIS = "\u2026";

	/** Characters allUrlEncode leaves as they are: RFC 3986 unreserved and reserved characters, and '%'. */
	private static final String URL_SAFE_CHARACTERS = "-._~:/?#[]@!$&'()*+,;=%";

	private Util() {
	}

	// ------------------------------------------------------------------
	// Content server
	// ------------------------------------------------------------------

	/**
	 * Root URL of the content server (the string resource download_root_url), always ending in "/".
	 */
	public static String getDownloadRootUrl(Context context) {
		String root = context.getString(R.string.download_root_url);
		// Callers append relative paths such as filelist_ja.txt directly, so without the trailing
		// slash they would be joined onto the last path segment.
		if (!root.endsWith("/")) {
			root = root + "/";
		}
		return root;
	}

	/**
	 * Path of the file list under the download root.
	 * <ul>
	 * <li>{@code filelist_<lang>.txt}: the full list of the language's content.</li>
	 * <li>{@code filelist_<lang>.txt?signature=<sig>}: the list as seen from the content version the app
	 * saved (the signature from the first line of the last list it read), so that the server can answer
	 * with what changed since.</li>
	 * </ul>
	 * Either way the first line of the answer is the current version signature and every further line is
	 * the absolute URL of one file under the root.
	 *
	 * @param signature the saved version signature, or null (or empty) for the full list
	 * @param lang language code such as "ja"
	 */
	public static String getFilelistPathForVersion(String signature, String lang) {
		final String path = "filelist_" + lang + ".txt";
		if (signature == null || signature.length() == 0) {
			return path;
		}
		try {
			// The signature is URL-encoded so characters such as '+', '/' or '=' reach the server
			// unchanged. UTF-8 is always supported, so the catch cannot be reached in practice; it
			// falls back to the full list.
			return path + "?signature=" + URLEncoder.encode(signature, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return path;
		}
	}

	/**
	 * URL of the full (unversioned) file list of the language.
	 */
	public static String getFullFilelistUrl(Context context, String lang) {
		return getDownloadRootUrl(context) + getFilelistPathForVersion(null, lang);
	}

	/**
	 * Whether a network connection is up.
	 */
	public static boolean isNetworkConnected(Context context) {
		if (context == null) {
			return false;
		}
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		final NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * URL of the track list (music_list) of one disc. It sits next to the disc list:
	 * {@code .../disc_list.xml} becomes {@code .../music_list/<code>.xml}, as {@code disc/<code>.xml} holds the
	 * disc's details.
	 *
	 * @param discListUrl the data source's avex_music_feed_url (disc_list.xml)
	 * @param code the disc's product code
	 */
	public static String createMusicURL(String discListUrl, String code) {
		if (discListUrl == null) {
			return null;
		}
		final String musicList = "music_list/" + code + ".xml";
		if (discListUrl.contains("disc_list.xml")) {
			return discListUrl.replace("disc_list.xml", musicList);
		}
		// Without disc_list.xml in the URL, the list goes next to the last path segment:
		// .../feed.xml with code A1 gives .../music_list/A1.xml. With no slash at all, lastIndexOf
		// gives -1 and the result is just music_list/<code>.xml.
		final int slash = discListUrl.lastIndexOf('/');
		return discListUrl.substring(0, slash + 1) + musicList;
	}

	// ------------------------------------------------------------------
	// URL routing
	// ------------------------------------------------------------------

	/**
	 * Opens a URL from a screen (see {@link #handleUrlOpen(Activity, String, String, boolean)}).
	 */
	public static void handleUrlOpen(Activity activity, String url, String title) {
		handleUrlOpen(activity, url, title, false);
	}

	/**
	 * Opens a URL from a screen:
	 * <ul>
	 * <li>{@code applink://<menu_id>/<key_id>} and {@code <package name without dots>://<menu_id>/<key_id>}: the screen
	 * the link names (BaseActivity's applink handling);</li>
	 * <li>{@code qrcamera://}: the QR camera, whose result (request code 9001) the activity opens in turn;</li>
	 * <li>{@code photomap://}: the photo map;</li>
	 * <li>http, https and file URLs: the in-app browser (WebActivity), or the external browser when the URL carries
	 * {@code open_with_browser=1} (removed before opening);</li>
	 * <li>{@code intent://}: the app the intent names, else its store page;</li>
	 * <li>anything else (market:, tel:, mailto:, vnd.youtube: ...): an ACTION_VIEW intent.</li>
	 * </ul>
	 *
	 * @param point whether the in-app browser adds the point user's IDs to the URL
	 * @throws ActivityNotFoundException when no installed app handles an external URL
	 */
	public static void handleUrlOpen(Activity activity, String url, String title, boolean point) {
		if (activity == null || url == null || url.length() == 0) {
			return;
		}
		final String scheme = schemeOf(url);

		if (SCHEME_APPLINK.equals(scheme) || appLinkScheme(activity).equals(scheme)) {
			openAppLink(activity, url.replaceFirst("^[^:]*:/*", ""));
		} else if (SCHEME_QR_CAMERA.equals(scheme)) {
			openQrCamera(activity);
		} else if (SCHEME_PHOTO_MAP.equals(scheme)) {
			openPhotoMap(activity);
		} else if ("http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme)) {
			// The mark is checked before the point flag, so such a URL goes to the external
			// browser even when point IDs were requested.
			if (url.contains(PARAM_OPEN_WITH_BROWSER)) {
				startView(activity, removeOpenWithBrowser(url));
			} else if (point) {
				WebActivity.openWithUrl(activity, url, title, Boolean.TRUE);
			} else {
				WebActivity.openWithUrl(activity, url, title);
			}
		} else if (SCHEME_INTENT.equals(scheme)) {
			openIntentUrl(activity, url);
		} else {
			startView(activity, url);
		}
	}

	/**
	 * Opens a URL from a content screen whose arguments go along: {@code qrcamera://} starts the QR camera,
	 * {@code framecamera://} opens the frame camera with the screen's arguments; any other URL is opened as by
	 * {@link #handleUrlOpen(Activity, String, String)} under the current title.
	 */
	public static void handleUrlOpen(Activity activity, Bundle args, String url) {
		if (activity == null || url == null || url.length() == 0) {
			return;
		}
		final String scheme = schemeOf(url);
		if (SCHEME_QR_CAMERA.equals(scheme)) {
			openQrCamera(activity);
		} else if (SCHEME_FRAME_CAMERA.equals(scheme)) {
			openFrameCamera(activity, args);
		} else {
			// Activities other than BaseActivity have no title text, so the in-app browser gets
			// null.
			final String title = (activity instanceof BaseActivity) ? ((BaseActivity) activity).getTitleText() : null;
			handleUrlOpen(activity, url, title);
		}
	}

	/**
	 * Removes the {@code open_with_browser=1} query parameter (the in-app browser's mark for "open outside").
	 */
	public static String removeOpenWithBrowser(String url) {
		if (url == null) {
			return null;
		}
		String fragment = "";
		String rest = url;
		final int hash = rest.indexOf('#');
		if (hash >= 0) {
			fragment = rest.substring(hash);
			rest = rest.substring(0, hash);
		}
		final int question = rest.indexOf('?');
		if (question < 0) {
			return url;
		}
		final StringBuilder query = new StringBuilder();
		for (String param : rest.substring(question + 1).split("&")) {
			// Empty parameters (from "?&a" or a trailing "&") are dropped as well. When nothing is
			// left, the '?' goes too.
			if (param.length() == 0 || param.equals(PARAM_OPEN_WITH_BROWSER)) {
				continue;
			}
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(param);
		}
		final String base = rest.substring(0, question);
		return (query.length() > 0 ? base + "?" + query : base) + fragment;
	}

	/**
	 * Percent-encodes (UTF-8) every character of a URL that may not appear in one as it is (spaces, non-ASCII
	 * text ...), leaving its structure (scheme, slashes, query separators, existing escapes) alone.
	 */
	public static String allUrlEncode(String url) {
		if (url == null) {
			return null;
		}
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length(); ) {
			// Works on code points so that a character outside the BMP is encoded from both
			// surrogates as one 4-byte UTF-8 sequence.
			final int cp = url.codePointAt(i);
			final int len = Character.charCount(cp);
			// Only ASCII letters and digits pass, since isLetterOrDigit alone would also accept
			// non-ASCII letters. '%' passes so existing escapes are not encoded twice: "a b%20"
			// becomes "a%20b%20".
			if (cp < 0x80 && (Character.isLetterOrDigit(cp) || URL_SAFE_CHARACTERS.indexOf(cp) >= 0)) {
				sb.append((char) cp);
			} else {
				try {
					// Each UTF-8 byte becomes %XX, e.g. 'é' gives %C3%A9. The b & 0xff turns the
					// signed byte into 0-255 for formatting.
					for (byte b : url.substring(i, i + len).getBytes("UTF-8")) {
						sb.append('%').append(String.format(Locale.US, "%02X", b & 0xff));
					}
				} catch (UnsupportedEncodingException e) {
					sb.append(url, i, i + len);
				}
			}
			i += len;
		}
		return sb.toString();
	}

	/**
	 * Whether the parts of a link (e.g. an applink split into menu_id and key_id) are all present.
	 */
	public static boolean isValidParameter(String[] params) {
		if (params == null || params.length == 0) {
			return false;
		}
		for (String param : params) {
			// Whitespace-only parts count as missing.
			if (param == null || param.trim().length() == 0) {
				return false;
			}
		}
		return true;
	}

	private static String schemeOf(String url) {
		final int colon = url.indexOf(':');
		if (colon <= 0) {
			return "";
		}
		return url.substring(0, colon).toLowerCase(Locale.US);
	}

	/** The app's own link scheme: the package name without dots (and without a "preview" suffix). */
	private static String appLinkScheme(Context context) {
		// Lowercased to match schemeOf, which lowercases the incoming scheme.
		String scheme = context.getPackageName().replace(".", "");
		if (scheme.endsWith("preview")) {
			scheme = scheme.replace("preview", "");
		}
		return scheme.toLowerCase(Locale.US);
	}

	private static void openAppLink(Activity activity, String link) {
		if (activity instanceof BaseActivity) {
			((BaseActivity) activity).ApplinkfromActivity(link, true);
		} else {
			final Intent intent = new Intent(activity, BaseActivity.class);
			intent.putExtra("applink", appLinkScheme(activity) + "://" + link);
			activity.startActivity(intent);
		}
	}

	private static void openQrCamera(Activity activity) {
		final Intent intent = new Intent(activity, QrCodeReadInViewActivity.class);
		activity.startActivityForResult(intent, REQUEST_CODE_QR_CAMERA);
	}

	private static void openFrameCamera(Activity activity, Bundle args) {
		if (!(activity instanceof BaseActivity)) {
			Log.d(TAG, "frame camera needs the main screen");
			return;
		}
		final BaseActivity baseActivity = (BaseActivity) activity;
		final FrameCameraPreviewFragment fragment = new FrameCameraPreviewFragment();
		// The arguments are copied so the fragment does not share the screen's Bundle; null
		// becomes an empty Bundle.
		fragment.setArguments(args != null ? new Bundle(args) : new Bundle());
		baseActivity.setExitOnBack(false);
		baseActivity.setContent(fragment, BaseActivity.DEFAULT_COMPONENTS);
	}

	private static void openPhotoMap(Activity activity) {
		if (activity instanceof BaseActivity) {
			final BaseActivity baseActivity = (BaseActivity) activity;
			final Bundle bundle = new Bundle();
			bundle.putString("photo_map", "PhotoMap");
			final PhotoMapFragment fragment = new PhotoMapFragment();
			fragment.setArguments(bundle);
			baseActivity.setExitOnBack(false);
			baseActivity.setContent(fragment, BaseActivity.DEFAULT_COMPONENTS);
		} else {
			// the main screen opens the photo map when it comes back to the front
			ApplicationStateManager.getInstance(activity.getApplicationContext()).saveIsPhotoMap(true);
		}
	}

	private static void openIntentUrl(Activity activity, String url) {
		final Intent intent;
		try {
			intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
		} catch (URISyntaxException e) {
			Log.d(TAG, "malformed intent url " + url);
			return;
		}
		// The parsed intent is limited to browsable activities, and its explicit component and
		// selector are cleared. An intent: URL can therefore open only activities that accept
		// browsable implicit intents.
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		intent.setSelector(null);
		if (activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
			activity.startActivity(intent);
		} else if (intent.getPackage() != null) {
			startView(activity, "market://details?id=" + intent.getPackage());
		} else {
			// There is neither a handler nor a package to look up in the store, so the caller gets
			// ActivityNotFoundException, as documented on handleUrlOpen.
			throw new ActivityNotFoundException(url);
		}
	}

	private static void startView(Activity activity, String url) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(intent);
	}

	// ------------------------------------------------------------------
	// Text
	// ------------------------------------------------------------------

	/**
	 * Prepares a content HTML page for a WebView loaded with base URL about:blank: protocol-relative
	 * URLs ({@code src="//host/..."}) get an https scheme (they would not resolve against about:blank),
	 * and fixed width/height attributes are dropped from images so that the page's style sheet sizes them.
	 */
	public static String filterInformationHtml(String html) {
		if (html == null) {
			return "";
		}
		String result = html.replaceAll("(?i)(\\s(?:src|href)\\s*=\\s*[\"']?)//", "$1https://");

		final Pattern imgTag = Pattern.compile("(?is)<img\\b[^>]*>");
		final Matcher matcher = imgTag.matcher(result);
		final StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			// Quoted and unquoted width/height values are removed only inside <img> tags; other
			// elements keep their sizes.
			final String tag = matcher.group().replaceAll("(?i)\\s(?:width|height)\\s*=\\s*(?:\"[^\"]*\"|'[^']*'|[^\\s>]+)", "");
			// quoteReplacement is needed because appendReplacement would otherwise read a '$' or
			// '\' in the tag as a group reference.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(tag));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Shortens text to at most maxLength characters, ending it with "…" when it was cut.
	 */
	public static String ellipsize(String text, int maxLength) {
		return ellipsize(text, maxLength, false);
	}

	/**
	 * Shortens text to at most maxLength characters, ending it with "…" when it was cut.
	 *
	 * @param halfWidthAsHalf when true, half-width characters (ASCII, half-width katakana) count as half a
	 *                        character, so that maxLength is a display width in full-width characters
	 */
	public static String ellipsize(String text, int maxLength, boolean halfWidthAsHalf) {
		if (text == null || maxLength <= 0) {
			return text;
		}
		// widths in half-width units
		final int limit = maxLength * 2;
		int total = 0;
		for (int i = 0; i < text.length(); i++) {
			total += charWidth(text.charAt(i), halfWidthAsHalf);
		}
		// Example with halfWidthAsHalf: maxLength 5 gives limit 10, and "abcdefghijk" has width
		// 11, so it is cut.
		if (total <= limit) {
			return text;
		}
		final int room = limit - 2; // the ellipsis takes one full-width character
		int width = 0;
		int end = 0;
		// Continuing the example, room 8 keeps "abcdefgh", and "abcdefgh…" is 10 wide. With
		// halfWidthAsHalf false every char counts 2, so at most maxLength - 1 chars stay before
		// the ellipsis; maxLength 1 yields just "…".
		while (end < text.length()) {
			final int w = charWidth(text.charAt(end), halfWidthAsHalf);
			if (width + w > room) {
				break;
			}
			width += w;
			end++;
		}
		// A cut between the two halves of a surrogate pair would leave a lone high surrogate, so
		// the step back drops the whole character.
		if (end > 0 && Character.isHighSurrogate(text.charAt(end - 1))) {
			end--;
		}
		return text.substring(0, end) + ELLIPSIS;
	}

	private static int charWidth(char c, boolean halfWidthAsHalf) {
		if (!halfWidthAsHalf) {
			return 2;
		}
		final boolean halfWidth = c < 0x80 || (c >= 0xFF61 && c <= 0xFF9F);
		return halfWidth ? 1 : 2;
	}

	/**
	 * Gives a colour an alpha.
	 *
	 * @param color "#RRGGBB" (also "#AARRGGBB", whose alpha is replaced, or "#RGB")
	 * @param alpha opacity from 0 to 1
	 * @return the colour as hexadecimal "AARRGGBB" without "#" (callers parse it with Long.parseLong(.., 16))
	 */
	public static String addAlpha(String color, float alpha) {
		// A null color throws NullPointerException. Lengths other than 3 and 8 are used as they
		// are.
		String hex = color.trim();
		if (hex.startsWith("#")) {
			hex = hex.substring(1);
		}
		if (hex.length() == 3) {
			final StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 3; i++) {
				sb.append(hex.charAt(i)).append(hex.charAt(i));
			}
			hex = sb.toString();
		} else if (hex.length() == 8) {
			// The existing alpha (the first two digits) is dropped and replaced below.
			hex = hex.substring(2);
		}
		// Alpha outside 0-1 is clamped. 0.5 gives round(127.5) = 128, i.e. "80", so "#F0A" with
		// 0.5 becomes "80FF00AA".
		final float clamped = Math.max(0f, Math.min(1f, alpha));
		final int a = Math.round(clamped * 255f);
		return String.format(Locale.US, "%02X", a) + hex.toUpperCase(Locale.US);
	}

	/**
	 * The app's version name, or "" when it cannot be read.
	 */
	public static String getVersionName(Context context) {
		try {
			final String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name != null ? name : "";
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	// ------------------------------------------------------------------
	// Dates
	// ------------------------------------------------------------------

	/**
	 * Whether a time (ms) lies within the given number of days before now; times still to come count as within.
	 * Items without a date never do.
	 */
	public static boolean isTimeInDays(long time, int days) {
		if (isNoDate(time)) {
			return false;
		}
		// Future times give a negative difference and so count as within; with days 0, only future
		// times do. DAY_MILLIS is a long, so the product does not overflow int.
		return System.currentTimeMillis() - time < days * DAY_MILLIS;
	}

	/**
	 * Whether a stored date stands for "no date": feeds store 0 for an unreadable date and Long.MAX_VALUE for an
	 * unreadable schedule date.
	 */
	public static boolean isNoDate(long time) {
		return time <= 0 || time == Long.MAX_VALUE;
	}

	/**
	 * The current time with every field finer than calendarField cleared, e.g. Calendar.DATE gives today at
	 * 00:00:00.000, Calendar.SECOND the current second, Calendar.MILLISECOND the exact time.
	 */
	public static Calendar getCurrentCurendar(int calendarField) {
		final Calendar cal = Calendar.getInstance();
		// Each case clears its field's finer fields and falls through to the next; HOUR and
		// HOUR_OF_DAY both keep the hour. MILLISECOND or any other field hits default and returns
		// the current time unchanged.
		switch (calendarField) {
			case Calendar.YEAR:
				cal.set(Calendar.MONTH, Calendar.JANUARY);
				// fall through
			case Calendar.MONTH:
				cal.set(Calendar.DAY_OF_MONTH, 1);
				// fall through
			case Calendar.DATE:
				cal.set(Calendar.HOUR_OF_DAY, 0);
				// fall through
			case Calendar.HOUR:
			case Calendar.HOUR_OF_DAY:
				cal.set(Calendar.MINUTE, 0);
				// fall through
			case Calendar.MINUTE:
				cal.set(Calendar.SECOND, 0);
				// fall through
			case Calendar.SECOND:
				cal.set(Calendar.MILLISECOND, 0);
				break;
			default:
				break;
		}
		return cal;
	}

	/**
	 * Formats a check-in period bound (Unix time in milliseconds) for the check-in API as "yyyy/MM/dd HH:mm:ss".
	 *
	 * @return the formatted date, or null for null
	 */
	public static String dateTimeFromString(Long value) {
		if (value == null) {
			return null;
		}
		// A new SimpleDateFormat is made per call since the class is not thread-safe. It formats
		// in the device's default time zone.
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date(value));
	}

	// ------------------------------------------------------------------
	// Bitmaps and display
	// ------------------------------------------------------------------

	/**
	 * Size of the activity's display in pixels.
	 */
	public static Point getDisplaySize(Activity activity) {
		final Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}

	/**
	 * Scales a bitmap to the given height, keeping its aspect ratio.
	 */
	public static Bitmap getResizedBitmap(Bitmap bitmap, int newHeight) {
		if (bitmap == null || newHeight <= 0 || bitmap.getHeight() <= 0 || bitmap.getHeight() == newHeight) {
			return bitmap;
		}
		// Float arithmetic avoids integer truncation, and Math.max keeps the width at least 1 for
		// very tall images, as createScaledBitmap rejects 0. Example: 300x600 scaled to height 200
		// gives width 100.
		final int newWidth = Math.max(1, Math.round((float) bitmap.getWidth() * newHeight / bitmap.getHeight()));
		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}

	/**
	 * Scales a bitmap to the display's width, keeping its aspect ratio.
	 */
	public static Bitmap resizeBitmapToDisplaySize(Context context, Bitmap bitmap) {
		if (bitmap == null || bitmap.getWidth() <= 0) {
			return bitmap;
		}
		final int displayWidth = context.getResources().getDisplayMetrics().widthPixels;
		// Bitmaps narrower than the display are scaled up as well.
		if (displayWidth <= 0 || bitmap.getWidth() == displayWidth) {
			return bitmap;
		}
		final int newHeight = Math.max(1, Math.round((float) bitmap.getHeight() * displayWidth / bitmap.getWidth()));
		return Bitmap.createScaledBitmap(bitmap, displayWidth, newHeight, true);
	}

	/**
	 * Decodes image data no wider than the display (subsampling large images while decoding).
	 *
	 * @return the bitmap, or null when the data is not an image
	 */
	public static Bitmap resizeBitmapToFitScreen(Context context, byte[] data) {
		if (data == null || data.length == 0) {
			return null;
		}
		final int displayWidth = context.getResources().getDisplayMetrics().widthPixels;

		final BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// Only the size is read here. For data that is not an image, outWidth stays non-positive
		// and no subsampling is tried.
		BitmapFactory.decodeByteArray(data, 0, data.length, bounds);

		final BitmapFactory.Options options = new BitmapFactory.Options();
		int sample = 1;
		if (displayWidth > 0 && bounds.outWidth > 0) {
			// Powers of two, doubled while the halved width still reaches the display. 4000 px on
			// a 1080 px display gives sample 2 (2000 px), and the scaling below brings it to 1080.
			while (bounds.outWidth / (sample * 2) >= displayWidth) {
				sample *= 2;
			}
		}
		options.inSampleSize = sample;
		final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (bitmap == null) {
			return null;
		}
		if (displayWidth > 0 && bitmap.getWidth() > displayWidth) {
			return resizeBitmapToDisplaySize(context, bitmap);
		}
		return bitmap;
	}
}
