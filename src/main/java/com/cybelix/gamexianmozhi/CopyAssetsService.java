/*
 * Copies bundled assets into a target folder on a background worker thread, reporting progress to
 * the app through local broadcasts. onHandleIntent reads the target path and the directory and
 * file name lists from the intent extras. It creates the directories first and then copies the
 * files, because each file is written to targetPath plus its asset name and so may land inside one
 * of those directories. Progress goes out as "progress"/"max" pairs on
 * XMZClient.ResponseReceiver.ACTION_RESP. A final pair where progress equals max signals
 * completion.
 */
package com.cybelix.gamexianmozhi;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyAssetsService extends IntentService {

	public CopyAssetsService() {
		super("CopyAssetsService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The extras, targetPath, dirs and files are all required; each is dereferenced without a
		// check.
		Bundle extras = intent.getExtras();
		String targetPath = extras.getString("targetPath");
		
		Log.d("SDK Test","targetPath:"+targetPath);
		String[] dirs = extras.getStringArray("dirs");
		String[] files = extras.getStringArray("files");
		copyFileOrDir(targetPath,dirs,files);
		
		// Sent after every copy, including any that failed. progress equals max here, and that
		// equality is what the receiver treats as completion.
		BroadcastStatus(files.length,files.length);
	}

	private void copyFileOrDir(String targetPath, String[] dirs, String[] files) {
		mkDirs(targetPath, dirs);
		copyFiles(targetPath, files);

	}

	/**
	 * Uses mkdir, which creates one level only. A nested name such as "a/b" works only if "a"
	 * appears earlier in dirs.
	 */
	private void mkDirs(String targetPath, String[] dirs) {
		for (String dirname : dirs) {
			String fullPath = targetPath + "/" + dirname;
			File dir = new File(fullPath);
			if (!dir.exists())
				dir.mkdir();
			Log.v("tag", dirname);
		}
	}

	/**
	 * Sends 0/total before any copy, then one update after each 14th file counting from the first.
	 * For 30 files it reports 0, 0, 14 and 28; the closing 30/30 comes from onHandleIntent.
	 */
	private void copyFiles(String targetPath, String[] files) {
		int i=0;
		int total = files.length;
		BroadcastStatus(0,total);
		for (String filename : files) {
			copyFile(targetPath, filename);
			if ( (i % 14 == 0) && (total != 0)){
				BroadcastStatus(i,total);
			}
			++i;
		}
	}

	/**
	 * Streams one asset in 1024-byte chunks, overwriting any existing file of that name. An
	 * IOException is logged and only this file is skipped, so the caller's loop continues.
	 */
	private void copyFile(String targetPath, String filename) {
		AssetManager assetManager = this.getAssets();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = assetManager.open(filename);
			if(filename.contains(".db"))
				Log.d("payment_test","open file success");
			String newFileName = targetPath + '/' + filename;
			out = new FileOutputStream(newFileName);
			
			if(filename.contains(".db"))
				Log.d("payment_test","open stream success");
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			// The streams are set to null after closing so the finally block does not close them a
			// second time.
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null;
		} catch (IOException e) {
			Log.e("tag exc", e.getMessage());
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				Log.e("tag exc", e.getMessage());
			}
		}
	}
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process, such as
	 * XMZClient's ResponseReceiver, get it.
	 */
	private void BroadcastStatus(int progress,int max){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(XMZClient.ResponseReceiver.ACTION_RESP);
		Bundle b = new Bundle();
		b.putInt("progress",progress);
		b.putInt("max",max);
		broadcastIntent.putExtras(b);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
