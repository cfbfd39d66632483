package com.ixvabex.android.reagepro.music.contents.web;

import static android.os.Build.VERSION_CODES.JELLY_BEAN;
import static android.os.Build.VERSION_CODES.KITKAT;
import static android.os.Build.VERSION_CODES.LOLLIPOP;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.point.PointAPIClient;
import com.ixvabex.android.reagepro.music.contents.point.PointJsonBean;
import com.ixvabex.android.reagepro.music.contents.point.PointManager;
import com.ixvabex.android.reagepro.music.contents.search.NewSearchAppLinkHelper;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.widget.CustomWebViewAppLinkClient;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebFragment extends CustomizableFragment
{
	/**
	 * Created in onCreateView and returned as the fragment's root; onActivityCreated checks it for
	 * null only before adding the touch listener.
	 */
	private WebView _view;
	/**
	 * Arguments captured in onCreateView and read later by the clients and the swipe handler:
	 * "__action_name" picks the client, and "contents_web_local_url" or "contents_web_url" picks
	 * the page.
	 */
	private Bundle _arguments;
	/**
	 * Holds this fragment so the anonymous client classes can hand it to NewSearchAppLinkHelper
	 * and read its arguments.
	 */
	private Fragment _fragment;
	
	@SuppressLint("SetJavaScriptEnabled") @Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		_view = new WebView(this.activity);
		_fragment = this;
		_arguments = this.getArguments();

    	// 透過
    	_view.setBackgroundColor(0x00000000);
        // On API 14 and 15 only, setLayerType is looked up by reflection and called with 1
        // (View.LAYER_TYPE_SOFTWARE); any failure is swallowed so the view still works without it.
        if (Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15)
        {
			// 4.0の時だけ有効
			try {
				final Method setLayerType = _view.getClass().getMethod("setLayerType", int.class, Paint.class);
				setLayerType.invoke(_view, 1, null);
			} catch (final Throwable ignored) {
				}
    	}
		// Repeats the software-layer request on the same API levels, again ignoring any error.
		if (Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15) {
		// 透過有効化後
			try {
				final Method setLayerType = _view.getClass().getMethod("setLayerType", int.class, Paint.class);
				setLayerType.invoke(_view, 1, null);
			} catch (final Throwable ignored) {
			}
		}

		// Together these lay the page out at its viewport width and then zoom out so it fits the
		// screen.
		_view.getSettings().setLoadWithOverviewMode(true);
		_view.getSettings().setUseWideViewPort(true);
		// JavaScriptを有効にする
		_view.getSettings().setJavaScriptEnabled(true);

		if (Build.VERSION.SDK_INT >= JELLY_BEAN)
		{
			_view.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}

		if (Build.VERSION.SDK_INT >= LOLLIPOP)
		{
			// From API 21, an HTTPS page may still load some insecure content, as on older
			// versions.
			_view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		_view.setVerticalScrollbarOverlay(true);

		// A missing key gives "", which never starts with "point_content", so the point-user check
		// below decides the client.
		String action = _arguments.containsKey("__action_name") ? _arguments.getString("__action_name") : "";

		// Any action name with this prefix, such as "point_content_top", gets the client that also
		// looks up the point balance.
		if (action.startsWith("point_content"))
		{
			_view.setWebViewClient(new CustomWebViewAppLinkClient(this)
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					MultipleLanguagesManager lang = MultipleLanguagesManager.getInstance(getActivity());

					if (url.startsWith("applink://"))
					{
						try
						{
							String[] params = url.replace("applink://", "").split("/", 2);

							if (Util.isValidParameter(params))
							{
								NewSearchAppLinkHelper helper = new NewSearchAppLinkHelper(_fragment);

								NewSearchAppLinkHelper.SearchResultItem ri = helper.getSearchResultItem();
								ri.setMenu_id(params[0]);

								if (params.length == 2)
									ri.setKey_id(params[1]);

								int wherefrom = 0;
								ri.setWhereFrom(wherefrom);
								helper.handleOpenDetailFragment(ri);
							}
							else
							{
								Toast.makeText(getActivity(), lang.getMessageResource("search_item_not_found"), Toast.LENGTH_SHORT).show();
							}
						}
						catch (Exception e)
						{
							Toast.makeText(getActivity(), lang.getMessageResource("search_item_not_found"), Toast.LENGTH_SHORT).show();
						}

						return true;
					}

					try
					{
                        // qrcamera URLs are opened with the fragment's arguments, others with the
                        // activity's title text. The page view is tracked only if the open did not
                        // throw; ActivityNotFoundException returns false so the WebView loads the
                        // URL itself.
                        if (url.startsWith("qrcamera://"))
                        {
                            Util.handleUrlOpen(_fragment.getActivity(), _fragment.getArguments(), url);
                        }
                        else
                        {
                            Util.handleUrlOpen(getActivity(), url, ((BaseActivity) getActivity()).getTitleText());
                        }

						Tracker.getSession().trackPageView(url, "webview");
					}
					catch (ActivityNotFoundException e)
					{
						return false;
					}

					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url)
				{
					// The expected page is the files-directory URL plus the local path; if that
					// URL cannot be built, the remote URL is used instead.
					String compare_url = null;
					try
					{
						compare_url = activity.getFilesDir().toURL().toString() + _arguments.getString("contents_web_local_url");
					}
					catch (MalformedURLException e)
					{
						e.printStackTrace();
						compare_url = _arguments.getString("contents_web_url");
					}

                    Pattern p = Pattern.compile("file:/+");
                    Matcher m = p.matcher(url);

					// Only the fragment's own page receives the injected values; pages reached
					// from it get nothing.
					if (m.replaceFirst("").equals(p.matcher(compare_url).replaceFirst("")))
                    {
                        // The balance request starts first, but its onPostExecute runs on this
                        // same main thread and so only after this method returns and the globals
                        // below are set.
                        userPointReference(view);

                        ApplicationStateManager app_manager = ApplicationStateManager.getInstance(activity);
                        ConfigurationManager config_manager = ConfigurationManager.getInstance(activity);

                        String product_id = null;
                        if (config_manager.getString("default_point_api_url", null) != null)
                        {
                            String[] product_id_ary = config_manager.getString("default_point_api_url", null).split("/", 0);
                            product_id = product_id_ary[product_id_ary.length - 1];
                        }

                        String appcms_user_id       = app_manager.getPointUserId();
                        String appcms_uuid          = app_manager.getPointUuid();
                        String appcms_access_token  = app_manager.getPointAccessToken();

						// evaluateJavascript exists only from API 19, so older versions run the
						// same script as a javascript: URL. Each assignment is guarded with "in
						// window", so a page that does not declare the variable is left unchanged;
						// only the product id is written without quotes.
						if (Build.VERSION.SDK_INT < KITKAT)
						{
							view.loadUrl("javascript:if (\"appcms_product_id\" in window) appcms_product_id=" + product_id);
							view.loadUrl("javascript:if (\"appcms_user_id\" in window) appcms_user_id='" + appcms_user_id + "'");
							view.loadUrl("javascript:if (\"appcms_uuid\" in window) appcms_uuid='" + appcms_uuid + "'");
							view.loadUrl("javascript:if (\"appcms_access_token\" in window) appcms_access_token='" + appcms_access_token + "'");
						}
						else
						{
							view.evaluateJavascript("javascript:if (\"appcms_product_id\" in window) appcms_product_id=" + product_id, null);
							view.evaluateJavascript("javascript:if (\"appcms_user_id\" in window) appcms_user_id='" + appcms_user_id + "'", null);
							view.evaluateJavascript("javascript:if (\"appcms_uuid\" in window) appcms_uuid='" + appcms_uuid + "'", null);
							view.evaluateJavascript("javascript:if (\"appcms_access_token\" in window) appcms_access_token='" + appcms_access_token + "'", null);
						}
                    }

					// In this branch the Chrome client is set after each page finish, not at
					// creation as in the other branch.
					_view.setWebChromeClient(new WebChromeClient());
				}
			});
		}
		else
		{
			// Point users get the same applink and URL handling, and the same credential
			// injection, but no balance lookup.
			if (PointManager.getInstance(this.activity).isPointUser())
			{
				_view.setWebViewClient(new CustomWebViewAppLinkClient(this)
				{
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url)
					{
						MultipleLanguagesManager lang = MultipleLanguagesManager.getInstance(getActivity());

						if (url.startsWith("applink://"))
						{
							try
							{
								String[] params = url.replace("applink://", "").split("/", 2);

								if (Util.isValidParameter(params))
								{
									NewSearchAppLinkHelper helper = new NewSearchAppLinkHelper(_fragment);

									NewSearchAppLinkHelper.SearchResultItem ri = helper.getSearchResultItem();
									ri.setMenu_id(params[0]);

									if (params.length == 2)
										ri.setKey_id(params[1]);

									int wherefrom = 0;
									ri.setWhereFrom(wherefrom);
									helper.handleOpenDetailFragment(ri);
								}
								else
								{
									Toast.makeText(getActivity(), lang.getMessageResource("search_item_not_found"), Toast.LENGTH_SHORT).show();
								}
							}
							catch (Exception e)
							{
								Toast.makeText(getActivity(), lang.getMessageResource("search_item_not_found"), Toast.LENGTH_SHORT).show();
							}

							return true;
						}

						try
						{
                            if (url.startsWith("qrcamera://"))
                            {
                                Util.handleUrlOpen(_fragment.getActivity(), _fragment.getArguments(), url);
                            }
                            else
                            {
                                Util.handleUrlOpen(getActivity(), url, ((BaseActivity) getActivity()).getTitleText());
                            }

                            Tracker.getSession().trackPageView(url, "webview");
						}
						catch (ActivityNotFoundException e)
						{
							return false;
						}

						return true;
					}


					// The annotation only marks evaluateJavascript use for API checks; the runtime
					// version check below still picks loadUrl below KitKat.
					@TargetApi(Build.VERSION_CODES.KITKAT)
					@Override
					public void onPageFinished(WebView view, String url)
					{
						String compare_url = null;
						try
						{
							compare_url = activity.getFilesDir().toURL().toString() + _arguments.getString("contents_web_local_url");
						}
						catch (MalformedURLException e)
						{
							e.printStackTrace();
							compare_url = _arguments.getString("contents_web_url");
						}

						Pattern p = Pattern.compile("file:/+");
						Matcher m = p.matcher(url);

						// Same match on the configured page as in the point_content client, after
						// stripping the file: prefix.
						if (m.replaceFirst("").equals(p.matcher(compare_url).replaceFirst("")))
						{
							ApplicationStateManager app_manager = ApplicationStateManager.getInstance(activity);
							ConfigurationManager config_manager = ConfigurationManager.getInstance(activity);

							String product_id = null;
							if (config_manager.getString("default_point_api_url", null) != null)
							{
								String[] product_id_ary = config_manager.getString("default_point_api_url", null).split("/", 0);
								product_id = product_id_ary[product_id_ary.length - 1];
							}

							String appcms_user_id = app_manager.getPointUserId();
							String appcms_uuid = app_manager.getPointUuid();
							String appcms_access_token = app_manager.getPointAccessToken();

							if (Build.VERSION.SDK_INT < KITKAT)
							{
								view.loadUrl("javascript:if (\"appcms_product_id\" in window) appcms_product_id=" + product_id);
								view.loadUrl("javascript:if (\"appcms_user_id\" in window) appcms_user_id='" + appcms_user_id + "'");
								view.loadUrl("javascript:if (\"appcms_uuid\" in window) appcms_uuid='" + appcms_uuid + "'");
								view.loadUrl("javascript:if (\"appcms_access_token\" in window) appcms_access_token='" + appcms_access_token + "'");
							}
							else
							{
								view.evaluateJavascript("javascript:if (\"appcms_product_id\" in window) appcms_product_id=" + product_id, null);
								view.evaluateJavascript("javascript:if (\"appcms_user_id\" in window) appcms_user_id='" + appcms_user_id + "'", null);
								view.evaluateJavascript("javascript:if (\"appcms_uuid\" in window) appcms_uuid='" + appcms_uuid + "'", null);
								view.evaluateJavascript("javascript:if (\"appcms_access_token\" in window) appcms_access_token='" + appcms_access_token + "'", null);
							}
						}
					}
				});
			}
			else
			{
				// For everyone else each URL goes straight to Util.handleUrlOpen and returns true:
				// no applink parsing, no tracking and no fallback when no activity can open it.
				_view.setWebViewClient(new CustomWebViewAppLinkClient(this)
				{
					@Override
					public boolean shouldOverrideUrlLoading(final WebView view, final String url)
					{
                        if (url.startsWith("qrcamera://"))
                        {
                            Util.handleUrlOpen(getActivity(), getArguments(), url);
                        }
                        else
                        {
                            Util.handleUrlOpen(getActivity(), url, ((BaseActivity) getActivity()).getTitleText());
                        }

						return true;
					}
				});
			}


			_view.setWebChromeClient(new WebChromeClient());
		}

		return _view;
	}

	/**
	 * The page is loaded here, after onCreateView has set the client, so the first navigation
	 * already goes through it.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		Bundle arguments = this.getArguments();

		if (_view != null)
		{
			// Swiping right passes the action name to performSwipeRight unless it is null or ends
			// with "applink", in which case the back stack is popped; swiping left always passes
			// the action name, which may be null.
			_view.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)activity).getApplicationContext())
			{
				public void onSwipeRight()
				{
					if(_arguments.getString("__action_name") != null && !_arguments.getString("__action_name").endsWith("applink")) {
						((BaseActivity) activity).performSwipeRight(_arguments.getString("__action_name"));
					}
					else
					{
						((BaseActivity) activity).performSwipeRightPopBack();
					}
				}
				public void onSwipeLeft()
				{
					((BaseActivity) activity).performSwipeLeft(_arguments.getString("__action_name"));
				}
			});
		}

		// A local path wins when both keys are present: for example the files-directory URL
		// "file:/data/data/pkg/files/" plus "web/a.html". If building that URL throws, nothing is
		// loaded and the remote URL is not tried.
		if(arguments.containsKey("contents_web_local_url")) {
			try
			{
				String base_path = activity.getFilesDir().toURL().toString();
				_view.loadUrl(base_path + arguments.getString("contents_web_local_url"));
			}
			catch (MalformedURLException ignored)
			{ }
		}
		else if(arguments.containsKey("contents_web_url"))
		{
			_view.loadUrl(arguments.getString("contents_web_url"));
		}
	}

	/**
	 * Each resume asks the activity to disable its sub menu and share menu.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		((BaseActivity)activity).disableSubMenu(true);
		((BaseActivity)activity).disableShareMenu(true);
	}

	/**
	 * Fetches the balance with an empty header map on a background thread, then on the main thread
	 * passes it to the page's pointevaluate(). On success the new point is saved and used; on a
	 * null bean or a failed response the last saved point is used, or 0 if none is saved. For
	 * example, a saved "120" with a failed request runs "appcmspoint=120;pointevaluate();".
	 */
	private void userPointReference(final WebView view)
	{
		final ApplicationStateManager app_manager = ApplicationStateManager.getInstance(activity);
		final PointAPIClient client =  new PointAPIClient(activity);
		AsyncTask<String, Void, PointJsonBean> task = new AsyncTask<String, Void, PointJsonBean>()
		{
			// 非同期で行う処理
			@Override
			protected PointJsonBean doInBackground(String... params)
			{
				HashMap<String, String> header = new HashMap<String, String>();
				return client.methodGet(params[0], header);
			}

			@Override
			protected void onPostExecute(PointJsonBean bean)
			{
				if (bean == null)
				{
					String point = app_manager.getPointPoint();
					if (point == null)
					{
						if (Build.VERSION.SDK_INT < KITKAT)
						{
							view.loadUrl("javascript:appcmspoint=0;pointevaluate();");
						}
						else
						{
							view.evaluateJavascript("javascript:appcmspoint=0;pointevaluate();", null);
						}
					}
					else
					{
						if (Build.VERSION.SDK_INT < KITKAT)
						{
							view.loadUrl("javascript:appcmspoint=" + point + ";pointevaluate();");
						}
						else
						{
							view.evaluateJavascript("javascript:appcmspoint=" + point + ";pointevaluate();", null);
						}
					}

					return;
				}

				if (bean.isSuccess())
				{
					app_manager.savePointPoint(bean.getPoint());

					if (Build.VERSION.SDK_INT < KITKAT)
					{
						view.loadUrl("javascript:appcmspoint=" + bean.getPoint() + ";pointevaluate();");
					}
					else
					{
						view.evaluateJavascript("javascript:appcmspoint=" + bean.getPoint() + ";pointevaluate();", null);
					}

				}
				else
				{
					String point = app_manager.getPointPoint();
					if (point == null)
					{
						if (Build.VERSION.SDK_INT < KITKAT)
						{
							view.loadUrl("javascript:appcmspoint=0;pointevaluate();");
						}
						else
						{
							view.evaluateJavascript("javascript:appcmspoint=0;pointevaluate();",  null);
						}
					}
					else
					{
						if (Build.VERSION.SDK_INT < KITKAT)
						{
							view.loadUrl("javascript:appcmspoint=" + point + ";pointevaluate();");
						}
						else
						{
							view.evaluateJavascript("javascript:appcmspoint=" + point + ";pointevaluate();", null);
						}
					}
				}
			}
		};

		// The request URL is built from the stored point UUID on the calling thread, before the
		// task starts.
		task.execute(client.getPointInformationReferenceURL(app_manager.getPointUuid()));
	}
}
