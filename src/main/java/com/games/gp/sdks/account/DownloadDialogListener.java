/*
 * Positive-button handler for the plain mobile-data warning dialog: starts the download on the
 * owner, then closes the dialog.
 */
package com.games.gp.sdks.account;

import android.content.DialogInterface;

/**
 * 
 * @Description: 弹出框执行下载操作的监听
 * 
 */
class DownloadDialogListener implements DialogInterface.OnClickListener {
	final GameUpdateUtil owner;

	
	DownloadDialogListener(GameUpdateUtil aowner) {
		owner = aowner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.startDownload();
		dialog.dismiss();
	}
}
