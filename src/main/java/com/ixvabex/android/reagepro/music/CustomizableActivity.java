/*
 * Lets callers set an activity's content background and overlay, and enable or disable sharing a
 * text and URL.
 */
package com.ixvabex.android.reagepro.music;

import android.graphics.drawable.Drawable;

public interface CustomizableActivity {
   void setContentsBackground(Drawable drawable,boolean isAnimation);
   void setContentsBackground(Drawable drawable);
   void setContentsBackgroundOverlay(Drawable drawable);
   
   void disableSocialShare();
   void setSocialShareEnabled(String text,String url);
}
