/*
 * Connects UpdateManagerBase's update check to the engine: each frame the base decides to show
 * goes unchanged to native code.
 */
package org.syvirex.lib;

import android.content.Context;

public class UpdateManager extends UpdateManagerBase {

	public UpdateManager(Context context) {
		super(context);
	}

	// The engine shows its frame and calls StartUpdateaa() when the player accepts.
	@Override
	void onShowUpdateFrame(String content, int type, int serviceCode,
			int forceUpdate) {
		AppPlayNatives.nativeShowUpdateFrame(content, type, serviceCode, forceUpdate);
	}
}
