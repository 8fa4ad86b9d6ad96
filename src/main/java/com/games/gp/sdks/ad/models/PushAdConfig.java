/*
 * Parameters for one show request: the activity, the result callback, and the position that
 * channels pass on to push-data lookups and push events.
 */
package com.games.gp.sdks.ad.models;

import android.app.Activity;

import com.games.gp.sdks.ad.inf.AdResultCallback;

/**
 * 一次广告展示的参数
 */
public class PushAdConfig {
	public Activity activity;
	public AdResultCallback callBack;
	public int position;

	public PushAdConfig(Activity activity, AdResultCallback callBack, int position) {
		this.activity = activity;
		this.callBack = callBack;
		this.position = position;
	}
}
