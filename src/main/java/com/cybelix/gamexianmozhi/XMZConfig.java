/*
 * Exposes two fixed string constants, an application id and key, through static getters.
 */
package com.cybelix.gamexianmozhi;

public class XMZConfig {
	private static final String APPID = "YOUR_APP_ID";
	private static final String APPKEY = "YOUR_APP_KEY";
	
	public static String getAppID(){
		return APPID;
	}
	
	public static String getAppKey(){
		return APPKEY;
	}
}
