/*
 * Permission-result callback with three empty onResult overloads, so a caller overrides only the
 * form it needs.
 */
package com.ixvabex.android.reagepro.music.permission;

import java.util.ArrayList;

/**
 * 許諾状態コールバック
 */
public class RequestPermissionListener {
    public void onResult(boolean isGranted, boolean isToDenied) {}
    public void onResult(ArrayList permissions, ArrayList grantResults) {}
    public void onResult(ArrayList granted, ArrayList deniedAlways, ArrayList denied) {}
}
