// Stand-in for the game engine's native side of AppPlayNatives: a Robolectric shadow that
// records each call, so that a caller can wait for what the library handed the engine.
package org.syvirex.host;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.syvirex.lib.AppPlayNatives;

@Implements(AppPlayNatives.class)
public class ShadowAppPlayNatives {
	private static final BlockingQueue<List<Object>> calls = new LinkedBlockingQueue<List<Object>>();

	@Implementation
	protected static void nativeGetIps(String domain, String ips) {
		calls.add(Arrays.<Object>asList(domain, ips));
	}

	@Implementation
	protected static void nativeShowUpdateFrame(String content, int type, int serviceCode, int forceUpdate) {
		calls.add(Arrays.<Object>asList(content, type, serviceCode, forceUpdate));
	}

	// The next call's arguments, or null when none comes within 10 seconds.
	public static List<Object> next() throws InterruptedException {
		return calls.poll(10, TimeUnit.SECONDS);
	}

	/**
	 * Robolectric calls this between tests, so calls one test left unread do not answer another's
	 * next().
	 */
	@Resetter
	public static void reset() {
		calls.clear();
	}
}
