/*
 * Displays a simple header with a colored background, an overlay image, a title and a progress
 * bar. onCreateView caches the views and hides progress; onActivityCreated styles them from the
 * fragment's arguments and defaults the title color to black. Callers then set the title, toggle
 * progress, or hide the whole header.
 */
package com.ixvabex.android.reagepro.music.header;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ConfigurationManager;

import jp.co.mk_group.mkportal.R;

/**
 * Header with title and progress.
 */
public class WebHeaderFragment extends Fragment {
    // 背景View
    private View _viewBackground;
    private View _viewBackgroundOverlay;

    // タイトル、プログレス
    private TextView _viewTitleText;
    private ProgressBar _viewProgress;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View container_view = inflater.inflate(R.layout.web_header, container,
                false);

        // Header背景設定
        _viewBackground = container_view.findViewById(R.id.header_background);
        _viewBackgroundOverlay = container_view.findViewById(R.id.header_background_overlay);
        _viewTitleText = (TextView) container_view.findViewById(R.id.header_title_text);
        _viewProgress = (ProgressBar) container_view.findViewById(R.id.header_progress);
        // Progress starts GONE; hideProgress later uses INVISIBLE, which keeps its space in the
        // layout.
        _viewProgress.setVisibility(View.GONE);

        return container_view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 背景の色、イメージを引数で設定された値をもとに決定する
        Bundle bundle = getArguments();
        if (bundle != null) {
            ConfigurationManager configuration_manager = ConfigurationManager.getInstance(getActivity());
            _viewBackground.setBackgroundColor(configuration_manager.getColor(bundle, "header_background_color",0));
            Drawable background_overlay = configuration_manager.getDrawable(bundle, "header_background_overlay");
            // An overlay drawable with no intrinsic height gets the default header height as its
            // minimum.
            if (background_overlay.getIntrinsicHeight() <= 0) {
                _viewBackgroundOverlay.setMinimumHeight(getResources()
                        .getDimensionPixelSize(R.dimen.default_header_height));
            }
            _viewBackgroundOverlay.setBackgroundDrawable(background_overlay);
            _viewTitleText.setTextColor(configuration_manager.getColor(bundle, "header_title_text_color",
                    Color.BLACK));
        }
    }

    /**
     * Accepted and ignored; this header shows only text.
     */
    public void setTitleDrawable(Drawable drawable) {
    }
    
    public void setTitleText(String text) {
        _viewTitleText.setText(text);
    }

    public String getTitleText() {
        return _viewTitleText.getText().toString();
    }

    /**
     * Applies the same visibility to background, overlay and title; the progress bar keeps its own
     * state.
     */
    public void setVisiblity(int visibility) {
        _viewBackgroundOverlay.setVisibility(visibility);
        _viewBackground.setVisibility(visibility);
        _viewTitleText.setVisibility(visibility);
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
        _viewProgress.setVisibility(View.INVISIBLE);
    }
}
