/*
 * Describes one header button parsed from JSON: label text, color, image reference and visibility.
 * Helpers resolve the color to an Android color int and the image to a Bitmap from storage.
 */
package jp.co.garvebex.sdk.push.model.header;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import jp.co.garvebex.sdk.push.utils.ImageStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemButtonDto {
    private String text, color, image;
    /**
     * True unless the JSON sets it, since the constructor initialises it and toObject only
     * overrides it when the key is present.
     */
    private boolean visibility;

    public ItemButtonDto() {
        visibility = true;
    }

    /**
     * A wrong-typed value stops parsing at that key. Earlier fields stay set and the rest keep
     * their defaults.
     */
    public static ItemButtonDto toObject(JSONObject jsonObj) {
        ItemButtonDto buttonDto = new ItemButtonDto();
        try {
            if (!jsonObj.isNull("text")) {
                buttonDto.text = jsonObj.getString("text");
            }
            if (!jsonObj.isNull("color")) {
                buttonDto.color = jsonObj.getString("color");
            }
            if (!jsonObj.isNull("image")) {
                buttonDto.image = jsonObj.getString("image");
            }
            if (!jsonObj.isNull("visibility")) {
                buttonDto.visibility = jsonObj.getBoolean("visibility");
            }
        } catch (JSONException e) {
            e.getMessage();
        }

        return buttonDto;
    }

    public String getText() {
        return text;
    }

    public String getColor() {
        return color;
    }

    /**
     * A missing or empty color, and any string Color.parseColor rejects, all give black.
     */
    public int getParserColor() {
        try {
            return color == null || color.equals("") ? Color.BLACK : Color.parseColor(color);
        } catch (Exception ex) {
            ex.printStackTrace();
            return Color.BLACK;
        }
    }

    public String getImage() {
        return image;
    }

    /**
     * An https URL maps to the slash-prefixed file name it was downloaded under. Anything else is
     * read as a storage path as given.
     */
    public Bitmap getParserImage(Context context) {
        if (image == null || image.isEmpty()) return null;
        if (image.contains("https://")) {
            return ImageStorage.getImageInSdcard(context, "/" + ImageStorage.getNameFileFromPath(image));
        } else {
            return ImageStorage.getImageInSdcard(context, image);
        }
    }

    public void setVisibility(boolean visibility) {
        this.visibility = visibility;
    }

    public boolean getVisibility() {
        return visibility;
    }
}
