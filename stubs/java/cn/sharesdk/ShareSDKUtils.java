// Stand-in for ShareSDK (cn.sharesdk): there is no sharing service to prepare.
package cn.sharesdk;

public class ShareSDKUtils {
	public static void prepare() {
	}
}
