package com.gardevex.frame.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * The app's save folder, Environment.getExternalStorageDirectory()/SaveFolder.
 */
public class FileUtil {
	public static String SaveFolder;

	public static void init(String folder) {
		SaveFolder = folder;
	}

	private static File folder() {
		return new File(Environment.getExternalStorageDirectory(), SaveFolder);
	}

	/** The absolute path of name inside the save folder, which is created when missing. */
	public static String appSavePathFile(String name) {
		File dir = folder();
		dir.mkdirs();
		return new File(dir, name).getAbsolutePath();
	}

	public static void clearSaveFolder(Context context) {
		delete(folder(), false);
	}

	private static void delete(File file, boolean self) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				delete(f, true);
			}
		}
		if (self) {
			file.delete();
		}
	}

	/** The save folder's size as readable text, e.g. "0B", "512B", "12.3KB", "4.0MB". */
	public static String size() {
		double size = length(folder());
		if (size < 1024) {
			return (long) size + "B";
		}
		String[] units = {"KB", "MB", "GB"};
		int i = -1;
		while (size >= 1024 && i < units.length - 1) {
			size /= 1024;
			i++;
		}
		return String.format(Locale.US, "%.1f%s", size, units[i]);
	}

	private static long length(File file) {
		File[] files = file.listFiles();
		if (files == null) {
			return file.isFile() ? file.length() : 0;
		}
		long sum = 0;
		for (File f : files) {
			sum += length(f);
		}
		return sum;
	}
}
