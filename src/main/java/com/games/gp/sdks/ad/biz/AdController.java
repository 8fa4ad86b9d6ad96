/*
 * Singleton that downloads the server's ad rules and decides, for each show request, whether an
 * ad, video or banner may be shown. loadNetData replaces the rule list with a single assignment,
 * and show looks up a rule by type, checks VIP status, the daily count and the cooldown kept in
 * shared preferences, then passes the request to the rule's channel. The counters advance only for
 * a show the channel reports as done. Events that are not ads are logged to the server on a
 * background thread.
 */
package com.games.gp.sdks.ad.biz;

import com.games.gp.sdks.Logger;
import com.games.gp.sdks.ad.AdSDKApi;
import com.games.gp.sdks.ad.BannerConfig;
import com.games.gp.sdks.ad.channel.BaseChannel;
import com.games.gp.sdks.ad.channel.ChannelManager;
import com.games.gp.sdks.ad.inf.AdResultCallback;
import com.games.gp.sdks.ad.models.PushAdConfig;
import com.games.gp.sdks.ad.models.ShowData;
import com.games.gp.sdks.ad.models.ShowData.PushType;
import com.games.gp.sdks.ad.net.ADNet;
import com.games.gp.sdks.ad.util.DataCenter;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * 按服务器下发的规则展示广告
 */
public class AdController {
	private static AdController instance = null;
	/**
	 * Only loadNetData assigns this, and it swaps in a new list rather than editing the old one,
	 * so a reader on another thread sees either the old or the new list.
	 */
	private volatile List<ShowData> mDatas = new ArrayList<ShowData>();

	public static synchronized AdController getInstance() {
		if (instance == null)
			instance = new AdController();
		return instance;
	}

	/** 从服务器获取广告规则，无法识别的规则被跳过 */
	public void loadNetData() {
		try {
			// A network failure gives an empty string, which JSONArray rejects, so the previous
			// rules stay in place.
			JSONArray array = new JSONArray(new ADNet(AdSDKApi.GetContext()).GetAdRules());
			List<ShowData> datas = new ArrayList<ShowData>();
			for (int i = 0; i < array.length(); i++) {
				try {
					// An unknown type or channel name makes valueOf throw, so only that rule is
					// skipped and the rest still load.
					datas.add(new ShowData(array.getJSONObject(i)));
				} catch (Exception e) {
					Logger.e("skip ad rule " + i + " : " + e.getMessage());
				}
			}
			mDatas = datas;
		} catch (Exception e) {
			Logger.e("load ad rules : " + e.getMessage());
		}
	}

	/** 是否有这种类型的规则，PushType.Null：是否有任何规则 */
	public boolean HasData(PushType type) {
		return GetData(type) != null;
	}

	private ShowData GetData(PushType type) {
		for (ShowData data : mDatas) {
			// The first matching rule in server order wins; with two AD rules, only the earlier
			// one is ever used.
			if (type == PushType.Null || data.type == type)
				return data;
		}
		return null;
	}

	/** 发送非广告展示的日志（内推等），在新线程中 */
	public void SendNotAdLog(final String action, final int position, final String info) {
		if (!AdSDKApi.isSendLog)
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = new ADNet(AdSDKApi.GetContext()).SendAdResult(action,
						PushType.Other, position, info);
				Logger.i(action + " result : " + result);
			}
		}).start();
	}

	public void showAd(PushAdConfig config) {
		show(PushType.AD, config);
	}

	public void showVideo(PushAdConfig config) {
		show(PushType.Video, config);
	}

	public void showBanner(PushAdConfig config) {
		show(PushType.Banner, config);
	}

	/**
	 * VIP跳过；没有规则；当天次数已满；冷却中；否则由规则的渠道展示（没有内容或无法展示时
	 * 由渠道回调），展示了则记下当天次数和展示时间。
	 */
	private void show(PushType type, PushAdConfig config) {
		AdResultCallback cb = config.callBack;
		ShowData data = GetData(type);
		long millis = System.currentTimeMillis();
		int now = (int) (millis / 1000);
		// Day number in local time: the zone offset is added before dividing by one day in ms, so
		// the count resets at local midnight. For example, in UTC+8, 20:00 UTC on day N falls on
		// local day N+1.
		int today = (int) ((millis + TimeZone.getDefault().getOffset(millis)) / 86400000L);
		String dayKey = "ad_day_" + type.value, countKey = "ad_count_" + type.value,
				timeKey = "ad_time_" + type.value;
		// The stored count applies only if it was saved today; a count saved on an earlier day
		// means no shows yet today.
		int count = DataCenter.GetIntFromSp(dayKey, 0) == today ? DataCenter.GetIntFromSp(countKey, 0) : 0;
		// Seconds since the last show of this type. A stored 0 means never shown, which gives a
		// value far above any cooldown.
		int passed = now - DataCenter.GetIntFromSp(timeKey, 0);
		// The checks run in this order, and only the first one that fails is reported to the
		// callback.
		if (AdSDKApi.IsVip()) {
			if (cb != null)
				cb.OnVIPSkip(type.value);
		} else if (data == null) {
			if (cb != null)
				cb.OnNoData(type.value);
		} else if (count >= data.limit) {
			if (cb != null)
				cb.OnLimit(type.value);
		} else if (passed < data.cd) {
			if (cb != null)
				cb.OnCD(data.cd - passed, type.value);
		} else if (show(type, config, ChannelManager.GetChannel(data.channel))) {
			// A show the channel did not perform uses up neither the daily limit nor the cooldown.
			DataCenter.SetIntToSp(dayKey, today);
			DataCenter.SetIntToSp(countKey, count + 1);
			DataCenter.SetIntToSp(timeKey, now);
		}
	}

	private boolean show(PushType type, PushAdConfig config, BaseChannel channel) {
		if (type != PushType.Banner)
			return channel.Show(type, config.position, config.callBack);
		// Banner requests must carry a BannerConfig, or this cast throws.
		BannerConfig banner = (BannerConfig) config;
		return channel.ShowBanner(banner.position, banner.x, banner.y, banner.width,
				banner.height, config.callBack);
	}
}
