package com.ixvabex.android.lib.app;

import android.app.Application;

/**
 * 表示内容 (設定・画像・文言) を実行時にダウンロードして使うアプリケーションの基底クラス
 * <p>
 * アプリ固有の Application はこのクラスを継承する。
 * 資源の取得は各マネージャ (設定・言語など) が行い、このクラスは共通の土台だけを持つ。
 */
public class DynamicResourceApplication extends Application {
}
