/*
 * Robolectric tests of the game update flow. Each test starts the sample game, mounts external
 * storage and asks the update helper to fetch an APK from the local ad server. The tests drive the
 * dialogs through their buttons and switch the active network between Wi-Fi and mobile. They check
 * that the flow ends either in an install intent for the whole 64 KiB file or in a failure notice.
 * Signer checks decide whether a file already at the APK path is installed as it is or downloaded
 * again.
 */
package com.games.gp.sdks.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.games.gp.sdks.SampleGame;
import com.games.gp.sdks.SDKMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class GameUpdateUtilTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private SampleGame game;
	private SDKMainActivity activity;
	private GameUpdateUtil update;
	private File apk;

	@Before
	public void setUp() throws Exception {
		game = new SampleGame(folder.getRoot());
		activity = game.start();
		// Mounted storage provides the external directory that holds the APK path below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The file name expected is the last path segment of the requested URL, under the download
		// folder.
		apk = new File(Environment.getExternalStorageDirectory(), Constants.PATH_DOWNLOAD + "update.apk");
		update = GameUpdateUtil.getInstance(activity);
	}

	@After
	public void tearDown() {
		game.server.stop();
	}

	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes the given network type the active one the code sees through ConnectivityManager.
		shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(type));
	}

	private static AlertDialog dialog() {
		// Runs posted main-thread work first, so a dialog shown from a posted task already exists.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(int button) {
		dialog().getButton(button).performClick();
	}

	private String notice() {
		List<Notification> all = shadowOf((NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Text of the first posted notification, or empty text when none has been posted.
		return all.isEmpty() ? "" : "" + all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	/** Gives the app, and the archive at the APK's path, the given signers. */
	private void signers(String app, String archive) {
		ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		pm.getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {new Signature(app)};
		PackageInfo info = new PackageInfo();
		info.signatures = new Signature[] {new Signature(archive)};
		// Archive info is registered by path, so these signers apply only to a file at exactly the
		// APK's path.
		pm.setPackageArchiveInfo(apk.getPath(), info);
	}

	/** Waits for the install intent of the whole downloaded APK. */
	private void assertInstalls() throws Exception {
		final Intent[] started = new Intent[1];
		// Polls the main looper for up to 10 s, since the download runs off the main thread.
		SampleGame.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(Uri.fromFile(apk), started[0].getData());
		assertEquals("application/vnd.android.package-archive", started[0].getType());
		// 65536 is the size of the sample update.apk, so this proves the whole file was written,
		// not an old or partial one.
		assertEquals(65536, apk.length());
	}

	@Test
	public void onWifiBothFormsDownloadThenInstall() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		// another game's update left under the same name is not installed, but downloaded over
		apk.getParentFile().mkdirs();
		new FileOutputStream(apk).close();
		// Signers that differ from the app's make the leftover file count as another game's.
		signers("0102", "0304");
		// Form 0 first asks in an AlertDialog, and its positive button starts the download.
		update.updateGame(game.url + "update.apk", 0);
		click(DialogInterface.BUTTON_POSITIVE);
		assertInstalls();
		// Form 0 reports the finished download in a notification.
		assertEquals("Download finished", notice());
		// With matching signers, the full file already present is expected to install after
		// confirming, with no new download.
		signers("0102", "0102");
		update.updateGame(game.url + "update.apk", 0);
		click(DialogInterface.BUTTON_POSITIVE);
		// Settling the looper is enough here, because the install intent is expected right away.
		dialog();
		assertEquals(Uri.fromFile(apk), shadowOf(activity).getNextStartedActivity().getData());
		// Deleting the file makes form 1 download again.
		apk.delete();
		update.updateGame(game.url + "update.apk", 1);
		// Form 1 shows its own view: child 1 starts the download and child 2 shows the status
		// text.
		LinearLayout layout = (LinearLayout) shadowOf(dialog()).getView();
		layout.getChildAt(1).performClick();
		assertInstalls();
		assertEquals("Download finished", ((TextView) layout.getChildAt(2)).getText().toString());
	}

	@Test
	public void offWifiThe3GPageCancelsOrDownloads() throws Exception {
		// On mobile data, confirming is followed by a second page carrying the Wi-Fi notice.
		network(ConnectivityManager.TYPE_MOBILE);
		update.updateGame(game.url + "update.apk", 0);
		click(DialogInterface.BUTTON_POSITIVE);
		AlertDialog page = dialog();
		assertEquals(Res.getString(activity, "notice_wifi"), shadowOf(page).getMessage());
		// The page's negative button closes it and no file is downloaded.
		click(DialogInterface.BUTTON_NEGATIVE);
		dialog();
		assertFalse(page.isShowing());
		assertFalse(apk.exists());
		update.updateGame(game.url + "update.apk", 0);
		click(DialogInterface.BUTTON_POSITIVE);
		// Confirming twice, once on the question and once on the Wi-Fi page, goes on to download
		// and install.
		click(DialogInterface.BUTTON_POSITIVE);
		assertInstalls();
		apk.delete();
		update.updateGame(game.url + "update.apk", 1);
		((LinearLayout) shadowOf(dialog()).getView()).getChildAt(1).performClick();
		// In form 1 the Wi-Fi step swaps the view's content: its row holds a button at 0 and a
		// Cancel label at 1, and clicking the button hides the row and continues the download.
		LinearLayout layout = (LinearLayout) shadowOf(dialog()).getView();
		LinearLayout row = (LinearLayout) layout.getChildAt(1);
		assertEquals("Cancel", ((TextView) row.getChildAt(1)).getText().toString());
		row.getChildAt(0).performClick();
		assertEquals(View.GONE, row.getVisibility());
		assertInstalls();
		assertEquals("Download finished", ((TextView) layout.getChildAt(2)).getText().toString());
	}

	@Test
	public void aRecreatedActivityShowsTheNextUpdate() {
		// A second launch of the activity; the helper fetched for it must show its dialog on this
		// new activity, not on the first one.
		SDKMainActivity next = Robolectric.setupActivity(SDKMainActivity.class);
		GameUpdateUtil.getInstance(next).updateGame(game.url + "update.apk", 0);
		// The dialog's context wraps the activity, so its base context is what gets compared.
		assertSame(next, ((ContextWrapper) dialog().getContext()).getBaseContext());
	}

	@Test
	public void aMissingApkEndsInTheFailedNotice() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		// The server has no file at this name, so the download fails.
		update.updateGame(game.url + "missing.apk", 0);
		click(DialogInterface.BUTTON_POSITIVE);
		// The failure shows only as the notification text, and no install intent follows.
		SampleGame.waitFor(() -> "Download failed".equals(notice()));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
