/*
 * Carries a banner config, posted by AdSDKApi.ShowBanner via runOnUiThread, to
 * AdController.showBanner.
 */
package com.games.gp.sdks.ad;

import com.games.gp.sdks.ad.biz.AdController;
import com.games.gp.sdks.ad.models.PushAdConfig;

final class ShowBannerRunnable implements Runnable {
	final PushAdConfig config;

	ShowBannerRunnable(PushAdConfig config) {
		this.config = config;
	}

	@Override
	public void run() {
		AdController.getInstance().showBanner(config);
	}
}
