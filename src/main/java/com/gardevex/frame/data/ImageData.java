package com.gardevex.frame.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.gardevex.frame.util.FileUtil;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * A picture picked or taken on this device. filepath is the file to upload: the source path
 * until compress writes a smaller copy.
 */
public class ImageData {
	public Uri imgUri;
	public String imgUrl;
	public String filepath;

	public ImageData(Uri uri) {
		imgUri = uri;
		imgUrl = uri.toString();
		filepath = uri.getPath();
	}

	/**
	 * Writes a JPEG copy, scaled down by a power of two to fit within width x height, as name in
	 * the app's save folder, and points filepath at it. On failure filepath stays as it was.
	 */
	public void compress(Context context, int width, int height, String name) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			try (InputStream in = context.getContentResolver().openInputStream(imgUri)) {
				BitmapFactory.decodeStream(in, null, opts);
			}
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = 1;
			while (opts.outWidth / opts.inSampleSize > width || opts.outHeight / opts.inSampleSize > height)
				opts.inSampleSize *= 2;
			Bitmap bitmap;
			try (InputStream in = context.getContentResolver().openInputStream(imgUri)) {
				bitmap = BitmapFactory.decodeStream(in, null, opts);
			}
			String path = FileUtil.appSavePathFile(name);
			try (FileOutputStream out = new FileOutputStream(path)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			}
			bitmap.recycle();
			filepath = path;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
