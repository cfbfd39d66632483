/*
 * Fetches the frame list JSON for the current language from the download server, turns that JSON
 * into PointFramesBean objects, and remembers the last selected frame id. A single lazily created
 * instance holds the Context, which supplies the HTTP headers, the download root URL and the
 * language suffix. refresh() drops that instance, so the next getInstance call builds a new one
 * from its own Context. downloadFrameList only returns raw JSON text, and callers pass that text
 * to the static setJsonData to parse it; this class does not chain the two itself.
 */
package com.ixvabex.android.reagepro.music.contents.framecamera;

import android.content.Context;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.point.PointFramesBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrameManager {
    /**
     * Shared instance. It is null until the first getInstance call and becomes null again after
     * refresh().
     */
    private static FrameManager _instance = null;
    private final Context _context;
    /**
     * Last selected frame id. It starts as the empty string and lives on the instance, so
     * refresh() discards it.
     */
    private String mSelectFrameId = "";

    private FrameManager(Context context) throws JSONException {
        _context = context;
    }

    /**
     * インスタンスを取得します。
     * 
     * @param context
     *            コンテキスト
     * @return インスタンス
     */
    public static FrameManager getInstance(Context context) {
        // Only the first call's Context is kept. Later calls return the existing instance and
        // ignore their argument until refresh() clears it.
        if (_instance != null) {
            return _instance;
        } else {
            try {
                _instance = new FrameManager(context);
            } catch (JSONException e) {
                Log.e("FrameManager", e + "");
            }
            return _instance;
        }
    }

    /**
     * インスタンスをリフレッシュします。
     */
    public static void refresh() {
        _instance = null;
    }

    /**
     * フレームリストを取得します。
     * 
     */
    public String downloadFrameList() {
        // Every request carries the application's default HTTP headers.
        HttpClient httpClient = new HttpClient(ApplicationStateManager.getInstance(_context)
                .getDefaultHttpHeaders());
        String url = null;

        // On an HttpNetworkException the error is logged and null is returned. Callers must
        // therefore treat null as "no list fetched", which is distinct from whatever body the
        // server sends.
        try {
            url = Util.getDownloadRootUrl(_context) + getFileLayout();
            return httpClient.get(url);
        } catch (HttpNetworkException e) {
            Log.e("downloadFrame", e + "");
            return null;
        }
    }

    private String getFileLayout() {
        // The name is built from the language suffix current at call time; for example, a suffix
        // of xx gives frame_list_xx.json under the download root.
        return "frame_list" + "_" + MultipleLanguagesManager.getInstance(_context).getLanguagesSuffix()
                + ".json";
    }

    /**
     * Returns null when json is null, when "frames" is absent or JSON null, or on a JSONException,
     * which is logged. An empty "frames" array gives an empty list. For example,
     * {"frames":[{"frame_id":"f1"}]} yields one bean with frame_id f1, expiration_date "0" and no
     * other field set.
     */
    public static List<PointFramesBean> setJsonData(String json, Context context) {
        List<PointFramesBean> frameList = new ArrayList<PointFramesBean>();
        if (json == null) {
            return null;
        }

        if (json != null) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                String lastBuildDate = null;
                // The top-level build date is read once and copied into every bean, not read per
                // frame.
                if (!jsonObject.isNull("last_build_date")) {
                    lastBuildDate = jsonObject.getString("last_build_date");
                }
                if (!jsonObject.isNull("frames")) {
                    JSONArray frames = jsonObject.getJSONArray("frames");
                    for (int i = 0; i < frames.length(); i++) {
                        PointFramesBean frameBean = new PointFramesBean();

                        JSONObject frame = frames.getJSONObject(i);

                        if (lastBuildDate != null) {
                            frameBean.setLast_build_date(lastBuildDate);
                        }

                        if (!frame.isNull("frame_id")) {
                            frameBean.setFrame_id(frame.getString("frame_id"));
                        }

                        if (!frame.isNull("frame_name")) {
                            frameBean.setFrame_name(frame.getString("frame_name"));
                        }

                        if (!frame.isNull("sequence_no")) {
                            frameBean.setSequence_no(frame.getString("sequence_no"));
                        }

                        if (!frame.isNull("sub_title")) {
                            frameBean.setSubtitle(frame.getString("sub_title"));
                        }

                        if (!frame.isNull("message")) {
                            frameBean.setMessage(frame.getString("message"));
                        }

                        if (!frame.isNull("frame_image_name")) {
                            frameBean.setFrame_image_name(frame.getString("frame_image_name"));
                        }

                        if (!frame.isNull("thumbnail_image_name")) {
                            frameBean.setThumbnail_image(frame.getString("thumbnail_image_name"));
                        }

                        // A missing or null expiration_date is stored as "0", so every returned
                        // bean has a non-null expiration date.
                        if (!frame.isNull("expiration_date")) {
                            frameBean.setExpiration_date(frame.getString("expiration_date"));
                        } else {
                            frameBean.setExpiration_date("0");
                        }

                        // acquisition_possibility arrives as a string, is parsed to an int, and is
                        // stored as the bean's acquisition condition.
                        if (!frame.isNull("acquisition_possibility")) {
                            frameBean.setAcquisition_condition(Integer.parseInt(frame
                                    .getString("acquisition_possibility")));
                        }

                        // check_points is an array of objects. Only their "check_point" strings
                        // are kept, in array order, and objects without that key are skipped. The
                        // list is set only when the key is present.
                        if (!frame.isNull("check_points")) {
                            ArrayList<String> check_points = new ArrayList<String>();
                            JSONArray checkPonintList = frame.getJSONArray("check_points");

                            for (int j = 0; j < checkPonintList.length(); j++) {
                                JSONObject pointObject = checkPonintList.getJSONObject(j);
                                if (!pointObject.isNull("check_point")) {
                                    check_points.add(pointObject.getString("check_point"));
                                }
                            }

                            frameBean.setCheck_points(check_points);
                        }

                        frameList.add(frameBean);
                    }

                    return frameList;
                }
            } catch (JSONException e) {
                Log.e("FrameManager", e + "");
            }
        }

        return null;
    }

    /**
     * Only stored on this instance; nothing is persisted, so the value does not survive refresh().
     */
    public void setLastFrameId(String frame_id) {
        mSelectFrameId = frame_id;
    }

    public String getLastFrameId() {
        return mSelectFrameId;
    }
}
