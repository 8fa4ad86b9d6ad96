/*
 * Looks up a string resource by its name at run time, in the app's own package.
 */
package com.games.gp.sdks.account;

import android.content.Context;

public class Res {
	/** 按名字取应用的字符串资源 */
	public static String getString(Context context, String name) {
		return context.getString(context.getResources().getIdentifier(name, "string",
				context.getPackageName()));
	}
}
