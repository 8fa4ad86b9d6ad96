/*
 * Carries a PushAdConfig so AdSDKApi.ShowVideo can hand it to AdController.showVideo on the UI
 * thread.
 */
package com.games.gp.sdks.ad;

import com.games.gp.sdks.ad.biz.AdController;
import com.games.gp.sdks.ad.models.PushAdConfig;

final class ShowVideoRunnable implements Runnable{
	final PushAdConfig config;

	ShowVideoRunnable(PushAdConfig config) {
		this.config = config;
	}
	@Override
	public void run() {
		AdController.getInstance().showVideo(config);
	}
}
