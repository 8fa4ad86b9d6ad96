/*
 * Static holder for the game's context, which the launch activity sets on creation.
 */
package com.games.gp.sdks.account;

import android.content.Context;

public class Global {
	/** 游戏的Activity */
	public static Context gameContext = null;
}
