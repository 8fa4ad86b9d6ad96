/*
 * Gives the user id as the device's ANDROID_ID, read through the game context held in Global.
 */
package com.games.gp.sdks.account;

import android.provider.Settings;

public class GPSDK {
	/** 用户id：设备的ANDROID_ID，还没有时为"" */
	public static String getUid() {
		String uid = Settings.Secure.getString(Global.gameContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return uid == null ? "" : uid;
	}
}
