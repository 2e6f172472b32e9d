// The start: plays the game engine's part, and no more. Robolectric stands in for Android and
// creates GameBaseActivity; this class then calls the library as the engine does and prints
// what the library hands back. Run: mvn -B test -Dtest=EngineExample
package org.syvirex.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.syvirex.lib.AppPlayDns;
import org.syvirex.lib.GameBaseActivity;
import org.syvirex.lib.UpdateManager;

@RunWith(RobolectricTestRunner.class)
public class EngineExample {
	private static final String VERSION_XML = "<update><versioncode>2</versioncode>"
			+ "<updateContent>Version 2 is out</updateContent><forceupdate>0</forceupdate>"
			+ "<url>http://www.gamevendor.example/apk/game.apk</url><name>game.apk</name></update>";

	private static String describe(Intent intent) {
		return intent.getAction() + " " + intent.getData() + " " + intent.getType();
	}

	@Test
	public void run() throws Exception {
		// Sends android.util.Log output, which a device writes to logcat, to the console.
		ShadowLog.stream = System.out;
		GameBaseActivity activity = Robolectric.buildActivity(GameBaseActivity.class).setup().get();
		System.out.println("channel id: " + GameBaseActivity._GetGameApiId());

		GameBaseActivity.BrowserShowWebpage("http://www.gamevendor.example/news");
		System.out.println("web page: " + describe(shadowOf(activity).getNextStartedActivity()));

		AppPlayDns dns = new AppPlayDns(activity);
		dns.InitHttpDns();
		dns.GetIps("twin.test");
		System.out.println("engine got nativeGetIps" + ShadowAppPlayNatives.next());

		UpdateServer server = new UpdateServer();
		server.serve("/version/version.xml", VERSION_XML.getBytes(StandardCharsets.UTF_8));
		// Unlike a device, which reads the signature from the archive, these zero bytes are not
		// parsed; prepareInstall registers signatures for the path.
		server.serve("/apk/game.apk", new byte[4096]);
		UpdateManager manager = new UpdateManager(activity);
		manager.checkUpdate();
		System.out.println("engine got nativeShowUpdateFrame" + ShadowAppPlayNatives.next());

		// The player accepts; the archive is signed like the installed app.
		File apk = new File(Environment.getExternalStorageDirectory(), "download/game.apk");
		AndroidHost.prepareInstall(activity, apk, "cafe", "cafe");
		manager.StartUpdateaa();
		AndroidHost.runUntilClosed(ShadowAlertDialog.getLatestAlertDialog());
		System.out.println("APK saved: " + apk + " (" + apk.length() + " bytes)");
		Intent install = shadowOf(activity).getNextStartedActivity();
		System.out.println("installation started: " + (install != null ? describe(install) : "no"));
		server.stop();
	}
}
