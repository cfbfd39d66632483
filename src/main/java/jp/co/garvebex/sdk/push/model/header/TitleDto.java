/*
 * Carries two title texts, list and detail, plus a color, all parsed from JSON. Keys that are
 * absent or null stay null.
 */
package jp.co.garvebex.sdk.push.model.header;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

public class TitleDto {
    private String list, color, detail;

    public TitleDto() {
    }

    /**
     * Stops at the first wrong-typed value and returns what was parsed up to then.
     */
    public static TitleDto toObject(JSONObject jsonObj) {
        TitleDto titleDto = new TitleDto();
        try {
            if (!jsonObj.isNull("list")) {
                titleDto.list = jsonObj.getString("list");
            }
            if (!jsonObj.isNull("color")) {
                titleDto.color = jsonObj.getString("color");
            }
            if (!jsonObj.isNull("detail")) {
                titleDto.detail = jsonObj.getString("detail");
            }
        } catch (JSONException e) {
            e.getMessage();
        }

        return titleDto;
    }

    public String getColor() {
        return color;
    }

    /**
     * Falls back to black for a missing, empty or unparsable color. For example, "#FF0000" gives
     * red but "red!" gives black.
     */
    public int getParserColor() {
        try {
            return color == null || color.equals("") ? Color.BLACK : Color.parseColor(color);
        } catch (Exception ex) {
            ex.printStackTrace();
            return Color.BLACK;
        }
    }

    public String getTextList() {
        return list;
    }

    public String getTextDetail() {
        return detail;
    }
}
