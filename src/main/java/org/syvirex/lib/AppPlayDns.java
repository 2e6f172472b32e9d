/*
 * Resolves a domain to IP addresses through the MSDKDnsResolver singleton and passes them to
 * native code. InitHttpDns must be called first to initialize the resolver and UserAction with the
 * stored context. GetIps then resolves on a new thread through WGGetHostByName and reports the
 * result through AppPlayNatives.nativeGetIps.
 */
package org.syvirex.lib;

import android.content.Context;
import android.util.Log;

import com.tencent.beacon.event.UserAction;
import com.tencent.msdk.dns.MSDKDnsResolver;

import java.util.Vector;

public class AppPlayDns {

	public Context mContext;

	public AppPlayDns(Context ctx) {
		this.mContext = ctx;
	}

	public void InitHttpDns() {
		MSDKDnsResolver.getInstance().init(mContext);
		UserAction.initUserAction(mContext);
	}

	public void GetIps(final String domain) {
		Log.d("appplay.lib", "Dns GetIps:" + domain);
		new Thread(new Runnable() {
			public void run() {
				String sIps = null;
				Log.d("appplay.lib", "Dns Thread");
				if (domain != null) {
					Vector<String> vector = WGGetHostByName(domain);
					if (vector != null) {
						// Vector.toString gives "[a, b]", so stripping the brackets yields "a, b",
						// and an empty vector yields "" rather than null.
						sIps = vector.toString().replace("[", "").replace("]", "");
						Log.d("appplay.lib", "Dns sIps is111111111:" + sIps);
					}
				}
				Log.d("appplay.lib", "Dns sIps sDoMain:" + domain + "  sIps:" + sIps);
				AppPlayNatives.nativeGetIps(domain,sIps);
			}
		}).start();
	}

	public static Vector<String> WGGetHostByName(String hostname) {
		String sIps = MSDKDnsResolver.getInstance().getAddrByName(hostname);
		Log.d("appplay.lib", "Dns sIps is2222222:" + sIps);
		Vector<String> vector = new Vector<String>();
		if (sIps != null) {
			// multiple addresses are separated by ';'
			if (sIps.contains(";")) {
				String[] temp = sIps.split(";");
				for (int i = 0; i < temp.length; i++) {
					vector.add(temp[i]);
				}
			} else {
				vector.add(sIps);
			}
		}
		return vector;
	}
	
}
