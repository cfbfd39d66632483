/*
 * Gson target for the badge response, mapping "unread_count" to unreadCount.
 */
package jp.co.garvebex.sdk.push.model;

import com.google.gson.annotations.SerializedName;

public class BadgeDto {
    @SerializedName("unread_count")
    public int unreadCount;

}
