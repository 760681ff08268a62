// Stand-in for the 91 platform SDK (com.wali.g.sdk): told when the user leaves the platform's screens.
package com.wali.g.sdk;

public interface OnPlatformBackground {
	void onPlatformBackground();
}
