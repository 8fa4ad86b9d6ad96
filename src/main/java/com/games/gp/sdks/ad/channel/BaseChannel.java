/*
 * Base for ad channels. Subclasses show ads, videos and banners and handle hiding, resuming and
 * destroying the banner. ShowAd and ShowVideo forward to Show with no callback, so their callers
 * learn only the boolean result.
 */
package com.games.gp.sdks.ad.channel;

import com.games.gp.sdks.ad.inf.AdResultCallback;
import com.games.gp.sdks.ad.models.ShowData.PushType;

/**
 * 广告渠道的基类
 */
public abstract class BaseChannel {
	/** 当前显示横幅的渠道 */
	public static BaseChannel mCurrentBannerChannel = null;

	public boolean ShowAd(int position) {
		return Show(PushType.AD, position, null);
	}

	public boolean ShowVideo(int position) {
		return Show(PushType.Video, position, null);
	}

	/** 展示广告或视频，关闭后回调OnSuccess；没有可展示的内容时返回false */
	public abstract boolean Show(PushType type, int position, AdResultCallback callBack);

	/** 在x,y处显示width*height的横幅；没有可展示的内容时返回false */
	public abstract boolean ShowBanner(int position, int x, int y, int width, int height,
			AdResultCallback callBack);

	public abstract void HideBanner();

	public abstract void ResumeBanner();

	public abstract void DestroyBanner();

	public abstract boolean HasBannerShow();
}
