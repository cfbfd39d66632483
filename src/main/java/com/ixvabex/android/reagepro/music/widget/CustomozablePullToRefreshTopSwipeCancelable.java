package com.ixvabex.android.reagepro.music.widget;

/**
 * カスタマイズ可能PTRトップスワイプキャンセル機能
 * 
 */
public interface CustomozablePullToRefreshTopSwipeCancelable {
    /**
     * 左スワイプ処理
     */
    void swipeLeftOverride();

    /**
     * 右スワイプ処理
     */
    void swipeRightOverride();
}
