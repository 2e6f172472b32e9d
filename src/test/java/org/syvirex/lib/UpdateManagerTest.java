/*
 * Drives the update flow end to end: UpdateServer answers the version XML and the APK through the
 * HTTP proxy, checkUpdate yields engine frames read back from ShadowAppPlayNatives.next() as
 * (content, type, serviceCode, forceUpdate), and StartUpdateaa downloads into download/ on
 * external storage behind a progress dialog. Installation starts only when the archive's signature
 * matches the installed app's, so AndroidHost.prepareInstall must run before StartUpdateaa.
 */
package org.syvirex.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.minitech.miniworld.common.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.syvirex.host.AndroidHost;
import org.syvirex.host.ShadowAppPlayNatives;
import org.syvirex.host.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
	/**
	 * Each byte is set to 7 in setUp, so a truncated, doubled or zeroed download fails the byte
	 * comparison.
	 */
	private final byte[] apk = new byte[3000];
	private UpdateServer server;
	private GameBaseActivity activity;
	private UpdateManager manager;

	@Before
	public void setUp() throws Exception {
		server = new UpdateServer();
		Arrays.fill(apk, (byte) 7);
		server.serve("/apk/game.apk", apk);
		activity = Robolectric.buildActivity(GameBaseActivity.class).setup().get();
		manager = new UpdateManager(activity);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void checkUpdate(String elements) {
		server.serve("/version/version.xml",
				("<update>" + elements + "</update>").getBytes(StandardCharsets.UTF_8));
		manager.checkUpdate();
	}

	// A check that finds version 2, then the archive at download/<name> prepared to install.
	private File checkNewerVersion(String name, int force, String archiveSignature) throws Exception {
		// Versioncode 1 brings no update, so 2 is newer: the frame is content u, type 1,
		// serviceCode 2 (the new code) and the force flag as given.
		checkUpdate("<versioncode>2</versioncode><updateContent>u</updateContent><forceupdate>" + force
				+ "</forceupdate><url>http://www.gamevendor.example/apk/game.apk</url><name>" + name + "</name>");
		assertEquals(Arrays.asList("u", 1, 2, force), ShadowAppPlayNatives.next());
		File apkFile = new File(Environment.getExternalStorageDirectory(), "download/" + name);
		// The installed signature is always cafe; each test's archive signature decides whether
		// installation may start.
		AndroidHost.prepareInstall(activity, apkFile, "cafe", archiveSignature);
		return apkFile;
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void newerVersionGivesUpdateFrameThenParams() throws Exception {
		checkUpdate("<versioncode>5</versioncode><updateContent>new</updateContent><forceupdate>1</forceupdate>"
				+ "<noticeCode>3</noticeCode><noticeContent>notice</noticeContent><Params>p=1</Params>");
		assertEquals(Arrays.asList("new", 1, 5, 1), ShadowAppPlayNatives.next());
		// No notice frame comes between the update and Params although noticeCode is 3; Params
		// comes as type 3 with zeros.
		assertEquals(Arrays.asList("p=1", 3, 0, 0), ShadowAppPlayNatives.next());
	}

	@Test
	public void sameVersionGivesNoticeOnlyFromCodeOne() throws Exception {
		checkUpdate("<versioncode>1</versioncode><noticeCode>3</noticeCode><noticeContent>notice</noticeContent>");
		// Without a newer version the notice arrives as type 2 with noticeCode as serviceCode;
		// noticeCode 0 shows none, so Params comes next.
		assertEquals(Arrays.asList("notice", 2, 3, 0), ShadowAppPlayNatives.next());
		checkUpdate("<versioncode>1</versioncode><noticeCode>0</noticeCode><noticeContent>notice</noticeContent>"
				+ "<Params>p=1</Params>");
		assertEquals(Arrays.asList("p=1", 3, 0, 0), ShadowAppPlayNatives.next());
	}

	@Test
	public void noticeDialogLaterClosesAndUpdateOpensDownload() {
		manager.showNoticeDialog();
		AlertDialog notice = latestDialog();
		assertEquals("软件更新", shadowOf(notice).getTitle().toString());
		// The negative button only closes the dialog: idle() runs the dismissal the click posts to
		// the main looper, and the unchanged latest dialog shows nothing new opened.
		notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(notice.isShowing());
		assertSame(notice, latestDialog());

		manager.showNoticeDialog();
		notice = latestDialog();
		// The positive button opens a second dialog, the download one.
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(notice, latestDialog());
		assertEquals("更新", shadowOf(latestDialog()).getTitle().toString());
	}

	@Test
	public void downloadInstallsWhenSignaturesMatch() throws Exception {
		File apkFile = checkNewerVersion("game.apk", 0, "cafe");
		manager.StartUpdateaa();
		AlertDialog dialog = latestDialog();
		assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// runUntilClosed keeps idling the main looper so that work posted from the download thread
		// runs and the dialog can close.
		AndroidHost.runUntilClosed(dialog);
		assertArrayEquals(apk, Files.readAllBytes(apkFile.toPath()));
		assertEquals("100%", ((TextView) dialog.findViewById(R.id.textView)).getText().toString());
		assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.update_progress)).getProgress());
		// The install intent opens the saved file by file URI with the package-archive MIME type.
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.parse("file://" + apkFile), install.getData());
	}

	@Test
	public void downloadStartedAgainAfterCancelIsWhole() throws Exception {
		File apkFile = checkNewerVersion("game.apk", 0, "cafe");
		manager.StartUpdateaa();
		// Cancel mid-download, then wait for the download thread, found by class name, to end so
		// it cannot write while the second download runs.
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().endsWith("$downloadApkThread"))
				thread.join();
		}
		manager.StartUpdateaa();
		AndroidHost.runUntilClosed(latestDialog());
		// The second run must leave exactly the served bytes, not the partial first file with more
		// appended.
		assertArrayEquals(apk, Files.readAllBytes(apkFile.toPath()));
	}

	@Test
	public void forcedUpdateHasNoCancelAndMismatchStartsNothing() throws Exception {
		File apkFile = checkNewerVersion("game.apk", 1, "beef");
		manager.StartUpdateaa();
		AlertDialog dialog = latestDialog();
		// forceupdate 1 hides the cancel button.
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		AndroidHost.runUntilClosed(dialog);
		// Signature beef against the installed cafe: the file is still saved, but no installation
		// starts.
		assertTrue(apkFile.exists());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void nameOutsideDownloadFolderStartsNothing() throws Exception {
		File apkFile = checkNewerVersion("../x.apk", 0, "cafe");
		manager.StartUpdateaa();
		AndroidHost.runUntilClosed(latestDialog());
		// ../x.apk would point outside download/; nothing is written there and nothing starts.
		assertFalse(apkFile.exists());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
