// Stand-in for the 360 statistics SDK (com.qihoo.stat): there is no statistics service to start.
package com.qihoo.stat;

import android.content.Context;

public class QHStatDo {
	public static void init(Context ctx) {
	}
}
