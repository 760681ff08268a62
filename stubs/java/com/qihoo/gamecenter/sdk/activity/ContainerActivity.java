// Stand-in for the 360 game SDK (com.qihoo.gamecenter.sdk): the SDK's screen, an empty activity.
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
