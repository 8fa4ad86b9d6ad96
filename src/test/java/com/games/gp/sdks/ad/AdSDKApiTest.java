/*
 * Exercises the static AdSDKApi entry points under Robolectric against a SampleGame rooted in a
 * fresh temporary folder for each test, whose server is stopped after each test. Each test starts
 * the game, drives AdSDKApi calls, then checks the push data returned, the intents launched, the
 * number of logs the server recorded and the calls listeners received. Log checks poll with
 * SampleGame.waitFor because the logs arrive asynchronously. Several checks read or set static
 * AdSDKApi fields directly, so that state is shared between calls within a test.
 */
package com.games.gp.sdks.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.games.gp.sdks.SampleGame;
import com.games.gp.sdks.SDKMainActivity;
import com.games.gp.sdks.ad.biz.AdController;
import com.games.gp.sdks.ad.channel.mobigame.GameShowData;
import com.games.gp.sdks.ad.models.ShowData.PushType;
import com.games.gp.sdks.share.OnResultListener;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdSDKApiTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private SampleGame game;

	@Before
	public void setUp() throws Exception {
		game = new SampleGame(folder.getRoot());
	}

	@After
	public void tearDown() {
		game.server.stop();
	}

	/**
	 * Registers a bare PackageInfo with the shadow package manager of the SDK's own context, so
	 * the SDK treats that package as installed and drops the matching game from push data.
	 */
	private static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(AdSDKApi.GetContext().getPackageManager()).installPackage(info);
	}

	/**
	 * Joins the ids with single spaces and trims the trailing one; ids 3 and 5 give "3 5", and an
	 * empty list gives "". A null list would throw, so null results are asserted directly instead.
	 */
	private static String ids(List<GameShowData> datas) {
		String ids = "";
		for (GameShowData gsd : datas)
			ids += gsd.id + " ";
		return ids.trim();
	}

	@Test
	public void startLoadsRulesAndGamesOnce() throws Exception {
		SDKMainActivity first = game.start();
		assertTrue(AdController.getInstance().HasData(PushType.Video));
		assertFalse(AdController.getInstance().HasData(PushType.Other));
		// A second initAd with another activity must not replace the context that start set, which
		// shows the setup is done only once.
		AdSDKApi.initAd(Robolectric.setupActivity(Activity.class));
		assertSame(first, AdSDKApi.GetContext());
		JSONArray games = new JSONArray(AdSDKApi.GetPushDataJson(false, 0));
		assertEquals(2, games.length());
		// The second game's logo field is expected to be a local file path whose file is
		// non-empty.
		assertTrue(new File(games.getJSONObject(1).getString("logo")).length() > 0);
	}

	@Test
	public void pushDataSkipsNoLogoAndInstalledAndRotates() throws Exception {
		game.start();
		// Asking for one game at a time returns ids 3 and 5 in turn, so the selection rotates; no
		// other id is ever expected.
		assertEquals("3", ids(AdSDKApi.GetPushData(true, 1)));
		assertEquals("5", ids(AdSDKApi.GetPushData(true, 1)));
		assertEquals("3", ids(AdSDKApi.GetPushData(true, 1)));
		install("com.example.fish");
		// Once fish (the game with id 3) is installed, only id 5 is left to return.
		assertEquals("5", ids(AdSDKApi.GetPushData(false, 1)));
		install("com.example.race");
		// With every candidate installed, GetPushData returns null, while the JSON form still
		// returns an empty array.
		assertNull(AdSDKApi.GetPushData(true, 1));
		assertEquals("[]", AdSDKApi.GetPushDataJson(false, 1));
		// Six push-data calls were made above, so six request logs are expected, one per call.
		SampleGame.waitFor(() -> game.logs("gp_promote_request") == 6);
	}

	@Test
	public void callPushEventOpensBrowserOrStoreAndLogs() throws Exception {
		SDKMainActivity activity = game.start();
		// Id 3 opens a browser at fish.html, id 5 opens the Play Store page through the vending
		// package, and unknown id 99 starts nothing.
		AdSDKApi.CallPushEvent(3, 7);
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(game.url + "fish.html", web.getDataString());
		AdSDKApi.CallPushEvent(5, 7);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.example.race", store.getDataString());
		assertEquals("com.android.vending", store.getPackage());
		AdSDKApi.CallPushEvent(99, 7);
		assertNull(shadowOf(activity).getNextStartedActivity());
		AdSDKApi.SendGamePromotionLog(7, "banner");
		// The two resolved clicks log as clicks, tagged "web" and "gp", and SendGamePromotionLog
		// adds one show log.
		SampleGame.waitFor(() -> game.logs("gp_promote_click") == 2 && game.logs("gp_promote_show") == 1);
		assertTrue(game.server.logs.toString().contains("\"info\":\"web\""));
		assertTrue(game.server.logs.toString().contains("\"info\":\"gp\""));
	}

	@Test
	public void shellShowLogWaitsForUidThenGoesOnce() throws Exception {
		// The flag is set before start. With ANDROID_ID still unset, no shell_show log is sent.
		AdSDKApi.needSendShellShowLog = true;
		SDKMainActivity activity = game.start();
		Thread.sleep(200);
		assertEquals(0, game.logs("shell_show"));
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		// After the id is set, advancing the main looper five seconds lets the queued log go out
		// with that uid.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		SampleGame.waitFor(() -> game.logs("shell_show") == 1);
		// A further 20 seconds of looper time must not send it again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		Thread.sleep(200);
		assertEquals(1, game.logs("shell_show"));
		assertTrue(game.server.logs.toString().contains("\"uid\":\"device-1\""));
	}

	@Test
	public void vipRewardTipAndDebugModeAreKept() throws Exception {
		game.start();
		AdSDKApi.SetIsVip(true);
		assertTrue(AdSDKApi.IsVip());
		AdSDKApi.SetIsVip(false);
		assertFalse(AdSDKApi.IsVip());
		AdSDKApi.setRewardTipTemplate("+%d gold", 50);
		assertEquals("+%d gold", AdSDKApi.mGMGWallRewardTipFormat);
		assertEquals(50, AdSDKApi.mGMGWallRwardBasicNum);
		assertFalse(AdSDKApi.isDebugMode);
		// The gmg_debug meta-data flag is read only when checkIsDebugMode is called.
		SampleGame.metaData().putBoolean("gmg_debug", true);
		AdSDKApi.checkIsDebugMode();
		assertTrue(AdSDKApi.isDebugMode);
	}

	@Test
	public void installListenersAreToldOnceEach() {
		final List<String> told = new ArrayList<String>();
		OnResultListener listener = (ok, pkg) -> told.add(ok + " " + pkg);
		// A duplicate add and a null add must not cause extra calls: exactly one entry is
		// expected, and after removal the second install reaches no one.
		AdSDKApi.addInstallPkgListener(listener);
		AdSDKApi.addInstallPkgListener(listener);
		AdSDKApi.addInstallPkgListener(null);
		AdSDKApi.onInstanll("com.example.race");
		AdSDKApi.removeInstallPkgListener(listener);
		AdSDKApi.onInstanll("com.example.fish");
		assertEquals("[true com.example.race]", told.toString());
	}
}
