// Replacement for Tencent's HTTPDNS SDK, which no registry serves: it resolves through
// the system's resolver and joins the addresses with ';'.
package com.tencent.msdk.dns;

import android.content.Context;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class MSDKDnsResolver {
	private static final MSDKDnsResolver sInstance = new MSDKDnsResolver();

	public static MSDKDnsResolver getInstance() {
		return sInstance;
	}

	public void init(Context context) {
		// the system's resolver needs no set-up
	}

	// "" when the name does not resolve
	public String getAddrByName(String domain) {
		StringBuilder ips = new StringBuilder();
		try {
			for (InetAddress address : InetAddress.getAllByName(domain)) {
				if (ips.length() > 0) {
					ips.append(';');
				}
				ips.append(address.getHostAddress());
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return ips.toString();
	}
}
