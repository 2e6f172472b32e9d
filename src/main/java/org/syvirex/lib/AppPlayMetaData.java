/*
 * Reads one entry from the running app's own manifest meta-data through the package manager and
 * returns it as text.
 */
package org.syvirex.lib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppPlayMetaData {

	// The application's meta-data value as a String, or null when it is absent.
	// Android stores android:value="7" as an Integer, so any stored type is converted.
	public static String GetMetaData(Context context, String name) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares no meta-data at all, so that case and an
			// unknown name both fall through to null.
			Object value = info.metaData == null ? null : info.metaData.get(name);
			if (value != null) {
				return String.valueOf(value);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
}
