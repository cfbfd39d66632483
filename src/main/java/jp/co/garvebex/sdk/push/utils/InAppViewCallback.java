/*
 * Callback interface that receives a URL for opening a view.
 */
package jp.co.garvebex.sdk.push.utils;

public interface InAppViewCallback {
    void pushSDKopenView(String url);
}
