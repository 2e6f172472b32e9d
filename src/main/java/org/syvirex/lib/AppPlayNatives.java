/*
 * Carries DNS answers and update, notice or Params frames from the library to the engine.
 */
package org.syvirex.lib;

// Implemented by the game engine in native code.
public class AppPlayNatives {
	public static native void nativeGetIps(String domain, String ips);

	public static native void nativeShowUpdateFrame(String content, int type,
			int serviceCode, int forceUpdate);
}
