/*
 * Holds the server endpoint strings, each built by appending a script path to MAIN_URL.
 */
package com.lt.game.sgcards;

public class NetConstant {
	public static String MAIN_URL = "http://netgamedata.example/sanguohot/";
	public static String VERSION_URL = MAIN_URL+"version.php";
	public static String APK_URL = MAIN_URL+"apk.php";
	public static String INFO_URL = MAIN_URL+"res.php?reqType="; 
}
