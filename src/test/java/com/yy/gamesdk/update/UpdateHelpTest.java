/*
 * Runs UpdateHelp's update flow end to end. The game server publishes version 2.0 of game 3001
 * with a random 64 KB apk, setup loads the game detail into GameInfoManager, and each flow test
 * accepts the prompt and waits for the code the callback stores. signArchive sets the signature
 * the downloaded file will report, while the installed package gets 0a0b0c. This lets each test
 * choose a matching or foreign signer. A separate test checks the order in which FileDownloader
 * starts waiting downloads.
 */
package com.yy.gamesdk.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.RequestQueue;
import com.duowan.mobile.netroid.request.JsonObjectRequest;
import com.duowan.mobile.netroid.toolbox.FileDownloader;
import com.duowan.mobile.netroid.toolbox.FileDownloader.DownloadController;
import com.yy.gamesdk.AppInfo;
import com.yy.gamesdk.StandInRun;
import com.yy.gamesdk.logic.GameInfoManager;
import com.yy.gamesdk.net.Netroid;
import com.yy.gamesdk.utils.util;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import standin.GameSdkServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class UpdateHelpTest {
	/**
	 * Content for the published apk, filled from a Random seeded with 7, so the downloaded file
	 * can be compared byte for byte.
	 */
	private final byte[] apk = new byte[64 * 1024];
	private Activity activity;
	/**
	 * Set by the UpdateHelp callback, possibly off the test thread, and polled until it is
	 * non-null.
	 */
	private final AtomicReference<UpdateErrorCode> outcome = new AtomicReference<UpdateErrorCode>();

	@Before
	public void setUp() throws Exception {
		new Random(7).nextBytes(apk);
		// no SD card; internal storage with 4 MB free
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1024, 1024, 1024);
		GameSdkServerStandIn server = StandInRun.start();
		server.publishGame("3001", "Voice Party", "2.0", 2, apk, false);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppInfo info = new AppInfo();
		info.setAppId("3001");
		GameInfoManager.getInstance().init(info);
		// what init does: fetch the game detail, which carries the update info
		Netroid.addRequest(new JsonObjectRequest(GameInfoManager.getInstance().getGameDetailUrl(), null, new Listener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject response) {
				GameInfoManager.getInstance().setGameJsonInfo(response);
			}
		}));
		// UpdateHelp reads the update info from this detail, so setup waits for it to arrive.
		StandInRun.until(() -> GameInfoManager.getInstance().getGameJsonInfo() != null);
	}

	/** The downloaded archive as the package manager reads it: signed as given. */
	private String signArchive(String signature) {
		// The download target is the cache dir, then com.yy.game.update, then the app id, then the
		// version name with .apk.
		String path = RuntimeEnvironment.getApplication().getCacheDir().getPath() + File.separator + "com.yy.game.update"
				+ File.separator + "3001" + "//2.0.apk";
		PackageInfo archive = new PackageInfo();
		archive.packageName = activity.getPackageName();
		archive.versionCode = 2;
		archive.versionName = "2.0";
		archive.signatures = new Signature[] {new Signature(signature)};
		shadowOf(activity.getPackageManager()).setPackageArchiveInfo(path, archive);
		// The installed package gets signature 0a0b0c, so an archive signed 0a0b0c counts as the
		// same signer.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
				new Signature[] {new Signature("0a0b0c")};
		return path;
	}

	private void acceptUpdatePrompt() {
		// update() shows the prompt, and the callback keeps only the code, dropping the message.
		new UpdateHelp(activity, "3001", (code, msg) -> outcome.set(code)).update();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup buttons = (ViewGroup) prompt.getWindow().getDecorView().findViewById(util.getResourseIdByName("id", "button_list"));
		// The first child of button_list is treated as the accept button.
		buttons.getChildAt(0).performClick();
	}

	@Test
	public void downloadsTheNewerApkAndStartsTheInstaller() throws Exception {
		String path = signArchive("0a0b0c");
		acceptUpdatePrompt();
		StandInRun.until(() -> outcome.get() != null);

		assertEquals(UpdateErrorCode.NoError, outcome.get());
		// The file on disk must equal the published bytes exactly.
		assertArrayEquals(apk, Files.readAllBytes(new File(path).toPath()));
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(new File(path)), install.getData());
	}

	@Test
	public void theDownloadedArchiveGivesItsOwnVersion() {
		String path = signArchive("0a0b0c");
		// Both values come from the archive info set in signArchive for this path.
		assertEquals(2, Update.GetApkCodeVersion(activity, path));
		assertEquals("2.0", Update.GetApkVersion(activity, path));
	}

	@Test
	public void anApkOfAnotherSignerEndsInDownError() {
		// 0d0e0f differs from the installed 0a0b0c, so the downloaded apk ends in DownError
		// instead of an install.
		signArchive("0d0e0f");
		acceptUpdatePrompt();
		StandInRun.until(() -> outcome.get() != null);
		assertEquals(UpdateErrorCode.DownError, outcome.get());
	}

	@Test
	public void waitingDownloadsStartNewestFirstUnderFilo() {
		// a queue never started: deployed requests just wait in it
		FileDownloader downloader = new FileDownloader(new RequestQueue(null, 1, null), Request.PriorityEnum.FILO, 1);
		String dir = RuntimeEnvironment.getApplication().getCacheDir().getPath() + File.separator;
		Listener<Void> listener = new Listener<Void>() {
			@Override
			public void onSuccess(Void response) {
			}
		};
		// With one slot, the first add takes it and the next two wait.
		DownloadController running = downloader.add(dir + "a", "http://gamesdk.example/a", listener);
		DownloadController older = downloader.add(dir + "b", "http://gamesdk.example/b", listener);
		DownloadController newer = downloader.add(dir + "c", "http://gamesdk.example/c", listener);
		// Discarding the running download frees the slot, and FILO starts c, the last added, ahead
		// of b.
		running.discard();
		assertEquals(DownloadController.STATUS_DOWNLOADING, newer.getStatus());
		assertEquals(DownloadController.STATUS_WAITING, older.getStatus());
	}

	@Test
	public void cancellingTheDownloadReportsCancel() {
		signArchive("0a0b0c");
		acceptUpdatePrompt();
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		// The progress dialog is now the latest alert, and its cancel button stops the download.
		progress.getWindow().getDecorView().findViewById(util.getResourseIdByName("id", "cancel")).performClick();
		StandInRun.until(() -> outcome.get() != null);
		assertEquals(UpdateErrorCode.Cancel, outcome.get());
		// A cancelled update must not start the installer.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
