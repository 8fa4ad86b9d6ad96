/*
 * Starts the download when the custom continue button is pressed, then hides the button row so the
 * download cannot be started twice.
 */
package com.games.gp.sdks.account;

import android.view.View;
import android.widget.LinearLayout;

/**
 * 
 * @Description: 弹出框执行下载操作的监听
 * 
 */
class DownloadClickListener implements View.OnClickListener {
	final GameUpdateUtil owner;
	final LinearLayout btnLayout;

	
	DownloadClickListener(GameUpdateUtil aowner, LinearLayout layout) {
		owner = aowner;
		btnLayout = layout;
	}

	@Override
	public void onClick(View v) {
		owner.startDownload();
		btnLayout.setVisibility(View.GONE);
	}
}
