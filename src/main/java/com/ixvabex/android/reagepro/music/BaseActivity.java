/*
 * Hosts every screen of the app in one activity: the content area, a header, two menu overlays, a
 * search box and a news board are fragments built from the configuration and shown or hidden per
 * action. Navigation runs through fireAction, which resolves an action name to a fragment and
 * hands it to setContent; setContent stores the visible component set in the fragment's arguments
 * so it can be read back after recreation or a back press. Launch extras, deep links and push SDK
 * callbacks all end in the same fireAction, setContent or ApplinkfromActivity paths. The class
 * also runs permission and location checks for a check-in service it binds to, and sends profile
 * data to the push SDK after a daily user check. On restart it checks the server file list and
 * asks the user to restart through the splash screen when content changed or files are missing.
 */
package com.ixvabex.android.reagepro.music;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.lib.widget.SlideShowViewPager;
import com.ixvabex.android.reagepro.music.contents.ManualFragment;
import com.ixvabex.android.reagepro.music.contents.event.SightSeeingDetailFragment;
import com.ixvabex.android.reagepro.music.contents.framecamera.FrameCameraPreviewFragment;
import com.ixvabex.android.reagepro.music.contents.info.NewsBoardFragment;
import com.ixvabex.android.reagepro.music.contents.photomap.PhotoMapFragment;
import com.ixvabex.android.reagepro.music.contents.point.PointAPIClient;
import com.ixvabex.android.reagepro.music.contents.point.PointJsonBean;
import com.ixvabex.android.reagepro.music.contents.point.PointManager;
import com.ixvabex.android.reagepro.music.contents.schedule.avex.AvexScheduleConfiguration;
import com.ixvabex.android.reagepro.music.contents.search.NewSearchAppLinkHelper;
import com.ixvabex.android.reagepro.music.contents.search.NewSearchFragment;
import com.ixvabex.android.reagepro.music.contents.search.NewSearchResultListFragment;
import com.ixvabex.android.reagepro.music.contents.search.avex.SearchBoxFragment;
import com.ixvabex.android.reagepro.music.contents.userinfo.CityDeliveryCheckAPI;
import com.ixvabex.android.reagepro.music.contents.userinfo.HasAccountSelectFragment;
import com.ixvabex.android.reagepro.music.contents.userinfo.NewAccountRegistFragment;
import com.ixvabex.android.reagepro.music.contents.userinfo.UserRestoreFragment;
import com.ixvabex.android.reagepro.music.header.CustomizableHeader;
import com.ixvabex.android.reagepro.music.header.HeaderFragment;
import com.ixvabex.android.reagepro.music.menu.AbstructMenuFragment;
import com.ixvabex.android.reagepro.music.menu.ListMenuFragment;
import com.ixvabex.android.reagepro.music.menu.ListMenuListFragment;
import com.ixvabex.android.reagepro.music.menu.ListMenuShareFragment;
import com.ixvabex.android.reagepro.music.menu.ListMenuSubFragment;
import com.ixvabex.android.reagepro.music.menu.MenuFactory;
import com.ixvabex.android.reagepro.music.permission.RequestPermissionListener;
import com.ixvabex.android.reagepro.music.setting.CheckinService;
import com.ixvabex.android.reagepro.music.setting.CheckinServiceResponseHandler;
import com.ixvabex.android.reagepro.music.setting.ServiceUtil;
import com.ixvabex.android.reagepro.music.setting.SettingsMenuFragment;
import com.google.android.gms.common.api.ResolvableApiException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.PushSdkResponseHandler;
import jp.co.garvebex.sdk.push.activity.PushSDKNoticeList;
import jp.co.garvebex.sdk.push.model.SdkResponseDto;
import jp.co.garvebex.sdk.push.utils.BadgeCallback;
import jp.co.garvebex.sdk.push.utils.InAppViewCallback;
import jp.co.mk_group.mkportal.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends FragmentActivity implements CustomizableActivity, PushSdkResponseHandler<SdkResponseDto>,BadgeCallback,InAppViewCallback {
	/**
	 * Arguments key under which setComponentsInfo stores a content fragment's visible Component
	 * set, so getComponentsInfo can read it back after a back press or recreation.
	 */
	private static final String ARGUMENT_KEY_VISIBLE_COMPONENTS = "__visible_components";

	/**
	 * All four Component values. It is used for screens that show every component, and
	 * Component.parse returns this same instance for null input.
	 */
	public static final EnumSet<Component> DEFAULT_COMPONENTS = EnumSet.allOf(Component.class);

	/**
	 * Menu kind constants. In this class only MENU_SEARCH is used, as the swipe argument of
	 * setMenuContent.
	 */
	public static final int MENU_MAIN = 0;

	public static final int MENU_SUB = 1;

	public static final int MENU_SHARE = 2;

	public static final int MENU_SEARCH = 3;

	/**
	 * Animation selectors read by the switches in setContent and setMenuContent; an unmatched
	 * value applies no custom animation in setContent.
	 */
	public static final int NON_SWIPE_ANIMATION = 0;

	public static final int LEFT_SWIPE_ANIMATION = 1;

	public static final int RIGHT_SWIPE_ANIMATION = 2;

	public static final int RIGHT_SWIPE_ANIMATION_POPBACK = 3;

	/**
	 * Menu overlay for content screens, built from the "menu" configuration into R.id.menu_overlay
	 * and kept selected on the current action.
	 */
	private AbstructMenuFragment _menuFragment = null;

	/**
	 * Second menu built from the same "menu" configuration into R.id.homemenu_overlay. It is shown
	 * on the root screen and hidden once setContent shows a content fragment while it is visible.
	 */
	private AbstructMenuFragment _homeMenuFragment = null;

	private HeaderFragment _headerFragment = null;

	private Fragment _newsboardFragment = null;

	private Fragment _searchBoxFragment = null;

	/**
	 * Background and overlay image views behind the content. onCreate gives them a color, and
	 * setContentsBackground and setContentsBackgroundOverlay later replace their images.
	 */
	private ImageView _contentBackground = null;

	private ImageView _contentBackgroundOverlay = null;

	/**
	 * When true, the next back press that reaches the framework ends the whole process through
	 * doFinish. Content screens set it false, and returning to an empty back stack sets it true
	 * again.
	 */
	private boolean _exitOnBack = true;

	/**
	 * Guards onBackPressed and the deferred fireAction so that an open overlay menu is closed only
	 * once. It starts true and is set again from outside through setMenuOpened.
	 */
	private boolean _menuOpened = true;

	/**
	 * Together with _clearBackStack, holds an action deferred by fireAction(name, clear, true)
	 * until fireAction() runs it; an empty string means nothing is pending.
	 */
	private String _actionString = "";

	/**
	 * Name of the last fired action; it is reset to "home" when back empties the back stack.
	 */
	private String _currentAction = "home";

	private boolean _clearBackStack = false;

	/**
	 * Components visible on the root screen, taken from the root ActionInfo in onCreate.
	 * setContent compares each content screen's set against it.
	 */
	private EnumSet<Component> _rootComponents;

	/**
	 * Milliseconds between a fireAction or back-swipe and the moment _timerRunnable clears
	 * _swipeInProgress.
	 */
	private static final int SWIPE_TOUCH_DELAY = 500;

	/**
	 * Menu item action names in configuration order, filled once by setUpSwipeList. Swipes step
	 * through it cyclically and openSettingMenuFragment searches it.
	 */
	private List<String> _menuActionList = new ArrayList<String>();

	private ApplicationStateManager _applicationStateManager;

	private CustomizableHeader _header;

	private MultipleLanguagesManager _multipleLanguagesManager;

	/**
	 * Unread push count with a plain getter and setter; onBadgeReturn writes to UnreadManager
	 * rather than to this field.
	 */
	private int pushUnreadCount = 0;

	/**
	 * Static, so the swipe flag, the handler and the reset runnable are shared by every instance
	 * of this activity; each onCreate replaces the runnable.
	 */
	private static boolean _swipeInProgress = false;

	private static Handler _timerHandler = new Handler();

	private static Runnable _timerRunnable;

	/**
	 * Set true in onDestroy; it is public, so code outside this class can read it.
	 */
	public boolean _isDestroy = false;

	/**
	 * Shared by showProgress, dismissProgress and UserCheckAPI's loading dialog; each show
	 * replaces the reference.
	 */
	private ProgressDialog m_ProgressDialog;

	/**
	 * Set when onCreate opens the first-run manual, so that a failing user check in the same run
	 * does not open the manual a second time.
	 */
	private boolean isFirstmanual = false;

	//サービスの処理に必要なメンバ
	private boolean mServiceconected = false;

	//設定画面
	private CheckinServiceResponseHandler mCheckinServiceResponseHandler = new CheckinServiceResponseHandler();

	//チェックイン
	private Intent mServiceIntent;

	//チェックスポット通知タップ
	private Intent mLocationNotificationIntent;

	/**
	 * Launch intent kept when it came from neither notification. onResume reads its "applink"
	 * extra when the current intent has no data URI.
	 */
	private Intent mElseIntent;

	/**
	 * Set true whenever one of the explanation dialogs below is shown.
	 */
	public boolean mIsOpeanDialog = false;

	/**
	 * Receives the split result of each permission request. It must be set through
	 * setRequestPermissionListener before requestPermission runs, because
	 * onRequestPermissionsResult and notConfirmCaseRequest call it directly.
	 */
	private RequestPermissionListener mRequestPermissionListener;

	/**
	 * 200 is the single request code passed to ActivityCompat.requestPermissions. Codes 201 to 205
	 * only name single permissions inside requestCodeList, and requestPermission maps them to
	 * Manifest names.
	 */
	public static final int REQUEST_CODE_GRANT_PERMISSION = 200;

	public static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION = 201;

	public static final int REQUEST_CODE_READ_EXTERNAL_STRAGE_PERMISSION = 202;

	public static final int REQUEST_CODE_ACCESS_FINE_LOCATION_PERMISSION = 203;

	public static final int REQUEST_CODE_ACCESS_COARSE_LOCATION_PERMISSION = 204;

	public static final int REQUEST_CODE_CAMERA_PERMISSION = 205;

	/**
	 * Check modes passed to requestPermission and the check methods. They select the first-time
	 * flag in notConfirmCaseRequest and the follow-up after a grant.
	 */
	public static final int CHECK_LOCATION_MODE_SETTING2 = 100;

	public static final int CHECK_LOCATION_MODE_SIGHTSEEING = 101;

	public static final int CHECK_LOCATION_MODE_PHOTOMAP = 102;

	public static final int CHECK_CAMERA_MODE_FRAMECAMERA = 103;


	/**
	 * Stays true until onResume has handled a deep link, so the same link is not opened again on a
	 * later resume.
	 */
	private boolean isApplink = true;

	/**
	 * Set by the restart dialog and by rebootApplication; onDestroy then refreshes the cached
	 * managers and starts SplashActivity.
	 */
	private boolean mRequireRestart = false;

	/**
	 * Wraps a screen name for setSocialAction, which enables the header's follow button with it.
	 */
	public TwitterFollowAction createTwitterFollowAction(final String screenName) {
		return new TwitterFollowAction(screenName);
	}

	public int getPushUnreadCount() {
		return pushUnreadCount;
	}

	public void setPushUnreadCount(int pushUnreadCount) {
		this.pushUnreadCount = pushUnreadCount;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		// The launch extras decide which follow-up onResume performs: the service notification,
		// the location notification, or a possible deep link.
		super.onCreate(savedInstanceState);

		//通知タップから起動された場合
		if (this.getIntent().getBooleanExtra("key_is_tap_service_notification", false)) {
			mServiceIntent = this.getIntent();
		} else if (this.getIntent().getBooleanExtra("key_is_tap_location_notification", false)) {
			mLocationNotificationIntent = this.getIntent();
		} else {
			mElseIntent = this.getIntent();
			isApplink = true;
		}

		this._multipleLanguagesManager = MultipleLanguagesManager.getInstance(BaseActivity.this);
		// Set layout resource
		this.setContentView(R.layout.base_activity);
		final ApplicationStateManager appState = ApplicationStateManager.getInstance(this);
		_applicationStateManager = ApplicationStateManager.getInstance(BaseActivity.this);


		// The push SDK is initialised on every create. Its success callback sends the
		// questionnaire: the full profile when the update flag is set for a point user, otherwise
		// the language alone.
		PushSDKManager.setEnvironment(PushSDKManager.Environment.PRODUCTION);
		PushSDKManager.initPushSDK( this, new PushSdkResponseHandler<SdkResponseDto>() {
			@Override
			public void onResponseSuccess(final SdkResponseDto sdkResponseDto) {
				//プッシュのキーが取得できたら実行されるメソッド
				Log.d("push_init","成功");

				final JSONObject item = new JSONObject();
				final JSONArray questionnaireItems = new JSONArray();
				final PointManager pointManager = PointManager.getInstance(BaseActivity.this);
				if (_applicationStateManager.isUpdate() && pointManager.isPointUser()){
					pushProfileSent();
				}else {
					try {
						item.put("name", "language");
						item.put("value", _multipleLanguagesManager.getLanguagesSuffix());
						questionnaireItems.put(item);
						PushSDKManager.saveQuestionnaire(questionnaireItems, new Response.Listener<SdkResponseDto>() {
							@Override
							public void onResponse(SdkResponseDto sdkResponseDto) {
								Log.d("push\u30AB\u30C6\u30B4\u30EA\u914D\u4FE1", "\u901A\u4FE1\u6210\u529F");
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError volleyError) {
								Log.d("push\u30AB\u30C6\u30B4\u30EA\u914D\u4FE1", "\u901A\u4FE1\u5931\u6557");
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The update flag is cleared only in this branch, so the full-profile branch
					// leaves it set.
					_applicationStateManager.saveUpdate(false);
				}
			}

			@Override
			public void onResponseError(int code, String message) {
				//プッシュのキーが取得失敗したら実行されるメソッド
				Log.d("push_init","失敗");
			}
		},this);

		this._contentBackground = (ImageView) this.findViewById(R.id.content_background);
		this._contentBackgroundOverlay = (ImageView) this.findViewById(R.id.content_background_overlay);

		// Fragmentの準備
		final ConfigurationManager config = ConfigurationManager.getInstance(this.getApplicationContext());
		// Without configuration nothing can be built. The splash activity is relaunched, carrying
		// any deep-link URI as the "applink" string extra, and this activity ends before any
		// fragment work.
		if (config == null) {
			// Configuration is not found, re-launch splash activity
			final Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
			if (getIntent().getData() != null){
				final Uri uri = getIntent().getData();
				final String applink = uri.toString();
				intent.putExtra("applink", applink);
			}
			startActivity(intent);
			finish();
			return;
		} else {
			//設定ファイルがある時の処理

			PushSDKManager.setFlagHeaderChange(true);
			// Colors are passed on as "#" plus the hex of the ARGB int, alpha first, so opaque
			// black 0xFF000000 becomes "#ff000000".
			final int color = config.getColor("default_contents_title_text_color", Color.BLACK);
			final int accentcolor = config.getColor("default_title_key_color", Color.BLACK);
			// The back-button drawable is written as a PNG to the app-private file "back_btn.png",
			// which the header setup below refers to as "/back_btn.png".
			final Bitmap bitmap = ((BitmapDrawable) this.getApplicationContext().getResources().getDrawable(R.drawable.btn_push_back)).getBitmap();
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			try {
				final FileOutputStream fos = this.getApplicationContext().openFileOutput("back_btn.png", Context.MODE_PRIVATE);
				fos.write(out.toByteArray());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
			}

			PushSDKManager.setHeaderChange(_multipleLanguagesManager.getMessageResource("title_text"), _multipleLanguagesManager.getMessageResource("title_detail_text"), "#" + Integer.toHexString(color), 40, "#" + Integer.toHexString(accentcolor), null, true, "", "#" + Integer.toHexString(color), "/back_btn.png" ,_multipleLanguagesManager.getMessageResource("url_text"), "#" + Integer.toHexString(color), null);
			PushSDKManager.initAppViewCallback(this);
			// One transaction collects every fragment change below and is committed once, after
			// the initial visibility and the first content are set.
			final FragmentManager fragmentManager = this.getSupportFragmentManager();
			final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			// CookieSyncManagerの設定が必要
			CookieSyncManager.createInstance(this.getApplicationContext());
			// onResume and onPause call CookieSyncManager.getInstance, which needs this
			// createInstance call first.
			final CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			cookieManager.removeExpiredCookie();

			this._contentBackground.setBackgroundColor(config.getColor("default_contents_base_background_color", Color.WHITE));
			this._contentBackgroundOverlay.setBackgroundColor(config.getColor("default_contents_base_background_color", Color.WHITE));

			// Header fragment Configuration
			JSONObject jsonobj = config.getJSONObject("header");
			if (jsonobj != null) {

				// Looking up the fragment by container first reuses the instance the framework
				// restored after recreation; only a missing fragment is built from the
				// configuration JSON.
				this._headerFragment = (HeaderFragment) fragmentManager.findFragmentById(R.id.header);
				if (this._headerFragment == null) {
					this._headerFragment = new HeaderFragment();
					final Bundle fragmentArguments = JSONConverter.toBundle(jsonobj);
					this._headerFragment.setArguments(fragmentArguments);
					fragmentTransaction.replace(R.id.header, this._headerFragment);
				}
			}


			// 標準メニューフラグメント
			jsonobj = config.getJSONObject("menu");

			if (jsonobj != null) {
				this._menuFragment = (AbstructMenuFragment) fragmentManager.findFragmentById(R.id.menu_overlay);
				if (this._menuFragment == null) {
					this._menuFragment = MenuFactory.create(jsonobj);
					fragmentTransaction.replace(R.id.menu_overlay, this._menuFragment);
				}
			}

			// ホームメニューフラグメント
			jsonobj = config.getJSONObject("menu");
			if (jsonobj != null) {
				// The same "menu" JSON builds a second, independent menu instance for the home
				// overlay container.
				this._homeMenuFragment = (AbstructMenuFragment) fragmentManager.findFragmentById(R.id.homemenu_overlay);
				if (this._homeMenuFragment == null) {
					this._homeMenuFragment = MenuFactory.create(jsonobj);
					fragmentTransaction.replace(R.id.homemenu_overlay, this._homeMenuFragment);
				}
			}

			// 新・検索フラグメント
			jsonobj = config.getJSONObject("search_box");
			if (jsonobj != null) {
				this._searchBoxFragment = fragmentManager.findFragmentById(R.id.search_box);
				if (this._searchBoxFragment == null) {
					this._searchBoxFragment = new SearchBoxFragment();
					final Bundle fragmentArguments = JSONConverter.toBundle(jsonobj);
					this._searchBoxFragment.setArguments(fragmentArguments);
					fragmentTransaction.replace(R.id.search_box, this._searchBoxFragment);
				}
			}

			// ニュースボードフラグメント
			jsonobj = config.getJSONObject("newsboard");
			if (jsonobj != null) {
				this._newsboardFragment = fragmentManager.findFragmentById(R.id.newsboard);
				if (this._newsboardFragment == null) {
					this._newsboardFragment = new NewsBoardFragment();
					this._newsboardFragment.setArguments(JSONConverter.toBundle(jsonobj));
					fragmentTransaction.replace(R.id.newsboard, this._newsboardFragment);
				}
			}

			// The root action's visible components become _rootComponents, the baseline that
			// setContent compares content screens against.
			final ActionManager.ActionInfo actionInfo = ActionManager.getInstance(this).getRootActionInfo();
			this._rootComponents = actionInfo.getVisibleComponents();
			final Fragment contentFragment = fragmentManager.findFragmentById(R.id.content);
			// A restored content fragment that is not the root action: both menus, the header, the
			// news board and the search box follow the set stored in that fragment's arguments,
			// and the home menu is hidden with an empty set.
			if (contentFragment != null && !actionInfo.equals(contentFragment)) {

				// 直前のコンポーネント情報取得
				final EnumSet<Component> visibleComponents = this.getComponentsInfo(contentFragment);
				this.setComponentVisiblity(fragmentTransaction, Component.Menu, EnumSet.noneOf(Component.class), this._homeMenuFragment, true);
				this.setComponentVisiblity(fragmentTransaction, Component.Menu, visibleComponents, this._menuFragment, true);
				this.setComponentVisiblity(fragmentTransaction, Component.Header, visibleComponents, this._headerFragment, true);
				this.setComponentVisiblity(fragmentTransaction, Component.Newsboard, visibleComponents, this._newsboardFragment, true);
				this.setComponentVisiblity(fragmentTransaction, Component.SearchBox, visibleComponents, this._searchBoxFragment, true);
			} else {

				//初回起動処理

				// ルートコンポーネント構成を反映
				//ホームフラグメントがあるなら
				if (this._homeMenuFragment != null) {

					//ホームフラグメントを反映
					this.setComponentVisiblity(fragmentTransaction, Component.Menu, this._rootComponents, this._homeMenuFragment, true);
					this.setComponentVisiblity(fragmentTransaction, Component.Menu, EnumSet.noneOf(Component.class), this._menuFragment, true);
				} else {

					//ホームフラグメントがないなら、menuフラグメントを表示
					this.setComponentVisiblity(fragmentTransaction, Component.Menu, this._rootComponents, this._menuFragment, true);
				}
				// On first start the header, news board and search box take the root set. The home
				// menu, when configured, takes the root Menu flag and the plain menu is hidden;
				// without a home menu the plain menu takes it.
				this.setComponentVisiblity(fragmentTransaction, Component.Header, this._rootComponents, this._headerFragment, true);
				this.setComponentVisiblity(fragmentTransaction, Component.Newsboard, this._rootComponents, this._newsboardFragment, true);
				this.setComponentVisiblity(fragmentTransaction, Component.SearchBox, this._rootComponents, this._searchBoxFragment, true);

				// The first content is placed only when no content fragment survived recreation,
				// so a restored fragment is never replaced here.
				if (contentFragment == null) {
					//初回フラグメントを表示
					fragmentTransaction.replace(R.id.content, actionInfo.createFragment());
				}
			}

			// Must run before any swipe or openSettingMenuFragment call, since both read
			// _menuActionList.
			setUpSwipeList();

			//スワイプ回数制限設定
			_timerRunnable = new Runnable() {
				@Override
				public void run() {
					// Clears the static swipe flag. fireAction and performSwipeRightPopBack post
					// this runnable SWIPE_TOUCH_DELAY ms later.
					BaseActivity.setSwipeInProgress(false);
				}
			};
			fragmentTransaction.commit();
			PointManager pointManager = PointManager.getInstance(BaseActivity.this);
			// Three paths follow. If a manual is configured and not yet read, it is marked read
			// and opened over the menu area, with the user check run first when forced delivery
			// applies. If the manual was already read, or there is no manual, only the user check
			// runs.
			if (config.hasManual()) {
				//通常の処理

				if (appState.isHowToUseUnread()){
					//説明書と市民IDチェック
					isFirstmanual = true;
					if (config.getBoolean("use_forced_citizen_delivery", false) && pointManager.isPointUser()){
						UserCheckAPI();
					}
					appState.saveHowToUseUnread(false);
					final ManualFragment fragment = new ManualFragment();

					final Bundle bundle = new Bundle();

					bundle.putBoolean("is_first", true);

					fragment.setArguments(bundle);
					fragment.setTitleOverwrite(false);
					BaseActivity.this.setExitOnBack(false);
					BaseActivity.this.setMenuContent(fragment,null, MENU_SEARCH);
				} else {
					if (config.getBoolean("use_forced_citizen_delivery", false) && pointManager.isPointUser()){
						UserCheckAPI();
					}
				}
			} else {
				//説明書なしの処理
				//市民IDチェック
				if (config.getBoolean("use_forced_citizen_delivery", false) && pointManager.isPointUser()){
					UserCheckAPI();
				}
			}
		}
	}

	/**
	 * メニュー項目のアクション名をスワイプ用リストに取得する
	 */
	private void setUpSwipeList() {
		// Reads item i of the menu configuration's "items" for i = 0, 1, 2 and so on, and stops at
		// the first index whose bundle is missing. Each item found adds its "menu_item_action", so
		// three items give three names in order.
		final ConfigurationManager _configurationManager = ConfigurationManager.getInstance(this.getApplicationContext());
		int i = 0;

		while(true){
			// リストを取得
			final String path = JSONConverter.parseArrayKey("items", i);
			// The configuration is read and converted again on each pass; the key from
			// parseArrayKey addresses one item inside that bundle.
			final JSONObject menuobj = _configurationManager.getJSONObject("menu");
			final Bundle menuBundle = JSONConverter.toBundle(menuobj);
			final Bundle banseikun = menuBundle.getBundle(path);
			if (banseikun == null) {
				break;
			}else{
				_menuActionList.add(banseikun.getString("menu_item_action"));
			}
			i++;
		}
	}

	/**
	 * Forwards the call to whichever of the two menus is a ListMenuFragment; menus of other types
	 * are left unchanged.
	 */
	public void disableShareMenu(final boolean parentOnly) {
		if (_homeMenuFragment instanceof ListMenuFragment) {
			((ListMenuFragment) _homeMenuFragment).disableShareMenu(parentOnly);
		}
		if (_menuFragment instanceof ListMenuFragment) {
			((ListMenuFragment) _menuFragment).disableShareMenu(parentOnly);
		}
	}

	/**
	 * Forwards the call the same way as disableShareMenu, but for the sub menu.
	 */
	public void disableSubMenu(final boolean parentOnly) {
		if (_homeMenuFragment instanceof ListMenuFragment) {
			((ListMenuFragment) _homeMenuFragment).disableSubMenu(parentOnly);
		}
		if (_menuFragment instanceof ListMenuFragment) {
			((ListMenuFragment) _menuFragment).disableSubMenu(parentOnly);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((CustomApplication) this.getApplication()).onDestroyActivity(this);
		this._isDestroy = true;
		// Restart path: the cached singletons are refreshed so that the splash activity loads
		// configuration anew. Splash is then started and the view tree's drawables are released.
		if(mRequireRestart){
			ConfigurationManager.refresh();
			DataSourceManager.refresh();
			ActionManager.refresh();
			MultipleLanguagesManager.refresh();
			AvexScheduleConfiguration.refresh();
			RssData.refresh();
			PointManager.refresh();
			startActivity(new Intent(this.getApplicationContext(), SplashActivity.class));
			mRequireRestart = false;
			cleanupView(findViewById(R.id.root));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		((CustomApplication) this.getApplication()).onResumeActivity(this);
		DataSourceManager.SyncService.clearNotification(this.getApplicationContext());
		CookieSyncManager.getInstance().startSync();
		// 写真マップから戻ってきたときの処理
		if(ApplicationStateManager.getInstance(this).isPhotoMap()){
			// A flag left by the photo map flow reopens PhotoMapFragment with all components. The
			// flag is cleared first, so this runs only once.
			ApplicationStateManager.getInstance(this).saveIsPhotoMap(false);
			Bundle bundle = new Bundle();
			bundle.putString("photo_map", "PhotoMap");
			PhotoMapFragment fragment = new PhotoMapFragment();
			fragment.setArguments(bundle);
			this.setExitOnBack(false);
			this.setContent(fragment, DEFAULT_COMPONENTS);
		}

		// Each pending notification intent is handled once and then nulled. Otherwise the service
		// is started on the first run after an update only; in every other case bindService with
		// flags 0 connects only if the service is already running.
		if (mServiceIntent != null && mServiceIntent.getBooleanExtra("key_is_tap_service_notification", false)) {
			//Intent, Flag ,自動チェックイン
			ServiceUtil.startCheckinService(this, mServiceConnection);
			//設定画面
			openSettingMenuFragment();
			mServiceIntent = null;
		} else if (mLocationNotificationIntent != null && mLocationNotificationIntent.getBooleanExtra("key_is_tap_location_notification", false)) {
			//Intent, Flag ,自動チェックイン
			ServiceUtil.startCheckinService(this,mServiceConnection);
			//チェックインしたスポットの詳細画面に遷移
			goToDetailFragment(mLocationNotificationIntent.getExtras());
			mLocationNotificationIntent = null;
		} else if (_applicationStateManager.isUpdateStartService()) {
			// 最初の一回のみ実行
			ServiceUtil.startCheckinService(this,mServiceConnection);
			_applicationStateManager.saveUpdateStartService(false);
		} else {
			bindService(new Intent(getApplicationContext(), CheckinService.class), mServiceConnection, 0);
		}
		Uri uri = getIntent().getData();
		if(isApplink){
			if (uri != null){
				String scheme = uri.getScheme();
				String url = uri.toString().replaceFirst(scheme + "://", "");
				String packageName = getPackageName().replace(".","");
				if(packageName.endsWith("preview")) packageName = packageName.replace("preview","");

				if(packageName.equals(scheme)){
					isApplink = false;
					ApplinkfromActivity(url, true);
				}
			}else {
				// Without a data URI, the "applink" extra of the plain launch intent is checked
				// the same way.
				String applink = mElseIntent != null ? mElseIntent.getStringExtra("applink") : null;

				if(applink != null) {
					Uri uri1 = Uri.parse(applink);
					String scheme = uri1.getScheme();
					String url = uri1.toString().replaceFirst(scheme + "://", "");
					String packageName = getPackageName().replace(".", "");
					if (packageName.endsWith("preview")) packageName = packageName.replace("preview", "");

					if (packageName.equals(scheme)) {
						isApplink = false;
						ApplinkfromActivity(url, true);
					}
				}
			}
		}
	}


	/**
	 * Coming back from the stopped state runs both server checks in the background; either one can
	 * ask the user to restart.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		final VersionChecker versionChecker = new VersionChecker(this);
		versionChecker.execute();
		final MissingFileChecker missingFileChecker = new MissingFileChecker(this);
		missingFileChecker.execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
		((CustomApplication) this.getApplication()).onPauseActivity(this, false);
		// Drops any pending swipe reset and unbinds from the service; onResume binds again.
		_timerHandler.removeCallbacks(_timerRunnable);
		CookieSyncManager.getInstance().stopSync();
		activityUnbindService();
	}

	/**
	 * The superclass writes into a new empty Bundle instead of outState, so the framework's saved
	 * fragment state does not reach outState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(new Bundle());
	}

	@Override
	public void onBackPressed() {
		// The four overlays are found by the tags setMenuContent gave them. The first one present
		// is closed instead of leaving the screen, but only while _menuOpened is true.
		final ListMenuListFragment menuFragment = (ListMenuListFragment) this.getSupportFragmentManager().findFragmentByTag("grid_menu_fragment");
		final ListMenuSubFragment subMenuFragment = (ListMenuSubFragment) this.getSupportFragmentManager().findFragmentByTag("grid_menu_sub_fragment");
		final ListMenuShareFragment sharMenuFragment = (ListMenuShareFragment) this.getSupportFragmentManager().findFragmentByTag("grid_menu_share_fragment");
		final NewSearchFragment searchFragment = (NewSearchFragment) this.getSupportFragmentManager().findFragmentByTag("search_fragment");

		if (menuFragment != null && _menuOpened) {
			_menuOpened = false;
			menuFragment.closeMenu();

		} else if (subMenuFragment != null && _menuOpened) {
			_menuOpened = false;
			subMenuFragment.closeSubMenu();
		} else if (sharMenuFragment != null && _menuOpened) {
			_menuOpened = false;
			sharMenuFragment.closeMenu();
		} else if (searchFragment != null && _menuOpened) {
			_menuOpened = false;
			searchFragment.closeMenu();
		} else {

			// With no overlay to close, the framework pops the back stack or finishes, and then
			// one of three follow-ups runs.
			_menuOpened = false;

			super.onBackPressed();

			// _exitOnBack being true means the root screen was showing, so the whole process ends.
			if (this._exitOnBack) {
				this.doFinish();
			} else if (this.getSupportFragmentManager().getBackStackEntryCount() <= 0) {
				// The back stack is now empty, so the home item is selected and the next back
				// press exits.
				this._currentAction = "home";
				if (_homeMenuFragment != null) {
					_homeMenuFragment.setSelection(0);
				} else if (_menuFragment != null) {
					_menuFragment.setSelection(0);
				}
				this._exitOnBack = true;
			} else {
				// Still inside content: both menus are synced again to the fragment now on screen.
				if (_homeMenuFragment != null) {
					this.adjustMenuForContent(_homeMenuFragment);
				}
				if (this._menuFragment != null) {
					this.adjustMenuForContent(this._menuFragment);
				}
			}
		}
	}

	/**
	 * Selects, in the given menu, the action whose ActionInfo matches the current content
	 * fragment. It does nothing when either side is unknown or when the two already agree.
	 */
	private void adjustMenuForContent(final AbstructMenuFragment menu) {
		final String currentAction = menu.getSelectedAction();
		final Fragment contentFragment = this.getSupportFragmentManager().findFragmentById(R.id.content);
		final ActionManager actionMan = ActionManager.getInstance(this.getApplicationContext());
		final ActionManager.ActionInfo actionInfo = actionMan.getActionInfo(contentFragment);

		// Adjust current menu to fragment's action
		if (currentAction != null && actionInfo != null) {
			if (!currentAction.equals(actionInfo.getName())) {
				menu.setSelection(actionInfo.getName());
			}
		}
	}

	/**
	 * Ends the activity, moves the task back and kills its own process, so all static fields and
	 * singletons start fresh on the next launch.
	 */
	@SuppressWarnings("deprecation")
	private void doFinish() {
		this.finish();
		this.moveTaskToBack(true);

		System.gc();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * These convenience overloads lead to the four-argument fireAction, with no initial fragment
	 * and no animation unless one is given.
	 */
	public final void fireAction(final String actionName, final boolean clearBackStack) {
		this.fireAction(actionName, clearBackStack, null, 0);
	}

	public final void fireAction(final String actionName, final boolean clearBackStack, final int swipe) {
		this.fireAction(actionName, clearBackStack, null, swipe);
	}

	/**
	 * Deferred form: only when the grid menu overlay is open, it stores the action and closes the
	 * menu, and fireAction() runs the stored action later. With onlyHome false nothing happens.
	 */
	public final void fireAction(final String actionName, final boolean clearBackStack, final boolean onlyHome) {
		if (onlyHome) {
			final ListMenuListFragment menuFragment = (ListMenuListFragment) this.getSupportFragmentManager().findFragmentByTag("grid_menu_fragment");
			if (menuFragment != null && _menuOpened) {
				_menuOpened = false;
				_actionString = actionName;
				_clearBackStack = clearBackStack;
				menuFragment.closeMenu();
			}
		}
	}

	/**
	 * Runs and clears the action stored by the deferred form; nothing happens when none is
	 * pending.
	 */
	public final void fireAction() {
		if (!_actionString.equals("")) {
			this.fireAction(_actionString, _clearBackStack);
			_actionString = "";
		}
	}

	public final void fireAction(final String actionName, final boolean clearBackStack, final Fragment initialFragment) {
		this.fireAction(actionName, clearBackStack, initialFragment, 0);
	}

	/**
	 * Central navigation. It resolves the name through ActionManager, optionally clears the back
	 * stack and syncs the menu. It then shows the action's fragment with its component set or, for
	 * a root action, only moves the home menu selection; an unknown name only updates
	 * _currentAction and the swipe timer.
	 */
	public final void fireAction(final String actionName, final boolean clearBackStack, final Fragment initialFragment, final int swipe) {
		final FragmentManager fragmentManager = this.getSupportFragmentManager();
		final ActionManager.ActionInfo actionInfo = ActionManager.getInstance(this).getActionInfo(actionName);

		this._currentAction = actionName;

		if (actionInfo != null) {
			// Popping the first entry inclusively empties the whole back stack. Names starting
			// with "html_content" keep the stack.
			if (clearBackStack && !actionName.startsWith("html_content")) {
				// Clear backstacks
				if (fragmentManager.getBackStackEntryCount() > 0) {
					final FragmentManager.BackStackEntry firstEntry = fragmentManager.getBackStackEntryAt(0);
					fragmentManager.popBackStack(firstEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			}
			if (_menuFragment != null) {
				_menuFragment.setSelection(actionName);
			}
			// Non-root actions turn exit-on-back off, and clearBackStack is passed on as
			// setContent's isRoot flag.
			if (!actionInfo.isRoot()) {
				// Contentsに移ってきた場合
				this._exitOnBack = false;
				actionInfo.setActivity(this);
				Fragment fragment;
				// A fragment supplied by the caller takes precedence over one the action would
				// create; a null fragment skips both display and tracking.
				if (initialFragment != null) {
					fragment = initialFragment;
				} else {
					fragment = actionInfo.createFragment();
				}

				if (fragment != null) {
					this.setContent(fragment, actionInfo.getVisibleComponents(), clearBackStack, swipe);
					// Register analytics
					Tracker.getSession().trackNavigation(actionInfo);
				}
			} else {
				// Homeに移ってきた場合
				if (_homeMenuFragment != null) {
					this._exitOnBack = true;
					_homeMenuFragment.setSelection(actionName);
				}
			}
		}
		// The swipe flag is cleared SWIPE_TOUCH_DELAY ms (500) after every call, whether or not
		// the action was found.
		_timerHandler.postDelayed(_timerRunnable, SWIPE_TOUCH_DELAY);
	}

	/**
	 * Moves to the next menu action and wraps around. With actions [a, b, c] and command "c",
	 * index 2+1 equals the size 3 and resets to 0, so "a" fires with the left-swipe animation and
	 * a cleared back stack. A command that is not in the list fires nothing.
	 */
	public final void performSwipeLeft(final String command) {

		// A swipe during the delay cancels the pending reset; otherwise the swipe is marked as
		// running. In both cases fireAction posts a fresh reset.
		if (isSwipeInProgress()) {
			_timerHandler.removeCallbacks(_timerRunnable);
		} else {
			setSwipeInProgress(true);
		}
		if (_menuActionList == null || _menuActionList.size() == 0) {
			return;
		}
		boolean match = false;
		int currentPosition = -1;
		int nextPosition = -1;

		for (int i = 0; i < _menuActionList.size(); i++) {
			final String swipeListItem = _menuActionList.get(i);
			if (swipeListItem.equals(command)) {
				currentPosition = i;
				match = true;
				break;
			}
		}
		if (match) {
			nextPosition = currentPosition + 1;
			if (nextPosition == _menuActionList.size()) {
				nextPosition = 0;
			}
			this.fireAction(_menuActionList.get(nextPosition), true, LEFT_SWIPE_ANIMATION);
		}
	}

	/**
	 * Mirror of performSwipeLeft: from "a" in [a, b, c], index 0-1 = -1 wraps to 2, so "c" fires
	 * with the right-swipe animation.
	 */
	public final void performSwipeRight(final String command) {
		if (isSwipeInProgress()) {
			_timerHandler.removeCallbacks(_timerRunnable);
		} else {
			setSwipeInProgress(true);
		}
		if (_menuActionList == null || _menuActionList.size() == 0) {
			return;
		}
		boolean match = false;
		int currentPosition = -1;
		int nextPosition = -1;

		for (int i = 0; i < _menuActionList.size(); i++) {
			final String swipeListItem = _menuActionList.get(i);
			if (swipeListItem.equals(command)) {
				currentPosition = i;
				match = true;
				break;
			}
		}
		if (match) {
			nextPosition = currentPosition - 1;
			if (nextPosition == -1) {
				nextPosition = _menuActionList.size() - 1;
			}
			this.fireAction(_menuActionList.get(nextPosition), true, RIGHT_SWIPE_ANIMATION);
		}

	}

	/**
	 * The back-swipe pops one back-stack entry without touching the menus. It schedules the flag
	 * reset itself, because no fireAction runs.
	 */
	public final void performSwipeRightPopBack() {
		if (isSwipeInProgress()) {
			_timerHandler.removeCallbacks(_timerRunnable);
		} else {
			setSwipeInProgress(true);
		}
		this.getSupportFragmentManager().popBackStack();
		_timerHandler.postDelayed(_timerRunnable, SWIPE_TOUCH_DELAY);

	}

	public static boolean isSwipeInProgress() {
		return _swipeInProgress;
	}

	public static void setSwipeInProgress(final boolean inProgress) {
		_swipeInProgress = inProgress;
	}

	public final Fragment getContent() {
		return this.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	/**
	 * None of these setContent overloads treats the content as root. Without an explicit set, they
	 * reuse the components stored on the given fragment, or on currentContentFragment, and fall
	 * back to an empty set.
	 */
	public final void setContent(final Fragment content) {
		this.setContent(content, this.getComponentsInfo(content), false, 0);
	}

	public final void setContent(final Fragment content, final int swipe) {
		this.setContent(content, this.getComponentsInfo(content), false, swipe);
	}

	public final void setContent(final Fragment content, final Fragment currentContentFragment) {
		this.setContent(content, this.getComponentsInfo(currentContentFragment), false, 0);
	}

	public final void setContent(final Fragment content, final EnumSet<Component> visibleComponents) {
		this.setContent(content, visibleComponents, false, 0);
	}

	public final void setContent(final Fragment content, final EnumSet<Component> visibleComponents, final int swipe) {
		this.setContent(content, visibleComponents, false, swipe);
	}

	/**
	 * Places an overlay fragment in R.id.menu_content on the back stack, so that back closes it.
	 * The tag given here is how onBackPressed finds it later.
	 */
	public final void setMenuContent(final Fragment content, final EnumSet<Component> visibleComponents, final int swipe) {

		final FragmentManager fragmentManager = getSupportFragmentManager();
		final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// swipe selects the animation. MENU_SEARCH (3) falls into the
		// RIGHT_SWIPE_ANIMATION_POPBACK case, and RIGHT_SWIPE_ANIMATION (2) falls into the default
		// case.
		switch (swipe) {
			case NON_SWIPE_ANIMATION:

				fragmentTransaction
						.setCustomAnimations(R.anim.slide_in_from_bottom,
								R.anim.slide_out_to_bottom, R.anim.slide_in_from_top,
								R.anim.slide_out_to_bottom);
				break;
			case LEFT_SWIPE_ANIMATION:

				fragmentTransaction
						.setCustomAnimations(R.anim.slide_in_from_bottom,
								R.anim.slide_out_to_bottom, R.anim.slide_in_from_top,
								R.anim.slide_out_to_bottom_delay);
				break;
			case RIGHT_SWIPE_ANIMATION_POPBACK:

				fragmentTransaction
						.setCustomAnimations(R.anim.slide_in_from_top,
								R.anim.slide_out_to_top, R.anim.slide_in_from_top,
								R.anim.slide_out_to_top_delay);
				break;
			default:
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
				break;
		}

		// Tagged overlays are added on top, while the three account fragments replace what is in
		// the container. A fragment of any other type is not placed, but the transaction is still
		// committed with a back-stack entry.
		if (content instanceof ListMenuListFragment) {
			fragmentTransaction.add(R.id.menu_content, content, "grid_menu_fragment");
		}else if(content instanceof ListMenuSubFragment){
			fragmentTransaction.add(R.id.menu_content, content, "grid_menu_sub_fragment");
		}else if(content instanceof ListMenuShareFragment){
			fragmentTransaction.add(R.id.menu_content, content, "grid_menu_share_fragment");
		}else if(content instanceof NewSearchFragment){
			fragmentTransaction.add(R.id.menu_content, content, "search_fragment");
		}else if(content instanceof ManualFragment){

			fragmentTransaction.add(R.id.menu_content, content, "manual_fragment");

		}else if (content instanceof HasAccountSelectFragment){
			fragmentTransaction.replace(R.id.menu_content, content);
		}else if (content instanceof NewAccountRegistFragment){
			fragmentTransaction.replace(R.id.menu_content, content);
		}else if (content instanceof UserRestoreFragment){
			fragmentTransaction.replace(R.id.menu_content, content);
		}

		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

		fragmentTransaction.addToBackStack(null);

		fragmentTransaction.commit();
	}

	/**
	 * Shows content in R.id.content on the back stack and adjusts the menu, header and news board
	 * for it; the search box keeps its current state.
	 */
	private final void setContent(final Fragment content, final EnumSet<Component> visibleComponents, final boolean isRoot, final int swipe) {
		final FragmentManager fragmentManager = this.getSupportFragmentManager();
		final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// If the home menu is showing or isRoot is set, the home menu is hidden and the plain menu
		// is forced to match the content's Menu flag. Otherwise the plain menu is forced only when
		// isRoot is set and its flag differs from the root set; without force it still changes
		// when its hidden state disagrees with the set.
		if (_homeMenuFragment != null && (isRoot || !_homeMenuFragment.isHidden())) {
			fragmentTransaction.hide(_homeMenuFragment);
			this.setComponentVisiblity(fragmentTransaction, Component.Menu, visibleComponents, this._menuFragment, visibleComponents.contains(Component.Menu));
		} else {
			this.setComponentVisiblity(fragmentTransaction, Component.Menu, visibleComponents, this._menuFragment,isRoot && Component.isChange(visibleComponents, _rootComponents, Component.Menu));
		}
		// The header and news board follow the same rule. For example, with root set {Header,
		// Menu}, content set {Menu} and isRoot true, the header is forced hidden.
		this.setComponentVisiblity(fragmentTransaction, Component.Header, visibleComponents, this._headerFragment,isRoot && Component.isChange(visibleComponents, _rootComponents,Component.Header));
		this.setComponentVisiblity(fragmentTransaction, Component.Newsboard, visibleComponents, this._newsboardFragment,isRoot && Component.isChange(visibleComponents, _rootComponents, Component.Newsboard));
		// Stored before commit, so that a later back press or recreation can read the set from the
		// fragment's arguments.
		this.setComponentsInfo(content, visibleComponents);
		switch (swipe) {
			case LEFT_SWIPE_ANIMATION:
				fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_left_exit);
				break;
			case RIGHT_SWIPE_ANIMATION:
				fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_right_exit);
				break;
			case RIGHT_SWIPE_ANIMATION_POPBACK:
				// The pop-back variant sets enter and pop-enter animations and no exit animations.
				fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_right_enter, 0, R.anim.fragment_slide_left_enter, 0);
				break;
			default:
				break;
		}
		fragmentTransaction.replace(R.id.content, content);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Search results get a named back-stack entry; every other screen gets an unnamed one.
		if (content instanceof NewSearchResultListFragment) {
			fragmentTransaction.addToBackStack("new_search_result_list");
		} else {
			fragmentTransaction.addToBackStack(null);
		}
		fragmentTransaction.commit();
	}

	@Override
	public void setContentsBackground(final Drawable drawable) {
		this.setContentsBackground(drawable, true);
	}

	public void setExitOnBack(boolean b) {
		this._exitOnBack = b;
	}

	public void setMenuOpened(boolean b) {
		this._menuOpened = b;
	}


	/**
	 * Center-crop fills the view; otherwise the whole image fits inside and the remaining area is
	 * black. Drawables that are not bitmaps keep the current scale type.
	 */
	@Override
	public void setContentsBackground(final Drawable drawable, final boolean centerCrop) {
		if (drawable instanceof BitmapDrawable) {
			// Scale image
			if (centerCrop) {
				this._contentBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				this._contentBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
				this._contentBackground.setBackgroundColor(Color.BLACK);
			}
		}
		this._contentBackground.setImageDrawable(drawable);
	}

	@Override
	public void setContentsBackgroundOverlay(final Drawable drawable) {
		// Scales the bitmap so its width equals the view's width. A view 1080 px wide and an image
		// 540 px wide give a uniform scale of 2.0, with height scaled the same. The matrix takes
		// effect when the view's scale type is MATRIX.
		if (drawable instanceof BitmapDrawable) {
			// Scale image
			final float scale = (float) this._contentBackgroundOverlay.getWidth() / (float) drawable.getIntrinsicWidth();
			final Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			this._contentBackgroundOverlay.setImageMatrix(matrix);
		}
		this._contentBackgroundOverlay.setImageDrawable(drawable);
	}

	/**
	 * Adds a show or hide for one component fragment and skips null fragments. Without force it
	 * changes only a mismatch: wanted visible but hidden, or wanted hidden but shown. With force
	 * it always issues the show or hide.
	 */
	private final void setComponentVisiblity(final FragmentTransaction fragmentTransaction, final Component component,
											 final EnumSet<Component> visible, final Fragment fragment, final boolean force) {
		final boolean visibleFlag = visible.contains(component);
		if (fragment != null) {
			if (force || visibleFlag == fragment.isHidden()) {
				if (visibleFlag) {
					fragmentTransaction.show(fragment);
				} else {
					fragmentTransaction.hide(fragment);
				}
			}
		}
	}

	/**
	 * Creates an arguments bundle when the fragment has none, so the set can always be stored.
	 */
	private final void setComponentsInfo(final Fragment content, final EnumSet<Component> visibleComponents) {
		Bundle fragmentArguments = content.getArguments();
		if (fragmentArguments == null) {
			fragmentArguments = new Bundle();
			content.setArguments(fragmentArguments);
		}
		fragmentArguments.putSerializable(ARGUMENT_KEY_VISIBLE_COMPONENTS, visibleComponents);
	}

	/**
	 * Returns the stored set, or an empty set when the fragment has no arguments or no stored set;
	 * an empty set hides every component.
	 */
	private final EnumSet<Component> getComponentsInfo(final Fragment content) {
		final Bundle fragmentArguments = content.getArguments();
		if (fragmentArguments != null) {
			@SuppressWarnings("unchecked")
			EnumSet<Component> result = (EnumSet<Component>) fragmentArguments.getSerializable(ARGUMENT_KEY_VISIBLE_COMPONENTS);
			if (result != null) {
				return result;
			}
		}
		return EnumSet.noneOf(Component.class);
	}

	/**
	 * ShareAction and TwitterFollowAction enable their header buttons, and any other SocialAction,
	 * including null, disables social actions. Without a header nothing happens.
	 */
	public void setSocialAction(final SocialAction socialAction) {
		if (_headerFragment != null) {
			if (socialAction instanceof ShareAction) {
				final ShareAction shareAction = (ShareAction) socialAction;
				_headerFragment.setSocialShareEnabled(shareAction.text, shareAction.url);
			} else if (socialAction instanceof TwitterFollowAction) {
				_headerFragment.setTwitterFollowEnabled(((TwitterFollowAction) socialAction).screenName);
			} else {
				disableSocialAction();
			}
		}
	}

	public void disableSocialAction() {
		if (_headerFragment != null) {
			_headerFragment.disableSocialAction();
		}
	}

	public void setSearchButton(boolean enable) {
		if (enable) {
			_headerFragment.setSearchEnabled();

		} else {
			_headerFragment.setSearchDisabled();
		}
	}
	/**
	 * Returns an empty string when there is no header.
	 */
	public String getTitleText(){
		if(_headerFragment == null){
			return "";
		}
		return _headerFragment.getTitleText();
	}
	public void setTitleText(final String titleText){
		if(_headerFragment != null){
			_headerFragment.setTitleText(titleText);
		}
	}

	/**
	 * In OK/Cancel mode, OK marks a restart and finishes, and onDestroy then relaunches the splash
	 * screen. Cancel, or the single-button dialog, only closes it.
	 */
	private void alertAndStartSplash(final String title, final String message, final boolean showOkCancelMode) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(true);

		if (showOkCancelMode) {
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, final int id) {
					dialog.dismiss();
					mRequireRestart = true;
					BaseActivity.this.finish();
				}
			});
			builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, final int id) {
					dialog.dismiss();
				}
			});
		} else {
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, final int id) {
					dialog.dismiss();
				}
			});
		}

		builder.show();
	}

	@Override
	public void setSocialShareEnabled(final String text, final String shareUrl) {
		// ShareAction takes the URL first and the text second, hence the swapped order here.
		this.setSocialAction(new ShareAction(shareUrl, text));
	}

	@Override
	public void disableSocialShare() {
		this.disableSocialAction();
	}

	/**
	 * Base type for header actions; setSocialAction dispatches on the subclass.
	 */
	public static class SocialAction {
	}

	/**
	 * Its private fields are read directly by setSocialAction in the enclosing class.
	 */
	public static class ShareAction extends SocialAction {
		private String url;
		private String text;

		public ShareAction(final String url, final String text) {
			this.url = url;
			this.text = text;
		}
	}

	public static class TwitterFollowAction extends SocialAction {
		private String screenName;

		public TwitterFollowAction(final String screenName) {
			this.screenName = screenName;
		}
	}

	/**
	 * Parts of the layout around the content that each screen may show or hide.
	 */
	public enum Component {
		Header, Menu, Newsboard, SearchBox;

		/**
		 * Parses a "|"-separated list, so "header|search_box" gives {Header, SearchBox}. Unknown
		 * tokens are ignored, and null returns the shared DEFAULT_COMPONENTS instance itself.
		 */
		public static EnumSet<Component> parse(final String value) {
			if (value != null) {
				final EnumSet<Component> result = EnumSet.noneOf(Component.class);
				for (final String s : value.split("\\|")) {
					if (s.equals("header")) {
						result.add(Component.Header);
					} else if (s.equals("menu")) {
						result.add(Component.Menu);
					} else if (s.equals("newsboard")) {
						result.add(Component.Newsboard);
					} else if (s.equals("search_box")) {
						result.add(Component.SearchBox);
					}
				}
				return result;
			} else {
				return DEFAULT_COMPONENTS;
			}
		}

		/**
		 * True when exactly one of the two sets contains the component. For {Menu} against
		 * {Header, Menu}, Header gives true and Menu gives false.
		 */
		public static boolean isChange(final EnumSet<Component> c1, final EnumSet<Component> c2, final Component component) {
			return c1.contains(component) != c2.contains(component);
		}
	}


	/**
	 * Selects the first item of the home menu, or of the plain menu when there is no home menu.
	 */
	public void setMenuHomeSelection() {
		if (_homeMenuFragment != null) {
			_homeMenuFragment.setSelection(0);
		} else if (_menuFragment != null) {

			_menuFragment.setSelection(0);
		}
	}

	/**
	 * Queues one pop more than there are entries. Pops run later, so the count read in each pass
	 * stays the same: two entries queue three pops.
	 */
	public void deletePreviousFragment() {
		final FragmentManager fragmentManager = this.getSupportFragmentManager();
		for (int fragmentCount = 0; fragmentCount < fragmentManager.getBackStackEntryCount() + 1; fragmentCount++) {
			fragmentManager.popBackStack();
		}
	}

	/**
	 * Resets the menu to home first when nothing is left to pop; the pop itself is queued in
	 * either case.
	 */
	public void revertPreviousSelection() {
		final FragmentManager fragmentManager = this.getSupportFragmentManager();
		if (fragmentManager.getBackStackEntryCount() == 0) {
			setMenuHomeSelection();
		}
		fragmentManager.popBackStack();
	}

	/**
	 * Syncs both menus again to the fragment in R.id.content, the same way onBackPressed does.
	 */
	public void ajustSelection() {
		// Adjust home menu to current fragment
		if (_homeMenuFragment != null) {
			this.adjustMenuForContent(_homeMenuFragment);
		}

		// Adjust current main menu to current fragment
		if (_menuFragment != null) {
			this.adjustMenuForContent(_menuFragment);
		}
	}

	public String currentAction() {
		return this._currentAction;
	}

	public void setCurrentAction(String actionName) {
		this._currentAction = actionName;
	}

	/**
	 * Sets the restart flag and then finishes; onDestroy performs the reload and starts the splash
	 * screen.
	 */
	public void rebootApplication() {
		mRequireRestart = true;
		this.finish();
	}

	/**
	 * Walks the view tree depth first, dropping image drawables and backgrounds and emptying
	 * slide-show pagers, so their bitmaps can be released once this activity is gone.
	 */
	public static final void cleanupView(View view)
	{
		// Try to recycle ImageView resource
		if (view instanceof ImageButton) {
			((ImageButton) view).setImageDrawable(null);
		} else if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		}  else if (view instanceof SlideShowViewPager) {
			// Clear ViewPager to release memory
			SlideShowViewPager viewPager = (SlideShowViewPager)view;
			viewPager.removeAdapter();
			viewPager.removeAllViews();
			viewPager.setOffscreenPageLimit(1);
		}
		// Unbind view background recursively
		view.setBackgroundDrawable(null);
		if (view instanceof ViewGroup) {
			final ViewGroup viewGroup = ((ViewGroup) view);
			final int childCount = viewGroup.getChildCount();
			for (int i = 0; i < childCount; i++)
			{
				cleanupView(viewGroup.getChildAt(i));
			}
		}
	}

	/**
	 * The badge count from the push SDK goes to UnreadManager, not to pushUnreadCount.
	 */
	@Override
	public void onBadgeReturn(final int unreadcount) {
		UnreadManager.getInstance(this).setPushUnreadCount(unreadcount);
	}

	/**
	 * The activity-level SDK callbacks are empty; the init call in onCreate passes its own
	 * handler.
	 */
	@Override
	public void onResponseSuccess(final SdkResponseDto sdkResponseDto) {

	}

	@Override
	public void onResponseError(final int code, final String message) {

	}

	/**
	 * Loads the point user's profile in the background and then sends a questionnaire to the push
	 * SDK. A successful lookup sends language, birthday, gender and prefecture; a failed or null
	 * lookup sends only the language.
	 */
	private void pushProfileSent() {
		//プロフィールが更新されたときの配信
		final PointAPIClient pointApiClient = new PointAPIClient(BaseActivity.this);
		final JSONObject item4 = new JSONObject();
		final JSONObject item3 = new JSONObject();
		final JSONObject item2 = new JSONObject();
		final JSONObject item1 = new JSONObject();
		final JSONArray questionnaireItems = new JSONArray();

		final AsyncTask mApiTask = new AsyncTask<String, Void, PointJsonBean>() {
			@Override
			protected PointJsonBean doInBackground(final String... param) {
				final HashMap extraHeaders = new HashMap();
				return pointApiClient.methodGet(param[0], extraHeaders);
			}

			@Override
			protected void onPostExecute(final PointJsonBean jsonBean) {
				if (jsonBean != null && jsonBean.isSuccess()){
					try {
						item4.put("name", "language");
						item4.put("value", _multipleLanguagesManager.getLanguagesSuffix());
						questionnaireItems.put(item4);
						item3.put("name","birthday");
						// Attribute1 is cut into characters 0-3, 4-5 and 6-7 joined by slashes, so
						// "12345678" becomes "1234/56/78"; null or empty gives "-".
						if(jsonBean.getAttribute1() != null && !jsonBean.getAttribute1().equals("")) {
							item3.put("value", jsonBean.getAttribute1().substring(0, 4) + "/" + jsonBean.getAttribute1().substring(4, 6)+ "/" + jsonBean.getAttribute1().substring(6, 8));
						}else {
							item3.put("value", "-");
						}
						questionnaireItems.put(item3);
						// Two fixed attribute values map to "male" and "female"; anything else,
						// including null, gives "-".
						item2.put("name","gender");
						if ("男性".equals(jsonBean.getAttribute2())) {
							item2.put("value", "male");
						} else if ("女性".equals(jsonBean.getAttribute2())) {
							item2.put("value", "female");
						} else {
							item2.put("value", "-");
						}
						questionnaireItems.put(item2);
						item1.put("name","prefectures");
						// The prefecture is looked up by position: attribute3 is matched against
						// R.array.spn4_ja and the same index is read from R.array.push_list. A
						// match at index 5 sends push_list[5], while a match at index 0 or no
						// match leaves "-".
						final String[] strings3 = getResources().getStringArray(R.array.spn4_ja);
						for(int i=0; i < strings3.length; i++){
							Log.e("location",jsonBean.getAttribute3());
							if(!strings3[i].equals(jsonBean.getAttribute3())){
								item1.put("value", "-");
								continue;
							}
							final String[] strings1 = getResources().getStringArray(R.array.push_list);
							if( i == 0 ) {
								item1.put("value", "-");
							}else{
								item1.put("value",strings1[i]);
							}
							break;
						}
						questionnaireItems.put(item1);
						Log.e("プロフィール_アップデート", questionnaireItems.toString());
						PushSDKManager.saveQuestionnaire(questionnaireItems, new Response.Listener<SdkResponseDto>() {
							@Override
							public void onResponse(final SdkResponseDto sdkResponseDto) {
								Log.d("push\u30AB\u30C6\u30B4\u30EA\u914D\u4FE1", "\u901A\u4FE1\u6210\u529F");
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(final VolleyError volleyError) {
								Log.d("push\u30AB\u30C6\u30B4\u30EA\u914D\u4FE1", "\u901A\u4FE1\u5931\u6557");

							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					try {
						item4.put("name", "language");
						item4.put("value", _multipleLanguagesManager.getLanguagesSuffix());
						questionnaireItems.put(item4);
						Log.e("プロフィール_言語", questionnaireItems.toString());
						PushSDKManager.saveQuestionnaire(questionnaireItems, new Response.Listener<SdkResponseDto>() {
							@Override
							public void onResponse(final SdkResponseDto sdkResponseDto) {
								Log.d("push\u30AB\u30C6\u30B4\u30EA\u914D\u4FE1", "\u901A\u4FE1\u6210\u529F");
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(final VolleyError volleyError) {
								Log.d("push\u30AB\u30C6\u30B4\u30EA\u914D\u4FE1", "\u901A\u4FE1\u5931\u6557");

							}
						});
					}catch (JSONException e){
						e.printStackTrace();
					}
				}
			}
		};
		// The request URL is built from the stored point user id; onPostExecute then runs on the
		// main thread with the parsed result.
		mApiTask.execute( pointApiClient.getReferenceUserInformationURL(_applicationStateManager.getPointUserId()));
	}


	/**
	 * Sends language, address and age from the user-check response, using "-" for empty values. A
	 * successful send records today's day key, so UserCheckAPI skips the check for the rest of
	 * that day.
	 */
	private void pushProfileSent(final JSONObject jsonObject) {
		//プロフィールが更新されたときの配信
		final JSONObject item2 = new JSONObject();
		final JSONObject item3 = new JSONObject();
		final JSONObject item4 = new JSONObject();
		final JSONArray questionnaireItems = new JSONArray();
			try {
				item2.put("name", "language");
				item2.put("value", _multipleLanguagesManager.getLanguagesSuffix());
				questionnaireItems.put(item2);

				item3.put("name", "address");
				// optString returns "" for a missing key, so the condition ends in "-" before
				// getString could throw.
				if(jsonObject.optString("address") != null && !TextUtils.isEmpty(jsonObject.getString("address"))) {
					item3.put("value", jsonObject.getString("address"));
				}else {
					item3.put("value", "-");
				}
				questionnaireItems.put(item3);

				item4.put("name", "age");
				if(jsonObject.optString("age") != null && !TextUtils.isEmpty(jsonObject.getString("age"))){
					item4.put("value", jsonObject.getString("age"));
				}else {
					item4.put("value", "-");
				}
				questionnaireItems.put(item4);

				Log.e("プロフィール_アップデート", questionnaireItems.toString());
				PushSDKManager.saveQuestionnaire(questionnaireItems, new Response.Listener<SdkResponseDto>() {
					@Override
					public void onResponse(final SdkResponseDto sdkResponseDto) {
						Log.d("push\u30AB\u30C6\u30B4\u30EA\u914D\u4FE1", "\u901A\u4FE1\u6210\u529F");
						final ApplicationStateManager _appState = ApplicationStateManager.getInstance(getApplicationContext());
						final Time now = new Time("Asia/Tokyo");
						now.setToNow();
						// The day key is the year, month+1 (Time months start at 0) and the day
						// joined as text without padding, so day 5 of the third month appends
						// "35". UserCheckAPI builds the same key for its comparison.
						_appState.sendProfileLastSentDay(Integer.parseInt(String.valueOf(now.year)+String.valueOf(now.month + 1)+String.valueOf(now.monthDay)));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(final VolleyError volleyError) {
						Log.e("push\u30AB\u30C6\u30B4\u30EA\u914D\u4FE1", "\u901A\u4FE1\u5931\u6557--" + volleyError);

					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Compares the stored last-sent day with today's key and does nothing when they are equal.
	 * Otherwise it fetches the verification URL with user and product ids, and the answer decides
	 * between sending the profile, asking the user to register or open the manual, and showing the
	 * network alert.
	 */
	private void UserCheckAPI() {
		//本日のOSへの情報の配信状況を取得
		final Time now = new Time("Asia/Tokyo");
		now.setToNow();
		// Both keys use the Asia/Tokyo zone, so the day changes at the same moment for the stored
		// and the current value.
		if (ApplicationStateManager.getInstance(this.getApplicationContext()).getProfileLastSentDay() == Integer.parseInt(String.valueOf(now.year)+String.valueOf(now.month + 1)+String.valueOf(now.monthDay))){
			// 本日にすでにプロフィールを配信済みの場合
		} else {
			//配信されていない場合

			final ConfigurationManager mConfigurationManager = ConfigurationManager.getInstance(this.getApplicationContext());

			// executeOnExecutor with the thread pool runs this task alongside other AsyncTasks
			// instead of queuing it behind them.
			new CityDeliveryCheckAPI(new CityDeliveryCheckAPI.AsyncCallback() {
				@Override
				public void preExecute() {
					// The loading dialog and the network alerts appear only when no manual is
					// configured.
					if (!mConfigurationManager.hasManual()){
						// show loading
						m_ProgressDialog = new ProgressDialog(BaseActivity.this);
						m_ProgressDialog.setMessage("Loading...");
						m_ProgressDialog.show();
					}
				}

				@Override
				public void postExecute(final JSONObject result) {
					if (m_ProgressDialog != null && m_ProgressDialog.isShowing()){
						m_ProgressDialog.dismiss();
					}
					// A null result counts as a network failure: "error" is stored, and the alert
					// is shown only when there is no manual.
					if(result == null){

						//レスポンスエラー(ネットワークが繋がっていない)
						_applicationStateManager.saveResponseCityReport("error");
						if(!mConfigurationManager.hasManual()) {


							showNetworkAlert();
						}
						return;
					}
					try {
						Log.e("code",result.getString("code"));
						Log.e("result",result.getString("result"));
						// Only result "true" with code "0" stores "success" and sends the profile;
						// other codes under "true" do nothing.
						if(result.getString("result").equals("true")) {

							//ユーザID存在チェックの場合
							if (result.getString("code").equals("0")) {
								//アクセス成功/ユーザID有効の場合

								Log.e("Success","code");
								//成功したコードを保持

								_applicationStateManager.saveResponseCityReport("success");
								pushProfileSent(result);
							}
						}else if(result.getString("result").equals("false")){
							//アクセス失敗/ユーザIDが無効である場合
							if (_applicationStateManager.isUserRegist()){
								//ユーザー登録状態を保存していたら
							}else{
								// Reached only for unregistered users. Code "E20050500" stores
								// "failure" and opens account selection when there is no manual,
								// or the manual when one exists and was not opened this run; any
								// other code stores "error" and alerts when there is no manual.
								if (result.getString("code").equals("E20050500")) {



									//IDがセットされていない場合
									_applicationStateManager.saveResponseCityReport("failure");
									//既に説明書を見てる場合を見る
									if (!mConfigurationManager.hasManual()){

										//通常の処理

										final HasAccountSelectFragment fragment = new HasAccountSelectFragment();

										final Bundle bundle = new Bundle();

										bundle.putBoolean("is_first", true);

										fragment.setArguments(bundle);
										fragment.setTitleOverwrite(false);
										BaseActivity.this.setExitOnBack(false);
										BaseActivity.this.setContent(fragment,0);

									} else if (!isFirstmanual){
										//説明書ありの処理

										final ManualFragment fragment = new ManualFragment();

										final Bundle bundle = new Bundle();

										bundle.putBoolean("is_first", true);

										fragment.setArguments(bundle);
										fragment.setTitleOverwrite(false);
										BaseActivity.this.setExitOnBack(false);
										BaseActivity.this.setMenuContent(fragment,null, MENU_SEARCH);
									}
								}else{
									//その他の処理
									_applicationStateManager.saveResponseCityReport("error");

									if(!mConfigurationManager.hasManual()){
										showNetworkAlert();
									}
								}
							}
						}
					} catch (JSONException e) {
						// A missing field or malformed JSON is handled like the error-code path
						// and is again skipped for registered users.
						e.printStackTrace();
						if (_applicationStateManager.isUserRegist()){
						}else {
							_applicationStateManager.saveResponseCityReport("error");

							if (!mConfigurationManager.hasManual()){
								showNetworkAlert();
							}
						}
					}
				}

				@Override
				public void progressUpdate(final int progressStatus) {
				}

				@Override
				public void cancel() {
				}
			}).executeOnExecutor(((AsyncTask.THREAD_POOL_EXECUTOR)), addParameter(mConfigurationManager.getString("verification_api_url", "")));

		}

	}

	/**
	 * Both OK and cancelling the dialog finish the activity.
	 */
	private void showNetworkAlert() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(this._multipleLanguagesManager.getMessageResource("network_error"));
		builder.setCancelable(true);

		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int id) {
						dialog.dismiss();
						BaseActivity.this.finish();
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				BaseActivity.this.finish();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Appends user_id and product_id, using "?" or "&" depending on whether the URL already has a
	 * query. "api/check" becomes "api/check?user_id=U&product_id=P", and "api/check?x=1" gets
	 * "&user_id=U&product_id=P". product_id is the last "/" segment of default_point_api_url, so
	 * "a/b/p1" and "a/b/p1/" both give "p1"; without a user id the URL is returned unchanged.
	 */
	private String addParameter(final String api_url) {
		String parameter = "";
		String product_id = "";
		final ConfigurationManager configurationManager = ConfigurationManager.getInstance(getApplicationContext());

		// プロダクトID
		if (configurationManager.getString("default_point_api_url", null) != null) {
			final String[] result = configurationManager.getString("default_point_api_url", null).split("/", 0);
			product_id = result[result.length - 1];
		}

		// ユーザID
		final String user_id = _applicationStateManager.getPointUserId();

		if (product_id != null && user_id != null) {
			if (api_url.indexOf("?") == -1) {
				parameter = "?user_id=" + user_id + "&product_id=" + product_id;
			} else {
				parameter = "&user_id=" + user_id + "&product_id=" + product_id;
			}
		}

		final String result = api_url + parameter;
		Log.e("parameter", result);

		return result;
	}

	public void setRequestPermissionListener(final RequestPermissionListener listener) {
		this.mRequestPermissionListener = listener;
	}

	/**
	 * Maps codes to Manifest permissions, ignoring unknown codes, and splits them by
	 * shouldShowRequestPermissionRationale. True marks an earlier plain denial and goes to
	 * requestList; false means never asked or no longer askable and goes to notConfirmList. Any
	 * requestList entry is requested on its own, leaving notConfirmList untouched this time;
	 * otherwise notConfirmCaseRequest decides by the check mode.
	 */
	public void requestPermission(final ArrayList<Integer> requestCodeList, final long delay, final int check) {
		final ArrayList permissions = new ArrayList<String>();
		final ArrayList<String> requestList = new ArrayList<>();
		final ArrayList notConfirmList = new ArrayList<String>();

		for (final int requestCode : requestCodeList) {
			switch (requestCode) {
				case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION:
					permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					break;
				case REQUEST_CODE_READ_EXTERNAL_STRAGE_PERMISSION:
					permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
					break;
				case REQUEST_CODE_ACCESS_FINE_LOCATION_PERMISSION:
					permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
					break;
				case REQUEST_CODE_ACCESS_COARSE_LOCATION_PERMISSION:
					permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
					break;
				case REQUEST_CODE_CAMERA_PERMISSION:
					permissions.add(Manifest.permission.CAMERA);
					break;
				default:
					break;
			}
		}

		for (final String checkPermission : (ArrayList<String>) permissions) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, checkPermission)) {
				// 拒否された
				requestList.add(checkPermission);
			} else {
				// 初回または初回以降拒否した場合
				notConfirmList.add(checkPermission);
			}
		}
		if (!requestList.isEmpty()) {
			requestPermissions(this, requestList, delay);
		} else if (notConfirmList.size() > 0) {
			notConfirmCaseRequest(this, notConfirmList, delay, check);
		}
	}

	/**
	 * Posts the system request after delay ms. Every request shares REQUEST_CODE_GRANT_PERMISSION,
	 * so the result goes to whichever listener was set last.
	 */
	private void requestPermissions(final Activity activity, final ArrayList<String> list, final long delay) {
		final String[] permission = list.toArray(new String[list.size()]);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				ActivityCompat.requestPermissions(activity, permission, REQUEST_CODE_GRANT_PERMISSION);
			}
		}, delay);

	}

	/**
	 * Splits the answered permissions into granted and denied by the parallel grantResults and
	 * passes them on with a null neverAsk list; other request codes are ignored.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String permissions[], @NonNull final int[] grantResults) {
		final ArrayList grantedList = new ArrayList();
		final ArrayList deniedList = new ArrayList();

		if (requestCode == REQUEST_CODE_GRANT_PERMISSION) {
			for (int i = 0; i < permissions.length; i++) {
				final String permission = permissions[i];
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					grantedList.add(permission);
				} else {
					deniedList.add(permission);
				}
			}

			mRequestPermissionListener.onResult(grantedList, deniedList, null);
		}
	}

	/**
	 * Uses a stored first-time flag per feature to tell never-asked from no-longer-askable. The
	 * first call clears the flag and shows the system request, and later calls report the whole
	 * list as neverAsk. Unknown check modes produce no callback.
	 */
	private void notConfirmCaseRequest(final Activity activity, final ArrayList list, final long delay, final int check) {
		switch (check) {
			case CHECK_LOCATION_MODE_SETTING2:
			case CHECK_LOCATION_MODE_SIGHTSEEING:
			case CHECK_LOCATION_MODE_PHOTOMAP:
				if (ApplicationStateManager.getInstance(this.getApplicationContext()).isLocationFirstPermission()) {
					ApplicationStateManager.getInstance(this.getApplicationContext()).saveLocationFirstPermission(false);
					requestPermissions(activity, list, delay);
				} else {
					mRequestPermissionListener.onResult(null, null, list);
				}
				break;
			case CHECK_CAMERA_MODE_FRAMECAMERA:
				if (ApplicationStateManager.getInstance(this.getApplicationContext()).isCameraFirstPermission()) {
					ApplicationStateManager.getInstance(this.getApplicationContext()).saveCameraFirstPermission(false);
					requestPermissions(activity, list, delay);
				} else {
					mRequestPermissionListener.onResult(null, null, list);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Stops the service and records it as not started.
	 */
	public void stopCheckinService(){
		Intent stopIntent = new Intent(this.getApplicationContext(),CheckinService.class);
		stopService(stopIntent);
		ApplicationStateManager.getInstance(this.getApplicationContext()).saveStartService(false);
	}

	/**
	 * On connect, the activity exchanges Messengers with the service: replies go to
	 * mCheckinServiceResponseHandler, which is pointed at this activity, and message 1000 is sent.
	 * On disconnect the service messenger and the handler's activity reference are cleared.
	 */
	public ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.e("BaseActivity", "onServiceConnected");
			mResponseMsg = new Messenger(mCheckinServiceResponseHandler);
			mServiceMsg = new Messenger(service);
			mCheckinServiceResponseHandler.activity = BaseActivity.this;

			ServiceUtil.sendMsg(mServiceMsg, mResponseMsg, 1000);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.e("BaseActivity", "onServiceDisconnected");
			mServiceMsg = null;
			mCheckinServiceResponseHandler.activity = null;
		}
	};

	private Messenger mServiceMsg;

	private Messenger mResponseMsg;

	/**
	 * Runs only while connected: it sends message 1001 through the service messenger and then
	 * unbinds.
	 */
	private void activityUnbindService() {
		if (mServiceMsg != null) {
			ServiceUtil.sendMsg(mServiceMsg, mResponseMsg, 1001);
			unbindService(this.mServiceConnection);
		}
	}

	/**
	 * Opens the setting2 action only if it is one of the menu items.
	 */
	public void openSettingMenuFragment(){

		boolean check = false;
		if (_menuActionList != null && _menuActionList.size() > 0) {
			for (int i = 0; i < _menuActionList.size(); i++) {
				final String swipeListItem = _menuActionList.get(i);
				if (swipeListItem.equals("setting2")) {
					check = true;
					break;
				}
			}
		}

		if (check){
			fireAction("setting2", true);
		}
	}

	/**
	 * Explains that location is off and offers the system location settings; the "OK" button only
	 * closes the dialog.
	 */
	public void osExplanation(final Context context){
		mIsOpeanDialog = true;
		MultipleLanguagesManager mMultiLang = MultipleLanguagesManager.getInstance(context);
		String appName = this.getResources().getString(R.string.app_name);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(String.format(mMultiLang.getMessageResource("checkin_gps_dialog_title")));
		builder.setMessage(String.format(mMultiLang.getMessageResource("checkin_gps_dialog_message"), appName))
				.setCancelable(false)
				.setPositiveButton(String.format(mMultiLang.getMessageResource("setting")),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); // 位置情報

								// 設定画面へ移動
								startActivity(intent);
								dialog.cancel();
							}
						}).setNegativeButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		builder.show();
	}

	public boolean isLocationEnabled(){
		LocationManager locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
		boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		//GPS,NETWORK 両方機能OFF ->　false
		return gpsEnabled || networkEnabled;
	}

	/**
	 * Returns the request codes of location permissions that are not granted, coarse before fine;
	 * an empty list means both are granted.
	 */
	public ArrayList checkLocationPermission(){

		int accessCoarseResult = PermissionChecker.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
		int accessFineResult = PermissionChecker.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
		ArrayList requestCodeList = new ArrayList<Integer>();

		if (accessCoarseResult != PermissionChecker.PERMISSION_GRANTED) {
			requestCodeList.add(REQUEST_CODE_ACCESS_COARSE_LOCATION_PERMISSION);
		}

		if (accessFineResult != PermissionChecker.PERMISSION_GRANTED) {
			requestCodeList.add(REQUEST_CODE_ACCESS_FINE_LOCATION_PERMISSION);
		}

		return requestCodeList;
	}

	/**
	 * Same as checkLocationPermission, for camera, write storage and read storage.
	 */
	public ArrayList checkCameraPermission(){
		int cameraResult = PermissionChecker.checkSelfPermission(this.getApplicationContext(), Manifest.permission.CAMERA);
		int writeStorageResult = PermissionChecker.checkSelfPermission(this.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int readStorageResult = PermissionChecker.checkSelfPermission(this.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
		ArrayList requestCodeList = new ArrayList<Integer>();

		if (cameraResult != PermissionChecker.PERMISSION_GRANTED) {
			requestCodeList.add(REQUEST_CODE_CAMERA_PERMISSION);
		}
		if (writeStorageResult != PackageManager.PERMISSION_GRANTED) {
			requestCodeList.add(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION);
		}
		if (readStorageResult != PackageManager.PERMISSION_GRANTED) {
			requestCodeList.add(REQUEST_CODE_READ_EXTERNAL_STRAGE_PERMISSION);
		}

		return requestCodeList;
	}

	/**
	 * Asks the user to change permissions; the settings button opens this package's details screen
	 * through openSettings.
	 */
	public void changePermissionDialog(final Context context){
		mIsOpeanDialog = true;
		MultipleLanguagesManager mMultiLang = MultipleLanguagesManager.getInstance(context);
		String appName = this.getResources().getString(R.string.app_name);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(String.format(mMultiLang.getMessageResource("permission_confirm_dialog_title")));
		builder.setMessage(String.format(mMultiLang.getMessageResource("permission_confirm_dialog_message")))
				.setCancelable(false)
				.setPositiveButton(String.format(mMultiLang.getMessageResource("setting")),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								openSettings();
							}
						}).setNegativeButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		builder.show();
	}

	public void openSettings() {
		final Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		final Uri uri = Uri.fromParts("package", this.getPackageName(), null);
		intent.setData(uri);
		this.startActivity(intent);
	}

	//スポットが存在しない場合
	public void notCheckinEventDialog(final Context context){
		mIsOpeanDialog = true;
		MultipleLanguagesManager mMultiLang = MultipleLanguagesManager.getInstance(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(String.format(mMultiLang.getMessageResource("checkin_disabled_dialog_title")));
		builder.setMessage(String.format(mMultiLang.getMessageResource("checkin_disabled_dialog_message")))
				.setCancelable(false).setNegativeButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		builder.show();
	}

	//チェックインOFFの場合
	public void checkinOFFDialog(final Context context) {
		mIsOpeanDialog = true;
		MultipleLanguagesManager mMultiLang = MultipleLanguagesManager.getInstance(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(mMultiLang.getMessageResource("checkin_disabled_dialog_title"));
		builder.setMessage(mMultiLang.getMessageResource("checkin_off_dialog_message"))
				.setCancelable(false).setNegativeButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		builder.show();
	}

	/**
	 * Switches the settings screen's service layout off.
	 */
	public void failedLocation(){
		changeServiceLayout(false);
	}

	/**
	 * o must be a ResolvableApiException, or the cast throws. The resolution uses request code 1,
	 * for which onActivityResult returns without doing anything.
	 */
	public void failedLocation(final Object o){
		changeServiceLayout(false);
		//端末での位置情報設定がオフの場合
		ResolvableApiException resolvable = (ResolvableApiException) o;
		try {
			// Show the dialog by calling startResolutionForResult(),
			// and check the result in onActivityResult().
			resolvable.startResolutionForResult(this, 1);
		} catch (IntentSender.SendIntentException sendEx) {
			// Ignore the error.
		}
	}

	/**
	 * Passes the service on/off state to every SettingsMenuFragment the fragment manager currently
	 * holds.
	 */
	private void changeServiceLayout(final boolean enable) {
		FragmentManager fragmentManager = this.getSupportFragmentManager();
		List<Fragment> fragments = fragmentManager.getFragments();
		for (final Fragment fragment : fragments) {
			if (fragment != null && fragment instanceof SettingsMenuFragment) {
				((SettingsMenuFragment) fragment).changeServiceLayout(enable);
			}
		}
	}

	/**
	 * Shows the spot detail screen with all components; onResume passes the notification's extras
	 * as the bundle.
	 */
	public void goToDetailFragment(final Bundle bundle) {
		this.setExitOnBack(false);
		final SightSeeingDetailFragment detailFragment = new SightSeeingDetailFragment();
		detailFragment.setArguments(bundle);
		this.setContent(detailFragment, DEFAULT_COMPONENTS);
	}

	/**
	 * Missing permissions go through requestPermission with a listener. neverAsk shows the
	 * settings dialog only for CHECK_LOCATION_MODE_SETTING2, and providers that are off show the
	 * location explanation in any mode. A full grant starts the service for SIGHTSEEING and
	 * SETTING2, and SETTING2 also switches the settings layout on.
	 */
	public void checkLocationSetting(final int mode) {
		final ArrayList<Integer> requestCodeList = checkLocationPermission();
		// The provider state is read once, before the request, and the listener uses that captured
		// value.
		final boolean locationEnable = isLocationEnabled();
		if (!requestCodeList.isEmpty()) {
			setRequestPermissionListener(new RequestPermissionListener() {
				@Override
				public void onResult(ArrayList granted, ArrayList denied, ArrayList neverAsk) {
					if (neverAsk != null && neverAsk.size() > 0) {
						//パーミッションリクエスト設定画面表示
						if (mode == CHECK_LOCATION_MODE_SETTING2){
							changePermissionDialog(getApplicationContext());
						}
					} else if(!locationEnable){
						osExplanation(getApplicationContext());
					} else if ((denied == null || denied.size() <= 0) && (neverAsk == null || neverAsk.size() <= 0)) {
						//許可ずみ
						if (mode == CHECK_LOCATION_MODE_SIGHTSEEING){
						// Reached only when nothing was denied and nothing is unaskable; a partial
						// denial takes no action.
						ServiceUtil.startCheckinService(BaseActivity.this,mServiceConnection);
						}
						if (mode == CHECK_LOCATION_MODE_SETTING2){
							ServiceUtil.startCheckinService(BaseActivity.this,mServiceConnection);
							changeServiceLayout(true);
						}
					}
				}
			});
			requestPermission(requestCodeList, 0, mode);
		} else if (locationEnable){
			if (mode == CHECK_LOCATION_MODE_SIGHTSEEING){
				ServiceUtil.startCheckinService(this,mServiceConnection);
			}
			if (mode == CHECK_LOCATION_MODE_SETTING2){
				ServiceUtil.startCheckinService(this,mServiceConnection);
				changeServiceLayout(true);
			}
		}	else {
			osExplanation(this.getApplicationContext());
		}
	}

	/**
	 * For CHECK_CAMERA_MODE_FRAMECAMERA, permissions already granted start the camera preview at
	 * once. Otherwise they are requested after 500 ms: a plain denial asks again, an unaskable one
	 * shows the settings dialog, and a full grant starts the preview.
	 */
	public void checkCameraSetting(final int check){
		final ArrayList<Integer> requestCodeList = checkCameraPermission();

		if (!requestCodeList.isEmpty()) {
			setRequestPermissionListener(new RequestPermissionListener() {
				@Override
				public void onResult(ArrayList granted, ArrayList denied, ArrayList neverAsk) {
					if(check == CHECK_CAMERA_MODE_FRAMECAMERA){
						if (neverAsk != null && neverAsk.size() > 0) {
							changePermissionDialog(getApplicationContext());
						} else if (denied != null && denied.size() > 0) {
							requestPermission(requestCodeList, 0, check);
						} else {
							//許可ずみ
							startPreviewCamera();
						}
					}
				}
			});
			requestPermission(requestCodeList, 500, check);
		} else if (check == CHECK_CAMERA_MODE_FRAMECAMERA){
			startPreviewCamera();
		}
	}

	/**
	 * Creates the camera in each FrameCameraPreviewFragment present.
	 */
	private void startPreviewCamera() {
		FragmentManager fragmentManager = this.getSupportFragmentManager();
		List<Fragment> fragments = fragmentManager.getFragments();
		for (final Fragment fragment : fragments) {
			if (fragment != null && fragment instanceof FrameCameraPreviewFragment) {
				((FrameCameraPreviewFragment) fragment).createCamera();
			}
		}
	}

	/**
	 * Replaces any earlier dialog reference; cancelable is applied after show.
	 */
	public void showProgress(final boolean isCancelable) {
		m_ProgressDialog = new ProgressDialog(this);
		m_ProgressDialog.setMessage("Loading...");
		m_ProgressDialog.show();
		m_ProgressDialog.setCancelable(isCancelable);
	}

	public void dismissProgress() {
		if (m_ProgressDialog != null && m_ProgressDialog.isShowing()){
			m_ProgressDialog.dismiss();
		}
	}

	/**
	 * Fetches the file list for the current language and compares its first line with the stored
	 * version signature; a difference opens the restart dialog. No network, any exception, or a
	 * null stored signature (its equals call throws and is caught) counts as unchanged.
	 */
	private class VersionChecker extends AsyncTask<Void, Integer, Boolean> {

		private BaseActivity _activity;

		public VersionChecker(final BaseActivity activity) {
			this._activity = activity;
		}

		@Override
		protected Boolean doInBackground(final Void... params) {
			boolean modified;
			if (Util.isNetworkConnected(this._activity)) {
				try {
					// Fetch version signature from server
					final String previousVersionSignature = ApplicationStateManager.getInstance(this._activity).getVersionSignature();
					final String versionFileUrl = Util.getFullFilelistUrl(this._activity, _multipleLanguagesManager.getLanguagesSuffix());
					final String fileListData = new HttpClient(ApplicationStateManager.getInstance(this._activity).getDefaultHttpHeaders()).get(versionFileUrl);
					final BufferedReader lineReader = new BufferedReader(new StringReader(fileListData));

					final String versionSignature = lineReader.readLine();
					modified = !previousVersionSignature.equals(versionSignature);
				} catch (Exception e) {
					// Failure occurred (network error or else)
					// Ignore version signature check
					modified = false;
				}
			} else {
				// Ignore version signature check
				modified = false;
			}
			return modified;
		}

		@Override
		protected void onPostExecute(final Boolean modified) {
			if (modified) {
				this._activity.alertAndStartSplash(MultipleLanguagesManager.getInstance(this._activity).getMessageResource("alert_title_content_modified"),
						MultipleLanguagesManager.getInstance(this._activity).getMessageResource("alert_message_content_modified"),
						true);
			}
		}
	}

	/**
	 * Downloads the same file list, skips its first line and blank lines, saves the remaining
	 * names, and asks ApplicationStateManager which of them are missing. Any missing file opens
	 * the restart dialog; network and read errors count as nothing missing.
	 */
	private static class MissingFileChecker extends AsyncTask<Void, Void, Boolean> {

		private BaseActivity _activity;

		public MissingFileChecker(final BaseActivity activity) {
			this._activity = activity;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean hasMissingFile = false;
			if (Util.isNetworkConnected(this._activity)) {
				try {
					// Fetch file list from server
					final String versionFileUrl = Util.getFullFilelistUrl(this._activity, MultipleLanguagesManager.getInstance(this._activity).getLanguagesSuffix());
					final String fileListData = new HttpClient(ApplicationStateManager.getInstance(this._activity).getDefaultHttpHeaders()).get(versionFileUrl);
					final BufferedReader lineReader = new BufferedReader(new StringReader(fileListData));

					// Find the number of lines
					String line;
					int lineNumber = 0;
					final ArrayList<String> fileList = new ArrayList<String>();
					while ((line = lineReader.readLine()) != null) {
						lineNumber++;
						if (lineNumber == 1 || line.equals("")) {
							// Skip first line of version signature
							continue;
						}
						fileList.add(line);
					}
					ApplicationStateManager.getInstance(this._activity).saveFullFileList(fileList.toArray(new String[0]));

					// Check missing files
					final String[] missingFiles = ApplicationStateManager.getInstance(this._activity).findMissingFiles();
					if (missingFiles.length > 0) {
						hasMissingFile = true;
					}
				} catch (final HttpNetworkException e) {
					// Ignore missing file check
				} catch (final IOException e) {
					// Ignore missing file check
				}
			}
			return hasMissingFile;
		}

		@Override
		protected void onPostExecute(Boolean hasMissingFile) {
			// Re-launch splash instead
			if (hasMissingFile) {
				this._activity.alertAndStartSplash(MultipleLanguagesManager.getInstance(this._activity).getMessageResource("alert_title_content_missing"),
						MultipleLanguagesManager.getInstance(this._activity).getMessageResource("alert_message_content_missing_retry"),
						true);
			}
		}
	}

	/**
	 * Link opened from the push SDK's notice list. It is passed with next false, so that list is
	 * closed first, and any exception is ignored here.
	 */
	@Override
	public void pushSDKopenView(final String applink) {
		try {
			ApplinkfromActivity(applink, false);
		} catch (Exception e) {
		}
	}

	/**
	 * Splits the link at the first "/" only: "m1/k/x" gives menu id "m1" and key id "k/x", and a
	 * link without "/" sets only the menu id. An invalid split shows a not-found toast but
	 * processing still continues.
	 */
	public void ApplinkfromActivity(final String applink, final boolean next) {
		try {
			if (!next) {
				//リストのActivityを閉じる
				PushSDKNoticeList.finishActivity();
			}
			final String[] contentArray = applink.split("/", 2);  //applinkをメニューidとkey_idに分離

			if (!(Util.isValidParameter(contentArray))) {
				Toast.makeText(this.getApplicationContext(), _multipleLanguagesManager.getMessageResource("search_item_not_found"), Toast.LENGTH_SHORT).show();
			}

			final NewSearchAppLinkHelper newSearchAppLinkHelper = new NewSearchAppLinkHelper(_homeMenuFragment);

			final NewSearchAppLinkHelper.SearchResultItem historyItem = newSearchAppLinkHelper.getSearchResultItem();
			historyItem.setMenu_id(contentArray[0]);

			if (contentArray.length == 2) {
				historyItem.setKey_id(contentArray[1]);
			}
			historyItem.setWhereFrom(0);
			// Opening the detail is posted 100 ms later on a new Handler bound to this thread.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					newSearchAppLinkHelper.handleOpenDetailFragment(historyItem);
				}
			}, 100);

		} catch(Exception e) {
			// Any exception, for example from a null link, shows the same not-found toast.
			Toast.makeText(this.getApplicationContext(), _multipleLanguagesManager.getMessageResource("search_item_not_found"), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Only request code 9001 is handled. With RESULT_OK, the "barcode_url" extra is opened through
	 * Util.handleUrlOpen along with the "pointInfo" flag, and other results go to the superclass.
	 * Every other request code returns without calling the superclass.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Log.e("onActivityResult", "test");
		switch (requestCode) {
			case 9001:
				if (Activity.RESULT_OK == resultCode) {
					String url = data.getStringExtra("barcode_url");

					boolean pointInfo = data.getBooleanExtra("pointInfo", false);

					Util.handleUrlOpen(this, url, null, pointInfo);
				} else {
					super.onActivityResult(requestCode, resultCode, data);
				}
				return;
			default:
				return;
		}

	}
}
