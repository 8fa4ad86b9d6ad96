/*
 * Carries a PushAdConfig so AdSDKApi.ShowAd can hand it to AdController.showAd on the UI thread.
 */
package com.games.gp.sdks.ad;

import com.games.gp.sdks.ad.biz.AdController;
import com.games.gp.sdks.ad.models.PushAdConfig;

final class ShowAdRunnable implements Runnable {
	final PushAdConfig config;

	ShowAdRunnable(PushAdConfig config) {
		this.config = config;
	}
	@Override
	public void run() {
		AdController.getInstance().showAd(config);
	}
}
