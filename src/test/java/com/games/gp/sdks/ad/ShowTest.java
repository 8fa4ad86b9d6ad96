package com.games.gp.sdks.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.games.gp.sdks.SampleGame;
import com.games.gp.sdks.SDKMainActivity;
import com.games.gp.sdks.ad.biz.AdController;
import com.games.gp.sdks.ad.inf.AdResultCallback;
import com.games.gp.sdks.ad.util.DataCenter;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShowTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private SampleGame game;
	private SDKMainActivity activity;

	@Before
	public void setUp() throws Exception {
		game = new SampleGame(folder.getRoot());
		activity = game.start();
	}

	@After
	public void tearDown() {
		game.server.stop();
	}

	/**
	 * Runs every task queued on the main looper, including the posted show and dismiss work.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Shows through Unity's callback object "Ad", the player closing what shows. */
	private static String showAndClose(int position) {
		// The reset keeps a dialog left over from an earlier show from being dismissed again. The
		// dialog stays null when the outcome is a VIP skip, a limit, a cooldown, no data or a
		// failure.
		ShadowAlertDialog.reset();
		AdSDKApi.ShowWithCallbackName(position, "Ad");
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null)
			dialog.dismiss();
		idle();
		// Returns the newest Unity message, so at least one message must exist by this point.
		return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
	}

	/**
	 * Records each callback as "name type" in call order. OnCD keeps only the ad type and
	 * OnGMGWallReward keeps no amount, so a test can compare the whole sequence as one string.
	 */
	static class Recorder implements AdResultCallback {
		final List<String> calls = new ArrayList<String>();
		public void OnSuccess(int type) { calls.add("OnSuccess " + type); }
		public void OnVIPSkip(int type) { calls.add("OnVIPSkip " + type); }
		public void OnNoData(int type) { calls.add("OnNoData " + type); }
		public void OnFail(int type) { calls.add("OnFail " + type); }
		public void OnPlaying(int type) { calls.add("OnPlaying " + type); }
		public void OnLimit(int type) { calls.add("OnLimit " + type); }
		public void OnCD(float surplusTime, int adType) { calls.add("OnCD " + adType); }
		public void OnGMGWallReward(float reward) { calls.add("OnGMGWallReward"); }
	}

	@Test
	public void showReportsSuccessWhenClosedOneAtATime() {
		Recorder cb = new Recorder();
		AdSDKApi.Show(1, cb);
		// The second Show arrives while the first is still playing and is expected to produce no
		// callback at all.
		AdSDKApi.Show(-1, cb);
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Pressing the positive button opens fish.html and reports success for position 1.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(game.url + "fish.html", shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals("[OnPlaying 1, OnSuccess 1]", cb.calls.toString());
		DataCenter.isAdPlaying = false;
		AdSDKApi.Show(-1, cb);
		idle();
		// Dismissing the dialog instead of clicking it also counts as success, here for type 2.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		idle();
		assertEquals("[OnPlaying 1, OnSuccess 1, OnPlaying 2, OnSuccess 2]", cb.calls.toString());
	}

	@Test
	public void rulesGiveVipLimitAndCd() {
		AdSDKApi.SetIsVip(true);
		// A VIP skips without showing. Without VIP, position 1 succeeds twice and the third call
		// hits its limit.
		assertEquals("Ad.OnVIPSkip(1)", showAndClose(1));
		AdSDKApi.SetIsVip(false);
		assertEquals("Ad.OnSuccess(1)", showAndClose(1));
		assertEquals("Ad.OnSuccess(1)", showAndClose(1));
		assertEquals("Ad.OnLimit(1)", showAndClose(1));
		assertEquals("Ad.OnSuccess(2)", showAndClose(-1));
		// Position -1 succeeds once, and the next call reports "2_60.0" as the type and the
		// seconds left; 59.0 is also accepted in case a second passes.
		assertTrue(showAndClose(-1).matches("Ad.OnCD\\(2_(60|59).0\\)"));
	}

	@Test
	public void noRuleNothingToShowOrNoWindowGiveNoDataOrFail() throws Exception {
		for (String pkg : new String[] { "com.example.fish", "com.example.race" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			shadowOf(activity.getPackageManager()).installPackage(info);
		}
		// With both games installed there is nothing to show, so the result is OnNoData.
		assertEquals("Ad.OnNoData(1)", showAndClose(1));
		shadowOf(activity.getPackageManager()).deletePackage("com.example.race");
		activity.finish();
		// Uninstalling race makes an ad available again, but the activity has finished, so the
		// result is OnFail instead.
		assertEquals("Ad.OnFail(1)", showAndClose(1));
		// The rules are reloaded with only an AD rule, so position -1 has no rule and gets
		// OnNoData(2).
		game.write("ad_rules.json", "[{type:'AD',channel:'MobiGame',limit:2,cd:0}]");
		AdController.getInstance().loadNetData();
		assertEquals("Ad.OnNoData(2)", showAndClose(-1));
	}

	@Test
	public void bannerIsPlacedAndHiddenResumedDestroyed() {
		Recorder cb = new Recorder();
		// The position, x, y, width and height arguments become the left and top margins and the
		// size of an ImageView added as the last child of the content view.
		AdSDKApi.ShowBanner(1, 10, 20, 100, 50, cb);
		idle();
		ViewGroup content = activity.findViewById(android.R.id.content);
		ImageView banner = (ImageView) content.getChildAt(content.getChildCount() - 1);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
		assertEquals("10 20 100 50", params.leftMargin + " " + params.topMargin + " " + params.width + " " + params.height);
		assertEquals("[OnSuccess 4]", cb.calls.toString());
		banner.performClick();
		assertEquals(game.url + "fish.html", shadowOf(activity).getNextStartedActivity().getDataString());
		AdSDKApi.HideBanner();
		assertFalse(AdSDKApi.HasBannerShow());
		AdSDKApi.ResumeBanner();
		assertTrue(AdSDKApi.HasBannerShow());
		// Destroy removes the view from its parent, whereas Hide and Resume only toggle the shown
		// state.
		AdSDKApi.DestroyBanner();
		assertFalse(AdSDKApi.HasBannerShow());
		assertEquals(null, banner.getParent());
		// The config variant reports to the Unity object named "Banner" instead of the Java
		// callback.
		AdSDKApi.ShowBannerWithConfig(2, 0, 0, 80, 40, "Banner");
		idle();
		assertEquals("[Banner.OnSuccess(4)]", UnityPlayer.messages.toString());
		assertTrue(AdSDKApi.HasBannerShow());
	}

	@Test
	public void showWithChannelShowsThroughIt() {
		// An unknown channel name shows no dialog, while MobiGame shows one.
		AdSDKApi.ShowWithChannel(1, "Nobody");
		idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		AdSDKApi.ShowWithChannel(1, "MobiGame");
		idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
