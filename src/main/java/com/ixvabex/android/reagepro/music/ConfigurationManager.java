/*
 * Loads one JSON configuration file, named after the current language suffix, and answers typed
 * lookups from it: strings, ints, booleans, colors, gravity flags, drawables and state lists. A
 * downloaded copy in the app's files directory is read in preference to the bundled asset, and
 * images are resolved the same way before falling back to drawable resources. Most getters take a
 * Bundle or JSONObject and fall back to the top-level key "default_" + key, then to the caller's
 * default. One shared instance lives until refresh() clears it, and the app's file list is read
 * only once, when that instance is built. Menu flags and custom list styles are read from the same
 * data.
 */
package com.ixvabex.android.reagepro.music;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;

import com.ixvabex.android.lib.graphics.Color;
import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.lib.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationManager {

    public static final String DATA_RSS_CATEGORY = "data_rss_category";
    public static final String DATA_SOURCE = "data_source";
    public static final String TEXT_COLOR = "text_color";

    /**
     * The shared instance; getInstance creates it lazily, and refresh() sets it back to null so
     * the next call reads the file again.
     */
    private static ConfigurationManager _instance;

    private final Context _context;
    /**
     * A sorted snapshot of context.fileList() taken at construction; files written later are not
     * seen as downloaded until the instance is rebuilt.
     */
    private final String[] _localFiles;
    private JSONObject _json;
    /**
     * Keys are image base names; soft references let the runtime reclaim bitmaps under memory
     * pressure, and loadDrawable reloads any entry whose referent has been cleared.
     */
    private HashMap<String, SoftReference<Drawable>> _drawableCache = new HashMap<String, SoftReference<Drawable>>();

    /**
     * Returns null when the configuration text does not parse as a JSON object; a later call then
     * tries again, because _instance stays null.
     */
    public static ConfigurationManager getInstance(Context context) {
        if (_instance != null) { return _instance; }

        try {
            _instance = new ConfigurationManager(context);
            return _instance;
        } catch (JSONException e) {
            return null;
        }
    }

    public static void refresh() {
        _instance = null;
    }

    private ConfigurationManager(Context context) throws JSONException {
        _context = context;
        _localFiles = context.fileList();
        // Sorting is required because isDownloadedFile looks names up with Arrays.binarySearch,
        // which only works on a sorted array.
        Arrays.sort(_localFiles);

        // コンフィグファイルの読込
        StringBuffer json = new StringBuffer();
        try {
            String localConfName = getFileLayout();
            InputStream in;
            // A file with the same name in the app's private storage wins over the asset of that
            // name.
            if (isDownloadedFile(localConfName)) {
                in = context.openFileInput(localConfName);
            } else {
                in = context.getAssets().open(localConfName);
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String readBuff;
            while((readBuff = reader.readLine()) != null){
                json.append(readBuff);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // An IOException above only prints a stack trace, so the parse runs on whatever text was
        // read; empty text throws JSONException here, which getInstance turns into null.
        _json = new JSONObject(json.toString());
    }

    public String getString(String key, String defaultValue) {
        return _json.optString(key, defaultValue);
    }

    /**
     * Looks first in the bundle, then at "default_" + key in the configuration, then falls back to
     * defaultValue; the JSONObject overload below follows the same order.
     */
    public String getString(Bundle bundle, String key, String defaultValue) {
        String value = bundle.getString(key);
        return (value != null ? value : getString("default_" + key, defaultValue));
    }

    public String getString(JSONObject json, String key, String defaultValue) {
        String value = json.optString(key, null);
        return (value != null ? value : getString("default_" + key, defaultValue));
    }

    public int getInt(String key, int defaultValue) {
        return _json.optInt(key, defaultValue);
    }

    /**
     * containsKey is checked first so that a value present in the bundle wins even if it equals
     * the default; the boolean and JSONObject overloads follow the same pattern.
     */
    public int getInt(Bundle bundle, String key, int defaultValue) {
        if (bundle.containsKey(key)) {
            return bundle.getInt(key, defaultValue);
        } else {
            return getInt("default_" + key, defaultValue);
        }
    }

    public int getInt(JSONObject json, String key, int defaultValue) {
        if (json.has(key)) {
            return json.optInt(key, defaultValue);
        } else {
            return getInt("default_" + key, defaultValue);
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return _json.optBoolean(key, defaultValue);
    }

    public boolean getBoolean(Bundle bundle, String key, boolean defaultValue) {
        if (bundle.containsKey(key)) {
            return bundle.getBoolean(key, defaultValue);
        } else {
            return getBoolean("default_" + key, defaultValue);
        }
    }

    public boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
        if (json.has(key)) {
            return json.optBoolean(key, defaultValue);
        } else {
            return getBoolean("default_" + key, defaultValue);
        }
    }

    /**
     * Accepts the key with or without the "_color" suffix, so "text" and "text_color" both read
     * "text_color"; a missing string returns defaultColor, and unparsable text is handled by
     * Color.parserColorDefault.
     */
    public int getColor(String key, int defaultColor) {
        String colorStr;
        if (key.endsWith("_color")) {
            colorStr = _json.optString(key, null);
        } else {
            colorStr = _json.optString(key + "_color", null);
        }
        if (colorStr != null) {
            return Color.parserColorDefault(colorStr, defaultColor);
        } else {
            return defaultColor;
        }
    }

    /**
     * For example, key "text" with no "text_color" in the bundle falls back to the top-level
     * "default_text_color", and then to defaultColor.
     */
    public int getColor(Bundle bundle, String key, int defaultColor) {
        if (!key.endsWith("_color")) {
            key += "_color";
        }
        String colorStr = bundle.getString(key);
        if (colorStr != null) {
            return Color.parserColorDefault(colorStr, defaultColor);
        } else {
            return getColor("default_" + key, defaultColor);
        }
    }

    public int getColor(JSONObject json, String key, int defaultColor) {
        if (!key.endsWith("_color")) {
            key += "_color";
        }
        String colorStr = json.optString(key, null);
        if (colorStr != null) {
            return Color.parserColorDefault(colorStr, defaultColor);
        } else {
            return getColor("default_" + key, defaultColor);
        }
    }

    /**
     * Never returns an empty array: when nothing is configured, the result is a one-element array
     * holding defaultColor.
     */
    public Integer[] getColors(String key, int defaultColor) {
        Integer[] colors = getColors(key);
        if (colors.length > 0) {
            return colors;
        } else {
            return new Integer[] { defaultColor };
        }
    }

    public Integer[] getColors(String key) {
        return getColors(_json, key);
    }

    public Integer[] getColors(Bundle bundle, String key, int defaultColor) {
        Integer[] colors = getColors(bundle, key);
        if (colors.length > 0) {
            return colors;
        } else {
            return new Integer[] { defaultColor };
        }
    }

    /**
     * The value is a comma-separated list, so "#FF0000,#00FF00" gives two colors; each entry that
     * fails to parse becomes 0, and a value missing from the bundle and the defaults gives an
     * empty array.
     */
    public Integer[] getColors(Bundle bundle, String key) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        if (!key.endsWith("_color")) {
            key += "_color";
        }
        String colorStr = getString(bundle, key, null);
        if (colorStr != null) {
            for (String c : colorStr.split(",")) {
                result.add(Color.parserColorDefault(c, 0));
            }
        }

        return result.toArray(new Integer[0]);
    }

    public Integer[] getColors(JSONObject json, String key, int defaultColor) {
        Integer[] colors = getColors(json, key);
        if (colors.length > 0) {
            return colors;
        } else {
            return new Integer[] { defaultColor };
        }
    }

    public Integer[] getColors(JSONObject json, String key) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        if (!key.endsWith("_color")) {
            key += "_color";
        }
        String colorStr = getString(json, key, null);
        if (colorStr != null) {
            for (String c : colorStr.split(",")) {
                result.add(Color.parserColorDefault(c, 0));
            }
        }

        return result.toArray(new Integer[0]);
    }

    /**
     * The first state set, on, takes the color of key + "_on"; the second, an all-zero array of
     * the same length, takes key + "_off".
     */
    public ColorStateList getColorStateList(Bundle bundle, String key,int defaultColor, int[] on) {
        int normalColor = getColor(bundle, key + "_on", defaultColor);
        int pressedColor = getColor(bundle, key + "_off", defaultColor);

        return createColorStateLis(on, normalColor, pressedColor);
    }

    /**
     * Tokens are split on "|" and OR-ed together, so "top|center_horizontal" gives Gravity.TOP |
     * Gravity.CENTER_HORIZONTAL; unknown tokens are ignored, and if none are recognised the result
     * is 0, not defaultValue.
     */
    public int getGravity(Bundle bundle, String key, int defaultValue) {
        String value = bundle.getString(key);
        if (value != null) {
            String[] params = value.split("\\|");
            int result = 0;
            for (String param : params) {
                if (param.equals("top")) {
                    result |= Gravity.TOP;
                } else if (param.equals("bottom")) {
                    result |= Gravity.BOTTOM;
                } else if (param.equals("center_vertical")) {
                    result |= Gravity.CENTER_VERTICAL;
                } else if (param.equals("left")) {
                    result |= Gravity.LEFT;
                } else if (param.equals("right")) {
                    result |= Gravity.RIGHT;
                } else if (param.equals("center_horizontal")) {
                    result |= Gravity.CENTER_HORIZONTAL;
                } else if (param.equals("center")) {
                    result |= Gravity.CENTER;
                }
            }
            return result;
        } else {
            return defaultValue;
        }
    }

    public JSONObject getJSONObject(String key) {
        return _json.optJSONObject(key);
    }

    /**
     * Returns null when the key is missing or its value is not a JSON array.
     */
    public JSONArray getJSONArray(String key) {
        try {
            return _json.getJSONArray(key);
        } catch (JSONException e) {
            return null;
        }
    }

    public Drawable getDrawable(String key) {
        return getDrawable(key, new ColorDrawable(0));
    }

    public Drawable getDrawable(String key, Drawable defDrawable) {
        return getDrawable(_json, key, defDrawable);
    }

    public Drawable getDrawable(Bundle bundle, String key) {
        return getDrawable(bundle, key, new ColorDrawable(0));
    }

    /**
     * The order is: an image name under key; otherwise a color under key + "_color", given as a
     * transparent ColorDrawable when the string is null; otherwise the top-level "default_" + key,
     * then defDrawable.
     */
    public Drawable getDrawable(Bundle bundle, String key, Drawable defDrawable) {
        if (bundle.containsKey(key)) {
            String fileName = bundle.getString(key);
            Drawable drawable = loadDrawable(fileName);
            return drawable;
        } else if (!key.endsWith("_color") && bundle.containsKey(key + "_color")) {
            String colorStr = bundle.getString(key + "_color");
            if (colorStr != null) {
                int color = Color.parserColorDefault(colorStr, 0);
                return new ColorDrawable(color);
            } else {
                return new ColorDrawable(0);
            }
        }

        return getDrawable(_json, "default_" + key, defDrawable);
    }

    public Drawable getDrawable(JSONObject json, String key) {
        return getDrawable(json, key, new ColorDrawable(0));
    }

    /**
     * An image name takes priority over a "_color" entry; the color string defaults to transparent
     * black and parses to 0 on bad input.
     */
    public Drawable getDrawable(JSONObject json, String key, Drawable defDrawable) {
        Drawable drawable = defDrawable;
        if (json.has(key)) {
            String fileName = json.optString(key, "");
            drawable = loadDrawable(fileName);
        } else if (!key.endsWith("_color") && json.has(key + "_color")) {
            String colorStr = json.optString(key + "_color", "#00000000");
            int color = Color.parserColorDefault(colorStr, 0);
            drawable = new ColorDrawable(color);
        } else if (json != _json) {
            drawable = getDrawable(_json, "default_" + key, defDrawable);
        }

        return drawable;
    }

    public Drawable[] getDrawables(String key) {
        return getDrawables(_json, key);
    }

    /**
     * Like getDrawable, but comma-separated values become one drawable per entry; "a,b" loads
     * images a and b in that order.
     */
    public Drawable[] getDrawables(Bundle bundle, String key) {
        ArrayList<Drawable> drawables = new ArrayList<Drawable>();

        if (bundle.containsKey(key)) {
            String fileNames = bundle.getString(key);
            if (fileNames != null) {
                for (String fileName : fileNames.split(",")) {
                    Drawable drawable = loadDrawable(fileName);
                    drawables.add(drawable);
                }
            }
        } else if (!key.endsWith("_color") && bundle.containsKey(key + "_color")) {
            String colorStr = bundle.getString(key + "_color");
            if (colorStr != null) {
                for (String c : colorStr.split(",")) {
                    int color = Color.parserColorDefault(c, 0);
                    drawables.add(new ColorDrawable(color));
                }
            }
        } else {
            return getDrawables(_json, "default_" + key);
        }

        return drawables.toArray(new Drawable[0]);
    }

    /**
     * The root check below stops the "default_" fallback from recursing on the top-level object,
     * where a missing key gives an empty array.
     */
    public Drawable[] getDrawables(JSONObject json, String key) {
        ArrayList<Drawable> drawables = new ArrayList<Drawable>();
        if (json.has(key)) {
            String fileNames = json.optString(key, "");
            for (String fileName : fileNames.split(",")) {
                Drawable drawable = loadDrawable(fileName);
                drawables.add(drawable);
            }
        } else if (!key.endsWith("_color") && json.has(key + "_color")) {
            String colorStrs = json.optString(key + "_color", "");
            for (String c : colorStrs.split(",")) {
                int color = Color.parserColorDefault(c, 0);
                drawables.add(new ColorDrawable(color));
            }
        } else if (json != _json) {
            return getDrawables(_json, "default_" + key);
        }

        return drawables.toArray(new Drawable[0]);
    }

    /**
     * Passing null as the default lets a missing "_on" or "_off" variant fall back to the plain
     * key, whose own final default is a transparent ColorDrawable.
     */
    public StateListDrawable getStateListDrawable(Bundle bundle, String key, int[] on) {
        Drawable defNormal = getDrawable(bundle, key + "_on", null);
        Drawable defPressed = getDrawable(bundle, key + "_off", null);
        if (defNormal == null) { defNormal = getDrawable(bundle, key); }
        if (defPressed == null) { defPressed = getDrawable(bundle, key); }

        return createStateListDrawable(on, defNormal, defPressed);
    }

    /**
     * Only the "_off" drawable falls back to the plain key; a missing "_on" drawable becomes
     * transparent through the default overload.
     */
    public StateListDrawable getStateListDrawable(JSONObject json, String key, int[] on) {
        Drawable defNormal = getDrawable(json, key + "_on");
        Drawable defPressed = getDrawable(json, key + "_off", null);
        if (defPressed == null) { defPressed = getDrawable(json, key); }

        return createStateListDrawable(on, defNormal, defPressed);
    }

    /**
     * The order is a cached drawable, then a downloaded name + ".png", then name + ".jpg", then a
     * drawable resource with that name, then a transparent ColorDrawable. Whatever is found, the
     * fallback included, is cached under the name.
     */
    public Drawable loadDrawable(String imageName) {
        if (_drawableCache.containsKey(imageName)) {
            SoftReference<Drawable> ref = _drawableCache.get(imageName);
            Drawable drawable = ref.get();
            if (drawable != null) {
                return drawable;
            }
        }

        Drawable drawable;
        if (isDownloadedFile(imageName + ".png")) {
            Log.d("ConfigurationManager", String.format("load %s.png from file", imageName));
            Bitmap bitmap = loadBitmap(String.format("%s/%s.png", _context.getFilesDir().getAbsolutePath(), imageName));
            drawable = new BitmapDrawable(bitmap);
        } else if (isDownloadedFile(imageName + ".jpg")) {
            Log.d("ConfigurationManager", String.format("load %s.jpg from file", imageName));
            Bitmap bitmap = loadBitmap(String.format("%s/%s.jpg", _context.getFilesDir().getAbsolutePath(), imageName));
            drawable = new BitmapDrawable(bitmap);
        } else {
            Resources res = _context.getResources();
            // getIdentifier returns 0 when no drawable resource has that name, which the check
            // below turns into the transparent fallback.
            int imageId = res.getIdentifier(imageName, "drawable", _context.getPackageName());

            if (imageId > 0) {
                Log.d("ConfigurationManager", String.format("load %s.from resource", imageName));
                drawable = res.getDrawable(imageId);
            } else {
                drawable = new ColorDrawable(0);
            }
        }

        // Even the transparent fallback is cached, so a file downloaded later under that name is
        // not picked up while the reference lives.
        _drawableCache.put(imageName, new SoftReference<>(drawable));

        return drawable;
    }

    /**
     * Decodes a file from the files directory, subsampled so that its longer side comes near the
     * display width.
     */
    private Bitmap loadBitmap(String path) {
        WindowManager wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
        int displayWidth = wm.getDefaultDisplay().getWidth();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The first pass read only the dimensions. For example, a 2000x1500 image on a 720-px-wide
        // display gives 2000 / 720 + 1 = 3, so the bitmap is decoded at one third of its size.
        if (displayWidth < Math.max(options.outWidth, options.outHeight)) {
            int sampleSize = Math.max(options.outWidth, options.outHeight) / displayWidth + 1;
            options.inSampleSize = sampleSize;
        }
        // inDensity and inTargetDensity are both 160, so no density scaling is applied on SDK 16
        // and later; older versions use only inDensity.
        options.inDensity = 160;
        options.inJustDecodeBounds = false;
        if (Build.VERSION.SDK_INT >= 16) {
            options.inTargetDensity = 160;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            return bitmap;
        } else {
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            return bitmap;
        }
    }

    /**
     * The lookup is by exact name in the snapshot taken at construction, so the extension must
     * match, as in "name.png".
     */
    private boolean isDownloadedFile(String fileName) {
        return (Arrays.binarySearch(_localFiles, fileName) >= 0);
    }

    private ColorStateList createColorStateLis(int[] onPattern, int normalColor, int pressedColor) {
        int[] offPattern = new int[onPattern.length];
        return new ColorStateList(
                new int[][] { onPattern, offPattern },
                new int[] { normalColor, pressedColor });
    }

    /**
     * Each state id is negated for the second set, which StateListDrawable reads as "state not
     * set"; so {pressed} maps to {-pressed}, and on is added first so that it is matched first.
     */
    private StateListDrawable createStateListDrawable(int[] onPattern, Drawable normal, Drawable pressed) {
        int[] offPattern = new int[onPattern.length];
        for (int i = 0; i < onPattern.length; i++) {
            offPattern[i] = -onPattern[i];
        }
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(onPattern, normal);
        drawable.addState(offPattern, pressed);

        return drawable;
    }

    /**
     * Fetches the same language-specific file name from the download root and returns the response
     * body, or null on a network failure; nothing is written to disk here.
     */
    public String downloadConfiguration() {
        HttpClient client = new HttpClient(ApplicationStateManager.getInstance(_context).getDefaultHttpHeaders());
        try {
            String remote = Util.getDownloadRootUrl(_context) + getFileLayout();
            return client.get(remote);
        } catch (HttpNetworkException e) {
            return null;
        }
    }

    /**
     * A plain holder for one custom list entry read by parseCustomLists.
     */
    public static class CustomListStyle {
        private String keyword = null;
        private String label = null;
        private String image = null;
        /**
         * Stays 0 when the entry has no background_color.
         */
        private int backgroundColor = 0;

        public CustomListStyle() {
        }

        /**
         * @return keyword
         */
        public String getKeyword() {
            return keyword;
        }

        /**
         * @param keyword セットする keyword
         */
        public void setKeyword(String keyword) {
            this.keyword = keyword;
        }

        /**
         * @return label
         */
        public String getLabel() {
            return label;
        }

        /**
         * @param label セットする label
         */
        public void setLabel(String label) {
            this.label = label;
        }

        /**
         * @return image
         */
        public String getImage() {
            return image;
        }

        /**
         * @param image セットする image
         */
        public void setImage(String image) {
            this.image = image;
        }

        /**
         * @return backgroundColor
         */
        public int getBackgroundColor() {
            return backgroundColor;
        }

        /**
         * @param backgroundColor セットする backgroundColor
         */
        public void setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
        }
    }

    /**
     * Returns an empty array when custom lists are disabled; otherwise it reads entries until the
     * first missing index, so a gap ends the list.
     */
    public static CustomListStyle[] parseCustomLists(Context context, Bundle layout) {
        List<CustomListStyle> result = new ArrayList<CustomListStyle>();

        if (ApplicationStateManager.getInstance(context).isEnableCustomList()) {
            int index = 0;
            while (true) {
                // The key for each element comes from JSONConverter.parseArrayKey, which matches
                // how array elements were flattened into the Bundle.
                Bundle customList = layout.getBundle(JSONConverter.parseArrayKey("custom_lists", index));
                if (customList == null) { break; }
                CustomListStyle c = new CustomListStyle();
                c.setKeyword(customList.getString("keyword"));
                c.setLabel(customList.getString("label"));
                c.setImage(customList.getString("image"));
                if (customList.getString("background_color") != null) {
                    // android.graphics.Color.parseColor throws IllegalArgumentException on an
                    // unknown color string, and that is not caught here.
                    c.setBackgroundColor(android.graphics.Color.parseColor(customList.getString("background_color")));
                }
                result.add(c);

                index++;
            }
        }

        return result.toArray(new CustomListStyle[0]);
    }

    /**
     * Builds "configuration_" + language suffix + ".json"; this one name is used for the local
     * file, the asset and the download URL.
     */
    private String getFileLayout() {
        MultipleLanguagesManager langsMngr = MultipleLanguagesManager.getInstance(_context);
        String localConfName = "configuration_" + langsMngr.getLanguagesSuffix() + ".json";

        return localConfName;
    }

    /**
     * Returns true only when description_images is a non-empty array whose first element is itself
     * a non-empty array; a missing key or wrong type throws JSONException, which gives false.
     */
    public boolean hasManual(){
		try {
			// 説明画像が無い場合は false
			if(_json.getJSONArray("description_images") == null ){
				return false;
			}
			else if( _json.getJSONArray("description_images").length() == 0 ){
				return false;
			}
			else if( _json.getJSONArray("description_images")
						.getJSONArray(0)
						.length() >0 ){
				return true;
			}
			else {
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
    }
    
    /**
     * Scans menu.items for an item whose menu_item_action equals item_action and whose
     * menu_item_read_function reads as "true"; a non-matching flag does not stop the scan of later
     * items.
     */
    public boolean isReadFunction( String item_action ){
    	boolean result = false;
    	try {
			JSONArray items = _json.getJSONObject("menu").getJSONArray("items");
			for( int i=0; i<items.length(); i++ ){
				JSONObject item = items.getJSONObject(i);
				String action = item.optString( "menu_item_action" );
				if( action.equals( item_action ) ){
					String result_str = item.optString( "menu_item_read_function", null );
					// optString turns a JSON boolean true into "true", so both a boolean and a
					// string value are accepted; a missing menu or items array ends in the catch
					// and gives false.
					if( result_str != null && "true".equals(result_str) ){
						result = true;
						break;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return result;
    }
    
    /**
     * Same scan as isReadFunction, but it checks menu_item_point_function.
     */
    public boolean isNewsReadPoint( String item_action ){
    	boolean result = false;
    	try {
			JSONArray items = _json.getJSONObject("menu").getJSONArray("items");
			for( int i=0; i<items.length(); i++ ){
				JSONObject item = items.getJSONObject(i);
				String action = item.optString( "menu_item_action" );
				if( action.equals( item_action ) ){
					String result_str = item.optString( "menu_item_point_function", null );
					if( null != result_str && "true".equals(result_str) ){
						result = true;
						break;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return result;
    }
    
}
