// Stand-in for Tencent's Beacon analytics service, which is not rebuilt: it does nothing.
package com.tencent.beacon.event;

import android.content.Context;

public class UserAction {
	public static void initUserAction(Context context) {
	}
}
