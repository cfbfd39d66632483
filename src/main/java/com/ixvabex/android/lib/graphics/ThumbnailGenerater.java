/*
 * Builds thumbnail bitmaps that fit in a size by size square. create either crops the centre
 * square or scales the image so its longer side equals size. It always returns a bitmap separate
 * from the source and can mask the result with rounded corners. createByteArray decodes raw image
 * data, runs create without cropping, encodes the thumbnail as PNG, and recycles each intermediate
 * bitmap along the way.
 */
package com.ixvabex.android.lib.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.ByteArrayOutputStream;

/**
 * サムネイル画像の生成
 */
public class ThumbnailGenerater {

	/** 角丸の半径 (サムネイルの辺に対する割合) */
	private static final float ROUND_RECT_RADIUS_RATIO = 0.1f;

	/**
	 * サムネイルを生成する。元画像は変更しない (呼び出し側で解放できる)。
	 *
	 * @param source		元画像
	 * @param size			サムネイルの一辺 (px)
	 * @param roundRect		角を丸める
	 * @param isTrim		true: 中央を正方形に切り出して size x size にする
	 * 						false: 縦横比を保ったまま size x size に収める
	 * @return サムネイル。元画像が null のときは null
	 */
	public static Bitmap create(Bitmap source, int size, boolean roundRect, boolean isTrim) {
		// A non-positive size, like a null source, yields null instead of an exception.
		if (source == null || size <= 0) {
			return null;
		}
		int srcWidth = source.getWidth();
		int srcHeight = source.getHeight();
		if (srcWidth <= 0 || srcHeight <= 0) {
			return null;
		}

		int left = 0;
		int top = 0;
		int cropWidth = srcWidth;
		int cropHeight = srcHeight;
		int dstWidth;
		int dstHeight;
		if (isTrim) {
			// 長辺側を切り落として正方形にする
			int side = Math.min(srcWidth, srcHeight);
			// Example: a 400x300 source gives side 300, left 50 and top 0, so the middle 300x300
			// square is kept.
			left = (srcWidth - side) / 2;
			top = (srcHeight - side) / 2;
			cropWidth = side;
			cropHeight = side;
			dstWidth = size;
			dstHeight = size;
		} else {
			// 長辺を size に合わせる
			float scale = (float) size / Math.max(srcWidth, srcHeight);
			// Example: a 400x300 source at size 100 gives scale 0.25 and a 100x75 result; the
			// lower bound of 1 keeps very thin images from reaching a zero dimension.
			dstWidth = Math.max(1, Math.round(srcWidth * scale));
			dstHeight = Math.max(1, Math.round(srcHeight * scale));
		}

		Matrix matrix = new Matrix();
		// The matrix maps the cropped area onto the target size, and the filter flag makes
		// createBitmap smooth the scaled pixels.
		matrix.setScale((float) dstWidth / cropWidth, (float) dstHeight / cropHeight);
		Bitmap scaled = Bitmap.createBitmap(source, left, top, cropWidth, cropHeight, matrix, true);
		// createBitmap may hand back the source itself when no change is needed; the copy lets the
		// caller recycle the source.
		if (scaled == source) {
			// 変換不要の場合でも元画像とは別のビットマップを返す
			scaled = source.copy(Bitmap.Config.ARGB_8888, false);
		}

		if (!roundRect) {
			return scaled;
		}

		Bitmap rounded = Bitmap.createBitmap(scaled.getWidth(), scaled.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(rounded);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The shader paints the scaled image only inside the rounded rectangle, leaving the
		// corners transparent in the ARGB_8888 result.
		paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// The radius is a tenth of the shorter side, e.g. 7.5 px for a 100x75 thumbnail.
		float radius = Math.min(scaled.getWidth(), scaled.getHeight()) * ROUND_RECT_RADIUS_RATIO;
		canvas.drawRoundRect(new RectF(0, 0, scaled.getWidth(), scaled.getHeight()), radius, radius, paint);
		// Only the rounded bitmap is returned, so the intermediate scaled bitmap is freed here.
		scaled.recycle();
		return rounded;
	}

	/**
	 * 画像データからサムネイル (PNG) を生成する。縦横比は保つ。
	 *
	 * @param imageData	画像データ
	 * @param size		サムネイルの一辺 (px)
	 * @param roundRect	角を丸める
	 * @return PNG データ。画像として読めない場合は null
	 */
	public static byte[] createByteArray(byte[] imageData, int size, boolean roundRect) {
		if (imageData == null) {
			return null;
		}
		Bitmap image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
		if (image == null) {
			return null;
		}
		Bitmap thumbnail = create(image, size, roundRect, false);
		// The decoded image can be recycled at once because create never returns the source bitmap
		// itself.
		image.recycle();
		if (thumbnail == null) {
			return null;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value has no effect on the output.
		thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
		thumbnail.recycle();
		return out.toByteArray();
	}
}
