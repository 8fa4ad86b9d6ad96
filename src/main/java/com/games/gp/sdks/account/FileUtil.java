/*
 * File helpers: create a directory together with any missing parents, and take a download's file
 * name from its URL.
 */
package com.games.gp.sdks.account;

import android.net.Uri;

import java.io.File;

public class FileUtil {
	public static void sureDirExists(String path) {
		new File(path).mkdirs();
	}

	/** 下载地址的最后一段路径作为文件名 */
	public static String getFileNameFromDownloadUrl(String url) {
		return Uri.parse(url).getLastPathSegment();
	}
}
