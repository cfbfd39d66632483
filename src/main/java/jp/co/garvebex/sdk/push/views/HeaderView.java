/*
 * Builds the push SDK header bar from the inflated layout, then restyles it from the header
 * settings that PushSDKManager.getHeaderSetting returns. The constructor and setHeader_id both end
 * in applyHeader. applyHeader sets the background's height and then its image or color, picks the
 * list or detail title, and styles both buttons through applyButton. applyButton sizes button
 * images from the root's layout height, so the height step must run before the buttons are styled.
 * The settings are fetched again on every applyHeader call, so a changed setting shows on the next
 * setHeader_id.
 */
package jp.co.garvebex.sdk.push.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.R;
import jp.co.garvebex.sdk.push.model.header.BackgroundDto;
import jp.co.garvebex.sdk.push.model.header.HeaderDto;
import jp.co.garvebex.sdk.push.model.header.ItemButtonDto;

/**
 * Header of the push SDK screens: a back button, the title and an "open link" button, styled
 * by the header settings ({@link PushSDKManager#setHeaderChange}).
 */
public class HeaderView extends FrameLayout {

    /** Header of the message list. */
    public static final int HEADER_LIST = 0;
    /** Header of the message detail. */
    public static final int HEADER_DETAIL = 1;

    private final View mRoot;
    private final Button mBackButton;
    private final Button mOpenUrlButton;
    private final TextView mTitle;
    /**
     * Selects both the configured title text and the fallback string resource; a header starts as
     * the list header.
     */
    private int mHeaderId = HEADER_LIST;

    public HeaderView(Context context) {
        super(context);
        inflate(context, R.layout.sdk_header_view, this);
        mRoot = findViewById(R.id.sdk_header_root);
        mBackButton = (Button) findViewById(R.id.btn_header_left);
        mOpenUrlButton = (Button) findViewById(R.id.btn_header_right);
        mTitle = (TextView) findViewById(R.id.tv_header_title);
        // Runs only after all four views are found, because it styles each of them.
        applyHeader();
    }

    /**
     * @param backListener    run by the back button
     * @param openUrlListener run by the "open link" button
     */
    public void setOnClick(View.OnClickListener backListener, View.OnClickListener openUrlListener) {
        mBackButton.setOnClickListener(backListener);
        mOpenUrlButton.setOnClickListener(openUrlListener);
    }

    /**
     * Switches the header between the list ({@link #HEADER_LIST}) and the detail
     * ({@link #HEADER_DETAIL}) title.
     */
    public void setHeader_id(int headerId) {
        // Any value other than HEADER_DETAIL, including unknown ones, gets the list title.
        mHeaderId = headerId;
        applyHeader();
    }

    private void applyHeader() {
        Context context = getContext();
        HeaderDto header = PushSDKManager.getHeaderSetting(context);

        // background
        BackgroundDto background = header.background != null ? header.background : new BackgroundDto();
        ViewGroup.LayoutParams lp = mRoot.getLayoutParams();
        // The height is in dp, and zero or less keeps the layout's own height; if there are no
        // layout params, the resize is skipped.
        if (lp != null && background.getHeight() > 0) {
            lp.height = dpToPx(background.getHeight());
            mRoot.setLayoutParams(lp);
        }
        // An image, when it can be parsed, takes precedence over the color.
        Bitmap backgroundImage = background.getParserImage(context);
        if (backgroundImage != null) {
            mRoot.setBackgroundDrawable(new BitmapDrawable(getResources(), backgroundImage));
        } else {
            mRoot.setBackgroundColor(background.getParserColor());
        }

        // title
        String title = null;
        if (header.title != null) {
            title = mHeaderId == HEADER_DETAIL ? header.title.getTextDetail() : header.title.getTextList();
            mTitle.setTextColor(header.title.getParserColor());
        }
        // This falls back to the string resources when no title settings exist or the configured
        // text for this header is empty.
        if (TextUtils.isEmpty(title)) {
            title = context.getString(mHeaderId == HEADER_DETAIL
                    ? R.string.sdk_message_detail_title_text : R.string.sdk_message_title_text);
        }
        mTitle.setText(title);

        // buttons
        if (header.button != null) {
            applyButton(mBackButton, header.button.back, R.string.push_sdk_header_back);
            // The back button shows when no back item is configured or when the item asks to be
            // visible. The open-link button's visibility is not touched here, and with no button
            // settings both buttons keep their layout state.
            mBackButton.setVisibility(header.button.back == null || header.button.back.getVisibility()
                    ? View.VISIBLE : View.GONE);
            applyButton(mOpenUrlButton, header.button.open_url, R.string.push_sdk_header_open_url);
        }
    }

    private void applyButton(Button button, ItemButtonDto item, int defaultTextRes) {
        // With no item, the button keeps its text, color and image from before.
        if (item == null) {
            return;
        }
        button.setText(!TextUtils.isEmpty(item.getText()) ? item.getText() : getContext().getString(defaultTextRes));
        button.setTextColor(item.getParserColor());
        Bitmap image = item.getParserImage(getContext());
        if (image != null) {
            BitmapDrawable drawable = new BitmapDrawable(getResources(), image);
            // fit the image to the header height, keeping its proportions
            int height = mRoot.getLayoutParams() != null && mRoot.getLayoutParams().height > 0
                    ? mRoot.getLayoutParams().height : dpToPx(48);
            // Example: a 48 dp header at density 2 is 96 px high, so the image is drawn 64 px
            // high.
            height = height * 2 / 3;
            // The width keeps the image's proportions, so a 200x100 image at height 64 gets width
            // 128. An image of zero height is drawn square.
            int width = image.getHeight() > 0 ? image.getWidth() * height / image.getHeight() : height;
            // setCompoundDrawables uses the bounds exactly as set, so without them the image would
            // not be drawn at the intended size.
            drawable.setBounds(0, 0, width, height);
            button.setCompoundDrawables(drawable, null, null, null);
        } else {
            // Clears any image set by an earlier applyHeader call.
            button.setCompoundDrawables(null, null, null, null);
        }
    }

    private int dpToPx(int dp) {
        // Scales by the display density and truncates, so 48 dp at density 1.5 gives 72 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
}
