/*
 * Reports the type of the active network connection, or -1 when the system reports no active
 * network at all.
 */
package com.games.gp.sdks.account;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class BaseNet {
	/** 当前网络的类型（ConnectivityManager.TYPE_*），没有网络时为-1 */
	public static int getNetType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info == null ? -1 : info.getType();
	}
}
