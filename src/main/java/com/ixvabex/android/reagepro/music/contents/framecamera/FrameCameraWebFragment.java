/*
 * Shows frame-camera web content and starts a background refresh of the frame list whenever its
 * view is created. For POINT users, a custom WebViewClient waits for each page to finish loading.
 * When the loaded URL is the local HTML file, it pushes the product ID, user ID, UUID and access
 * token into page globals. Other users get the plain app-link client.
 */
package com.ixvabex.android.reagepro.music.contents.framecamera;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.contents.point.PointManager;
import com.ixvabex.android.reagepro.music.contents.web.WebFragment;
import com.ixvabex.android.reagepro.music.widget.CustomWebViewAppLinkClient;

import java.net.MalformedURLException;
import java.util.regex.Pattern;

/**
 * Web画面(共通).
 *
 */
public class FrameCameraWebFragment extends WebFragment {
	/** WebView. */
	private WebView _view;

	/** 初期化値. */
	private Bundle _arguments;


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// ビューを保持.
		_view = (WebView)view;
		
		// 初期化値を取得.
		_arguments = getArguments();

		// Passes false, so the frame DB is rebuilt only when the server's last_build_date has
		// changed.
		FrameCameraUtil.setFrameListInfo(getActivity(), false);

		// ロード時にJavaScriptを追加するためのカスタマイズ.
		if (PointManager.getInstance(activity).isPointUser() == true)
		{
			_view.setWebViewClient(new CustomWebViewAppLinkClient(this, _arguments.getString("__action_name")) {
									
								@TargetApi(Build.VERSION_CODES.KITKAT)
								@Override
								public void onPageFinished(WebView view, String url) {
									
									// ローカルURL項目からHTMLファイルの取得パスを取得
									String local_url = "";
									try {
										// The local page URL is the app files directory as a file
										// URL plus the relative path from the arguments.
										local_url = FrameCameraWebFragment.this.activity.getFilesDir().toURL().toString() + _arguments.getString("contents_web_local_url");
									} catch (MalformedURLException e) {
										// 通常ありえないエラーのため、HTTP版のURLを使用する.
										e.printStackTrace();
										local_url = _arguments.getString("contents_web_url");
									}
									
									// ローカルHTMLがロードされた場合のみJavaScriptを挿入.
									final Pattern pt = Pattern.compile("file:/+");
									if (pt.matcher(url).replaceFirst("").equals(pt.matcher(local_url).replaceFirst(""))) {
										// POINTから情報を取得.
										ApplicationStateManager stateManager = ApplicationStateManager.getInstance(FrameCameraWebFragment.this.activity);
										ConfigurationManager configManager = ConfigurationManager.getInstance(FrameCameraWebFragment.this.activity);
										
										// appcms_product_idを取得.
										String product_id = null;
										// The product ID is the last path segment of the
										// configured API URL; e.g. ".../api/42" gives "42". It
										// stays null when nothing is configured.
										if (configManager.getString("default_point_api_url", null) != null) {
											String[] point_api_url_param = configManager.getString("default_point_api_url", null).split("/", 0);
											product_id = point_api_url_param[point_api_url_param.length - 1];
										}
										
										// appcms_user_id を取得.
										String appcms_user_id = stateManager.getPointUserId();

										// appcms_uuid を取得.
										String appcms_uuid  = stateManager.getPointUuid();
										
										// appcms_access_token を取得.
										String appcms_access_token = stateManager.getPointAccessToken();

										// KitKat未満ならSDK未満向けの処理を実行.
										if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
											// 通信前に各IDをJavaScriptへ埋め込み.
											view.loadUrl("javascript:if (\"appcms_product_id\" in window) appcms_product_id=" + product_id);									
											// The product ID is written without quotes, so the
											// page gets it as a bare expression; the other three
											// values are quoted as strings.
											view.loadUrl("javascript:if (\"appcms_user_id\" in window) appcms_user_id='" + appcms_user_id + "'");
											view.loadUrl("javascript:if (\"appcms_uuid\" in window) appcms_uuid='" + appcms_uuid + "'");
											view.loadUrl("javascript:if (\"appcms_access_token\" in window) appcms_access_token='" + appcms_access_token + "'");
										} else {
											// 通信前に各IDをJavaScriptへ埋め込み.
											view.evaluateJavascript("javascript:if (\"appcms_product_id\" in window) appcms_product_id=" + product_id, null);
											// On KitKat and later, the same assignments run
											// through evaluateJavascript.
											view.evaluateJavascript("javascript:if (\"appcms_user_id\" in window) appcms_user_id='" + appcms_user_id + "'", null);
											view.evaluateJavascript("javascript:if (\"appcms_uuid\" in window) appcms_uuid='" + appcms_uuid + "'", null);
											view.evaluateJavascript("javascript:if (\"appcms_access_token\" in window) appcms_access_token='" + appcms_access_token + "'", null);
										}
									}
								}
							});

		} else {
			// Non-POINT users get the app-link client with no script injection.
			_view.setWebViewClient(new CustomWebViewAppLinkClient(this, _arguments.getString("__action_name")));
		}

		// WebViewChromeの設定.
		_view.setWebChromeClient(new WebChromeClient());

		// Called last, after the view and its clients are set up.
		super.onViewCreated(view, savedInstanceState);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


	@Override
	public void onResume() {
		super.onResume();
	}
}
