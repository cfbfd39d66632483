/*
 * Static helpers that keep images under the app's internal files directory. saveBitmap writes a
 * Bitmap as a JPEG at a relative path. The getters rebuild the same path by string concatenation,
 * so callers should pass names with a leading "/". getImage returns null when the file is missing.
 * getPathImage and checkifImageExists build on it, and checkifImageExists also requires the file
 * to decode as a bitmap.
 */
package jp.co.garvebex.sdk.push.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 *
 * Class handle offline image
 *
 */
public class ImageStorage {

    /**
     * get folder path where images are saved
     * @param context
     * @return
     */
    public static String getPathSaveImage(Context context) {
        // getFilesDir is the app's private internal storage, which normally already exists.
        File file = context.getFilesDir();
        if (!file.exists())
            file.mkdirs();
        return file.getPath();
    }

    /**
     * save inmage to path
     * @param context
     * @param bmp
     * @param pathsave
     * @return
     */
    public static String saveBitmap(Context context, Bitmap bmp, String pathsave) {
        String name_ = null;
        // pathsave is resolved against the files directory, so "/img/a.jpg" becomes
        // filesDir/img/a.jpg.
        File file = new File(getPathSaveImage(context), pathsave);
        // Creates any subfolders named in pathsave before writing.
        File imageParent = new File(file.getParent());
        if (!imageParent.exists())
            imageParent.mkdirs();

        FileOutputStream out;
        try {
            out = new FileOutputStream(file);
            // Quality 100 keeps the most detail. The method returns "success" on a completed write
            // and null on any exception.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            name_ = "success";
        } catch (Exception e) {
            e.printStackTrace();
            name_ = null;
        }

        return name_;
    }

    public static Bitmap getImageInSdcard(Context context, String fileName) {
        // The name is concatenated directly, so "a.jpg" without a leading "/" would point to a
        // sibling named "filesa.jpg".
        File imageFile = new File(getPathSaveImage(context) + fileName);
        if(!imageFile.exists())
            return null;
        FileInputStream streamIn;
        Bitmap bitmap = null;
        try {
            streamIn = new FileInputStream(imageFile);
            bitmap = BitmapFactory.decodeStream(streamIn);
            streamIn.close();
            streamIn.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }


    /**
     * get image from path 
     * @param context
     * @param path
     * @return
     */
    public static File getImage(Context context, String path) {
        File file = null;
        try {
            // Same concatenation rule as getImageInSdcard: path needs a leading "/".
            file = new File(getPathSaveImage(context) + path);
            if (!file.exists()) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return file;
    }

    /**
     * get path of image saved sdcard
     * @param context
     * @param pathimage
     * @return
     */
    public static String getPathImage(Context context, String pathimage) {
        // Returns "" rather than null when the image is missing.
        String path = "";
        File file = ImageStorage.getImage(context, pathimage);
        if (file != null) {
            if (file.exists()) {
                path = file.getPath();
            }
        }
        return path;
    }

    /**
     * check image exits sdcard
     * @param context
     * @param path
     * @return
     */
    public static boolean checkifImageExists(Context context, String path) {

        // Existence alone is not enough: the whole file is decoded and must yield a bitmap.
        File file = ImageStorage.getImage(context, path);
        if (file == null) {
            return false;
        }

        String pathh = file.getAbsolutePath();

        Bitmap b = null;
        if (pathh != null) {
            b = BitmapFactory.decodeFile(pathh);
        }

        if (b == null || b.equals("")) {
            return false;
        }
        return true;
    }


    /**
     * parse name file from url
     * @param path
     * @return
     */
    public static String getNameFileFromPath(String path) {
        String name = "";
        if(path!=null && !path.equals("")){
            name = path.substring(path.lastIndexOf('/')+1,path.length());
        }
        return name;
    }

}
