// Stand-in for the Gionee game SDK (com.gionee.gsp): the platform object, with nothing to set up.
package com.gionee.gsp;

import android.content.Context;

public class GnCommplatform {
	private static GnCommplatform instance = null;

	private GnCommplatform() {
	}

	public static synchronized GnCommplatform getInstance(Context ctx) {
		if (instance == null) {
			instance = new GnCommplatform();
		}
		return instance;
	}
}
