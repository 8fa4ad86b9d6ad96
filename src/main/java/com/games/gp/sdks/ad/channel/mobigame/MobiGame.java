/*
 * Promotion channel run by the SDK itself. LoadGameInfo fetches the game list on a background
 * thread, downloads each logo into the app's files and passes the list to AdSDKApi. Show opens a
 * dialog with the first game's logo, a free-get button that reports a push event, and a cancel
 * button; ShowBanner places the logo as a clickable view over the activity's content. The banner
 * view is held in one field so that hide, resume and destroy all act on it, and ShowBanner removes
 * any earlier banner first.
 */
package com.games.gp.sdks.ad.channel.mobigame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.games.gp.sdks.Logger;
import com.games.gp.sdks.account.Res;
import com.games.gp.sdks.ad.AdSDKApi;
import com.games.gp.sdks.ad.channel.BaseChannel;
import com.games.gp.sdks.ad.inf.AdResultCallback;
import com.games.gp.sdks.ad.models.ShowData.PushType;
import com.games.gp.sdks.ad.net.ADNet;

import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 自有渠道：展示下一个内推游戏
 */
public class MobiGame extends BaseChannel {
	/**
	 * The banner currently added to the activity, or null when there is none.
	 */
	private ImageView mBanner = null;

	/** 在新线程中获取内推游戏列表，下载每个游戏的logo，再交给AdSDKApi.SetInnerPushDatas */
	public static void LoadGameInfo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Context context = AdSDKApi.GetContext();
				ADNet net = new ADNet(context);
				List<GameShowData> datas = new ArrayList<GameShowData>();
				try {
					JSONArray array = new JSONArray(net.GetGameList());
					for (int i = 0; i < array.length(); i++) {
						GameShowData gsd = new GameShowData(array.getJSONObject(i));
						// Each logo file is named after the game id, so a reload overwrites the
						// same file; id 3 gives gp_logo_3 in the files directory.
						File logo = new File(context.getFilesDir(), "gp_logo_" + gsd.id);
						gsd.logo = logo.getPath();
						// A game whose logo failed to download stays in the list with IsLogoReady
						// set to false.
						gsd.IsLogoReady = net.DownloadFile(gsd.icon, logo);
						datas.add(gsd);
					}
				} catch (Exception e) {
					Logger.e("load game info : " + e.getMessage());
				}
				AdSDKApi.SetInnerPushDatas(datas);
			}
		}).start();
	}

	/** 内推游戏的logo和免费获取按钮，关闭后回调OnSuccess */
	@Override
	public boolean Show(final PushType type, final int position, final AdResultCallback callBack) {
		List<GameShowData> datas = AdSDKApi.GetPushData(true, position);
		Activity activity = AdSDKApi.GetContext();
		if (datas == null) {
			if (callBack != null)
				callBack.OnNoData(type.value);
			return false;
		}
		// A finishing activity cannot host a dialog, so this reports a failure instead.
		if (activity.isFinishing()) {
			if (callBack != null)
				callBack.OnFail(type.value);
			return false;
		}
		final GameShowData gsd = datas.get(0);
		new AlertDialog.Builder(activity).setView(CreateLogo(activity, gsd))
				.setPositiveButton(Res.getString(activity, "lab_free_get"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AdSDKApi.CallPushEvent(gsd.id, position);
							}
						})
				.setNegativeButton(Res.getString(activity, "lab_cancel"), null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (callBack != null)
							callBack.OnSuccess(type.value);
					}
				}).show();
		return true;
	}

	/** 内推游戏的logo放在x,y处，点击打开游戏的下载地址 */
	@Override
	public boolean ShowBanner(final int position, int x, int y, int width, int height,
			AdResultCallback callBack) {
		List<GameShowData> datas = AdSDKApi.GetPushData(true, position);
		if (datas == null) {
			if (callBack != null)
				callBack.OnNoData(PushType.Banner.value);
			return false;
		}
		// Removing the old banner first means at most one banner view is held at a time.
		DestroyBanner();
		final GameShowData gsd = datas.get(0);
		Activity activity = AdSDKApi.GetContext();
		mBanner = CreateLogo(activity, gsd);
		mBanner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdSDKApi.CallPushEvent(gsd.id, position);
			}
		});
		// Margins in FrameLayout params place the banner x and y pixels from the content's
		// top-left corner.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
		params.leftMargin = x;
		params.topMargin = y;
		activity.addContentView(mBanner, params);
		// Records this channel as the one showing a banner, so other code can find it later.
		mCurrentBannerChannel = this;
		if (callBack != null)
			callBack.OnSuccess(PushType.Banner.value);
		return true;
	}

	private static ImageView CreateLogo(Activity activity, GameShowData gsd) {
		ImageView logo = new ImageView(activity);
		// decodeFile returns null for a missing or unreadable logo, which leaves the image empty.
		logo.setImageBitmap(BitmapFactory.decodeFile(gsd.logo));
		return logo;
	}

	@Override
	public void HideBanner() {
		if (mBanner != null)
			mBanner.setVisibility(View.GONE);
	}

	@Override
	public void ResumeBanner() {
		if (mBanner != null)
			mBanner.setVisibility(View.VISIBLE);
	}

	@Override
	public void DestroyBanner() {
		// The view is detached from its parent before the reference is cleared.
		if (mBanner != null) {
			((ViewGroup) mBanner.getParent()).removeView(mBanner);
			mBanner = null;
		}
	}

	@Override
	public boolean HasBannerShow() {
		// A hidden banner counts as not showing, even though its view is still attached.
		return mBanner != null && mBanner.getVisibility() == View.VISIBLE;
	}
}
