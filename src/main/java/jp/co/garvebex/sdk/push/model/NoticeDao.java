/*
 * Builds Volley POST requests for the notice endpoints: status update, notice list and single
 * notice detail. Each method puts its arguments into a JSON body, adds the endpoint path to the
 * current environment's hostUrl, and returns a CustomJsonRequest typed to the expected response.
 * Nothing is sent here, so the caller must queue the request. A method returns null when no
 * environment is found or the JSON body cannot be built, so callers need to check for null.
 */
package jp.co.garvebex.sdk.push.model;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import java.util.HashMap;

import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.utils.CustomJsonRequest;
import jp.co.garvebex.sdk.push.utils.PushSDKLog;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeDao {
    private Context context;

    //2:受信済み、3:既読
    public static final int NOTICE_STATUS_RECEIVED = 2;
    /**
     * These are the values meant for the "status" argument of UpdateMessage.
     */
    public static final int NOTICE_STATUS_READ = 3;

    public NoticeDao(Context context) {
        this.context = context;

    }

    /**
     * Posts user_uuid, message_id and status to "push/status"; status is sent as given and is not
     * checked against the constants above.
     */
    public CustomJsonRequest<SdkResponseDto> UpdateMessage(
            String user_uuid, String message_id,
            int status,
            Listener<SdkResponseDto> responseListener,
            ErrorListener errorListener) {
        JSONObject jsonObject = new JSONObject();
        CustomJsonRequest<SdkResponseDto> userRequest = null;
        try {
            jsonObject.put("user_uuid", user_uuid);
            jsonObject.put("message_id", message_id);
            jsonObject.put("status", status);

            PushSDKManager.Environment env = PushSDKManager.getCurrentEnvironment(context);
            if (env != null) {
                String api = env.hostUrl + "push/status";
                userRequest = new CustomJsonRequest<SdkResponseDto>(Request.Method.POST, api,
                        SdkResponseDto.class, jsonObject, responseListener, errorListener);
            } else {
                PushSDKLog.e("dev_user", "get environment is null");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userRequest;
    }

    /**
     * Posts to "push/list" and parses the body as an array of NoticeResponseDto.
     */
    public CustomJsonRequest<NoticeResponseDto[]> GetListNotice(
            String user_uuid, String after,
            Listener<NoticeResponseDto[]> responseListener,
            ErrorListener errorListener) {
        JSONObject jsonObject = new JSONObject();
        CustomJsonRequest<NoticeResponseDto[]> userRequest = null;
        try {
            jsonObject.put("user_uuid", user_uuid);
            // Concatenating with "" turns a null after into the text "null" rather than leaving
            // the key out.
            jsonObject.put("after", after + "");

            PushSDKManager.Environment env = PushSDKManager.getCurrentEnvironment(context);
            if (env != null) {
                String api = env.hostUrl + "push/list";
                userRequest = new CustomJsonRequest<NoticeResponseDto[]>(Request.Method.POST, api,
                        NoticeResponseDto[].class, jsonObject, responseListener, errorListener);
            } else {
                PushSDKLog.e("dev_user", "get environment is null");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userRequest;
    }

    public CustomJsonRequest<NoticeResponseDto> GetDetailNotice(
            String user_uuid, int message_id,
            Listener<NoticeResponseDto> responseListener,
            ErrorListener errorListener) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_uuid", user_uuid);
        params.put("message_id", message_id + "");

        JSONObject jsonObject = new JSONObject();


        CustomJsonRequest<NoticeResponseDto> userRequest = null;
        try {
            jsonObject.put("user_uuid", user_uuid);
            // The int id is sent as a JSON string, so 7 becomes "7".
            jsonObject.put("message_id", message_id + "");

            PushSDKManager.Environment env = PushSDKManager.getCurrentEnvironment(context);
            if (env != null) {
                String api = env.hostUrl + "push/detail";
                userRequest = new CustomJsonRequest<NoticeResponseDto>(Request.Method.POST, api,
                        NoticeResponseDto.class, jsonObject, responseListener, errorListener);
            } else {
                PushSDKLog.e("dev_user", "get environment is null");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userRequest;
    }
}
