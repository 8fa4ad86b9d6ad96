/*
 * Parameters for a banner request: it adds the banner's left and top offsets and its size in
 * pixels to the base activity, callback and position.
 */
package com.games.gp.sdks.ad;

import android.app.Activity;

import com.games.gp.sdks.ad.inf.AdResultCallback;
import com.games.gp.sdks.ad.models.PushAdConfig;

/**
 * 横幅广告的参数：位置和大小
 */
public class BannerConfig extends PushAdConfig {
	public int x;
	public int y;
	public int width;
	public int height;

	public BannerConfig(Activity activity, int position, int x, int y, int width, int height,
			AdResultCallback callBack) {
		super(activity, callBack, position);
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
