// Stand-in for the Cocos2d-x engine (org.cocos2dx.lib): nothing to release; ends the process on request.
package org.cocos2dx.lib;

public class Cocos2dxHelper {
	public static void end() {
	}

	public static void terminateProcess() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
