/*
 * Declares two callbacks, onHomePressed and onHomeLongPressed, for implementers to receive home
 * presses.
 */
package jp.co.garvebex.sdk.push.receiver;

public interface OnHomePressedListener {
    void onHomePressed();
    void onHomeLongPressed();
}
