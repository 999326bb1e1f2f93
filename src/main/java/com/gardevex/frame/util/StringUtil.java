package com.gardevex.frame.util;

public class StringUtil {
	/** The same test as ToolsUtil.isEmpty. */
	public static boolean isEmpty(String str) {
		return ToolsUtil.isEmpty(str);
	}
}
