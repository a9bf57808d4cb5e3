/*
 * Downloads an APK through the system DownloadManager and opens the package installer when the
 * download succeeds. initDownloadManager must be called first, because it sets the manager, the
 * handler and a receiver for ACTION_DOWNLOAD_COMPLETE. downloadapk then enqueues the request and
 * records its id in lastDownload. It shows a horizontal progress dialog and starts a runnable that
 * polls that id about once per second. The poll and the completion receiver share lastDownload and
 * downloadProgressDialog. Setting the dialog to null is what stops the polling loop.
 */
package com.cybelix.gamexianmozhi;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.util.List;

public class DownloadInstallApk {
	private Context mContext = null;
	private DownloadManager mgr = null;
	/**
	 * -1 until the first enqueue. Afterwards it holds the id that both the receiver and the poll
	 * look up.
	 */
	private long lastDownload = -1L;
	private BroadcastReceiver mGingerReceiver;
	private ProgressDialog downloadProgressDialog;
	
	private Handler m_handler;
	/**
	 * Delay in milliseconds between progress polls.
	 */
	private int m_interval = 1000;//update the bytes data every second
	public DownloadInstallApk(Context context){
		super();
		
		mContext = context;
		
	}
	/**
	 * Does nothing at all when the system download UI cannot be resolved. No dialog is shown and
	 * no error is reported.
	 */
	public void downloadapk(String url,String apk){
		if(isDownloadManagerAvailable(mContext)){
			gingerbreadDownload(url,apk);
		}
	}
	
	/**
	 * Must run before downloadapk. mgr and m_handler are used there and in the poll, and both are
	 * null until this runs.
	 */
	public void initDownloadManager(){
		mGingerReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
		    DownloadManager.Query query = new DownloadManager.Query();
		    // Querying by lastDownload ties the completion event to the download this object
		    // enqueued, whatever download the broadcast was raised for.
		    query.setFilterById(lastDownload);
		    Cursor c = mgr.query(query);
		    if (c.moveToFirst()) {
		      int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
		      if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {

		    	  	// Polling stops before the dialog is hidden, so no queued poll runs against a
		    	  	// null dialog.
		    	  	stopRepeatingTask();
 					hideLoading();
					// COLUMN_LOCAL_URI gives the saved file's location. The intent opens it with
					// the APK MIME type, which makes the system offer to install it.
					String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
					Intent promptInstall = new Intent(Intent.ACTION_VIEW)
					            	.setDataAndType(Uri.parse(uriString), "application/vnd.android.package-archive");
					mContext.startActivity(promptInstall);
		      } else if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
		    	  	stopRepeatingTask();
		    	  	hideLoading();
		      }
		    }
		    c.close();
		  }
		}
		};
		mgr = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
		IntentFilter f = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		mContext.registerReceiver(mGingerReceiver, f);
		m_handler = new Handler();
	}
	
	/**
	 * Reports whether the system Downloads list activity can be resolved. Builds before
	 * Gingerbread, and any exception during the check, count as unavailable.
	 */
	public static boolean isDownloadManagerAvailable(Context context) {
		  try {
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
		      Intent intent = new Intent(Intent.ACTION_MAIN);
		      intent.addCategory(Intent.CATEGORY_LAUNCHER);
		      intent.setClassName("com.android.providers.downloads.ui", "com.android.providers.downloads.ui.DownloadList");
		      List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		      return list.size() > 0;
		    } else {
		      return false;
		    }
		  } catch (Exception e) {
		    return false;
		  }
		}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void gingerbreadDownload(String url,String file){
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if(!dir.exists()){
			dir.mkdir();
		}
		String apkpath = dir.getAbsolutePath() + "/" + file;
		File f = new File(apkpath);
		// An older file with the same name is deleted, so the new download is saved under exactly
		// that name.
		if(f.exists()){
			f.delete();
		}
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setDescription(this.mContext.getString(R.string.update_title));
		request.setTitle(this.mContext.getString(R.string.update_detail));
		
		// Saves to the same public Downloads folder and name used for apkpath above.
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,file);
		
		lastDownload = mgr.enqueue(request);
		
		// The dialog must exist before polling starts, because updateStatus writes to it without a
		// null check.
		showLoadingSelf();
		startRepeatingTask();
	}
	
	protected void hideLoading(){
		if(downloadProgressDialog != null){
			downloadProgressDialog.cancel();
			downloadProgressDialog = null;
		}
	}
	
	/**
	 * Sizes are shown in KiB. With 5,242,880 total bytes and 1,048,576 downloaded, the dialog
	 * shows 1024 of 5120. If no row matches the id, the dialog is closed, and its null value ends
	 * the loop.
	 */
	private void updateStatus(){
		DownloadManager.Query q = new DownloadManager.Query();
		q.setFilterById(lastDownload);
		Cursor cursor = mgr.query(q);
		if (!cursor.moveToFirst()) {
			// the download was cancelled or removed
			cursor.close();
			hideLoading();
			return;
		}
		int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
		int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
		downloadProgressDialog.setMax(bytes_total/1024);
		downloadProgressDialog.setProgress(bytes_downloaded/1024);
		cursor.close();
	}
	/**
	 * Re-posts itself only while the dialog is non-null. Once hideLoading clears the dialog, the
	 * next run stops the chain.
	 */
	private Runnable m_statusChecker = new Runnable()
	{
	    @Override 
	    public void run() {
	         updateStatus();
	         if (downloadProgressDialog != null) {
	        	 m_handler.postDelayed(m_statusChecker, m_interval);
	         }
	    }
	};
	
	void startRepeatingTask()
	{
	    // The first check runs at once on the calling thread. Later checks come through m_handler.
	    m_statusChecker.run(); 
	}
	void stopRepeatingTask()
	{
	    m_handler.removeCallbacks(m_statusChecker);
	}
	protected void showLoadingSelf(){
		
		downloadProgressDialog = new ProgressDialog(mContext);
		// The dialog cannot be dismissed by the user. Only completion, failure or a missing row
		// closes it.
		downloadProgressDialog.setCancelable(false);
		downloadProgressDialog.setMessage(mContext.getString(R.string.update_tip));
		downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downloadProgressDialog.setProgress(0);
		downloadProgressDialog.show();
	}
	
}
