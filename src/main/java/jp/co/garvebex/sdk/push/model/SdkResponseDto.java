/*
 * Generic server reply for user and status calls: a success flag plus "user_uuid" mapped to id.
 */
package jp.co.garvebex.sdk.push.model;

import com.google.gson.annotations.SerializedName;

public class SdkResponseDto {
    @SerializedName("user_uuid")
    public String id;

    @SerializedName("success")
    public boolean success;
}
