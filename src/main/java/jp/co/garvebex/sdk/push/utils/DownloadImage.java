/*
 * Downloads one image URL on a background thread and decodes it into a Bitmap. On the main thread,
 * it saves the image as a JPEG under the app files directory through ImageStorage and then frees
 * it. The listener gets STATUS_DOWNLOANG when the download starts, then STATUS_SUCCESS or
 * STATUS_NOT_IMAGE.
 */
package jp.co.garvebex.sdk.push.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.net.URL;

/**
 * download image
 *
 */
public class DownloadImage extends
        AsyncTask<Object, Object, Object> {

    public static final int STATUS_NOT_IMAGE = 0;//想定外エラー
    public static final int STATUS_DOWNLOANG = 1;//ダンロードが始まった
    public static final int STATUS_SUCCESS = 2;//成功
    public static final String strFormatHttp = "https://";//check https

    private String requestUrl; //URL
    private ListenerDownload _listerDownload;
    private String imagename_;
    private Context context;
    private FileOutputStream fos;
    private Bitmap bitmap;

    /**
     * init virable
     *
     * @param context
     * @param requestUrl
     * @param imageName
     * @param listenerDownload
     */
    public DownloadImage(Context context, String requestUrl, String imageName, ListenerDownload listenerDownload) {
        this.requestUrl = requestUrl;
        this.imagename_ = imageName;
        _listerDownload = listenerDownload;
        this.context = context;
    }

    protected Object doInBackground(Object... args) {
        try {
            if (_listerDownload != null) {
                // This first callback runs on the background thread, so the listener must not
                // touch views here.
                _listerDownload.onSuccess(STATUS_DOWNLOANG);
            }

            URL url = new URL(requestUrl);
            // Any network or decode failure is swallowed and leaves bitmap null, which
            // onPostExecute reports as STATUS_NOT_IMAGE.
            this.bitmap = BitmapFactory.decodeStream(url.openConnection().getInputStream());
        } catch (Exception ex) {
        }
        return this.bitmap;
    }

    protected void onPostExecute(Object object) {
        // Saving must happen before recycle, because recycle frees the pixel data compress needs.
        ImageStorage.saveBitmap(this.context, this.bitmap, "/" + imagename_);
        if (this.bitmap != null) {
            this.bitmap.recycle();
        }

        if (_listerDownload != null) {
            if (object == null) {
                _listerDownload.onSuccess(STATUS_NOT_IMAGE);
            } else {
                _listerDownload.onSuccess(STATUS_SUCCESS);
            }
        }
    }

    //callback event
    public interface ListenerDownload {
        void onSuccess(int status);
    }
}
