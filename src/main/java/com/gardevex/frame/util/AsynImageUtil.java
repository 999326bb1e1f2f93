package com.gardevex.frame.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Loads images through Universal Image Loader, cached in memory and on disk. The views' tags are
 * left alone.
 */
public class AsynImageUtil {
	private static DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();

	/** A loader left by an earlier Application (one per test) is destroyed first. */
	public static void init(Context context) {
		ImageLoader loader = ImageLoader.getInstance();
		if (loader.isInited()) {
			loader.destroy();
		}
		loader.init(new ImageLoaderConfiguration.Builder(context).defaultDisplayImageOptions(options).build());
	}

	public static void display(ImageView imageView, String url) {
		ImageLoader.getInstance().displayImage(url, imageView);
	}

	public static void displayImage(ImageView imageView, String url) {
		ImageLoader.getInstance().displayImage(url, imageView);
	}

	/**
	 * For file:// and content:// pictures. A placeholder is set at once and stays if loading fails,
	 * so the view never ends with a null drawable.
	 */
	public static void displayImageFromUri(Context context, ImageView imageView, Uri uri) {
		displayImageFromUri(context, imageView, uri, null);
	}

	/** As above; the listener, when given, hears when the picture has been set or has failed. */
	public static void displayImageFromUri(Context context, ImageView imageView, Uri uri, ImageLoadingListener listener) {
		DisplayImageOptions uriOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.showImageOnLoading(new ColorDrawable(Color.LTGRAY)).build();
		ImageLoader.getInstance().displayImage(uri.toString(), imageView, uriOptions, listener);
	}

	/** The memory cache goes too, so the next display really fetches the image again. */
	public static void clearDiskCache(Context context) {
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
	}
}
