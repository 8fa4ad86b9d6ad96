/*
 * One ad rule from the server: the show type it covers, the channel that serves it, the daily
 * limit and the cooldown in seconds.
 */
package com.games.gp.sdks.ad.models;

import com.games.gp.sdks.ad.channel.ChannelType;

import org.json.JSONObject;

/**
 * 服务器下发的一条广告规则
 */
public class ShowData {
	public enum PushType {
		Null(0), AD(1), Video(2), Other(3), Banner(4);

		public final int value;

		PushType(int value) {
			this.value = value;
		}
	}

	public PushType type;
	public ChannelType channel;
	public int limit;//每天最多展示次数
	public int cd;//两次展示的间隔秒数

	public ShowData(JSONObject json) {
		// valueOf needs the exact constant name, such as 'Video'; any other text throws.
		type = PushType.valueOf(json.optString("type"));
		channel = ChannelType.valueOf(json.optString("channel"));
		limit = json.optInt("limit");
		cd = json.optInt("cd");
	}
}
