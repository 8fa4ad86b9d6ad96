package com.games.gp.sdks;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import adserver.AdServer;
import com.games.gp.sdks.account.GameUpdateUtil;
import com.games.gp.sdks.ad.AdSDKApi;
import com.games.gp.sdks.ad.biz.AdController;
import com.games.gp.sdks.ad.channel.BaseChannel;
import com.games.gp.sdks.ad.channel.ChannelManager;
import com.games.gp.sdks.ad.models.ShowData.PushType;
import com.games.gp.sdks.ad.util.DataCenter;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A game as Unity runs it: the ad-server stand-in serving sample data written to a folder
 * (ad rules, three promotion games of which one has no logo, an update APK), and
 * SDKMainActivity started on it.
 */
public class SampleGame {
	public final File root;
	public final AdServer server;
	public final String url;
	public SDKMainActivity activity;

	public SampleGame(File root) throws Exception {
		resetStatics();
		this.root = root;
		server = new AdServer(root);
		url = server.url();
		write("ad_rules.json", "[{type:'AD',channel:'MobiGame',limit:2,cd:0},"
				+ "{type:'Video',channel:'MobiGame',limit:5,cd:60},"
				+ "{type:'Banner',channel:'MobiGame',limit:9,cd:0},{type:'AD',channel:'Gone',limit:1}]");
		write("games.json", "[{id:3,packageName:'com.example.fish&referrer=gp',downloadUrl:'" + url
				+ "fish.html',icon:'" + url + "logo3.png'},"
				+ "{id:5,packageName:'com.example.race',downloadUrl:'com.example.race',icon:'" + url + "logo5.png'},"
				+ "{id:8,packageName:'com.example.nologo',downloadUrl:'com.example.nologo',icon:'" + url + "logo8.png'}]");
		byte[] logo = Files.readAllBytes(new File("src/main/res/drawable/icon.png").toPath());
		Files.write(new File(root, "logo3.png").toPath(), logo);
		Files.write(new File(root, "logo5.png").toPath(), logo);
		Files.write(new File(root, "update.apk").toPath(), new byte[65536]);
	}

	public void write(String name, String text) throws Exception {
		Files.write(new File(root, name).toPath(), text.getBytes("UTF-8"));
	}

	/** The app's manifest meta-data. */
	public static Bundle metaData() {
		return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.games.gp.sdks").applicationInfo.metaData;
	}

	/** Points the server setting at the stand-in, starts the game and waits for the ad data. */
	public SDKMainActivity start() throws Exception {
		metaData().putString("gmg_ad_server", url);
		activity = Robolectric.setupActivity(SDKMainActivity.class);
		final List<?> games = (List<?>) field(AdSDKApi.class, "innerPushDatas").get(null);
		waitFor(() -> AdController.getInstance().HasData(PushType.Null) && games.size() == 3);
		return activity;
	}

	/** How many logs of this action the stand-in has recorded. */
	public int logs(String action) {
		synchronized (server.logs) {
			return (int) server.logs.stream().filter(l -> l.contains("\"action\":\"" + action + "\"")).count();
		}
	}

	/** Runs the main looper until condition holds, for at most 10 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Robolectric keeps static fields from test to test: start each as a new game process. */
	private static void resetStatics() throws Exception {
		field(AdSDKApi.class, "isInitialized").set(null, false);
		field(AdSDKApi.class, "mContext").set(null, null);
		field(AdSDKApi.class, "mHandler").set(null, null);
		field(AdSDKApi.class, "uid").set(null, "");
		field(AdSDKApi.class, "curPushDataId").set(null, 0);
		((List<?>) field(AdSDKApi.class, "innerPushDatas").get(null)).clear();
		field(AdController.class, "instance").set(null, null);
		field(ChannelManager.class, "mMobiGame").set(null, null);
		field(GameUpdateUtil.class, "instance").set(null, null);
		AdSDKApi.needSendShellShowLog = false;
		DataCenter.isAdPlaying = DataCenter.isVideoPlaying = false;
		BaseChannel.mCurrentBannerChannel = null;
		UnityPlayer.messages.clear();
	}
}
