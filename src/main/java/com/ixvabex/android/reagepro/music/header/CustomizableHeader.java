package com.ixvabex.android.reagepro.music.header;

import android.graphics.drawable.Drawable;

/**
 * カスタマイズ可能なヘッダーのインターフェース
 */
public interface CustomizableHeader {
    /**
     * ソーシャルシェアボタンを表示する.
     *
     * @param share_text シェア時に共有するテキスト
     * @param share_url シェア時に共有するURL
     */
    public void setSocialShareEnabled(String share_text, String share_url);

    /**
     * 共有ボタンを非表示にする.
     */
    public void disableSocialShare();

    /**
     * ヘッダー中央にテキストを表示する.
     *
     * @param text 表示するテキスト
     */
    public void setTitleText(String text);

    /**
     * タイトル画像を設定する.
     *
     * @param drawable 表示する画像
     */
    public void setTitleDrawable(Drawable drawable);
    /**
     * テキストか画像どちらかを表示する.
     * 
     * @param boolean_drawable テキストを表示する場合はfalse、画像を表示する場合はtrue
     */
    public void showDrawable(final Boolean boolean_drawable);
}
