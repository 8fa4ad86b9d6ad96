/*
 * Cancel button in the custom mobile-data warning: finishes the owner's Activity and then ends the
 * whole process.
 */
package com.games.gp.sdks.account;

import android.app.Activity;
import android.view.View;

/**
 * 
 * @Description: 直接关闭游戏
 * 
 */
class ExitClickListener implements View.OnClickListener {
	
	final GameUpdateUtil owner;
	
	ExitClickListener(GameUpdateUtil aowner) {
		owner = aowner;
	}

	@Override
	public void onClick(View v) {
		((Activity)owner.context).finish();
		System.exit(0);
	}
}
