/*
 * Runs requests posted by XMZClient's static entry points on the thread that created the handler.
 * It acts only on the copy-assets and APK-update codes; every other code returns without effect.
 */
package com.cybelix.gamexianmozhi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class JNIHandler extends Handler{
	static public final int HANDLER_WEBVIEW = 1;
	static public final int HANDLER_LOGIN = 2;
	static public final int HANDLER_GUEST_LOGIN = 3;
	static public final int HANDLER_USER_CENTER = 4;
	static public final int HANDLER_DO_EXCHANGE = 5;
	static public final int HANDLER_GUEST_REGIST = 6;
	static public final int HANDLER_DO_EXCHANGE_MM = 7;
	static public final int HANDLER_COPY_ASSETS = 8;
	static public final int HANDLER_UPDATE_APK = 9;
	private XMZClient ctx;
	
	/**
	 * The context must be an XMZClient, or the cast throws.
	 */
	public JNIHandler(Activity context){
		ctx = (XMZClient) context;
	}
	
	@Override
	public void handleMessage(Message msg) {
		Bundle bundle = msg.getData();
		switch(msg.what){
		case HANDLER_COPY_ASSETS:
			// Each case reads the bundle key its XMZClient sender wrote, "path" here and "url"
			// below.
			ctx.CopyAssets(bundle.getString("path"));
			break;
		case HANDLER_UPDATE_APK:
			ctx.DownloadInstall(bundle.getString("url"));
			break;
		default:
			return;
		}
	}
}
