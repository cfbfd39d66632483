/*
 * Shows a web page inside the app and connects that page to native features. openWithUrl starts
 * the activity with URL, title and optional point extras. onCreate sets up cookies and views, then
 * initView configures the WebView, its clients and the toolbar buttons before showUrl loads the
 * first URL. The WebViewClient keeps http(s) pages in the view and sends other schemes to other
 * apps or local actions. The chrome clients handle fullscreen video and hold file-chooser
 * callbacks until onActivityResult answers them. A URL with sleepLock=1 switches onResume to a
 * fullscreen mode with a swipe-revealed close bar, and a running CheckinService is bound and later
 * unbound.
 */
package com.ixvabex.android.reagepro.music;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.contents.photomap.PhotoMapFragment;
import com.ixvabex.android.reagepro.music.header.WebHeaderFragment;
import com.ixvabex.android.reagepro.music.setting.CheckinService;
import com.ixvabex.android.reagepro.music.setting.CheckinServiceResponseHandler;
import com.ixvabex.android.reagepro.music.setting.ServiceUtil;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URISyntaxException;

import jp.co.mk_group.mkportal.R;

import org.json.JSONObject;

/**
 * All state lives in fields shared between lifecycle methods and the anonymous clients and
 * listeners. Those callbacks run on the UI thread, except DownloadSAFFile.doInBackground.
 */
public class WebActivity extends FragmentActivity {

    /**
     * These hold the most recent slide animations built by setViewVisible and setViewGone, and are
     * replaced on every call.
     */
    private TranslateAnimation GoneAnimation = null;
    private TranslateAnimation VisibleAnimation = null;
    /**
     * The extras keys are shared by openWithUrl, which writes them, and onCreate and showUrl,
     * which read them.
     */
    private static final String EXTRA_KEY_URL = "url";
    private static final String EXTRA_KEY_TITLE = "title";
    private static final String EXTRA_KEY_POINT = "newsPoint";
    private WebHeaderFragment mHeaderFragment;
    private FrameLayout customViewContainer;
    private PhotoMapFragment fragment;

    private WebView mWebView;
    private View mWebActivityView;
    private String mTitle;
    /**
     * This is the last URL that failed to load, kept so retry() can load it again. Nothing clears
     * it after a later successful load.
     */
    private String mFailingUrl;
    private ViewGroup mNavigation;
    private AlertDialog.Builder mHttpAuthDialog = null;
    /**
     * Once set by onReceivedError this is never reset. It blocks the sleepLock setup in onResume
     * and the older-API system UI hiding in statusBarOff.
     */
    private boolean isPageLoadingError = false;
    /**
     * This counter picks the cache file name image<num>.jpg for DownloadSAFFile and only grows.
     */
    private int num = 0;
    /**
     * This holds the Y position of the last ACTION_DOWN, against which the sleepLock swipe is
     * measured.
     */
    private float y = 0;
    private ImageButton mBtnClose;
    private LinearLayout mLayoutClose;
    private Handler _handler = new Handler();
    /**
     * isClose tracks whether the close bar was opened by a gesture and is waiting for its timed
     * hide. isCloseVisble is the guard used inside the slide animations themselves.
     */
    private boolean isClose;
    private boolean isCloseVisble = false;
    /**
     * This request code is shared by every file-chooser path and is matched in onActivityResult.
     */
    public static final int INPUT_FILE_REQUEST_CODE = 1;
    private static final int FILECHOOSER_RESULTCODE = 2;

    private ImageButton mBtnPrev;
    private ImageButton mBtnNext;
    private ImageButton mBtnReload;

    /**
     * Only one of these callbacks is used, depending on API level: the single Uri one before 21
     * and the array one from 21. Each is answered once and then set to null.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * This stays null until the first onPageFinished. Until then, onBackPressed simply finishes.
     */
    private CustomWebChromeClient mWebChromeClient;
    private boolean isFullScreen;
    private View videoCustomView;
    private Activity webactivity;
    private boolean mServiceconected = false;
    /**
     * The handler receives replies from CheckinService. Its activity field is set while connected
     * and cleared on disconnect.
     */
    private CheckinServiceResponseHandler mCheckinServiceResponseHandler = new CheckinServiceResponseHandler();
    private Messenger mResponseMsg;
    private Messenger mServiceMsg;

    /**
     * This is the request code for the QR scanner activity. onActivityResult checks it first,
     * before the file-chooser code.
     */
    private int RC_BARCODE_CAPTURE = 9001;

    /**
     * This is the URL actually loaded, including any appended point parameters. onResume, onPause
     * and onReceivedError read the sleepLock query parameter from it.
     */
    private String load_url;

    /**
     * This overload sets no point extra, so showUrl reads false and loads the URL unchanged.
     */
    public static void openWithUrl(Activity activity, String url, String title) {
        Intent web_intent = new Intent(activity, WebActivity.class);
        web_intent.putExtra(EXTRA_KEY_URL, url);
        web_intent.putExtra(EXTRA_KEY_TITLE, title);
        activity.startActivity(web_intent);
    }

    /**
     * The point flag is stored under EXTRA_KEY_POINT. When it is true, showUrl appends the point
     * account parameters to the URL.
     */
    public static void openWithUrl(Activity activity, String url, String title, Boolean point) {
        Intent web_intent = new Intent(activity, WebActivity.class);
        web_intent.putExtra(EXTRA_KEY_URL, url);
        web_intent.putExtra(EXTRA_KEY_TITLE, title);
        web_intent.putExtra(EXTRA_KEY_POINT, point);
        activity.startActivity(web_intent);
    }

    /**
     * Copies the content behind a picked Uri into a JPEG file in the external cache directory off
     * the UI thread. It then hands the file Uri to the pre-Lollipop upload callback.
     */
    public class DownloadSAFFile extends AsyncTask<Void, Void, File> {

        private Context context;
        private Uri uri;
        public DownloadSAFFile(Context context, Uri uri) {
            this.context = context;
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected File doInBackground(Void... params) {
            File exported;
            // If image<num>.jpg already exists it is deleted and num is incremented, so the copy
            // lands in the next name. For example, with num 0 and image0.jpg present, image0.jpg
            // is removed and image1.jpg is written. The new name itself is not checked for
            // existence.
            String path = context.getExternalCacheDir().getAbsolutePath() + "/image" + num + ".jpg";
            File filed = new File(path);
            if (filed.exists()) {
                filed.delete();
                num++;
                exported = new File(context.getExternalCacheDir(), "image" + num + ".jpg");
            } else {
                exported = new File(context.getExternalCacheDir(), "image" + num + ".jpg");
            }

            try {
                // Any failure to open or copy returns null, which onPostExecute turns into an
                // "error" toast. The upload callback is not answered in that case.
                InputStream inputStream = context.getContentResolver().openInputStream(uri);
                FileOutputStream outputStream = new FileOutputStream(exported);
                CopyStream(inputStream, outputStream);

                return exported;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(File file) {
            if (file != null) {
                // This runs on the UI thread. Clearing mUploadMessage after answering lets the
                // next chooser request start without cancelling a stale callback.
                uri = Uri.fromFile(file);
                mUploadMessage.onReceiveValue(uri);
                mUploadMessage = null;
            } else {
                Toast.makeText(context, "error", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. An exception is logged and swallowed, so
     * doInBackground still returns the file. Neither stream is closed here.
     */
    private void CopyStream(InputStream is, OutputStream os)
    {
        final int buffer_size = 1024;
        try
        {
            byte[] bytes = new byte[buffer_size];
            int count = 0 ;
            for (;;)
            {
                count = is.read(bytes, 0, buffer_size);
                if (count == -1)
                {
                    Log.e("count", "-1");
                    break;
                }
                os.write(bytes, 0, count);
            }
        }
        catch (Exception ex)
        {
            Log.e("CopyStream", "exception");
        }
    }

    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity reference is kept so anonymous clients can build intents that target this
        // activity.
        webactivity = this;

        //attach cookie
        CookieSyncManager.createInstance(this);
        // Cookies are synced and accepted before any page loads, so session cookies persist across
        // pages.
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().acceptCookie();

        setContentView(R.layout.web_activity);
        FragmentManager fm = getSupportFragmentManager();
        mWebActivityView = (RelativeLayout) findViewById(R.id.webactivity);
        mHeaderFragment = (WebHeaderFragment) fm.findFragmentById(R.id.header);
        mWebView = (WebView) findViewById(R.id.webview);
        customViewContainer = (FrameLayout) findViewById(R.id.customView_frame);
        mBtnPrev = (ImageButton) findViewById(R.id.btn_prev);
        mBtnNext = (ImageButton) findViewById(R.id.btn_next);
        mBtnReload = (ImageButton) findViewById(R.id.btn_reload);

        // Third-party cookies are only configurable per WebView from API 21, so older devices keep
        // their default.
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        }

        if (mTitle == null) {
            mTitle = "";
        }

        // initView must run before showUrl so the WebViewClient and JavaScript settings are in
        // place for the first load.
        initView();
        showUrl(getIntent().getStringExtra(EXTRA_KEY_URL));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The header title is set on every start from mTitle, which the page callbacks keep
        // updated.
        mHeaderFragment.setTitleText(mTitle);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {
        // A header fragment is created only when the configuration has a "header" object and the
        // layout does not already contain one. The transaction is committed either way.
        ConfigurationManager manager = ConfigurationManager.getInstance(getApplicationContext());
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        JSONObject config = manager.getJSONObject("header");

        if (config != null) {
            //Header
            mHeaderFragment = (WebHeaderFragment) fm.findFragmentById(R.id.header);
            if (mHeaderFragment == null) {
                mHeaderFragment = new WebHeaderFragment();
                Bundle args = JSONConverter.toBundle(config);
                mHeaderFragment.setArguments(args);
                ft.replace(R.id.header, mHeaderFragment);
            }
        }
        ft.commit();
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportMultipleWindows(false);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);

        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // 미디어 정책 설정
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // 새 창 띄우기 허용 여부
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        String userAgent = mWebView.getSettings().getUserAgentString();
        // Appends a fixed token to the default user agent so pages can tell they are running
        // inside this app.
        mWebView.getSettings().setUserAgentString(userAgent + " sirius-platform-app");

        // setLayerType is called through reflection with LAYER_TYPE_NONE on API 14 and up. Any
        // failure is ignored, and the default layer type is then kept.
        if (Build.VERSION.SDK_INT >= 14) {
            try {
                Method m = mWebView.getClass().getMethod("setLayerType", int.class, Paint.class);
                m.invoke(mWebView, View.LAYER_TYPE_NONE, null);
            } catch (Throwable ignored) {
            }
        }

        // The bridge object is registered under its simple class name, WebViewInterface. Its
        // retry() reloads mFailingUrl.
        mWebView.addJavascriptInterface(new WebViewInterface(), WebViewInterface.class.getSimpleName());
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                isPageLoadingError = true;
                mFailingUrl = failingUrl;
                updateTitle(failingUrl);
                mWebView.loadUrl("file:///android_asset/internet_connection_error.html");

                // This reads sleepLock from load_url, not from failingUrl. In sleepLock mode the
                // screen stays on and fullscreen, and the close bar is shown so the error page can
                // still be left.
                String sleepLock = Uri.parse(load_url).getQueryParameter("sleepLock");
                if (sleepLock != null && sleepLock.equals("1")) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                    mLayoutClose.setVisibility(View.VISIBLE);
                    mBtnClose.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {

                if (url.startsWith("http") || url.startsWith("https")) {
                    if (!url.contains("open_with_browser=1")) {
                        return false;
                    }
                }

                if (url.startsWith("intent://")) {
                    webView.stopLoading();

                    String packagename = null;
                    try {
                        Context context = webView.getContext();
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        // Adding the browsable category and clearing the component and selector
                        // means the parsed intent can only resolve to activities that accept
                        // browsable intents. It cannot reach a component named in the URI.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        if (intent != null) {
                            PackageManager packageManager = context.getPackageManager();
                            // If no activity can handle the intent, the store page for the package
                            // named in the URI is opened instead. Either way this activity then
                            // finishes.
                            ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            packagename = intent.getPackage();
                            if (info != null) {
                                context.startActivity(intent);
                            } else {
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                                marketIntent.setData(Uri.parse("market://details?id=" + packagename));
                                context.startActivity(marketIntent);
                            }

                            finish();
                            return true;
                        }
                    } catch (URISyntaxException e) {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        marketIntent.setData(Uri.parse("market://details?id=" + packagename));
                        startActivity(marketIntent);
                    }

                    finish();
                    return true;
                } else if (url.startsWith("market://")) {
                    webView.stopLoading();

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);

                    finish();
                    return true;
                } else if (url.startsWith("photomap://")) {
                    // The photomap request is recorded in saved state and the activity closes,
                    // leaving the next screen to act on that flag.
                    ApplicationStateManager manager = ApplicationStateManager.getInstance(getApplicationContext());
                    manager.saveIsPhotoMap(true);
                    finish();
                    return true;
                }else if(url.startsWith("qrcamera://")){
                    Intent QRintent = new Intent(webactivity, QrCodeReadInViewActivity.class);
                    // The request code is reset before launching the scanner, so onActivityResult
                    // matches the result to the barcode branch.
                    RC_BARCODE_CAPTURE = 9001;
                    startActivityForResult(QRintent, RC_BARCODE_CAPTURE);
                    return true;
                }
                try {
                    // removeOpenWithBrowser strips the marker before handing the URL to an outside
                    // viewer. A missing handler is only logged, and true is still returned so the
                    // WebView never loads the URL itself.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Util.removeOpenWithBrowser(url)));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }catch(ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // While loading, the header shows progress and the URL's host as a provisional
                // title. onPageFinished replaces it with the document title.
                mHeaderFragment.showProgress();
                updateTitleWithUrl(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mHeaderFragment.hideProgress();
                // History buttons are refreshed only when a page finishes, which is why initView
                // starts them disabled.
                mBtnPrev.setEnabled(view.canGoBack());
                mBtnNext.setEnabled(view.canGoForward());
                updateTitle(mWebView.getTitle());

                // Every finished page installs a fresh chrome client that adds file-chooser
                // support. This instance replaces the one set in initView and is the one
                // onBackPressed consults.
                mWebChromeClient = new CustomWebChromeClient(){
                    @Override
                    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                        // Every origin is granted geolocation, without the grant being retained.
                        callback.invoke(origin, true, false);
                    }

                    // This is not an override. Older WebViews look up openFileChooser by name, as
                    // the log text notes. This form forwards with an empty capture value.
                    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
                        Log.e("openFileChooser", "For 3.0 <= Android < 4.1");
                        openFileChooser(uploadFile, acceptType, "");
                    }

                    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                        Log.e("openFileChooser", "For 4.1 <= Android < 5.0");

                        // Any callback still waiting is answered with null first, so the page is
                        // not left blocked before the new request replaces it. The picked image
                        // arrives in onActivityResult under INPUT_FILE_REQUEST_CODE.
                        if (mUploadMessage != null) {
                            mUploadMessage.onReceiveValue(null);
                        }
                        mUploadMessage = uploadMsg;
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("image/*");
                        startActivityForResult(i, INPUT_FILE_REQUEST_CODE);
                    }

                    @Override
                    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                        Log.e("onShowFileChooser", "For Android 5.0+");

                        if(mFilePathCallback != null) {
                            mFilePathCallback.onReceiveValue(null);
                        }
                        mFilePathCallback = filePathCallback;

                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("image/*");
                        startActivityForResult(i, INPUT_FILE_REQUEST_CODE);
                        return true;
                    }
                };
                mWebView.setWebChromeClient(mWebChromeClient);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Saved credentials are reused only when the handler allows it and the WebView
                // returns exactly a username and a password. Otherwise the user is asked through
                // the dialog.
                boolean reuseHttpAuthUsernamePassword = handler.useHttpAuthUsernamePassword();
                String username = null;
                String password = null;
                if (reuseHttpAuthUsernamePassword && view != null) {
                    String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
                    if (credentials != null && credentials.length == 2) {
                        username = credentials[0];
                        password = credentials[1];
                    }
                }
                if (username != null && password != null) {
                    handler.proceed(username, password);
                } else {
                    showHttpAuthDialog(handler, host, realm, null, null, null);
                }
            }
        });
        mWebView.getSettings().setGeolocationEnabled(true);

        // This first chrome client supports fullscreen video and geolocation but not file
        // choosing. It is not stored in mWebChromeClient, so back presses before the first
        // finished page simply finish.
        mWebView.setWebChromeClient(new CustomWebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                callback.invoke(origin, true, false);
            }
        });

        // The close bar starts hidden. It only appears in sleepLock mode, either after a load
        // error or through the swipe gestures set up in onResume.
        mLayoutClose = (LinearLayout) findViewById(R.id.close_layout);
        mLayoutClose.setVisibility(View.GONE);
        mBtnClose = (ImageButton) findViewById(R.id.close);
        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mNavigation = (ViewGroup) findViewById(R.id.navigation);
        if (config != null) {
            // The navigation bar takes the header background colour from the configuration and
            // falls back to black.
            mNavigation.setBackgroundColor(
                    manager.getColor(config, "header_background_color", Color.BLACK));
        }
        mBtnPrev.setEnabled(false);
        mBtnPrev.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if(mWebView.canGoBack())
                    mWebView.goBack();
            }

        });
        mBtnNext.setEnabled(false);
        mBtnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if(mWebView.canGoForward())
                    mWebView.goForward();
            }

        });
        mBtnReload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mWebView.reload();
            }

        });
    }

    @Override
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("onActivityResult", "test");
        if (requestCode == RC_BARCODE_CAPTURE){
            if (RESULT_OK == resultCode) {

                // The scanner returns a URL and a point flag. Point URLs go through pointUrl so
                // the account parameters are appended, and other URLs load as they are.
                String barcode_url = data.getStringExtra("barcode_url");
                Boolean isPoint = data.getBooleanExtra("pointInfo", false);
                if (isPoint) {
                    pointUrl(barcode_url);
                } else {
                    mWebView.loadUrl(barcode_url);
                }
            }
            else
            {
                // A cancelled or failed scan is passed to super, and nothing is loaded.
                super.onActivityResult(requestCode, resultCode, data);
            }
            return;

        }

        if (requestCode != INPUT_FILE_REQUEST_CODE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // From API 21 the callback is always answered, with null on cancel or missing data, and
        // then cleared. This lets the WebView open the chooser again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mFilePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            Uri[] results = null;
            if (resultCode == RESULT_OK) {
                String dataString = data.getDataString();
                if (dataString != null) {
                    results = new Uri[]{ Uri.parse(dataString) };
                }
            }
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        } else {

            if (mUploadMessage == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            if (resultCode == RESULT_OK && data != null) {
                Uri result = data.getData();
                String scheme = result.getScheme();
                // A file Uri is passed on as it is.
                if ("file".equals(scheme)) {
                    String path = result.getPath();
                    File file = new File(path);
                    result = Uri.fromFile(file);
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                } else if ("content".equals(scheme)) {
                    Log.e("result", result.toString());
                    // Content Uris whose text contains this storage authority are copied to a
                    // local file by DownloadSAFFile. mUploadMessage stays pending until that
                    // task's onPostExecute answers it.
                    if (result.toString().contains("com.google.android.apps.docs.storage")) {
                        downloadPicker(result);
                    } else {
                        ContentResolver contentResolver = getApplicationContext().getContentResolver();
                        Cursor cursor = null;

                        // Outside KitKat document Uris, the file path is read directly from the
                        // Uri's DATA column.
                        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT || !DocumentsContract.isDocumentUri(this, result)) {
                            cursor = contentResolver.query(result, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                        } else {
                            // On KitKat document Uris, the document id's part after the last colon
                            // is used as the media _ID. For example, "image:42" becomes "42" and
                            // is looked up in the external images table.
                            String wholeID = DocumentsContract.getDocumentId(data.getData());

                            // Split at colon, use last item in the array
                            String id = wholeID.split(":")[wholeID.split(":").length - 1];

                            String[] column = {MediaStore.Images.Media.DATA};

                            // where id is equal to
                            String sel = MediaStore.Images.Media._ID + "=?";

                            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    column, sel, new String[]{id}, null);
                        }

                        // The cursor is always closed. If no path is found, the original content
                        // Uri is delivered instead of a file Uri.
                        String filePath = null;
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                filePath = cursor.getString(0);
                            }
                            cursor.close();
                        }

                        File file;
                        if (filePath == null) {
                            file = null;
                        } else {
                            file = new File(filePath);
                        }

                        if (file != null) {
                            result = Uri.fromFile(file);
                        }

                        mUploadMessage.onReceiveValue(result);
                        mUploadMessage = null;
                    }
                }
            }
        }
        // The file-chooser branches fall through to here after answering their callback, and the
        // result is then offered to the ZXing parser.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if(scanResult != null) {
            if(scanResult.getContents() == null) {
                Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Scanned: " + scanResult.getContents(), Toast.LENGTH_LONG).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Starts the background copy. The upload callback is answered later on the UI thread.
     */
    public void downloadPicker(Uri result) {
        DownloadSAFFile downloadSAFFile = new DownloadSAFFile(getApplicationContext(),result);
        downloadSAFFile.execute();
    }

    /**
     * A null or empty title is shown as an empty string, while mTitle keeps the raw value.
     */
    private void updateTitle(String title) {
        mTitle = title;

        mHeaderFragment.setTitleText(TextUtils.isEmpty(mTitle) ? "" : mTitle);
    }

    /**
     * A URL without a host, such as a non-hierarchical one, yields a null host, and updateTitle
     * shows it as empty.
     */
    private void updateTitleWithUrl(String url) {
        if (url != null) {
            updateTitle(Uri.parse(url).getHost());
        } else {
            updateTitle("");
        }
    }

    /**
     * When the point extra is true, the product id is the last "/"-separated part of
     * default_point_api_url. For example "a/b/c" gives "c", and "a/b/c/" also gives "c" because
     * limit 0 drops trailing empty parts.
     */
    private void showUrl(String url) {
        load_url = url;

        ApplicationStateManager manager = ApplicationStateManager.getInstance(getApplication());
        ConfigurationManager configureManager = ConfigurationManager.getInstance(getApplication());
        Boolean isPoint = getIntent().getBooleanExtra(EXTRA_KEY_POINT, false);
        if (isPoint) {
            String productId = null;
            if (configureManager.getString("default_point_api_url", null) != null) {
                String[] str = configureManager.getString("default_point_api_url", null).split("/", 0);
                productId = str[str.length-1];
            }
            String userId = manager.getPointUserId();
            String uuid = manager.getPointUuid();
            String accessToken = manager.getPointAccessToken();

            // The four account parameters are appended only when all of them are known. They are
            // joined with "?" when the URL has no query and "&" otherwise, so "page" becomes
            // "page?appcms_product_id=…" and "page?x=1" becomes "page?x=1&appcms_product_id=…".
            if (productId != null && userId != null && uuid != null && accessToken != null) {
                if (load_url.indexOf("?") == -1) {
                    load_url = url + "?appcms_product_id=" + productId + "&appcms_user_id=" + userId + "&appcms_uuid=" + uuid + "&appcms_access_token=" + accessToken;
                } else {
                    load_url = url + "&appcms_product_id=" + productId + "&appcms_user_id=" + userId + "&appcms_uuid=" + uuid + "&appcms_access_token=" + accessToken;
                }
            }
        }
        mWebView.loadUrl(load_url);
    }

    /**
     * Works the same as the point branch of showUrl but without checking the intent extra. It is
     * used for scanned codes flagged as point URLs.
     */
    private void pointUrl(String url) {
        load_url = url;

        ApplicationStateManager manager = ApplicationStateManager.getInstance(getApplication());
        ConfigurationManager configureManager = ConfigurationManager.getInstance(getApplication());

        String productId = null;
        if (configureManager.getString("default_point_api_url", null) != null) {
            String[] str = configureManager.getString("default_point_api_url", null).split("/", 0);
            productId = str[str.length-1];
        }
        String userId = manager.getPointUserId();
        String uuid = manager.getPointUuid();
        String accessToken = manager.getPointAccessToken();

        if (productId != null && userId != null && uuid != null && accessToken != null) {
            if (load_url.indexOf("?") == -1) {
                load_url = url + "?appcms_product_id=" + productId + "&appcms_user_id=" + userId + "&appcms_uuid=" + uuid + "&appcms_access_token=" + accessToken;
            } else {
                load_url = url + "&appcms_product_id=" + productId + "&appcms_user_id=" + userId + "&appcms_uuid=" + uuid + "&appcms_access_token=" + accessToken;
            }
        }
        mWebView.loadUrl(load_url);
    }

    /**
     * Reloads the URL recorded by onReceivedError. It does nothing when no load has failed.
     */
    private class WebViewInterface {
        public void retry() {
            if (!TextUtils.isEmpty(mFailingUrl)) {
                mWebView.loadUrl(mFailingUrl);
            }
        }
    }

    /**
     * Builds a non-cancelable dialog from the basicauth_entry layout, so the user must either
     * submit or cancel.
     */
    private void showHttpAuthDialog(final HttpAuthHandler handler, final String host,
                                                   final String realm, final String title, final String dlgUsername, final String dlgPassword) {
        final View textEntryView = LayoutInflater.from(this).inflate(R.layout.basicauth_entry, null);
        mHttpAuthDialog = new AlertDialog.Builder(this);
        mHttpAuthDialog.setTitle(R.string.title_basicauth)
                .setView(textEntryView)
                .setCancelable(false);
        mHttpAuthDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String username = ((EditText) textEntryView.findViewById(R.id.username_edit)).getText().toString();
                String password = ((EditText) textEntryView.findViewById(R.id.password_edit)).getText().toString();
                // Saving the credentials in the WebView lets onReceivedHttpAuthRequest reuse them
                // for later challenges from the same host and realm.
                mWebView.setHttpAuthUsernamePassword(host, realm, username, password);
                handler.proceed(username, password);
                mHttpAuthDialog = null;
            }
        });
        mHttpAuthDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling aborts the authenticated request.
                handler.cancel();
                mHttpAuthDialog = null;
            }
        });
        mHttpAuthDialog.create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((CustomApplication) getApplication()).onResumeActivity(this);

        //sleepLock
        String sleepLock = Uri.parse(load_url).getQueryParameter("sleepLock");
        // sleepLock=1 in load_url turns on a locked fullscreen mode, but not after a load error.
        // Zoom, the header and the navigation buttons are removed, and the system bars are hidden.
        if (sleepLock != null && !isPageLoadingError && sleepLock.equals("1")) {

            mWebView.getSettings().setSupportZoom(false);
            mWebView.getSettings().setBuiltInZoomControls(false);
            mHeaderFragment.setVisiblity(View.GONE);
            mBtnPrev.setVisibility(View.GONE);
            mBtnNext.setVisibility(View.GONE);
            mBtnReload.setVisibility(View.GONE);

            statusBarOff();

            if(Build.VERSION.SDK_INT >= 19) {
                mWebView.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // From API 19, a drag more than 10 px below the touch-down point shows the
                        // close bar for 3000 ms. A drag more than 10 px above it hides the bar and
                        // cancels the pending hide. For example, a down at 100 and a move to 115
                        // shows the bar, and a move to 85 hides it.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            y = event.getY();
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            if (y + 10 < event.getY()) {
                                mWebView.getParent().requestDisallowInterceptTouchEvent(true);

                                if (!isClose) {
                                    mBtnClose.setVisibility(View.VISIBLE);

                                    setViewVisible(mLayoutClose);
                                    isClose = true;

                                    _handler.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {

                                            if (isClose) {
                                                setViewGone(mLayoutClose);
                                                isClose = false;
                                            }
                                        }
                                    }, 3000);
                                }
                            } else if (y - 10 > event.getY()) {
                                Log.e("ACTION_MOVE", "y-10");
                                if (isClose) {
                                    setViewGone(mLayoutClose);
                                    isClose = false;
                                    _handler.removeCallbacksAndMessages(null);
                                }
                            }
                        }

                        // Returning false leaves the WebView's own scrolling and clicks untouched.
                        return false;
                    }
                });
            }else if(19 > Build.VERSION.SDK_INT){
                mWebView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Below API 19 a tap re-hides the system bars and cancels any pending
                        // timed action.
                        if(event.getAction() == MotionEvent.ACTION_DOWN){
                            mWebView.getParent().requestDisallowInterceptTouchEvent(true);

                            statusBarOff();
                            isClose = false;
                            _handler.removeCallbacksAndMessages(null);
                        }
                        return false;
                    }
                });
                getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // When the system UI visibility changes to any value other than the one
                        // checked here, the close bar slides in. After 3000 ms the bars are hidden
                        // again if it is still open.
                        if (visibility == 0x00000006) {
                            setViewGone(mLayoutClose);
                        } else {
                            setViewVisible(mLayoutClose);
                            isClose = true;

                            _handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    if (isClose) {
                                        statusBarOff();
                                        isClose = false;
                                    }
                                }
                            }, 3000);
                        }
                    }
                });
            }
        }

        // Binds only when the service is already running and no connection exists yet. Flag 0
        // means binding does not create the service.
        if(ServiceUtil.isServiceWorking(getApplicationContext()) == true && mServiceMsg == null) {
            Intent bindintent = new Intent(getApplicationContext(), CheckinService.class);
            bindService(bindintent, mServiceConnection, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // In sleepLock mode the window flags are cleared while paused, and onResume sets them
        // again.
        String sleepLock = Uri.parse(load_url).getQueryParameter("sleepLock");
        if (sleepLock != null && sleepLock.equals("1")) {
            statusBarOn();
        }

        ((CustomApplication) getApplication()).onPauseActivity(this, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tells the service the activity is leaving, then unbinds, as done in
        // activityUnbindService.
        activityUnbindService();
    }

    /**
     * Keeps the screen on and hides the status bar through window flags. From API 19, sticky
     * immersive mode also hides the navigation bar. Older APIs hide both only when no load error
     * has occurred.
     */
    private void statusBarOff() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if(Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }else if(19 > Build.VERSION.SDK_INT){
            if (!isPageLoadingError) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }
    }

    /**
     * Only the window flags are cleared here. The system UI visibility flags set by statusBarOff
     * are left as they are.
     */
    private void statusBarOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * isCloseVisble makes repeated calls no-ops while the bar is shown. The bar slides down from
     * 44 dp above its place, for example from -88 px at density 2.0. fillAfter keeps it at the
     * final position.
     */
    private void setViewVisible(LinearLayout view) {
        if(isCloseVisble)
            return;
        isCloseVisble = true;
        view.clearAnimation();
        view.setVisibility(View.VISIBLE);
        mBtnClose.setVisibility(View.VISIBLE);

        float DpHeight = 44;
        int hwidth = (int) (DpHeight * getResources().getDisplayMetrics().density);
        VisibleAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -hwidth,
                Animation.ABSOLUTE, 0);
        VisibleAnimation.setDuration(getResources().getInteger(
                android.R.integer.config_mediumAnimTime));
        VisibleAnimation.setFillAfter(true);

        view.startAnimation(VisibleAnimation);
    }

    /**
     * Slides the bar up by the same 44 dp and keeps it there. The layout stays VISIBLE but moved
     * away. The button is hidden when the animation ends, unless setViewVisible has shown the bar
     * again in the meantime.
     */
    private void setViewGone(LinearLayout view) {
        if(!isCloseVisble)
            return;

        isCloseVisble = false;

        view.clearAnimation();
        float DpHeight = 44;
        int hwidth = (int) (DpHeight * getResources().getDisplayMetrics().density);
        GoneAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, -hwidth);
        GoneAnimation.setDuration(getResources().getInteger(
                android.R.integer.config_mediumAnimTime));
        GoneAnimation.setFillAfter(true);
        GoneAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if (!isCloseVisble) {
                    mBtnClose.setVisibility(View.GONE);
                }
            }

        });
        view.startAnimation(GoneAnimation);
    }

    /**
     * Shows fullscreen video by moving the WebView's custom view into customViewContainer and
     * hiding the main layout. Only one custom view can be shown at a time.
     */
    class CustomWebChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Landscape is requested before the check. A second view offered while one is showing
            // is refused at once through its callback.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            if (videoCustomView != null || isFullScreen) {
                callback.onCustomViewHidden();
                return;
            }
            isFullScreen = true;
            view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            mcallback = callback;
            videoCustomView = view;
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.bringToFront();

            mWebActivityView.setVisibility(View.GONE);
            customViewContainer.addView(videoCustomView);
        }

        @Override
        public void onHideCustomView () {
            super.onHideCustomView();
            if (videoCustomView == null || !isFullScreen) {
                return;
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            isFullScreen = false;
            mcallback.onCustomViewHidden();
            customViewContainer.removeView(videoCustomView);
            videoCustomView = null;
            customViewContainer.setVisibility(View.GONE);

            mWebActivityView.setVisibility(View.VISIBLE);
        }
        /**
         * This is the callback of the custom view currently shown, answered when it is hidden.
         */
        private WebChromeClient.CustomViewCallback mcallback;

        /**
         * Reports only whether video is fullscreen. The activity's onBackPressed decides what to
         * do with that.
         */
        public boolean onBackPressed() {
            return isFullScreen;
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            Log.e("WebActivity", "onServiceConnected");
            // Replies come back through a Messenger wrapping the response handler, and requests go
            // out through the service's binder. Message code 1000 is sent as soon as the
            // connection exists.
            mResponseMsg = new Messenger(mCheckinServiceResponseHandler);//웹액티비티의 핸들러
            mServiceMsg = new Messenger(service);//서비스의 핸들러
            mCheckinServiceResponseHandler.activity = WebActivity.this;

            ServiceUtil.sendMsg(mServiceMsg, mResponseMsg, 1000);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing mServiceMsg lets onResume bind again and stops activityUnbindService from
            // sending to a lost service.
            Log.e("WebActivity", "onServiceDisconnected");
            mServiceMsg = null;
            mCheckinServiceResponseHandler.activity = null;
        }
    };

    /**
     * Sends message code 1001 and unbinds only when a connection exists, so an activity that never
     * bound does not call unbindService.
     */
    private void activityUnbindService() {
        if(mServiceMsg != null) {
            ServiceUtil.sendMsg(mServiceMsg, mResponseMsg, 1001);
            unbindService(mServiceConnection);
        }
    }

    /**
     * Stops CheckinService and records in saved state that it is no longer started.
     */
    public void stopCheckinService() {
        stopService(new Intent(getApplicationContext(), CheckinService.class));
        ApplicationStateManager.getInstance(getApplicationContext()).saveStartService(false);
    }

    @Override
    public void onBackPressed() {
        if (mWebChromeClient != null) {
            if (mWebChromeClient.onBackPressed()) {
                mWebChromeClient.onHideCustomView();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }
}
