/*
 * Holds a header background parsed from JSON, made of a height, a color string and an image
 * reference. It also has helpers that turn the color into an Android color int and the image into
 * a Bitmap read from storage.
 */
package jp.co.garvebex.sdk.push.model.header;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import jp.co.garvebex.sdk.push.utils.ImageStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundDto {
    /**
     * Stays 50 when the JSON has no height key or a null one.
     */
    public int height = 50;
    public String color;
    public String image;

    /**
     * Copies only keys that are present and non-null. If a value has the wrong type, the
     * JSONException is swallowed and the object comes back with only the fields set before it.
     */
    public static BackgroundDto toObject(JSONObject jsonObj) {
        BackgroundDto backgroundDto = new BackgroundDto();
        try {
            if (!jsonObj.isNull("height")) {
                backgroundDto.height = jsonObj.getInt("height");
            }
            if (!jsonObj.isNull("color")) {
                backgroundDto.color = jsonObj.getString("color");
            }
            if (!jsonObj.isNull("image")) {
                backgroundDto.image = jsonObj.getString("image");
            }
        } catch (JSONException e) {
            e.getMessage();
        }

        return backgroundDto;
    }

    public int getHeight() {
        return height;
    }

    public String getColor() {
        return color;
    }

    /**
     * A missing or empty color gives fully transparent white (alpha 00). A string Color.parseColor
     * rejects falls back to opaque white.
     */
    public int getParserColor() {
        try {
            if (color == null || color.equals("")) {
                return Color.parseColor("#00ffffff");
            } else {
                return Color.parseColor(color);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return Color.WHITE;
        }
    }

    public String getImage() {
        return image;
    }

    /**
     * For an https URL, it reads the slash-prefixed file name that getNameFileFromPath derives,
     * the same name HeaderDto.downloadImage saves under. Any other value is used as the storage
     * path itself.
     */
    public Bitmap getParserImage(Context context) {
        if (image == null || image.isEmpty()) return null;
        if (image.contains("https://")) {
            return ImageStorage.getImageInSdcard(context, "/" + ImageStorage.getNameFileFromPath(image));
        } else {
            return ImageStorage.getImageInSdcard(context, image);
        }
    }
}
