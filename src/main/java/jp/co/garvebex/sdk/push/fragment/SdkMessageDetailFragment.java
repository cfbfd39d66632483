/*
 * Shows one push notice's content in a WebView and reports to the server that it was opened.
 * newInstance stores only the notice id; onAttach keeps the host activity, onCreate cancels the
 * matching system notification and reads the notice from LocalDb, and onCreateView builds the
 * WebView and calls initData. initData loads the download URL directly when one is set, otherwise
 * it asks PushSDKManager.getNoticeDetail and waits for onResponseSuccess or onResponseError. Links
 * tapped inside the page are handed to an in-app callback, a URL scheme or another app instead of
 * loading in place. The host must implement OnFragmentSdkNoticeListener and is also cast to
 * PushSDKNoticeList to show or hide the URL menu item.
 */
package jp.co.garvebex.sdk.push.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.PushSdkResponseHandler;
import jp.co.garvebex.sdk.push.R;
import jp.co.garvebex.sdk.push.activity.PushSDKNoticeList;
import jp.co.garvebex.sdk.push.db.LocalDb;
import jp.co.garvebex.sdk.push.model.NoticeDao;
import jp.co.garvebex.sdk.push.model.NoticeResponseDto;
import jp.co.garvebex.sdk.push.model.SdkResponseDto;
import jp.co.garvebex.sdk.push.utils.CustomSharedPreferences;
import jp.co.garvebex.sdk.push.utils.PushSDKLibs;
import jp.co.garvebex.sdk.push.utils.PushSDKLog;

/**
 * A simple {@link Fragment} subclass. Use the
 * {@link SdkMessageDetailFragment#newInstance} factory method to create an
 * instance of this fragment.
 */
public class SdkMessageDetailFragment extends Fragment implements PushSdkResponseHandler<NoticeResponseDto> {
    /**
     * The bundle stores a long notice id under this key.
     */
    private static final String ARG_NOTICE_ID = "noticeDto";

    private static final String TAG = "SdkMessageDetailFragment";
    private WebView mWebDetail;
    private SdkMessageListFragment.OnFragmentSdkNoticeListener mListener;
    /**
     * Null when the fragment has no arguments or the id is not in LocalDb; initData then does
     * nothing.
     */
    private NoticeResponseDto mNoticeDto;

    private Activity mActivity;

    private View progressBar;

    /**
     * Use this factory method to create a new instance of this fragment using
     * the provided parameters.
     *
     * @return A new instance of fragment SdkMessageDetailFragment.
     */
    public static SdkMessageDetailFragment newInstance(NoticeResponseDto dto) {
        SdkMessageDetailFragment fragment = new SdkMessageDetailFragment();
        Bundle args = new Bundle();
        // Only the id travels in the arguments; onCreate reads the full notice back from LocalDb.
        args.putLong(ARG_NOTICE_ID, dto.id);
        fragment.setArguments(args);
        return fragment;
    }

    public SdkMessageDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getLong yields 0 when the key is absent.
            long id = getArguments().getLong(ARG_NOTICE_ID);
            try {
                // mActivity is already set because onAttach runs before onCreate; the notification
                // id is the notice id cast to int, and any failure is swallowed so loading
                // continues.
                NotificationManager mNotificationManager = (NotificationManager) mActivity
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // Dismiss the notification of this notice.
                mNotificationManager.cancel((int) id);
            } catch (Exception ex) {

            }
            mNoticeDto = new LocalDb(mActivity).getLocalMessage(id);
        }

    }

    /**
     * Requires onCreateView to have run, since initData uses progressBar and mWebDetail.
     */
    public void updateNoticeDto(NoticeResponseDto dto) {
        mNoticeDto = dto;
        initData();
    }

    private void initData() {
        if (mNoticeDto == null)
            return;
        CustomSharedPreferences.setPreferences(String.valueOf(mNoticeDto.id), false);
        progressBar.setVisibility(View.VISIBLE);
        // A blank or whitespace-only URL counts as missing and falls through to the server
        // request.
        if (mNoticeDto.download_url != null && !mNoticeDto.download_url.trim().equals("")) {
            PushSDKLog.i("download_url", mNoticeDto.download_url);
            mWebDetail.loadUrl(mNoticeDto.download_url);

            // The menu item appears only when the notice has a non-blank link.
            if (mNoticeDto.link_url != null && !"".equals(mNoticeDto.link_url.trim())) {
                ((PushSDKNoticeList) mActivity).showUrlMenuItem();

            }
        } else {
            // Passes this fragment as the handler, so the result arrives in onResponseSuccess or
            // onResponseError.
            PushSDKManager.getNoticeDetail(mNoticeDto.id, mActivity, this);
        }
        // Runs in both load branches, but only when the device is online.
        if (PushSDKManager.isNetworkOnline(mActivity)) {
            PushSDKLog.i(TAG, "send notice " + mNoticeDto.id + " to server 3");
            NoticeDao dao = new NoticeDao(mActivity);
            String uuid = CustomSharedPreferences.getPreferences("uuid_pref", "");

            // The saved environment is restored before the request queue is fetched.
            PushSDKManager.retoreSavedEnvinroment(mActivity);
            // On success the badge number is requested again; failures are only logged.
            PushSDKManager.getCurrentNetWorkRequest(mActivity).add(dao.UpdateMessage(uuid,
                    String.valueOf(mNoticeDto.id),
                    3,
                    new Response.Listener<SdkResponseDto>() {
                        @Override
                        public void onResponse(SdkResponseDto response) {
                            PushSDKManager.requestBadgeNumber(mActivity);
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Volley leaves networkResponse null for failures without an HTTP
                            // reply, such as a timeout, so the error message is logged instead.
                            if (error.networkResponse != null) {
                                PushSDKLog.i(TAG, new String(error.networkResponse.data));
                            } else {
                                PushSDKLog.i(TAG, error.getMessage());
                            }
                        }
                    }));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.sdk_fragment_message_detail, container, false);
        // Both views must be assigned before initData is called below.
        progressBar = rootView.findViewById(R.id.progress_bar);
        mWebDetail = (WebView) rootView.findViewById(R.id.sdk_webDetail);

        mWebDetail.setWebViewClient(new AppWebViewClients());

        mWebDetail.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Hides the spinner at 80 percent progress, before onPageFinished fires.
                if (progress >= 80) {
                    progressBar.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, progress);
            }
        });

        // Uses cached resources when present, even if expired, and the network otherwise.
        mWebDetail.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebDetail.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // 1024 * 1024 * 16 is 16,777,216 bytes.
        mWebDetail.getSettings().setAppCacheMaxSize(1024 * 1024 * 16);
        initData();

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // mActivity is assigned only when the cast succeeds; otherwise the exception is
            // rethrown with a message naming the activity.
            mListener = (SdkMessageListFragment.OnFragmentSdkNoticeListener) activity;
            mActivity = activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Get LinkUrl to show Menu "Redirect".
     *
     * @return String
     */
    public String getLinkUrl() {
        // Throws NullPointerException if no notice is loaded, so callers must check that one is
        // shown first.
        return mNoticeDto.link_url;
    }

    public class AppWebViewClients extends WebViewClient {

        /**
         * Whatever errorCode arrives, the page is replaced with a blank one, the error dialog is
         * shown with 404 and the URL menu item is hidden.
         */
        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // customized error page
            progressBar.setVisibility(View.GONE);
            PushSDKLog.e("WebView error", "Code " + errorCode);
            webView.loadUrl("about:blank");
            PushSDKLibs.showErrorDialog(mActivity, 404);
            ((PushSDKNoticeList) mActivity).hideUrlMenuItem();
            super.onReceivedError(webView, errorCode, description, failingUrl);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only the notice's own download URL loads inside the WebView (false); any other
            // non-null URL is handled outside it and true is returned.
            if (url != null && !url.equals(mNoticeDto.download_url)) {
                if (url.contains("inappview://")) {
                    String[] array = url.split("inappview://");
                    String params = array[1];
                    // A registered callback takes precedence over the stored URL scheme.
                    if (PushSDKManager.mInAppViewCallback != null) {
                        PushSDKManager.mInAppViewCallback.pushSDKopenView(params);
                    } else {
                        String urlScheme = CustomSharedPreferences.getPreferences("URL_SCHEME", "");
                        if(!TextUtils.isEmpty(urlScheme)) {
                            final Uri launchUri = Uri.parse(urlScheme+"://"+params);
                            Intent launchIntent = new Intent(Intent.ACTION_VIEW, launchUri);
                            view.getContext().startActivity(launchIntent);
                        }
                    }
                } else {

                    // Any other URL opens in whichever app handles ACTION_VIEW for it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);
                }

                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

    }

    @Override
    public void onResponseSuccess(NoticeResponseDto mNoticeDto) {
        PushSDKLog.i(TAG, "Get Notice Detail success");
        if (mNoticeDto != null) {
            PushSDKLibs.updateLocalPush(mActivity, mNoticeDto);
            this.mNoticeDto = mNoticeDto;
            // Only null is checked here, so an empty download URL is still passed to loadUrl.
            if(mNoticeDto.download_url!=null)
                mWebDetail.loadUrl(mNoticeDto.download_url);
            else {
                progressBar.setVisibility(View.GONE);
                PushSDKLibs.showErrorDialog(mActivity, 404);

            }
            if (this.mNoticeDto.link_url != null && !"".equals(this.mNoticeDto.link_url.trim())) {
                ((PushSDKNoticeList) mActivity).showUrlMenuItem();
            }
        }
    }

    @Override
    public void onResponseError(int error, String message) {
        PushSDKLog.e(TAG, "Get Notice Detail ERROR");
        progressBar.setVisibility(View.GONE);
        PushSDKLibs.showErrorDialog(mActivity, 404);

        ((PushSDKNoticeList) mActivity).hideUrlMenuItem();
    }

}
