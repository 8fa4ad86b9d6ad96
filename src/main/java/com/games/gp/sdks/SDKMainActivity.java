/*
 * Launch activity of the game. On creation it publishes itself through two static fields so other
 * code can reach the game's context, then hands itself to the ad SDK.
 */
package com.games.gp.sdks;

import android.app.Activity;
import android.os.Bundle;

import com.games.gp.sdks.account.Global;
import com.games.gp.sdks.ad.AdSDKApi;

/**
 * 游戏的启动Activity，启动广告SDK
 */
public class SDKMainActivity extends Activity {
	public static Activity mainAct = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainAct = this;
		Global.gameContext = this;
		AdSDKApi.checkIsDebugMode();
		AdSDKApi.initAd(this);
	}
}
