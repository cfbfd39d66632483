/*
 * Provides a reduced header for modal screens, with a background, a title and a share button,
 * behind the same header interface as the main header. onCreateView caches the views and wires the
 * share button; onActivityCreated colors them from the fragment's arguments. Title image calls are
 * accepted but do nothing, and empty titles are ignored. Share text and URL set through
 * setSocialShareEnabled are kept in fields that the share dialog reads when the button is clicked.
 */
package com.ixvabex.android.reagepro.music.header;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Util;

import java.net.URLEncoder;

import jp.co.mk_group.mkportal.R;

public class ModalHeaderFragment extends Fragment implements CustomizableHeader {

    // 各種View
    private View mViewBackground;
    private View mViewBackgroundOverlay;
    private ImageButton mViewShareButton;
    private TextView mViewTitleText;

    private String mShareText;
    private String mShareUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View container_view = inflater.inflate(R.layout.modal_header, container, false);

        mViewBackground = container_view.findViewById(R.id.header_background);
        mViewBackgroundOverlay = container_view.findViewById(R.id.header_background_overlay);
        mViewShareButton = (ImageButton) container_view.findViewById(R.id.header_share_button);
        // Its initial visibility is left as the layout defines it; setSocialShareEnabled and
        // disableSocialShare change it later.
        mViewShareButton.setOnClickListener(mSocialShareListener);
        mViewTitleText = (TextView) container_view.findViewById(R.id.header_title_text);

        return container_view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 背景の画像と色を引数で指定された値をもとに設定する
        Bundle bundle = getArguments();
        if (bundle != null) {
            ConfigurationManager configuration_manager = ConfigurationManager
                    .getInstance(getActivity());
            // The background defaults to transparent when no color is configured.
            mViewBackground.setBackgroundColor(configuration_manager.getColor(bundle,
                    "header_background_color",
                    Color.TRANSPARENT));
            Drawable background_overlay = configuration_manager.getDrawable(bundle,
                    "header_background_overlay");
            // A drawable with no intrinsic height gets the default header height as a minimum so
            // the overlay does not collapse.
            if (background_overlay.getIntrinsicHeight() <= 0) {
                mViewBackgroundOverlay.setMinimumHeight(getResources()
                        .getDimensionPixelSize(R.dimen.default_header_height));
            }
            mViewBackgroundOverlay.setBackgroundDrawable(background_overlay);
            mViewTitleText.setTextColor(configuration_manager.getColor(bundle, "header_title_text_color",
                    Color.BLACK));
        }
    }

    /**
     * Does nothing: this header has only a text title.
     */
    @Override
    public void showDrawable(Boolean boolean_drawable) {
    }

    @Override
    public void setTitleDrawable(Drawable drawable) {
    }

    @Override
    public void setTitleText(String text) {
        // Null or empty text keeps the current title.
        if (!TextUtils.isEmpty(text)) {
            mViewTitleText.setText(text);
        }
    }

    public String getTitleText() {
        return mViewTitleText.getText().toString();
    }

    /**
     * ソーシャルシェアボタンを有効にする.
     *
     * @param shareText シェア時に共有するテキスト
     * @param shareUrl シェア時に共有するURL
     */
    @Override
    public void setSocialShareEnabled(String shareText, String shareUrl) {
        mShareText = shareText;
        mShareUrl = shareUrl;
        // Text and URL are saved first. The button is shown only for a non-empty URL that URLUtil
        // accepts; otherwise it keeps its current visibility.
        if (shareUrl == null || shareUrl.length() == 0 || !URLUtil.isValidUrl(shareUrl)) {
            return;
        }
        mViewShareButton.setVisibility(View.VISIBLE);
    }

    /**
     * ソーシャルシェアボタンを無効にする.
     */
    @Override
    public void disableSocialShare() {
        mViewShareButton.setVisibility(View.GONE);
        mShareText = null;
        mShareUrl = null;
    }

    // Listener to show share dialog.
    private View.OnClickListener mSocialShareListener = new View.OnClickListener() {
        private final String[] SERVICES = {
            "Twitter", "Facebook", "mixi"
        };
        private final String[] SERVICES_WITHOUT_URL = {
            "Twitter", "mixi"
        };

        @Override
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.share_dialog_title);
            // Without a URL, the list drops the service whose link needs one.
            final String[] services = TextUtils.isEmpty(mShareUrl) ? SERVICES_WITHOUT_URL
                    : SERVICES;
            builder.setItems(services, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String target = null;

                    if (services[which].equals("Twitter")) {
                        // Text and URL are each URL-encoded and joined by an encoded space in the
                        // one text parameter.
                        target = String.format("https://twitter.com/intent/tweet?text=%s",
                                URLEncoder.encode(mShareText)
                                        + (TextUtils.isEmpty(mShareUrl) ? "" : "%20"
                                                + URLEncoder.encode(mShareUrl)));
                    } else if (services[which].equals("Facebook")) {
                        target = String.format("https://www.facebook.com/share.php?u=%s&t=%s",
                                URLEncoder.encode(mShareUrl), URLEncoder.encode(mShareText));
                    } else if (services[which].equals("mixi")) {
                        // This service gets text and URL joined by a plain space and inserted
                        // without encoding.
                        target = String
                                .format("https://mixi.jp/simplepost/voice?status=%s",
                                        mShareText
                                                + (TextUtils.isEmpty(mShareUrl) ? "" : " "
                                                        + mShareUrl));
                    }
                    // Unlike the main header, no page view is recorded after opening.
                    Util.handleUrlOpen(getActivity(), target, services[which]);
                }
            });
            builder.show();
        }
    };
}
