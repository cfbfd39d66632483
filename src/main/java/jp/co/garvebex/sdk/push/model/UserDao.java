/*
 * Builds Volley requests for the user endpoints: registration, push settings, device token,
 * location and attributes. Apart from RegistUser, each method puts its arguments into a JSON body,
 * POSTs to the current environment's hostUrl plus a path, and expects an SdkResponseDto.
 * RegistUser instead builds a GET URL with the app serial as a query parameter and adds the host
 * afterward. Every method returns null when no environment is found or the JSON body cannot be
 * built, and the caller must queue the request.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDao {
    private Context context;

    public UserDao(Context context) {
        this.context = context;
    }


    /**
     * Starts at 3 and is changed only through the getter and setter below.
     */
    private int ErrorCode = 3;

    public int getErrorCode() {
        return ErrorCode;
    }

    public void setErrorCode(int errorCode) {
        ErrorCode = errorCode;
    }

    public void test() {

    }

    public CustomJsonRequest<SdkResponseDto> RegistUser(
            String app_uuid,
            Listener<SdkResponseDto> responseListener,
            ErrorListener errorListener) {
        HashMap<String, String> params = new HashMap<String, String>();
        JSONObject jsonObject = new JSONObject();
        params.put("app_serial", app_uuid);
        // The path and query are built before the host is known; the environment's hostUrl is
        // added to the front further down.
        String api = CustomJsonRequest.getUrl(Request.Method.GET, "user/init", params);
        CustomJsonRequest<SdkResponseDto> userRequest = null;
        try {
            jsonObject.put("app_serial", app_uuid);

            PushSDKManager.Environment env = PushSDKManager.getCurrentEnvironment(context);
            if (env != null) {
                // Joins hostUrl with the "user/init" path and query built above.
                api = env.hostUrl + api;
                userRequest = new CustomJsonRequest<SdkResponseDto>(Request.Method.GET, api,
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
     * The four settings are nested under "params" with booleans sent as 1 or 0; for example push
     * true, position false, notice true and count 5 give {"user_uuid": ..., "params": {"push": 1,
     * "position": 0, "notice": 1, "notice_count": 5}}.
     */
    public CustomJsonRequest<SdkResponseDto> SettingPush(
            String user_uuid, boolean pushFlag,
            boolean positionFlag, boolean useNoticeFlag,
            int noticeCount,
            Listener<SdkResponseDto> responseListener,
            ErrorListener errorListener) {
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObjectParam = new JSONObject();
        CustomJsonRequest<SdkResponseDto> userRequest = null;
        try {
            jsonObject.put("push", pushFlag ? 1 : 0);
            jsonObject.put("position", positionFlag ? 1 : 0);
            jsonObject.put("notice", useNoticeFlag ? 1 : 0);
            jsonObject.put("notice_count", noticeCount);

            jsonObjectParam.put("user_uuid", user_uuid);
            jsonObjectParam.put("params", jsonObject);

            PushSDKManager.Environment env = PushSDKManager.getCurrentEnvironment(context);
            if (env != null) {
                String api = env.hostUrl + "user/update";
                userRequest = new CustomJsonRequest<SdkResponseDto>(Request.Method.POST, api,
                        SdkResponseDto.class, jsonObjectParam, responseListener, errorListener);
            } else {
                PushSDKLog.e("dev_user", "get environment is null");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return userRequest;
    }

    /**
     * Posts the user id and device token to "user/device_token".
     */
    public CustomJsonRequest<SdkResponseDto> UpdateDeviceToken(
            String uuid, String deviceToken,
            Listener<SdkResponseDto> responseListener,
            ErrorListener errorListener) {
        JSONObject jsonObject = new JSONObject();
        CustomJsonRequest<SdkResponseDto> userRequest = null;
        try {
            jsonObject.put("user_uuid", uuid);
            jsonObject.put("device_token", deviceToken);

            PushSDKManager.Environment env = PushSDKManager.getCurrentEnvironment(context);
            if (env != null) {
                String api = env.hostUrl + "user/device_token";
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

    public CustomJsonRequest<SdkResponseDto> UpdateLocation(
            String uuid, double lat, double lng,
            Listener<SdkResponseDto> responseListener,
            ErrorListener errorListener) {
        JSONObject jsonObject = new JSONObject();
        CustomJsonRequest<SdkResponseDto> userRequest = null;
        try {
            jsonObject.put("user_uuid", uuid);
            jsonObject.put("lat", lat);
            // The longitude goes under the key "long", not "lng".
            jsonObject.put("long", lng);

            PushSDKManager.Environment env = PushSDKManager.getCurrentEnvironment(context);
            if (env != null) {
                String api = env.hostUrl + "user/position";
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
     * Posts the given JSONArray as "attrs" together with user_uuid to "user/attrs".
     */
    public CustomJsonRequest<SdkResponseDto> ApiSaveQuestionnaire(
            String uuid, JSONArray lstRequest,
            Listener<SdkResponseDto> responseListener,
            ErrorListener errorListener) {
        JSONObject jsonObject = new JSONObject();
        CustomJsonRequest<SdkResponseDto> userRequest = null;
        try {
            jsonObject.put("user_uuid", uuid);
            jsonObject.put("attrs", lstRequest);

            PushSDKManager.Environment env = PushSDKManager.getCurrentEnvironment(context);
            if (env != null) {
                String api = env.hostUrl + "user/attrs";
                userRequest = new CustomJsonRequest<SdkResponseDto>(Request.Method.POST, api,
                        SdkResponseDto.class, jsonObject, responseListener, errorListener);
            } else {
                PushSDKLog.e("CustomJsonRequest", "get environment is null");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userRequest;
    }
}
