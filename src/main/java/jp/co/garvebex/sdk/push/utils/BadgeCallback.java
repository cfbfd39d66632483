/*
 * Callback interface that hands a badge count back to its caller.
 */
package jp.co.garvebex.sdk.push.utils;

public interface BadgeCallback {
    void onBadgeReturn(int badgeCount);
}
