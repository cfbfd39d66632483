/*
 * Holds the back and open-url header buttons, parsed from a JSON object into two ItemButtonDto
 * fields.
 */
package jp.co.garvebex.sdk.push.model.header;

import org.json.JSONException;
import org.json.JSONObject;

public class ButtonDto {
    public ItemButtonDto back;
    public ItemButtonDto open_url;
    /**
     * Both buttons start as default ItemButtonDto instances, so a missing key still leaves a
     * non-null, visible button.
     */
    public ButtonDto() {
        back = new ItemButtonDto();
        open_url = new ItemButtonDto();
    }

    public static ButtonDto toObject(JSONObject jsonObj) {
        ButtonDto button = new ButtonDto();
        try {
            if (!jsonObj.isNull("back")) {
                button.back = ItemButtonDto.toObject(jsonObj.getJSONObject("back"));
            }
            // The JSON key has a hyphen while the field has an underscore. If back fails to parse,
            // this key is never read.
            if (!jsonObj.isNull("open-url")) {
                button.open_url = ItemButtonDto.toObject(jsonObj.getJSONObject("open-url"));
            }
        } catch (JSONException e) {
            e.getMessage();
        }

        return button;
    }
}
