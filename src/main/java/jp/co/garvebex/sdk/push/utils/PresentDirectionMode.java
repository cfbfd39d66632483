/*
 * Enumerates four directions for presentation: left, right, top and bottom.
 */
package jp.co.garvebex.sdk.push.utils;

public enum PresentDirectionMode {
    PresentDirectionMode_Left,
    PresentDirectionMode_Right,
    PresentDirectionMode_Top,
    PresentDirectionMode_Bottom
}
