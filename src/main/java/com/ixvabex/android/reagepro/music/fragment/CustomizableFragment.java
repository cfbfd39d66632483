/*
 * Base fragment that reads title and background settings from its arguments through
 * ConfigurationManager when the activity is created. In onResume it applies them to the header
 * fragment found at R.id.header and to the host activity's contents background. Subclasses can
 * stop the title from being overwritten with setTitleOverwrite, override the background hooks, and
 * register a root view that is passed to BaseActivity.cleanupView on destroy. The host activity
 * must be a CustomizableActivity, because setBackgroundDrawable casts to it on every resume.
 */
package com.ixvabex.android.reagepro.music.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.CustomizableActivity;
import com.ixvabex.android.reagepro.music.header.CustomizableHeader;

import jp.co.mk_group.mkportal.R;

abstract public class CustomizableFragment extends Fragment {
    private Drawable _titleDrawable = null;
    private String _titleText = null;
    private String _titleTextFromHome = null;
    private Boolean _titleheaderFlag = false;
    private String _content_title_name = null;
    private Drawable _backgroundDrawable = null;
    private Drawable _backgroundOverlayDrawable = null;
    private boolean _backgroundTrim = true;
    private int TITLE_MAX_LENGTH = 11;
    private boolean isTitleOverwrite = true;
    public FragmentActivity activity;

    public boolean isTitleOverwrite() {
        return isTitleOverwrite;
    }

    public void setTitleOverwrite(boolean isTitleOverwrite) {
        this.isTitleOverwrite = isTitleOverwrite;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only Activity contexts are stored, cast to FragmentActivity; otherwise the public field
        // stays null.
        if (context instanceof Activity) {
            this.activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ConfigurationManager configManager = ConfigurationManager.getInstance(getActivity());
        Bundle arguments = getArguments();
        // Missing keys fall back to the defaults given here, so the header flag defaults to false
        // and background trim to true; parseBoolean treats anything other than "true" (in any
        // case) as false.
        _titleheaderFlag = Boolean.parseBoolean(configManager.getString(arguments , "content_headerflag", "false"));
        _content_title_name = configManager.getString(arguments , "contents_title_image", null);
        // タイトル
        if (_content_title_name != null) {
            _titleDrawable = configManager.loadDrawable(configManager.getString(arguments , "contents_title_image", null));
        }
        _titleText = configManager.getString(arguments, "contents_title_text", null);
        _titleTextFromHome = configManager.getString(arguments, "contents_title_text_from_home", null);
        // A non-null contents_title_text_from_home value replaces contents_title_text.
        if (_titleTextFromHome != null)
            _titleText = _titleTextFromHome;

        // バックグラウンド
        _backgroundDrawable = configManager.getDrawable(getArguments(), "contents_background");
        _backgroundTrim = Boolean.parseBoolean(configManager.getString(getArguments(),
                "contents_background_trim", "true"));
        _backgroundOverlayDrawable = configManager.getDrawable(getArguments(),
                "contents_background_overlay");

    }

    @Override
    public void onResume() {
        super.onResume();

        CustomizableHeader header = (CustomizableHeader) getFragmentManager().findFragmentById(R.id.header);
        if (header != null) {
            // The title image is considered only when the header flag is on and an image name was
            // configured; it is shown if it loaded and overwriting is allowed, otherwise the text
            // is used if present.
            if (_titleheaderFlag && _content_title_name != null) {
                // タイトル画像指定
                if ( _titleDrawable != null && isTitleOverwrite() == true) {
                    header.showDrawable(true);
                    header.setTitleDrawable(_titleDrawable);
                } else if (_titleText != null) {
                    // テキスト指定
                    header.showDrawable(false);
                    header.setTitleText(_titleText);
                } else if (isTitleOverwrite() == true) {
                    // 上記以外は何もしていない場合は初期化する
                    header.showDrawable(false);
                    header.setTitleText(_titleText);
                }
            } else if (_titleText != null) {
                // テキスト指定
                header.showDrawable(false);
                header.setTitleText(_titleText);
            } else if (isTitleOverwrite() == true) {
                // _titleText is null here, so the header is switched to text mode with a null
                // title; with overwriting disabled the header is left as it is.
                header.showDrawable(false);
                header.setTitleText(_titleText);
            }
        }
        // Backgrounds are applied again on every resume, so returning to this fragment restores
        // its own background on the shared activity.
        setBackgroundDrawable(_backgroundDrawable, _backgroundTrim);
        setBackgroundOverlayDrawable(_backgroundOverlayDrawable);
    }

    protected void setBackgroundDrawable(Drawable drawable, boolean trim) {
        ((CustomizableActivity) getActivity()).setContentsBackground(drawable, trim);
    }

    @SuppressWarnings("deprecation")
    protected void setBackgroundOverlayDrawable(Drawable drawable) {
        // 特に何もしない
    }

    /**
     * Both accessors return values read in onActivityCreated, and null before it runs.
     */
    protected Drawable getBackgroundDrawable() {
        return _backgroundDrawable;
    }

    protected Drawable getBackgroundOverlayDrawable() {
        return _backgroundOverlayDrawable;
    }

    private View rootView = null;

    public void setRootView(View view) {
        rootView = view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a view registered through setRootView is cleaned up; a subclass that never calls it
        // gets no cleanup here.
        if (rootView != null) {
            BaseActivity.cleanupView(rootView);
        }
    }
    /**
     * 同じアクションが送られた時に処理を行うかどうかを返す
     *
     * @return trueは重複して画面遷移する。falseは重複して画面遷移しない。
     */
    public boolean isFireActionOnSameAction() {
        // デフォルトは重複して画面が呼ばれないようにする。
        return false;
    }
}
