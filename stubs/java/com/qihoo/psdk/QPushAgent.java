// Stand-in for the 360 push SDK (com.qihoo.psdk): there is no push service to start.
package com.qihoo.psdk;

import android.content.Context;

public class QPushAgent {
	public static void init(Context ctx) {
	}
}
