/*
 * Starts the camera or the gallery picker with startActivityForResult and turns the returned
 * Intent back into Uris. The camera path keeps its output Uri in a static field, so a later
 * startCamera replaces an earlier one before its result is read. Picker results come as string
 * arrays under IntentAction.EXTRA_DATA, parsed by one shared helper.
 */
package com.gardevex.frame.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.alvezo.picker.IntentAction;

import java.io.File;

/**
 * Starts the camera or the picture picker and reads their results back as Uris.
 */
public class PickImageUtil {
	private static final int REQUEST_CAMERA = 1001;
	private static final int REQUEST_PHOTO = 1002;
	// ReleaseFragment starts the multiple picker itself with this code.
	private static final int REQUEST_MULTIPLE = 700;
	private static Uri cameraUri;

	public static void startCamera(Activity activity) {
		// The timestamp gives each shot its own file name, and EXTRA_OUTPUT makes the camera write
		// the picture to that file.
		cameraUri = Uri.fromFile(new File(FileUtil.appSavePathFile("camera_" + System.currentTimeMillis() + ".jpg")));
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
		activity.startActivityForResult(intent, REQUEST_CAMERA);
	}

	public static void startPhoto(Activity activity) {
		activity.startActivityForResult(new Intent(IntentAction.ACTION_PICK), REQUEST_PHOTO);
	}

	/** Null for other request codes, a cancel, or no picture. */
	public static Uri handleResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return null;
		}
		if (requestCode == REQUEST_CAMERA) {
			return cameraUri;
		}
		if (requestCode == REQUEST_PHOTO) {
			Uri[] uris = uris(data);
			return uris == null ? null : uris[0];
		}
		return null;
	}

	public static Uri[] handleMultiResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_MULTIPLE || resultCode != Activity.RESULT_OK) {
			return null;
		}
		return uris(data);
	}

	private static Uri[] uris(Intent data) {
		// A null Intent, a missing extra and an empty array all give null, so callers get either
		// null or at least one Uri.
		String[] all = data == null ? null : data.getStringArrayExtra(IntentAction.EXTRA_DATA);
		if (all == null || all.length == 0) {
			return null;
		}
		Uri[] uris = new Uri[all.length];
		for (int i = 0; i < all.length; i++) {
			uris[i] = Uri.parse(all[i]);
		}
		return uris;
	}
}
