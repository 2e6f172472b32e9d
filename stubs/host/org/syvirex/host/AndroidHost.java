// Stand-in for the parts of the Android host that Robolectric leaves to its caller: mounted
// storage, the package manager's reading of signatures, and the main looper running on.
package org.syvirex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;

import java.io.File;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class AndroidHost {

	// Mounts external storage and gives the installed app and the archive at apkFile
	// the given hex signatures; the archive names the installed app's package.
	public static void prepareInstall(Context context, File apkFile, String installedSignature,
			String archiveSignature) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPackageManager pm = shadowOf(context.getPackageManager());
		pm.getInternalMutablePackageInfo(context.getPackageName()).signatures =
				new Signature[] {new Signature(installedSignature)};
		PackageInfo archive = new PackageInfo();
		archive.packageName = context.getPackageName();
		archive.signatures = new Signature[] {new Signature(archiveSignature)};
		pm.setPackageArchiveInfo(apkFile.getAbsolutePath(), archive);
	}

	// Runs the main looper, as Android would, until the dialog closes (10 seconds at most).
	public static void runUntilClosed(Dialog dialog) throws InterruptedException {
		// On Android the main looper runs on its own; here work posted to it from other threads
		// runs only at each idle().
		for (int i = 0; i < 500 && dialog.isShowing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
