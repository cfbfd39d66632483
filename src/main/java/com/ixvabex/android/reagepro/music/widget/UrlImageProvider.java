/*
 * Loads images into ImageViews by URL through two in-memory LRU caches that all callers share:
 * decoded Bitmaps and raw downloaded bytes. request checks the bitmap cache first, then decodes
 * from the byte cache, and only when both miss does it start an AsyncTask that downloads the
 * bytes, fills both caches and sets the image. The URL is stored as the view's tag before any
 * load, and the task sets its bitmap only if the tag still equals its URL, so a view reused for
 * another URL is not overwritten by an older download. The callback runs only when an image is
 * set.
 */
package com.ixvabex.android.reagepro.music.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 
 * URLから取得した画像をImageViewに設定します
 * 
 */
final class UrlImageProvider {
    private static final LruCache<String, Bitmap> CACHE_BMP;
    private static final LruCache<String, byte[]> CACHE_BIN;
    /**
     * These are entry counts, not bytes, because LruCache's default sizeOf counts each entry as 1:
     * at most 5 bitmaps and 100 byte arrays.
     */
    private static final int CACHE_SIZE_BMP = 5;
    private static final int CACHE_SIZE_BIN = 100;

    static {
        CACHE_BMP = new LruCache<String, Bitmap>(CACHE_SIZE_BMP);
        CACHE_BIN = new LruCache<String, byte[]>(CACHE_SIZE_BIN);
    }

    private UrlImageProvider() {
    }

    /**
     * 画像をリクエストする
     * 
     * @param imageView
     *                画像を表示するImageView
     * @param url
     *                画像のURL
     */
    static void request(ImageView imageView, String url) {
        request(imageView, url, null);
    }

    /**
     * 画像をリクエストする
     * 
     * @param imageView
     *                画像を表示するImageView
     * @param url
     *                画像のURL
     * @param callback
     *                画像取得完了時のコールバック
     */
    static void request(ImageView imageView, String url, ImageProvideCallback callback) {
        // For a null view or a null or empty URL nothing changes: no tag, no image, no callback.
        if (imageView == null || url == null || "".equals(url)) {
            return;
        }
        // Cache確認
        Bitmap bitmap = CACHE_BMP.get(url);
        if (bitmap == null) {
            // Cacheヒットしない場合はBincacheチェック
            byte[] binary = CACHE_BIN.get(url);
            if (binary != null) {
                // キャッシュにBitmap展開
                bitmap = BitmapFactory.decodeByteArray(binary, 0, binary.length);
                if (bitmap != null) {
                    CACHE_BMP.put(url, bitmap);
                }
            }
        }
        if (bitmap != null) {
            // 展開済みのBitmapが存在した場合はそれをセットする
            imageView.setTag(url);
            imageView.setImageBitmap(bitmap);
            if (callback != null) {
                callback.onImageProvided();
            }
        } else {
            // ロード処理起動
            imageView.setTag(url);
            // The task holds the URL itself, so execute needs no arguments.
            new BitmapLoadTask(imageView, url, callback).execute();
        }
    }

    /**
     * 
     * ビットマップのロード処理
     * 
     */
    private static final class BitmapLoadTask extends AsyncTask<String, Void, byte[]> {
        /**
         * A weak reference lets the view be collected while the download runs; if it is collected,
         * the result is only cached.
         */
        private final WeakReference<ImageView> mReference;
        private final String mImageUrl;
        private final ImageProvideCallback mCallback;

        /**
         * コンストラクタ
         * 
         * @param imageView
         *                ImageView
         * @param imageUrl
         *                ロード対象画像URL
         * @param callback
         *                画像取得完了時のコールバック
         */
        BitmapLoadTask(ImageView imageView, String imageUrl, ImageProvideCallback callback) {
            mReference = new WeakReference<ImageView>(imageView);
            mImageUrl = imageUrl;
            mCallback = callback;
        }

        @Override
        protected byte[] doInBackground(String... args) {
            byte[] binary = null;
            InputStream is = null;
            try {
                Object obj = (new URL(mImageUrl)).getContent();
                // Only a stream result is read; any other content object leaves binary null, so
                // nothing is cached or shown.
                if (obj instanceof InputStream) {
                    is = (InputStream) obj;
                    binary = readAllBytes(is);
                }
            } catch (MalformedURLException f) {
                // Failures are only logged and give a null result.
                f.printStackTrace();
            } catch (IOException f) {
                f.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException f) {
                        f.printStackTrace();
                    }
                }
            }
            // Runs in finally so the stream is closed after success and after failure alike.
            return binary;
        }

        @Override
        protected void onPostExecute(byte[] binary) {
            // A failed download changes no cache and calls no callback.
            if (binary == null) {
                return;
            }
            // BIN_CACHEに無い場合はバイナリキャッシュ登録処理を行う
            if (CACHE_BIN.get(mImageUrl) == null) {
                CACHE_BIN.put(mImageUrl, binary);
            }
            // キャッシュにBitmap展開
            Bitmap bitmap = BitmapFactory.decodeByteArray(binary, 0, binary.length);
            // Decoding can fail even after a download succeeds; the bytes are still cached, but
            // bitmap stays null.
            if (bitmap != null && CACHE_BMP.get(mImageUrl) == null) {
                CACHE_BMP.put(mImageUrl, bitmap);
            }

            if (mReference != null) {
                ImageView imageView = mReference.get();
                if (imageView != null) {
                    // ロード対象URLと現在のURLが一致する場合のみ処理を行う
                    if (imageView.getTag().equals(mImageUrl)) {
                        // A null bitmap here clears the view, and the callback still runs.
                        imageView.setImageBitmap(bitmap);
                        // コールバックが指定された場合はコールバック処理を行う
                        if (mCallback != null) {
                            mCallback.onImageProvided();
                        }
                    }
                }
            }
        }

        /**
         * Reads all bytes from an input stream.
         * 
         * @param stmOrg
         *                : An input stream to read from.
         * @return byte[] : The bytes read from the stream.
         * @throws IOException
         *                 : If an I/O error occurs from the stream.
         */
        private static byte[] readAllBytes(InputStream stmOrg) throws IOException {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            int readLen;
            // read returns -1 at end of stream; 2500 bytes arrive, for example, as reads of 1024,
            // 1024 and 452 before the -1 ends the loop.
            while ((readLen = stmOrg.read(buffer)) >= 0) {
                baos.write(buffer, 0, readLen);
            }

            return baos.toByteArray();
        }
    }

    /**
     * 
     * 画像プロバイド完了時の汎用コールバック
     * 
     */
    public interface ImageProvideCallback {
        /**
         * 画像のプロバイドが完了した際に呼び出される
         */
        void onImageProvided();
    }
}
