/*
 * Builds the header bar: a title shown as text or image, plus back, progress, share, follow and
 * search controls. onCreateView inflates the layout, caches every view and hides all optional
 * controls except search, whose visibility comes from global configuration. onActivityCreated then
 * colors the background, overlay and title from the fragment's arguments. Callers toggle controls
 * through the public setters, which must run after onCreateView. Share text, share URL and the
 * follow name are kept in fields that the click listeners read at click time, and an optional
 * layout listener narrows a long title.
 */
package com.ixvabex.android.reagepro.music.header;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ixvabex.android.lib.widget.AutoshrinkTextView;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.search.NewSearchFragment;

import java.net.URLEncoder;

import jp.co.mk_group.mkportal.R;

/**
 * ヘッダーには<li>タイトル<li>戻るボタン <li>プログレス<li>シェアボタン<li>フォローボタン<li>検索ボタン という要素がある。
 * 背景は引数で指定された色、画像で表示される。
 */
public class HeaderFragment extends Fragment implements CustomizableHeader {
    // 背景View
    private View _viewBackground;
    private View _viewBackgroundOverlay;

    // ヘッダー要素
    private LinearLayout _viewTitleContainer;
    private View _viewTitleImage;
    private AutoshrinkTextView _viewTitleText;
    private ImageButton _viewShareButton;
    private ImageButton _viewFollowButton;
    private ImageButton _viewBackButton;
    private ImageButton _viewSearchButton;
    private ProgressBar _viewProgress;

    // Sharing parameter.
    private String _shareText;
    /**
     * Stored by setSocialShareEnabled even when the URL is rejected; read by the share dialog and
     * cleared by disableSocialAction.
     */
    private String _shareUrl;

    // Follow parameter.
    private String _followScreenName;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View container_view = inflater.inflate(R.layout.header, container,
                false);

        // Header背景設定
        _viewBackground = container_view.findViewById(R.id.header_background);
        _viewBackgroundOverlay = container_view.findViewById(R.id.header_background_overlay);

        // ヘッダーの各要素の操作
        _viewTitleContainer = (LinearLayout) container_view.findViewById(R.id.header_title);
        _viewTitleImage = container_view.findViewById(R.id.header_title_image);
        _viewTitleText = (AutoshrinkTextView) container_view.findViewById(R.id.header_title_text);

        _viewShareButton = (ImageButton) container_view.findViewById(R.id.header_share_button);
        // Share and follow start hidden; only setSocialShareEnabled with a valid URL or
        // setTwitterFollowEnabled reveals them.
        _viewShareButton.setVisibility(View.GONE);
        _viewShareButton.setOnClickListener(_socialShareListener);

        _viewFollowButton = (ImageButton) container_view.findViewById(R.id.header_follow_button);
        _viewFollowButton.setVisibility(View.GONE);
        _viewFollowButton.setOnClickListener(_followListener);
        
        _viewSearchButton = (ImageButton) container_view.findViewById(R.id.header_search_button);
        _viewSearchButton.setOnClickListener(_searchListener);

        // Only the exact string "false", which is also the default when the key is absent, hides
        // search; any other value, such as "true", shows it.
        if ("false".equals(ConfigurationManager.getInstance(getActivity()).getString(
                "default_use_search", "false"))) {
            _viewSearchButton.setVisibility(View.GONE);
        } else {
            _viewSearchButton.setVisibility(View.VISIBLE);
        }

        _viewBackButton = (ImageButton) container_view.findViewById(R.id.header_back_button);
        // Back and progress stay hidden until setBackButtonEnabled or showProgress is called.
        _viewBackButton.setVisibility(View.GONE);

        _viewProgress = (ProgressBar) container_view.findViewById(R.id.header_progress);
        _viewProgress.setVisibility(View.GONE);

        return container_view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 背景の色、イメージを引数で設定された値をもとに決定する
        Bundle bundle = getArguments();
        // Without arguments, the colors and drawables from the inflated layout stay as they are.
        if (bundle != null) {
            ConfigurationManager configuration_manager = ConfigurationManager.getInstance(getActivity());
            _viewBackground.setBackgroundColor(configuration_manager.getColor(bundle, "header_background_color",0));
            Drawable background_overlay = configuration_manager.getDrawable(bundle, "header_background_overlay");
            // With no intrinsic height the overlay could collapse, so it gets at least the default
            // header height.
            if (background_overlay.getIntrinsicHeight() <= 0) {
                _viewBackgroundOverlay.setMinimumHeight(getResources()
                        .getDimensionPixelSize(R.dimen.default_header_height));
            }
            _viewBackgroundOverlay.setBackgroundDrawable(background_overlay);
            // header title position
            _viewTitleContainer.setGravity(configuration_manager.getGravity(bundle, "header_title_position", Gravity.CENTER));
            // Title text falls back to black when no color is configured.
            _viewTitleText.setTextColor(configuration_manager.getColor(bundle, "header_title_text_color",
                    Color.BLACK));
        }
    }

    @Override
    public void showDrawable(Boolean boolean_drawable) {
        // The Boolean is unboxed here, so after the call exactly one of image and text is visible.
        if (boolean_drawable) {
            _viewTitleImage.setVisibility(View.VISIBLE);
            _viewTitleText.setVisibility(View.GONE);
        } else {
            _viewTitleImage.setVisibility(View.GONE);
            _viewTitleText.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void setTitleDrawable(Drawable drawable) {
        _viewTitleImage.setBackgroundDrawable(drawable);
    }

    @Override
    public void setTitleText(String text) {
        _viewTitleText.setText(text);
        // Size is reset in pixels to the default header text size on every call, so a size left on
        // this view by an earlier title does not carry over.
        _viewTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                .getDimensionPixelSize(R.dimen.default_header_text_size));
    }

    public String getTitleText() {
        return _viewTitleText.getText().toString();
    }

    /**
     * ヘッダーのタイトルが長すぎる場合、タイトル部分を短くする処理のON/OFF.
     *
     * @param enabled 
     */
    public void setAutoTitleAdjust(boolean enabled) {
        // The same listener instance is added and removed, so disabling detaches exactly what
        // enabling attached. While attached, it runs on every global layout pass.
        ViewTreeObserver vto = _viewTitleText.getViewTreeObserver();
        if (enabled) {
            vto.addOnGlobalLayoutListener(_globalLayoutListener);
        } else {
            vto.removeGlobalOnLayoutListener(_globalLayoutListener);
        }
    }

    /**
     * 戻るボタンの表示/非表示設定.
     *
     * @param enabled 
     */
    public void setBackButtonEnabled(boolean enabled) {
        _viewBackButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * 戻るボタンのリスナーを設定.
     *
     * @param listener.
     */
    public void setBackButtonListener(View.OnClickListener listener) {
        _viewBackButton.setOnClickListener(listener);
    }

    /**
     * プログレスを表示する.
     */
    public void showProgress() {
        _viewProgress.setVisibility(View.VISIBLE);
    }

    /**
     * プログレスを非表示にする.
     */
    public void hideProgress() {
        // INVISIBLE keeps the progress bar's space in the layout, unlike the GONE state it starts
        // in.
        _viewProgress.setVisibility(View.INVISIBLE);
    }

    /**
     * ソーシャルシェアボタンを表示する.
     *
     * @param share_text シェア時に共有するテキスト
     * @param share_url シェア時に共有するURL
     */
    @Override
    public void setSocialShareEnabled(String share_text, String share_url) {
        _shareText = share_text;
        _shareUrl = share_url;
        // Text and URL are saved before the check, so a rejected URL still leaves them in place
        // for the dialog. The button is shown only for a non-empty URL that URLUtil accepts;
        // otherwise its visibility is left unchanged.
        if (share_url == null || share_url.length() == 0 || !URLUtil.isValidUrl(share_url)) {
            return;
        }
        _viewShareButton.setVisibility(View.VISIBLE);
    }

    /**
     * Twitterフォローボタンを表示する.
     *
     * @param screen_name フォローするアカウント名
     */
    public void setTwitterFollowEnabled(String screen_name) {
        // The name is read only when the follow button is clicked.
        _viewFollowButton.setVisibility(View.VISIBLE);
        _followScreenName = screen_name;
    }

    /**
     * ソーシャル関係のボタンをすべて非表示にする.
     */
    public void disableSocialAction() {
        _viewShareButton.setVisibility(View.GONE);
        _viewFollowButton.setVisibility(View.GONE);
        // The follow screen name is not cleared here.
        _shareText = null;
        _shareUrl = null;
    }

    public void setSearchEnabled() {
        _viewSearchButton.setVisibility(View.VISIBLE);
    }
    public void setSearchDisabled() {
        _viewSearchButton.setVisibility(View.GONE);
    }

    @Override
    public void disableSocialShare() {
        disableSocialAction();
    }

    private ViewTreeObserver.OnGlobalLayoutListener _globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // タイトルが長すぎる場合、戻るボタンのところにかぶってしまうのでその対応
            // Adjust width if title was too long.
            int title_width = _viewTitleText.getWidth();
            // Space left for the title is the overlay width minus the back button width minus
            // twice the title margin. For example, 720 - 96 - 2*8 gives 608 pixels.
            int threshold = _viewBackgroundOverlay.getWidth()
                    - _viewBackButton.getWidth()
                    - (int)getResources()
                    .getDimension(R.dimen.webview_title_margin) * 2;

            // If the title is wider, for example 650 against 608, it moves right of the back
            // button and its width becomes the threshold minus the progress bar width and one more
            // margin. With a 48 pixel progress bar that is 608 - 48 - 8 = 552.
            if (title_width > threshold) {
                LinearLayout.LayoutParams layout_params = (LinearLayout.LayoutParams) _viewTitleText.getLayoutParams();
                layout_params.leftMargin = _viewBackButton.getRight();
                layout_params.width = threshold - _viewProgress.getWidth()
                        - (int) getResources().getDimension(R.dimen.webview_title_margin);
                _viewTitleText.setLayoutParams(layout_params);
            }
        }
    };

    // Listener to show share dialog.
    private View.OnClickListener _socialShareListener = new View.OnClickListener() {
        private final String[] SERVICES = {"Twitter", "Facebook", "mixi",};
        private final String[] SERVICES_WITHOUT_URL = {"Twitter","mixi",};
        @Override
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.share_dialog_title);
            // When no share URL is set, the list omits the service whose link needs a URL.
            final String[] services = TextUtils.isEmpty(_shareUrl) ? SERVICES_WITHOUT_URL : SERVICES;
            builder.setItems(services, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String target = null;

                    if (services[which].equals("Twitter")) {
                        // Text and URL are URL-encoded separately and joined by an encoded space
                        // inside the single text parameter.
                        target = String.format("https://twitter.com/intent/tweet?text=%s",
                                                URLEncoder.encode(_shareText)
                                                + (TextUtils.isEmpty(_shareUrl) ? "" : "%20" + URLEncoder.encode(_shareUrl)));
                    } else if (services[which].equals("Facebook")) {
                        target = String.format("https://www.facebook.com/share.php?u=%s&t=%s",
                                                URLEncoder.encode(_shareUrl),
                                                URLEncoder.encode(_shareText));
                    } else if (services[which].equals("mixi")) {
                        // Here text and URL are joined with a plain space and placed into the
                        // parameter without encoding.
                        target = String.format("https://mixi.jp/simplepost/voice?status=%s",
                                _shareText + (TextUtils.isEmpty(_shareUrl) ? "" : " " + _shareUrl));
                    }
                    // The chosen service name goes to the opener along with the URL; the same URL
                    // is then recorded as a page view under the share label.
                    Util.handleUrlOpen(getActivity(), target, services[which]);

                    // Track social share.
                    Tracker.getSession().trackPageView(target, "SNS_Share");
                }
            });
            builder.show();
        }
    };

    // Listener for follow button.
    private View.OnClickListener _followListener = new View.OnClickListener() {
        public void onClick(View view) {
            // The profile URL is built from the name saved by setTwitterFollowEnabled; if that was
            // never called, String.format writes "null" into the path.
            String url = String.format("https://twitter.com/%s", _followScreenName);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    };
    
    // サーチボタン用リスナー
    private View.OnClickListener _searchListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            Fragment displayFragment = new NewSearchFragment();
            Bundle arguments = getArguments();
            // The search fragment is given the same arguments bundle this header was given.
            displayFragment.setArguments(arguments);
            ((BaseActivity)getActivity()).setExitOnBack(false);
            ((BaseActivity)getActivity()).setMenuOpened(true);
            ((BaseActivity)getActivity()).setMenuContent(displayFragment, null, 3);
        }
    };

}
