/*
 * Checks what AppPlayDns hands the engine once InitHttpDns has run, reading each nativeGetIps call
 * back from ShadowAppPlayNatives in the order made.
 */
package org.syvirex.lib;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.syvirex.host.ShadowAppPlayNatives;

// twin.test has two addresses in the tests' hosts file (src/test/resources/hosts).
@RunWith(RobolectricTestRunner.class)
public class AppPlayDnsTest {
	private AppPlayDns dns;

	@Before
	public void setUp() {
		dns = new AppPlayDns(Robolectric.buildActivity(GameBaseActivity.class).setup().get());
		dns.InitHttpDns();
	}

	@Test
	public void getIpsHandsTheEngineEveryAddress() throws Exception {
		dns.GetIps("twin.test");
		// Both addresses reach the engine in one call, as a single string, not one call per
		// address.
		assertEquals(Arrays.asList("twin.test", "127.0.0.2, 127.0.0.3"), ShadowAppPlayNatives.next());
	}

	@Test
	public void getIpsAnswersNullDomainAndUnknownName() throws Exception {
		dns.GetIps(null);
		// A null domain gives null for both arguments; an unknown name keeps the domain and gets
		// an empty string rather than null.
		assertEquals(Arrays.asList(null, null), ShadowAppPlayNatives.next());
		dns.GetIps("nowhere.test");
		assertEquals(Arrays.asList("nowhere.test", ""), ShadowAppPlayNatives.next());
	}
}
