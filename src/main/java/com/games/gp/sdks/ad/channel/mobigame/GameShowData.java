/*
 * One promotion game parsed from the server's list, plus the path of its locally stored logo and
 * whether that logo downloaded. toJson writes the parsed fields and the logo path, but not the
 * ready flag.
 */
package com.games.gp.sdks.ad.channel.mobigame;

import com.games.gp.sdks.Logger;

import org.json.JSONObject;

/**
 * 一个内推游戏
 */
public class GameShowData {
	public int id;
	public String packageName;
	public String downloadUrl;//http开头为网页地址，否则为Google Play的包名
	public String icon;//logo的下载地址
	public String logo = "";//logo的本地文件
	public boolean IsLogoReady = false;//logo是否下载完成

	public GameShowData(JSONObject json) {
		// The opt getters turn missing fields into 0 or an empty string instead of throwing.
		id = json.optInt("id");
		packageName = json.optString("packageName");
		downloadUrl = json.optString("downloadUrl");
		icon = json.optString("icon");
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id).put("packageName", packageName).put("downloadUrl", downloadUrl)
					.put("icon", icon).put("logo", logo);
		} catch (Exception e) {
			Logger.e(e.getMessage());
		}
		return json;
	}
}
