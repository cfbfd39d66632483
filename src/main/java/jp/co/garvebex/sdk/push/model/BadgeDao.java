/*
 * Builds a Volley POST request that asks the server for a user's unread badge count, parsed into
 * BadgeDto. The request is only returned, so the caller must add it to a queue and handle a null
 * result.
 */
package jp.co.garvebex.sdk.push.model;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.utils.CustomJsonRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class BadgeDao {
    private Context context;

    public BadgeDao(Context context) {
        this.context = context;

    }

    /**
     * Posts {"user_uuid": uuid} to the environment's hostUrl plus "push/badge"; returns null if
     * building the JSON body throws.
     */
    public CustomJsonRequest<BadgeDto> getBadgeNumber(
            String uuid, Listener<BadgeDto> responseListener,
            ErrorListener errorListener) {
        JSONObject jsonObject = new JSONObject();
        CustomJsonRequest<BadgeDto> userRequest = null;
        try {
            jsonObject.put("user_uuid", uuid);

            PushSDKManager.Environment env = PushSDKManager.getCurrentEnvironment(context);
            String api = env.hostUrl + "push/badge";
            userRequest = new CustomJsonRequest<BadgeDto>(Request.Method.POST, api,
                    BadgeDto.class, jsonObject, responseListener, errorListener);
            // Sets a 10000 ms timeout with one retry and Volley's default backoff multiplier.
            userRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userRequest;
    }
}
