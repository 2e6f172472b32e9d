/*
 * Checks GameBaseActivity's static entry points against an activity Robolectric creates: the VIEW
 * intent that opens a web page, and the channel id read from apiid meta-data, which also chooses
 * UpdateManager's version file.
 */
package org.syvirex.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameBaseActivityTest {
	private GameBaseActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(GameBaseActivity.class).setup().get();
	}

	@Test
	public void browserShowWebpageStartsViewIntent() {
		// The call takes no activity, so it must reach the one built in setUp, whose shadow
		// records the started intent.
		GameBaseActivity.BrowserShowWebpage("http://www.gamevendor.example/news");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("http://www.gamevendor.example/news"), started.getData());
	}

	@Test
	public void gameApiIdComesFromMetaDataAndPicksVersionFile() {
		Bundle metaData = shadowOf(activity.getPackageManager())
				.getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
		// A numeric meta-data value is held as an Integer, so the manifest's apiid reads as 1, not
		// "1".
		assertEquals(1, metaData.get("apiid"));
		assertEquals(1, GameBaseActivity._GetGameApiId());
		// Writing into the package manager's own Bundle makes the next read see 7 without
		// rebuilding the activity.
		metaData.putInt("apiid", 7);
		assertEquals(7, GameBaseActivity._GetGameApiId());
		assertEquals("http://www.gamevendor.example/version/version_huawei.xml",
				new UpdateManager(activity).getUrl());
		// With no apiid the id falls back to 1.
		metaData.remove("apiid");
		assertEquals(1, GameBaseActivity._GetGameApiId());
	}
}
