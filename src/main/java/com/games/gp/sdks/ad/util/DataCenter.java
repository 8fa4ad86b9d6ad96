/*
 * Shared ad state: two static playing flags, plus int values kept in a private preferences file
 * named gp_ad_sdk that is reached through the SDK's context.
 */
package com.games.gp.sdks.ad.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.games.gp.sdks.ad.AdSDKApi;

/**
 * 广告的状态和本地保存的数据
 */
public class DataCenter {
	public static boolean isAdPlaying = false;
	public static boolean isVideoPlaying = false;

	private static SharedPreferences GetSp() {
		return AdSDKApi.GetContext().getSharedPreferences("gp_ad_sdk", Context.MODE_PRIVATE);
	}

	public static void SetIntToSp(String key, int value) {
		// commit writes synchronously, so a value read right afterwards is the new one.
		GetSp().edit().putInt(key, value).commit();
	}

	public static int GetIntFromSp(String key, int defValue) {
		return GetSp().getInt(key, defValue);
	}
}
