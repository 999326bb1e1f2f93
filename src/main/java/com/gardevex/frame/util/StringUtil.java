package com.gardevex.frame.util;

public class StringUtil {
	/** True for null, "" and text of spaces only. */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}
}
