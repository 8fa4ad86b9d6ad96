/*
 * Holds the folder, relative to the storage root, where update packages are downloaded.
 */
package com.games.gp.sdks.account;

public class Constants {
	/** 更新包的下载目录（相对于存储根目录） */
	public static final String PATH_DOWNLOAD = "gpsdk/download/";
}
