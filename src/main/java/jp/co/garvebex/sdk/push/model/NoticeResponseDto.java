/*
 * Holds one notice as Gson parses it from the server, with "message_id" mapped to id. It is
 * Serializable, so a notice can be stored in serialized form.
 */
package jp.co.garvebex.sdk.push.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class NoticeResponseDto implements Serializable {
    /**
     * A fixed serialVersionUID keeps stored instances readable after the class is recompiled.
     */
    private static final long serialVersionUID = 8698298275118736948L;
    @SerializedName("message_id")
    public int id;

    @SerializedName("title")
    public String title;

    @SerializedName("send_datetime")
    public Date send_datetime;

    @SerializedName("info")
    public String info;

    @SerializedName("link_url")
    public String link_url;

    @SerializedName("download_url")
    public String download_url;

    //受信状態(2:受信済み,3:既読)
    @SerializedName("status")
    public int status;
}
