/*
 * Dismisses the dialog whose button was pressed, without any other action; it serves as the
 * mobile-data warning's cancel button.
 */
package com.games.gp.sdks.account;

import android.content.DialogInterface;

/**
 * 
 * @Description: 取消更新监听
 * 
 */
class DismissDialogListener implements DialogInterface.OnClickListener {
	
	final GameUpdateUtil owner;
	
	DismissDialogListener(GameUpdateUtil aowner) {
		owner = aowner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
