/*
 * Converts a JSONObject into a Bundle by recursion. Nested objects become nested Bundles, and
 * arrays of objects are flattened into indexed keys. Any other value is stored as an int when it
 * reads as one, and as a string otherwise.
 */
package com.ixvabex.android.lib.utils;

import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONConverter {

    public static Bundle toBundle(JSONObject json) {
        Bundle bundle = new Bundle();

        if (json != null) {
            Iterator<?> keys = json.keys();

            while (keys.hasNext()) {
                // keys() gives a raw Iterator, so each key is cast to String.
                String key = (String) keys.next();

                // Only object elements of an array are kept; scalar elements are skipped and an
                // empty array adds nothing. Example: "items" holding two objects gives the Bundle
                // keys "items[0]" and "items[1]".
                JSONArray array = json.optJSONArray(key);
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.optJSONObject(i);
                        if (object != null) {
                            bundle.putBundle(parseArrayKey(key, i), toBundle(object));
                        }
                    }
                } else {
                    JSONObject object = json.optJSONObject(key);
                    if (object != null) {
                        bundle.putBundle(key, toBundle(object));
                    } else {
                        // These keys are always kept as strings; other values are tried as int first
                        try {
                            if (key.equals("menu_item_icon")
                                    || key.equals("data_source")
                                    || key.equals("tab_item_indicator_text")
                                    || key.equals("menu_item_text")) {
                                bundle.putString(key, json.optString(key));
                            } else {
                                // A value like 42 or "42" is stored as int 42; a value getInt
                                // can't read, such as "abc", throws and falls through to the
                                // string form below.
                                bundle.putInt(key, json.getInt(key));
                            }
                        } catch (JSONException e) {
                            bundle.putString(key, json.optString(key));
                        } catch (StringIndexOutOfBoundsException e) {
                            bundle.putString(key, json.optString(key));
                        }
                    }
                }
            }
        }

        return bundle;
    }

    /**
     * Example: "items" and 2 give "items[2]", the same key toBundle writes for that element.
     */
    public static String parseArrayKey(String key, int index) {
        return String.format("%s[%d]", key, index);
    }
}
