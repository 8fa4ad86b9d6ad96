package com.games.gp.sdks;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.games.gp.sdks.ad.AdSDKApi;
import com.unity3d.player.UnityPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The game's part, run under Robolectric: `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void run() throws Exception {
		// The ad-server stand-in with sample data; the setting pointed at it; the game started.
		SampleGame game = new SampleGame(folder.getRoot());
		game.start();
		System.out.println("ad server stand-in: " + game.url);

		// What a Unity script does: show an ad with a callback object, and the player closes it.
		AdSDKApi.ShowWithCallbackName(1, "AdCallback");
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Unity received: " + UnityPlayer.messages);
		System.out.println("GetPushDataJson(false, 0): " + AdSDKApi.GetPushDataJson(false, 0));
	}
}
