package com.games.gp.sdks.ad.inf;

/**
 * 广告展示结果回调，type为PushType的value
 */
public interface AdResultCallback {
	void OnSuccess(int type);//成功播放后

	void OnVIPSkip(int type);//VIP用户跳过广告

	void OnNoData(int type);//没有数据

	void OnFail(int type);//失败时

	void OnPlaying(int type);//开始播放

	void OnLimit(int type);//超过限制时

	void OnCD(float surplusTime, int adType);//冷却中，surplusTime为剩余秒数

	void OnGMGWallReward(float reward);//应用墙奖励
}
