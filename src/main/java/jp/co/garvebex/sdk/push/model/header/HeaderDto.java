/*
 * Builds a header configuration (title, background, buttons, update date) from JSON and, as part
 * of parsing, starts downloads for any https image it references. Each constructor first fills
 * title, background and button with defaults, then overwrites only the parts present in the JSON,
 * so the constructors never leave those three null. Each downloaded file is named by
 * ImageStorage.getNameFileFromPath. BackgroundDto.getParserImage and ItemButtonDto.getParserImage
 * derive that same name to read the file back.
 */
package jp.co.garvebex.sdk.push.model.header;

import android.content.Context;

import jp.co.garvebex.sdk.push.utils.DownloadImage;
import jp.co.garvebex.sdk.push.utils.ImageStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class HeaderDto {
    public TitleDto title;
    public BackgroundDto background;
    public ButtonDto button;
    public String update_date;
    /**
     * Set before toObject runs in the parsing constructors, because downloadImage passes it to
     * every DownloadImage.
     */
    public Context context;

    public HeaderDto(Context context){
        this.title = new TitleDto();
        this.background = new BackgroundDto();
        this.button = new ButtonDto();
        this.context = context;
    }
    /**
     * Malformed JSON text leaves all defaults in place and starts no download.
     */
    public HeaderDto(Context context, String jsonObj){
        this.context = context;
        this.title = new TitleDto();
        this.background = new BackgroundDto();
        this.button = new ButtonDto();
        try {
            toObject(new JSONObject(jsonObj));
        } catch (JSONException e) {
            e.getMessage();
        }
    }
    public HeaderDto(Context context, JSONObject jsonObj) {
        this.context = context;
        this.title = new TitleDto();
        this.background = new BackgroundDto();
        this.button = new ButtonDto();
        toObject(jsonObj);
    }

    /**
     * If any key holds the wrong type, the exception skips the remaining keys and the downloads,
     * and those parts keep their defaults.
     */
    private void toObject(JSONObject jsonObj){
        try {
            if(!jsonObj.isNull("title")) {
                title = TitleDto.toObject(jsonObj.getJSONObject("title"));
            }
            if(!jsonObj.isNull("background")) {
                background = BackgroundDto.toObject(jsonObj.getJSONObject("background"));
            }
            if(!jsonObj.isNull("button")) {
                button = ButtonDto.toObject(jsonObj.getJSONObject("button"));
            }
            if(!jsonObj.isNull("update_date")) {
                update_date = jsonObj.getString("update_date");
            }

            downloadImage();
        }catch (JSONException e) {
            e.getMessage();
        }
    }

    private void downloadImage(){
        String urlImage = background != null ? background.getImage() : "";

        if (urlImage != null && urlImage.contains("https://")) {
            DownloadImage downloadImage = new DownloadImage(context,urlImage,  ImageStorage.getNameFileFromPath(background.getImage()),null);
            downloadImage.execute();
        }

        if (button != null){
            if (button.back != null) {
                urlImage = button.back.getImage();
                if (urlImage != null && urlImage.contains("https://")) {
                    DownloadImage backButton = new DownloadImage(context, urlImage, ImageStorage.getNameFileFromPath(button.back.getImage()), null);
                    backButton.execute();
                }
            }
            if (button.open_url != null) {
                urlImage = button.open_url.getImage();
                if (urlImage != null && urlImage.contains("https://")) {
                    DownloadImage openButton = new DownloadImage(context, urlImage, ImageStorage.getNameFileFromPath(button.open_url.getImage()), null);
                    openButton.execute();
                }
            }
        }
    }
}
