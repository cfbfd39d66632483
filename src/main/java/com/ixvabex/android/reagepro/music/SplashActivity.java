/*
 * Runs the launch screen: on a first launch it may show a terms dialog read from a raw resource
 * and requires network access before continuing. A loader then downloads a file list and every
 * file it names into app storage, and a progress bar follows the count of finished files. When
 * loading ends, the configuration decides whether to send the user to the store listing for a
 * newer build, apply news and frame-camera settings, or show an error. Otherwise BaseActivity is
 * opened with forwarded notification or applink extras, data is cleared after a language change,
 * and a background task registers or checks the point user.
 */
package com.ixvabex.android.reagepro.music;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.lib.utils.DatabaseCleaner;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.contents.event.SightseeingDao;
import com.ixvabex.android.reagepro.music.contents.framecamera.FrameCameraUtil;
import com.ixvabex.android.reagepro.music.contents.point.PointAPIClient;
import com.ixvabex.android.reagepro.music.contents.point.PointJsonBean;
import com.ixvabex.android.reagepro.music.contents.point.PointManager;
import com.ixvabex.android.reagepro.music.setting.CheckinService;
import com.ixvabex.android.reagepro.music.setting.ServiceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.mk_group.mkportal.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Integer> {
	
	private static final String TAG = "SplashActivity";
	private static final boolean LOGD = false;
	
	/**
	 * Set in _startLoader before initLoader, so onCreateLoader can read it; FileDownloader also
	 * strips it as a prefix from each file URL to build the local path.
	 */
	private String _downloadRoot;
	private ApplicationStateManager _applicationStateManager;
	private ProgressBar _viewProgress;
	/**
	 * At most one of these three intents is set in onCreate, and startBaseActivity checks them in
	 * the same order.
	 */
	private Intent mLocationNotificationIntent;
	private Intent mServiceIntent;
	private Intent mElseIntent;
	private MultipleLanguagesManager _multipleLanguagesManager;
	/**
	 * Stays false until a load finishes without a forced update; it is then passed to
	 * onPauseActivity, so the pause caused by handing off to BaseActivity is reported with true.
	 */
	private boolean _keepForeground = false;
	private ConfigurationManager _configurationManager;
	/**
	 * Decided in startBaseActivity and read later in the point task's onPostExecute to allow or
	 * suppress the point toast.
	 */
	private boolean isToast;
	private String _languagesSuffix = null;

	/**
	 * Marks an unknown version: nothing has been saved yet, or the package info lookup failed.
	 */
	private final int VERSION_UNSET = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The service-notification flag wins over the location flag, so an intent that carries
		// both is kept only as mServiceIntent.
		boolean isServiceNotification = getIntent().getBooleanExtra("key_is_tap_service_notification", false);
		if (isServiceNotification) {
			mServiceIntent = getIntent();
		} else if (getIntent().getBooleanExtra("key_is_tap_location_notification", false)) {
			mLocationNotificationIntent = getIntent();
		} else {
			mElseIntent = getIntent();
		}

		_multipleLanguagesManager = MultipleLanguagesManager.getInstance(this);
		_applicationStateManager = ApplicationStateManager.getInstance(this);
		_configurationManager = ConfigurationManager.getInstance(this);

		_languagesSuffix = _multipleLanguagesManager.getLanguagesSuffix();

		setContentView(R.layout.splash_activity);
		_viewProgress = (ProgressBar) findViewById(R.id.progress);
		ImageView imageSplash = (ImageView) findViewById(R.id.image);
		imageSplash.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("splash"));
		TextView textDLtext = (TextView) findViewById(R.id.DLtext);
		textDLtext.setText(_multipleLanguagesManager.getMessageResource("splash_progress_message"));

		// Until the launched flag is saved, a terms dialog is shown if the terms text exists; the
		// loader starts only on accept, while decline or cancel (the dialog is cancelable)
		// finishes the activity. With no terms text, launch goes on as usual.
		if (!ApplicationStateManager.getInstance(getApplicationContext()).isLaunched()) {
			String terms = _readTermsText();
			if (terms != null) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				final View messageView = getLayoutInflater().inflate(R.layout.text_dialog, null, false);
				final TextView messageText = (TextView) messageView.findViewById(R.id.text);
				messageText.setText(terms);
				builder.setTitle(_multipleLanguagesManager.getMessageResource("terms_diaog_title"));
				builder.setCancelable(true);
				builder.setView(messageView);
				builder.setPositiveButton(_multipleLanguagesManager.getMessageResource("terms_diaog_yes"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						_startLoader();
					}
				});
				builder.setNegativeButton(_multipleLanguagesManager.getMessageResource("terms_diaog_no"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						finish();
					}
				});
				final AlertDialog alert = builder.create();
				alert.show();
				// Returning here also skips the version-change bookkeeping below for this launch.
				return;
			}
		}

		// Must run before _startLoader, because getVersionString (reached through onCreateLoader)
		// overwrites the stored version with the installed one. For example, stored 12 and
		// installed 13 saves the update flag, plus the service-restart flag only if the check-in
		// service had been started.
		if (_applicationStateManager.getPreviousActivationVersion() != getApplicationVersion()) {
			_applicationStateManager.saveUpdate(true);
			if (_applicationStateManager.isStartService()) {
				_applicationStateManager.saveUpdateStartService(true);
			}
		}

		_startLoader();
	}

	private String _readTermsText() {
		// A value of 0 means no terms resource exists for the current language; the method then
		// returns null and onCreate shows no dialog.
		int kTermsTextResourceID = _multipleLanguagesManager.getResourceIdentifier("terms", "raw");
		if (kTermsTextResourceID > 0) {
			final InputStream stream = getResources().openRawResource(kTermsTextResourceID);
			try {
				final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
				final StringBuffer buffer = new StringBuffer();
				String line;
				// readLine drops line endings, so each line gets "\n" back and the text always
				// ends with a newline; an empty resource gives "" rather than null, so an empty
				// dialog is still shown.
				while ((line = reader.readLine()) != null) {
					buffer.append(line);
					buffer.append("\n");
				}
				return buffer.toString();
			} catch (IOException e) {
				// A read error is treated like a missing resource, so the launch continues without
				// the terms dialog.
				return null;
			} finally {
				try {
					stream.close();
				} catch (IOException e) {
					;
				}
			}
		}
		return null;
	}

	private void _startLoader() {
		boolean isInitialized = ApplicationStateManager.getInstance(getApplicationContext()).isLaunched();
		// Network is required only before the first completed load; later launches proceed
		// offline, and the loader swallows its own network failures.
		if (!isInitialized && !Util.isNetworkConnected(getApplicationContext())) {
			showNetworkAlert();
			return;
		}
		_downloadRoot = Util.getDownloadRootUrl(SplashActivity.this);

		// Loader id 0 is fixed, so initLoader reuses a running loader after a configuration change
		// instead of creating a second one.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((CustomApplication)getApplication()).onDestroyActivity(this);
		// Releases the drawables of the whole view tree below the root.
		cleanupView(findViewById(R.id.root));
	}

	@Override
	protected void onResume() {
		super.onResume();
		((CustomApplication)getApplication()).onResumeActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		((CustomApplication)getApplication()).onPauseActivity(this, _keepForeground);
	}

	@Override
	public Loader<Integer> onCreateLoader(int id, Bundle args) {
		ProgresListner listener = new ProgresListner() {
			@Override
			public void onProgressUpdate(final int filesCount, final int downloadedCount) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Integer percentage, e.g. 3 of 8 files gives 300 / 8 = 37. The listener
						// is called from the loader's background thread, which is why the update
						// is posted to the UI thread.
						_viewProgress.setProgress(downloadedCount * 100 / filesCount);
					}
				});
			}
		};
		// The file list path depends on getVersionString: null after a first activation or a
		// version change, otherwise the signature saved from the previous list.
		return new FileDownloader(this, _downloadRoot, Util.getFilelistPathForVersion(getVersionString(), _languagesSuffix), listener, _languagesSuffix);
	}

	/**
	 * Returns the saved signature only when the stored activation version equals the installed
	 * one; otherwise it stores the installed version (unless unknown) and returns null. For
	 * example, stored -1 and installed 13 saves 13 and returns null, and the next launch, with 13
	 * stored, gets the signature.
	 */
	private String getVersionString() {
		ApplicationStateManager applicationStateManager = ApplicationStateManager.getInstance(getApplicationContext());
		
		int previousActivationVersion = applicationStateManager.getPreviousActivationVersion();
		int currentVersion = getApplicationVersion();
		if (previousActivationVersion == VERSION_UNSET) {
			if (currentVersion != VERSION_UNSET) {
				applicationStateManager.savePreviousActivationVersion(currentVersion);
			}
			return null;
		}
		if (previousActivationVersion == currentVersion) {
			return applicationStateManager.getVersionSignature();
		}
		if (currentVersion != VERSION_UNSET) {
			applicationStateManager.savePreviousActivationVersion(currentVersion);
		}
		return null;
	}

	/**
	 * Yields VERSION_UNSET when the package info cannot be read.
	 */
	private int getApplicationVersion() {
		int applicationVersion = VERSION_UNSET;
		try {
			applicationVersion = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionCode;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		return applicationVersion;
	}
	

	@Override
	public void onLoadFinished(Loader<Integer> loader, Integer code) {
		ConfigurationManager.refresh();
		ConfigurationManager configurationManager = ConfigurationManager.getInstance(getApplicationContext());

		if (needUpdate(configurationManager)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
			builder.setMessage(_multipleLanguagesManager.getMessageResource("need_update"))
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://details?id=" + getPackageName()));
							startActivity(intent);
							finish();
						}
					});
			builder.show();
		} else if (configurationManager != null) {
			final JSONObject news = configurationManager.getJSONObject("newsboard");
			if (null != news) {
				try {
					// getString throws when the key is absent, and the catch below then leaves the
					// data source untouched.
					String dataSource = news.getString("data_source");
					if (dataSource != null) {
						DataSourceManager.getInstance(getApplicationContext()).updateSafely(getApplicationContext(), dataSource);
					}
				} catch (JSONException e) {
					// a malformed newsboard entry is skipped
				}
			}

			final JSONArray actions = configurationManager.getJSONArray("action");
			if (null != actions) {
				// Each entry is handled on its own, so a malformed entry is logged and skipped;
				// every action type beginning with "framecamera" triggers setFrameListInfo, once
				// per match.
				for (int i = 0; i < actions.length(); i++) {
					try {
						JSONObject action = actions.getJSONObject(i);
						if (action.getString("action_type").startsWith("framecamera")) {
							FrameCameraUtil.setFrameListInfo(getApplicationContext(), false);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			// Set before BaseActivity is started so the following onPause keeps the application in
			// the foreground state.
			_keepForeground = true;

			//初回か否か
			if (!ApplicationStateManager.getInstance(getApplicationContext()).isLaunched()) {
				ApplicationStateManager.getInstance(getApplicationContext()).saveLaunched(true);
				Tracker.getSession().trackAppInstalledEvent();
			}

			// error check
			if (ApplicationStateManager.getInstance(getApplicationContext()).findMissingFiles().length > 0) {
				showMissingFileAlert();
			} else {
				// The loader returns LANGUAGE_NOT_FOUND when the unversioned list for the selected
				// language could not be fetched, even if a fallback language later succeeded.
				if (code.equals(FileDownloader.LANGUAGE_NOT_FOUND)) {
					Toast.makeText(this, this.getResources().getString(R.string.langage_not_found), Toast.LENGTH_LONG).show();
				}
				startBaseActivity();
			}
		} else {
			Toast.makeText(SplashActivity.this, "Error", Toast.LENGTH_SHORT).show();
			this.finish();
		}
	}

	private void startBaseActivity() {
		Intent intent = new Intent(getApplicationContext(), BaseActivity.class);
		// Forwards only the service flag, all extras of a location tap, or the applink string
		// parsed as a Uri and turned back into a string.
		if (null != mServiceIntent) {
			intent.putExtra("key_is_tap_service_notification", mServiceIntent.getBooleanExtra("key_is_tap_service_notification", false));
		} else if (null != mLocationNotificationIntent) {
			intent.putExtras(mLocationNotificationIntent.getExtras());
		} else if (null != mElseIntent && null != mElseIntent.getStringExtra("applink")) {
			intent.putExtra("applink", Uri.parse(mElseIntent.getStringExtra("applink")).toString());
		}
		startActivity(intent);

		// データクリア処理
		ApplicationStateManager applicationStateManager = ApplicationStateManager.getInstance(this);
		boolean isLanguageChange = applicationStateManager.isLanguageChange();
		// The language-change flag is cleared first, then the database, saved frame id and build
		// date, and not-checked-in sightseeing rows are wiped, and a running check-in service is
		// stopped with its start flag cleared.
		if (isLanguageChange) {
			applicationStateManager.saveIsLanguageChange(false);
			// DB＆データクリア
			DatabaseCleaner.cleanup(this);
			// フィールドクリア
			applicationStateManager.saveLastFrameID("");
			applicationStateManager.saveFrameListLastBuildDate("");
			SightseeingDao sight = SightseeingDao.getInstance(getApplicationContext());
			sight.notCheckinAllDelete();
			// CHECKINサービスOFFにする
			if (ServiceUtil.isServiceWorking(getApplicationContext())) {
				stopService(new Intent(getApplicationContext(), CheckinService.class));
				ApplicationStateManager.getInstance(getApplicationContext()).saveStartService(false);
			}
		}

		Tracker.getSession().trackAppLaunchedEvent();

		_configurationManager = ConfigurationManager.getInstance(getApplicationContext());
		// The point toast is suppressed when the configuration has a manual and the how-to-use
		// screen is still unread.
		if (_configurationManager.hasManual() && _applicationStateManager.isHowToUseUnread()) {
			isToast = false;
		} else {
			isToast = true;
		}
		// Starts the point task before finish(); its onPostExecute still uses this activity as the
		// toast context.
		userInformationChecked(PointManager.getInstance(this).isPointUser());

		finish();
	}

	private void showNetworkAlert() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(_multipleLanguagesManager.getMessageResource("alert_message_network"));
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	private void showMissingFileAlert() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.alert_message_content_missing);
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startBaseActivity();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				startBaseActivity();
			}
		});

		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Compares the installed versionCode with the configured target, e.g. installed 12 and "13"
	 * gives true. A missing or non-numeric value makes parseInt throw, which the general catch
	 * turns into false.
	 */
	private boolean needUpdate(ConfigurationManager configManager) {
		String targetVersion = configManager.getString("default_android_target_version", null);

		int currentVersion;
		try {
			currentVersion = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionCode;
			return (currentVersion < Integer.parseInt(targetVersion));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public void onLoaderReset(Loader<Integer> arg0) {
	}

	/**
	 * Recursively clears the image drawable of image views, clears the background of every view,
	 * and descends depth-first into each ViewGroup's children; ImageButton is an ImageView, so
	 * both branches clear the same drawable.
	 */
	public static final void cleanupView(View view) {
		if (view instanceof ImageButton) {
			ImageButton iv = (ImageButton) view;
			iv.setImageDrawable(null);
		} else if (view instanceof ImageView) {
			ImageView iv = (ImageView) view;
			iv.setImageDrawable(null);
		}
		
		view.setBackgroundDrawable(null);

		if (!(view instanceof ViewGroup)) return;
		
		ViewGroup viewGroup = (ViewGroup) view;
		int len = viewGroup.getChildCount();
		for (int i = 0; i < len; i++) {
			cleanupView(viewGroup.getChildAt(i));
		}
	}
	
	/**
	 * UUIDの存在を確認する。
	 */
	private void userInformationChecked(boolean isPointUser) {
		final PointAPIClient pointAPIClient = new PointAPIClient(this);
		final PointManager pointManager = PointManager.getInstance(this);

		// Existing point users are looked up by stored UUID; a response code ending in "500" makes
		// it re-register and clear content before awarding, and a null response skips awarding.
		// Non-users are registered. The launch award needs nonzero configured points, point-user
		// status after registration, and default_use_point set to true. A second GET to urls[0] is
		// returned but not used by onPostExecute.
		AsyncTask<String, Void, PointJsonBean> asyncTask = new AsyncTask<String, Void, PointJsonBean>() {
			@Override
			protected PointJsonBean doInBackground(String... urls) {

				String url;
				HashMap<String, String> headerMap = new HashMap<String, String>();
				PointJsonBean pointJsonBean = new PointJsonBean();
				int point = _configurationManager.getInt("default_launch_points", 0);
				Log.e("launchPoint", String.valueOf(point));
				if (pointManager.isPointUser()) {
					url = pointAPIClient.getPointInformationReferenceURL(_applicationStateManager.getPointUuid());
					pointJsonBean = pointAPIClient.methodGet(url, headerMap);
					if (pointJsonBean != null) {
						if (pointJsonBean.getCode().endsWith("500")) {
							pointManager.userInformationRegistration();
							pointManager.getContentClear();
							if (point != 0) {
								if (pointManager.isPointUser() && _configurationManager.getBoolean("default_use_point", false)) {
									pointManager.getPoint("launchPoint");
								}
							}
						} else {
							if (point != 0) {
								if (pointManager.isPointUser() && _configurationManager.getBoolean("default_use_point", false)) {
									pointManager.getPoint("launchPoint");
								}
							}
						}
					}
				} else {
					pointManager.userInformationRegistration();
					if (point != 0) {
						if (pointManager.isPointUser() && _configurationManager.getBoolean("default_use_point", false)) {
							pointManager.getPoint("launchPoint");
						}
					}
				}

				pointJsonBean = pointAPIClient.methodGet(urls[0], headerMap);
				return pointJsonBean;
			}
			
			@Override
			protected void onPostExecute(PointJsonBean result) {
				// Shown only when startBaseActivity allowed it and the point manager reports a
				// point-award toast.
				if (isToast && pointManager.isPointGetToast()) {
					Toast.makeText(SplashActivity.this, _multipleLanguagesManager.getMessageResource("point_get_point"), Toast.LENGTH_SHORT).show();
					isToast = true;
				}
			}
		};
		
		// The URL is built on the UI thread from the UUID stored at this moment, before any
		// registration the background step may perform.
		String url = pointAPIClient.getPointInformationReferenceURL(_applicationStateManager.getPointUuid());
		String[] tmp = {url};
		asyncTask.execute(tmp);
	}
	
	/**
	 * Static nested loader, so it keeps no hidden reference to the activity; it returns 0, or
	 * LANGUAGE_NOT_FOUND after a language fallback.
	 */
	private static class FileDownloader extends AsyncTaskLoader<Integer> {

		public final static int LANGUAGE_NOT_FOUND = 1;

		private final String _urlDownloadRoot;
		private final String _pathFileList;
		private final ProgresListner _progresListner;
		private final String _languagesSuffix;
		private Context _context;

		public FileDownloader(Context context, String urlDownloadRoot, String pathFileList, ProgresListner listner, String languagesSuffix) {
			super(context);
			_context = context;
			_urlDownloadRoot = urlDownloadRoot;
			_pathFileList = pathFileList;
			_progresListner = listner;
			_languagesSuffix = languagesSuffix;
		}

		@Override
		protected void onStartLoading() {
			// No result is cached; every start of the loader runs the whole download again.
			forceLoad();
		}

		@Override
		public Integer loadInBackground() {
			int code = 0;
			HttpClient client = new HttpClient(ApplicationStateManager.getInstance(getContext()).getDefaultHttpHeaders());
			String filelist = null;
			MultipleLanguagesManager multipleLanguagesManager = MultipleLanguagesManager.getInstance(_context);

			try {
				try {
					// Fallback order: versioned list for the selected language, the unversioned
					// list for it, the default language's list, then "ja", which is also saved as
					// the default language; a failure of all four leaves filelist null.
					filelist = client.get(_urlDownloadRoot + _pathFileList, null);
				} catch (HttpNetworkException e) {
					try {
						filelist = client.get(_urlDownloadRoot + Util.getFilelistPathForVersion(null, _languagesSuffix), null);
					} catch (HttpNetworkException e1) {
						// the selected language is unavailable: fall back to the default language, then to Japanese
						try {
							filelist = client.get(_urlDownloadRoot + Util.getFilelistPathForVersion(null, multipleLanguagesManager.getDefaultLanguagesSuffix()), null);
						} catch (HttpNetworkException e2) {
							try {
								filelist = client.get(_urlDownloadRoot + Util.getFilelistPathForVersion(null, "ja"), null);
								multipleLanguagesManager.setDefaultLanguageInfo("ja");
							} catch (HttpNetworkException e3) {
							} catch (JSONException e3) {
								e3.printStackTrace();
							}
						}
						code = LANGUAGE_NOT_FOUND;
					}
				}

				// A null or empty list is retried once with the selected language's unversioned
				// list; a network failure here ends the load through the outer catch with the
				// current code.
				if (null == filelist || 0 == filelist.length())
				{
					filelist = client.get(_urlDownloadRoot + Util.getFilelistPathForVersion(null, _languagesSuffix), null);
				}

				//種別毎のファイルリストの新規分+中断作業中のファイル一覧を作成する。
				int lineNo = 0;
				String line = null;
				final List<String> filelistLines = new ArrayList<String>();
				final BufferedReader reader = new BufferedReader(new StringReader(filelist));
				// The first line is the version signature, saved for getVersionString on later
				// launches; blank lines are skipped and each remaining line is a full file URL.
				while ((line = reader.readLine()) != null) {
					// siganature
					if (++lineNo == 1) {
						ApplicationStateManager.getInstance(getContext()).saveVersionSignature(line);
						continue;
					}
					if (line.equals("")) continue;
					filelistLines.add(line);
				}
				final List<String> targets = new ArrayList<String>();
				targets.addAll(filelistLines);
				// Files recorded as missing are appended so interrupted downloads are retried; a
				// URL in both lists is fetched twice.
				for (String unfinished : ApplicationStateManager.getInstance(getContext()).findMissingFiles()) {
					targets.add(unfinished);
				}
				int count = 0;
				for (final String target : targets) {
					try {
						final byte[] content = client.getBinary(target, null);
						// The local name is the URL minus the download root, e.g. root R and
						// target R + "img/a.png" becomes img/a.png under filesDir; music.json is
						// fetched and counted but not written.
						String name = target.substring(_urlDownloadRoot.length());
						if(!name.equals("music.json")){
							final File baseDir = getContext().getFilesDir();
							final File file = new File(String.format("%s/%s", baseDir, name));
							// Canonical paths resolve ".." segments, so an entry that escapes
							// filesDir throws, and the catch below skips that file.
							if (!isInsideDirectory(baseDir, file)) {
								throw new IOException(String.format("download path outside files directory %s", target));
							}
							file.getParentFile().mkdirs();
							final FileOutputStream output = new FileOutputStream(file);
							output.write(content);
							output.close();
							Log.d(TAG, String.format("download to %s", file.toString()));
						}
						// Only successful files are counted, so progress can stop short of 100
						// when some downloads fail.
						++count;
						if (_progresListner != null) {
							_progresListner.onProgressUpdate(targets.size(), count);
						}
					} catch (HttpNetworkException e) {
						// files that fail to download are skipped
					} catch (IOException e) {
						// files that fail to download are skipped
					}catch(IllegalArgumentException e){
						Log.d(TAG, String.format("download error %s", target));
					}
				}

				// The full file list is saved only when none is stored yet, so the first list kept
				// is not replaced by later ones.
				if (ApplicationStateManager.getInstance(getContext()).getFullFileList().length == 0) {
					ApplicationStateManager.getInstance(getContext()).saveFullFileList(filelistLines.toArray(new String[0]));
				}
			} catch (HttpNetworkException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return code;
		}

		/**
		 * The separator is appended so a sibling such as "files2" does not pass as inside "files";
		 * the directory itself is not counted as inside.
		 */
		private static boolean isInsideDirectory(File dir, File file) throws IOException {
			final String basePath = dir.getCanonicalPath();
			final String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		}
	}

	/**
	 * Implemented in onCreateLoader and called from the loader's background thread with the total
	 * target count and the number finished so far.
	 */
	interface ProgresListner {
		public void onProgressUpdate(int total, int loaded);
	}

}
