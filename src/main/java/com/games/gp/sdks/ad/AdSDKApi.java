/*
 * Static entry points the game calls to start the ad system, hand out in-house game promotion
 * entries, and show ads, videos and banners. initAd stores the activity and posts run_Init to a
 * main-looper Handler. When AdController has no data yet, that handler first sends the shell_show
 * log, retrying every 5 seconds while the uid is empty, and then starts the data load. Show picks
 * ad or video by the sign of position, and the DataCenter.isAdPlaying/isVideoPlaying flags block
 * overlapping playback. Those flags are cleared by callbacks from CreateNewAdResultCallback, which
 * also forward each outcome to a Unity object by name, while the banner calls go through
 * BaseChannel.mCurrentBannerChannel.
 */
package com.games.gp.sdks.ad;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.games.gp.sdks.Logger;
import com.games.gp.sdks.SDKMainActivity;
import com.games.gp.sdks.account.GPSDK;
import com.games.gp.sdks.account.Global;
import com.games.gp.sdks.account.Tools;
import com.games.gp.sdks.ad.biz.AdController;
import com.games.gp.sdks.ad.channel.BaseChannel;
import com.games.gp.sdks.ad.channel.ChannelManager;
import com.games.gp.sdks.ad.channel.ChannelType;
import com.games.gp.sdks.ad.channel.mobigame.GameShowData;
import com.games.gp.sdks.ad.channel.mobigame.MobiGame;
import com.games.gp.sdks.ad.inf.AdResultCallback;
import com.games.gp.sdks.ad.models.PushAdConfig;
import com.games.gp.sdks.ad.models.ShowData.PushType;
import com.games.gp.sdks.ad.net.ADNet;
import com.games.gp.sdks.ad.util.DataCenter;
import com.games.gp.sdks.share.OnResultListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 广告SDK对外API
 */
public class AdSDKApi {

	/**
	 * Message codes for the handler built in GetHandler; because they are private, only this class
	 * sends or removes them.
	 */
	private static final int MSG_SEND_CLICK_LOG_DELAY = 4;
	private static final int MSG_LOAD_DATAS = 6;

	public final static boolean useAppWall = false;//是否使用应用墙
	public static boolean isDebugMode = false;//是否是调试模式
	public static boolean isSendLog = true;//是否发送日志
	private static Activity mContext = null;

	/**
	 * Falls back in order: the activity given to initAd, then SDKMainActivity.mainAct, then
	 * Global.gameContext cast to Activity, which throws ClassCastException if that context is not
	 * an Activity.
	 */
	public static Activity GetContext(){
		if(mContext != null)
			return mContext;
		if(SDKMainActivity.mainAct!=null)
			return SDKMainActivity.mainAct;
		return (Activity)Global.gameContext;
	}
	
	/**在游戏启动后调用初始化广告sdk
	 * @param context
	 */
	public static void initAd(Activity context){
		// The flag is set before anything else, so only the first call stores its activity;
		// run_Init then runs on the main looper after 1 ms rather than inside this call.
		if(!isInitialized){
			isInitialized = true;
			Logger.i("initAd");
			mContext = context;
			GetHandler().postDelayed(run_Init, 1);
		}
	}
	
	private static String uid = "";
	private static String getUid(){
		// The cache is used only once GPSDK has returned a non-empty uid; until then every call
		// asks GPSDK again, which is how SendShellClickLogDelay polls for it.
		if(!"".equals(uid)){
			return uid;
		}
		uid = GPSDK.getUid();
		Logger.e("uid = " + uid);
		return uid;
	}
	
	private static Runnable run_Init = new Runnable() {
		@Override
		public void run() {
			//检查初始化数据是否存在
			if(!AdController.getInstance().HasData(PushType.Null)){
				// Queued before MSG_LOAD_DATAS on the same looper, so the log step is handled
				// before the load starts.
				GetHandler().sendEmptyMessage(MSG_SEND_CLICK_LOG_DELAY);//发送shell_show日志
				GetHandler().sendEmptyMessage(MSG_LOAD_DATAS);
			}
		}
	};
	private static Handler mHandler = null;
	private static Handler GetHandler(){
		// Built once on the main looper, so handleMessage runs on the UI thread whichever thread
		// first calls this.
		if(mHandler==null)
		{
			mHandler = new Handler(Looper.getMainLooper()){
	        	@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case MSG_LOAD_DATAS:
						LoadData();
						break;
					case MSG_SEND_CLICK_LOG_DELAY://发送shell_show日志的消息
						SendShellClickLogDelay();
						break;
					default:
						
						break;
					}
					super.handleMessage(msg);
				}
	        };
		}
		return mHandler; 
	}
	
	private static boolean isInitialized = false;//是否被初始化
	
	/**
	 * innerPushDatas feeds GetPushData and CallPushEvent and is replaced as a whole by
	 * SetInnerPushDatas. allPushDatas is only appended to by addPushData and is returned itself by
	 * getAllPushDatas, so callers share the same list.
	 */
	private static List<GameShowData> innerPushDatas = new ArrayList<GameShowData>(); //内推游戏数据
	public static List<GameShowData> allPushDatas = new ArrayList<GameShowData>();//内推游戏数据
	
	/** 新内推接口，传入的数据API已经都完成组装
	 * @param pushDatas 内推数据列表
	 */
	public static void SetInnerPushDatas(List<GameShowData> pushDatas){
		// Null or empty input keeps the previous entries instead of clearing them.
		if(pushDatas == null || pushDatas.size() == 0) return;
		innerPushDatas.clear();
		innerPushDatas.addAll(pushDatas);
	}
	
	
	 /**添加游戏
     *@category 添加游戏
     */
    public static void addPushData(GameShowData data){
    	Logger.d("addPushData=>" + data.icon);
        allPushDatas.add(data);
    }
    
    public static List<GameShowData> getAllPushDatas(){
        return allPushDatas;
    }
    
    private static List<OnResultListener> mStaInstallPkgListeners = new ArrayList<OnResultListener>();
    public static void addInstallPkgListener(OnResultListener listener)
    {
    	// Null and already-registered listeners are ignored; onInstanll notifies them in the order
    	// they were added.
    	if(listener != null && !mStaInstallPkgListeners.contains(listener))
    	{
    		mStaInstallPkgListeners.add(listener);
    	}
    }
    public static void removeInstallPkgListener(OnResultListener listener)
    {
    	if(mStaInstallPkgListeners != null && listener != null)
    	{
    		mStaInstallPkgListeners.remove(listener);
    	}
    }
    public static void onInstanll(String pkgName)
    {
    	for(int i = 0;i<mStaInstallPkgListeners.size();i++)
    	{
    		OnResultListener listener = mStaInstallPkgListeners.get(i);
    		// Each listener receives true together with the installed package name.
    		if(listener != null)
    			listener.OnResult(true, pkgName);
    	}
    }
	
	/**
	 * Stored exactly as passed to setRewardTipTemplate, with no check on the template or number.
	 */
	public static String mGMGWallRewardTipFormat = "";
	public static int mGMGWallRwardBasicNum = 0;
	/**设置应用墙奖励弹框的模版和基础数值
	 * @param   tipFormat 奖励弹框的模版
	 * @param   rewardBasicNum 基础奖励数
	 */
    public static void setRewardTipTemplate(final String tipFormat, int rewardBasicNum){
		Logger.d("setRewardTipTemplate:" + tipFormat + " , " + rewardBasicNum);
        mGMGWallRewardTipFormat = tipFormat;
        mGMGWallRwardBasicNum = rewardBasicNum;
    }
    
    /**
     * Id of the entry last returned by an onlyOne request; it starts at 0 and drives the rotation
     * in GetPushData.
     */
    private static int curPushDataId = 0;
	/** 获取原生内推的游戏列表数据 
	 * @param onlyOne 是否值需要返回一个实例,true:值返回一个实例数据 
	 * @param position 广告位置标识符
	 * @return  
	 */
	public static List<GameShowData> GetPushData(boolean onlyOne, int position){
		List<GameShowData> results = null;
		// The gp_promote_request log is sent only when entries exist. Entries whose logo is not
		// ready, or whose package is already installed, are dropped, and null is returned if none
		// remain.
		if(innerPushDatas == null || innerPushDatas.size() == 0){
			Logger.i("没有内推数据");
			return null;
		}
		AdController.getInstance().SendNotAdLog("gp_promote_request", position, "");
		results = new ArrayList<GameShowData>();
		GameShowData gsd = null;
		for (int i = 0; i < innerPushDatas.size(); i++) {
			gsd = innerPushDatas.get(i);
			//logo没有下载完成，则不显示
			if(!gsd.IsLogoReady) continue;
			//本机已经安装了，不需要推送
			if(Tools.isInstall(GetContext(), gsd.packageName)){
				Logger.i(Tools.getRealPackageName(gsd.packageName) + " 本机已经安装，不需要推送");
				continue;
			}
			results.add(gsd);
		}
		if(results.size() == 0){
			Logger.i("没有可推广的内推数据");
			return null;
		}
		if(onlyOne){
			GameShowData gsdItem = null;
			List<GameShowData> newList = new ArrayList<GameShowData>();
			boolean isNext = false;
			// Rotation example: eligible ids [3,7,9] with curPushDataId 7 give 9. The next call
			// finds 9 last with nothing after it, so it falls back to 3. An id not in the list,
			// such as the initial 0, also gives the first entry.
			for (int i = 0; i < results.size(); i++) {
				gsd = results.get(i);
				//获取下一个广告，如果没有，则获取第一个广告
				if(isNext){
					gsdItem = gsd;
					break;
				}
				if(gsd.id == curPushDataId)
					isNext = true;
			}
			// results is never empty here because the empty case returned above.
			if(gsdItem == null && results.size() > 0){
				gsdItem = results.get(0);
			}
			if(gsdItem != null){
				curPushDataId = gsdItem.id;
			}
			newList.add(gsdItem);
			results = newList;
		}
		return results;
	}
	
	
	public static String GetPushDataJson(boolean onlyOne, int position){
		List<GameShowData> adList = GetPushData(onlyOne,position);

		JSONArray array = new JSONArray();
		// A null result becomes "[]", so callers always get a JSON array string.
		if(adList!=null) {
			for (int i = 0; i < adList.size(); i++) {
				array.put(adList.get(i).toJson());
			}
		}
		return array.toString();
	}
	
	public static void SendGamePromotionLog(int position, String info){
		AdController.getInstance().SendNotAdLog("gp_promote_show", position, info);
	}
	
	/**点击了内推按钮
	 * @param id 游戏id
	 * @param position  广告位置标识符
	 */
	public static void CallPushEvent(int id, int position){
		GameShowData gsd;
		// Searches the unfiltered innerPushDatas by id, and an unknown id does nothing and logs
		// nothing. A downloadUrl starting with "http" opens the browser and logs "web"; any other
		// value is used as a package id for a market URI opened in com.android.vending and logs
		// "gp".
		for (int i = 0; i < innerPushDatas.size(); i++) {
			gsd = innerPushDatas.get(i);
			if(gsd.id == id){
				if(gsd.downloadUrl.startsWith("http")){
					Tools.callWebBrowser(Global.gameContext, gsd.downloadUrl);
					AdController.getInstance().SendNotAdLog("gp_promote_click", position, "web");
				}else{
					Uri uri = Uri.parse("market://details?id=" + gsd.downloadUrl);  
					Tools.startIntent(Global.gameContext, uri, "com.android.vending");
					AdController.getInstance().SendNotAdLog("gp_promote_click", position, "gp");
				}
				break;
			}
		}
	}
	
	/**是否需要发送"shell_show"日志，uid未获取到时延后发送*/ 
	public static  boolean needSendShellShowLog = false;
	/**延时发送"shell_show"日志*/
	private static void SendShellClickLogDelay(){
		// Does nothing while the flag is false. With an empty uid it reschedules itself in 5000
		// ms. Once a uid exists, it drops any queued retry, sends the log on a new thread and
		// clears the flag, so later messages become no-ops.
		if(needSendShellShowLog){
			if("".equals(getUid())){
				GetHandler().sendEmptyMessageDelayed(MSG_SEND_CLICK_LOG_DELAY, 5000);
			}else{
				GetHandler().removeMessages(MSG_SEND_CLICK_LOG_DELAY);
				if (needSendShellShowLog) { //如果uid获取成功后,needSendShellShowLog仍为true，则发送"shell_show"日志
					new Thread(new Runnable() {
						@Override
						public void run() {
							String result = new ADNet(GetContext()).SendAdResult("shell_show",
									PushType.Other, 0,"");
							Logger.i("send log result : " + result);
						}
					}).start();
				}				
				needSendShellShowLog = false;
			}
		}
	}
	

	/**请求广告数据*/
	public static void LoadData() {
		Logger.d("===>LoadData<===");
		// Removes any queued MSG_LOAD_DATAS so a pending message does not start a second load
		// after this direct call.
		GetHandler().removeMessages(MSG_LOAD_DATAS);
		// The AdController load runs on its own new thread, not on the caller's thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				AdController.getInstance().loadNetData();
			}
		}).start();
	       
		// Starts its own thread for the game list and the logos.
		MobiGame.LoadGameInfo();
	}
	
	
	/**设置广告VIP，是否为VIP用户*/
	public static void SetIsVip(boolean isVip){
		// Kept in shared preferences as 1 or 0; IsVip treats any other value, including the
		// missing-key default 0, as false.
		DataCenter.SetIntToSp("is_ad_vip", isVip ? 1 : 0);
	}
	
	public static boolean IsVip(){
		return DataCenter.GetIntFromSp("is_ad_vip", 0) == 1;
	}
	
	public static void checkIsDebugMode() {
        try {
        	ApplicationInfo appInfo = GetContext().getPackageManager()
                    .getApplicationInfo(GetContext().getPackageName(), PackageManager.GET_META_DATA); //参数：1.要获取的目标App的包名，2.一个或和标签；包含在PackageManager中。
        	// appInfo.metaData is null when the manifest has no meta-data, and the resulting
        	// exception is caught below, leaving isDebugMode false.
        	isDebugMode = appInfo.metaData.getBoolean("gmg_debug",false);  
        } catch (Exception e) {
        	isDebugMode = false;
        	Logger.e(e.getMessage());
        }
        Logger.e("isDebugMode:" + isDebugMode);
    }
	
	
	/**
	 * 展示广告，Video:负数，AD：正数
	 * @param position 广告位置
	 * @param callback 回调接口 void OnSuccess;//成功播放视频后 void OnFail;//失败时 void OnNoData;//没有数据void OnLimit;//超过限制时
	 */
	public static void Show(int position, AdResultCallback callback){
		// The PushAdConfig gets a null first argument. Positive positions go to ShowAd, while zero
		// and negatives go to ShowVideo, so Show(-1, cb) plays a video.
		PushAdConfig config = new PushAdConfig(null, callback, position);
        //显示AD
        if(position > 0){
        	ShowAd(config);
        }else{ //显示Video
            ShowVideo(config);
        }
	}
	
	
	
	private static void ShowAd(PushAdConfig config){
		// Either flag refuses the request without calling the callback. Otherwise the ad flag is
		// set before OnPlaying, and it stays set until a callback clears it.
		if (DataCenter.isVideoPlaying || DataCenter.isAdPlaying) {
			Logger.e("AD已经在播放中");
			return;
		}
		DataCenter.isAdPlaying = true;
		if (config.callBack != null) {
			config.callBack.OnPlaying(PushType.AD.value);
		}
		// Needs GetContext() to return an activity; AdController.showAd then runs on that
		// activity's UI thread.
		GetContext().runOnUiThread(new ShowAdRunnable(config));
	}

	private static void ShowVideo(PushAdConfig config){
		// Same guard as ShowAd, so an ad in progress also blocks a video and the other way round.
		if (DataCenter.isVideoPlaying || DataCenter.isAdPlaying) {
			Logger.e("Video已经在播放中");
			return;
		}
		DataCenter.isVideoPlaying = true;
		if (config.callBack != null) {
			config.callBack.OnPlaying(PushType.Video.value);
		}
		GetContext().runOnUiThread(new ShowVideoRunnable(config));
	}
	
	/**显示横幅广告
	 * @param position 广告REQUEST_ID
	 * @param x 横幅x坐标
	 * @param y 横幅y坐标
	 * @param width 横幅宽度
	 * @param height 横幅高度
	 *  @param callBack
	 */
	public static void ShowBanner(int position, int x, int y, int width, int height,
                                  AdResultCallback callBack){
		// The config is created with a null first argument and shown on the UI thread; no playing
		// flag is set for banners.
		final BannerConfig config = new BannerConfig(null, position, x, y, width, height, callBack);
    	GetContext().runOnUiThread(new ShowBannerRunnable(config));
	}

	public static void ShowBanner(int adType,String paramsStr){

	}

	/** 显示BANNER
	 * @param position 广告位置
	 * @param x 横幅x坐标
	 * @param y 横幅y坐标
	 * @param width 横幅宽度
	 * @param height 横幅高度
	 * @param callbackName 回调名称
	 */
	public static void ShowBannerWithConfig(int position, int x, int y, int width, int height, String callbackName){
		// Its callbacks are built for PushType.Banner, so Unity messages carry the banner type
		// value.
		ShowBanner(position, x, y, width, height, CreateNewAdResultCallback(PushType.Banner, callbackName));
	}
	
	/**使用渠道号显示广告
	 * @param channelName 渠道号
	 * @param position 广告位置
	 */
	public static void ShowWithChannel(final int position, final String channelName){
    	// Goes straight to a channel with no callback and no playing flags, so it bypasses the
    	// overlap guard used by Show.
    	GetContext().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// A channelName that matches no ChannelType constant is logged as missing. Here
				// position 0 is treated as an ad.
				BaseChannel channel = null;
				try {
					channel = ChannelManager.GetChannel(ChannelType.valueOf(channelName));
				} catch (IllegalArgumentException e) {
				}
				if(channel == null){
					Logger.e(channelName + " 的渠道不存在");
					return;
				}
				if(position<0){
					channel.ShowVideo(position);
				}else{
					channel.ShowAd(position);
				}
			}
		});
	}
	
	/**使用unity回调形式显示广告
	 * @param position 广告位置（正数为广告，其余为视频）
	 * @param callbackName 回调名称，回调函数void callbackName(string msg)
	 */
	public static void ShowWithCallbackName(int position, final String callbackName){
		// Uses the same sign rule as Show (1 gives AD, 0 gives Video), so the type reported to
		// Unity matches the branch Show takes.
		final PushType _type = position > 0 ? PushType.AD : PushType.Video;
		Show(position, CreateNewAdResultCallback(_type, callbackName));
	}
	
	
	//创建新的回调句柄
	private static AdResultCallback CreateNewAdResultCallback(final PushType _type, final String callbackName){
		// Each outcome clears the flag matching the reported type, and a type that is neither AD
		// nor Video clears nothing. The Unity message body uses the fixed _type captured here, not
		// the reported type.
		return new AdResultCallback() {
			
			@Override
			public void OnSuccess(int type) {
				if(type == PushType.AD.value)
					DataCenter.isAdPlaying = false;
				else if(type == PushType.Video.value)
					DataCenter.isVideoPlaying = false;
				UnityPlayer.UnitySendMessage(callbackName, "OnSuccess", _type.value + "");
			}
			
			@Override
			public void OnVIPSkip(int type) {
				if(type == PushType.AD.value)
					DataCenter.isAdPlaying = false;
				else if(type == PushType.Video.value)
					DataCenter.isVideoPlaying = false;
				UnityPlayer.UnitySendMessage(callbackName, "OnVIPSkip", _type.value + "");
			}
			
			@Override
			public void OnNoData(int type) {
				if(type == PushType.AD.value)
					DataCenter.isAdPlaying = false;
				else if(type == PushType.Video.value)
					DataCenter.isVideoPlaying = false;
				UnityPlayer.UnitySendMessage(callbackName, "OnNoData", _type.value + "");
			}
			
			@Override
			public void OnFail(int type) {
				if(type == PushType.AD.value)
					DataCenter.isAdPlaying = false;
				else if(type == PushType.Video.value)
					DataCenter.isVideoPlaying = false;
				UnityPlayer.UnitySendMessage(callbackName, "OnFail", _type.value + "");
			}
			
			@Override
			public void OnPlaying(int type) {
				//unity 没有这个回调
			}

            @Override
            public void OnLimit(int type) {
                if(type == PushType.AD.value)
                    DataCenter.isAdPlaying = false;
                else if(type == PushType.Video.value)
                    DataCenter.isVideoPlaying = false;
                UnityPlayer.UnitySendMessage(callbackName, "OnLimit", _type.value + "");
            }

			@Override
			public void OnCD(float surplusTime, int adType) {
				if(adType == PushType.AD.value)
					DataCenter.isAdPlaying = false;
				else if(adType == PushType.Video.value)
					DataCenter.isVideoPlaying = false;
				// The body is the type value, an underscore, then the remaining time.
				UnityPlayer.UnitySendMessage(callbackName, "OnCD", _type.value + "_" + surplusTime);

			}

			@Override
			public void OnGMGWallReward(float reward) {
				// Clears only the video flag and always reports type 3 with the reward amount.
				DataCenter.isVideoPlaying = false;
				UnityPlayer.UnitySendMessage(callbackName, "OnGMGWallReward", "3_" + reward);
			}
		};
	}

	
	/**隐藏横幅**/
	public static void HideBanner(){
		// These four banner calls act on BaseChannel.mCurrentBannerChannel and do nothing when it
		// is null, in which case HasBannerShow returns false.
		if(BaseChannel.mCurrentBannerChannel != null)
			BaseChannel.mCurrentBannerChannel.HideBanner();
	}
	
	/**销毁横幅**/
	public static void DestroyBanner(){
		if(BaseChannel.mCurrentBannerChannel != null)
			BaseChannel.mCurrentBannerChannel.DestroyBanner();
	}
	
	/**重新显示横幅**/
	public static void ResumeBanner(){
		if(BaseChannel.mCurrentBannerChannel != null)
			BaseChannel.mCurrentBannerChannel.ResumeBanner();
	}
	
	/**横幅是否显示**/
	public static boolean HasBannerShow(){
		if(BaseChannel.mCurrentBannerChannel == null) return false;
		return BaseChannel.mCurrentBannerChannel.HasBannerShow();
	}
}
