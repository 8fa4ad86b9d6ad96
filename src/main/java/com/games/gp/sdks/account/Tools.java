/*
 * Package and intent helpers: test whether a package is installed, strip a referrer suffix from a
 * package name, open a URI in a browser or a chosen app, and check that external storage is
 * mounted.
 */
package com.games.gp.sdks.account;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

public class Tools {
	/** 本机是否安装了这个包 */
	public static boolean isInstall(Context context, String packageName) {
		try {
			// The referrer part is dropped first, so 'com.example.fish&referrer=gp' is looked up
			// as 'com.example.fish'; any lookup failure counts as not installed.
			context.getPackageManager().getPackageInfo(getRealPackageName(packageName), 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** 去掉包名后'&'开始的referrer部分 */
	public static String getRealPackageName(String packageName) {
		int index = packageName.indexOf('&');
		return index < 0 ? packageName : packageName.substring(0, index);
	}

	public static void callWebBrowser(Context context, String url) {
		startIntent(context, Uri.parse(url), null);
	}

	/** 用指定的包（为null时由系统选择）打开uri */
	public static void startIntent(Context context, Uri uri, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setPackage(packageName);
		// NEW_TASK lets the activity start from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static boolean hasSdCard(Context context) {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
