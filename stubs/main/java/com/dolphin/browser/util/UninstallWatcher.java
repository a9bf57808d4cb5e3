/*
 * Stand-in for the uninstall watcher library (its native watcher process is not in this repo):
 * once started, a thread of its own checks every second whether the app's data folder is gone,
 * and then opens the kept URL in a browser.
 */
package com.dolphin.browser.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class UninstallWatcher {

	private static final long CHECK_INTERVAL = 1000;

	private static final UninstallWatcher INSTANCE = new UninstallWatcher();

	private volatile String mOpenUrl;

	public static UninstallWatcher getInstance() {
		return INSTANCE;
	}

	public void setUninstallOpenUrl(String url) {
		mOpenUrl = url;
	}

	public void startWatchServerAsync(Context context) {
		final Context appContext = context.getApplicationContext();
		final File dataDir = new File(appContext.getApplicationInfo().dataDir);
		Thread watcher = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (dataDir.exists()) {
						Thread.sleep(CHECK_INTERVAL);
					}
				} catch (InterruptedException e) {
					return;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mOpenUrl));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				appContext.startActivity(intent);
			}
		}, "UninstallWatcher");
		watcher.setDaemon(true);
		watcher.start();
	}
}
