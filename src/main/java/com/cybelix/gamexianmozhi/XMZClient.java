/*
 * Hosts the cocos2d-x game view and connects native code to Android services. Native code calls
 * the static methods, which wrap each request in a Message for the static JNIHandler set up in
 * onCreate. Those static entry points therefore must not run before onCreate. A resource copy
 * starts CopyAssetsService and opens a progress dialog. ResponseReceiver updates that dialog from
 * the service's broadcasts and, on completion, calls nativeStartUpdate on the GL thread. APK
 * updates go to DownloadInstallApk, which is set up at the end of onCreate.
 */
package com.cybelix.gamexianmozhi;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.WindowManager;

import com.cybelix.game.android.app.AppUtils;
import com.cybelix.game.android.app.GameActivationListener;
import com.cybelix.game.android.app.GameActivityBase;

import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class XMZClient extends GameActivityBase{
	private Intent mServiceIntent;
	private  Cocos2dxGLSurfaceView mGLView;
	private ProgressDialog progressBar;
	/**
	 * Static so the static entry points can reach it; it is replaced each time onCreate runs.
	 */
	private static JNIHandler jnihandler;
	/**
	 * These ids are set through SetMessageId. Of them, only mStartUpdate is read here, as the
	 * first argument to nativeStartUpdate.
	 */
	private static int mLoginId;
	private static int mGuestLoginId;
	private static int mMMBillingMessageId;
	private static int mLogoutId;
	private static int mStartUpdate;
	private String mIMEI = "000000";
	private boolean mXmz_mm_enable;
	private String[] mFileArray;
	private String[] mDirArray;
	private DownloadInstallApk mDownloadInstallApk;
	
	/**
	 * Runs on the main thread, because LocalBroadcastManager delivers there. progressBar has
	 * already been created by CopyAssets in the same main-thread call that started the service.
	 */
	public class ResponseReceiver extends BroadcastReceiver {
		public static final String ACTION_RESP = 
				"com.cybelix.game.xianmozhi.intent.action.MESSAGE_PROCESSED";

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
			int progress = b.getInt("progress");
			int max = b.getInt("max");
			progressBar.setMax(max);
			progressBar.setProgress(progress);
			// The service's final broadcast sends files.length for both values, so this branch
			// runs once the copy loop has finished.
			if(progress == max){
					// The native call is queued to the GL thread that runs the native game code,
					// not made from the main thread.
					Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() 
					{
						@Override
						public void run() 
						{
							nativeStartUpdate(mStartUpdate,0);
						}

					});
					progressBar.dismiss();
			}

		}
	}
	
	private ResponseReceiver mReceiver;
	
	static {
		// Both libraries load when the class loads, before any native method such as
		// nativeStartUpdate can be called.
		System.loadLibrary("cocosdenshion");
		System.loadLibrary("xmz");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String edition = "xianmozhi-";
		GameActivationListener.getInstance().setActivationChannelPrefix(edition);
		installShortcut(R.drawable.icon, XMZClient.class);
		String pacakgeName = getApplication().getPackageName();
		super.setPackageName(pacakgeName);
		setContentView(R.layout.game_demo);
		jnihandler = new JNIHandler(this);
		mIMEI = AppUtils.getDeviceId(this);
		mGLView = (Cocos2dxGLSurfaceView) findViewById(R.id.game_gl_surfaceview);
		mGLView.setTextField((Cocos2dxEditText) findViewById(R.id.textField));
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// The same intent is reused for every copy request; CopyAssets puts new extras on it each
		// time.
		mServiceIntent = new Intent(this, CopyAssetsService.class);
		IntentFilter filter = new IntentFilter(ResponseReceiver.ACTION_RESP);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		mReceiver = new ResponseReceiver();
		// Registered locally to match how CopyAssetsService sends its broadcasts; it is
		// unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
		
		// These resource arrays set which directories and files every copy request handles.
		mFileArray = getResources().getStringArray(R.array.fileArray);
		mDirArray = getResources().getStringArray(R.array.dirArray);
		mDownloadInstallApk = new DownloadInstallApk(this);
		// Registers the download-complete receiver on this activity and creates the polling
		// handler on the main thread.
		mDownloadInstallApk.initDownloadManager();
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The GL view follows the activity's lifecycle so rendering stops while the activity is
		// paused.
		mGLView.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mGLView.onResume();
	}
	
	private native int nativeStartUpdate(int startId,int platid);
	
	/**
	 * Returns a fixed platform string to the caller.
	 */
	static public String GetPlatform(){
		return "301";
		
	}
	
	static public void DisplayWebView(String url){
		Message msg = new Message();
		msg.what = JNIHandler.HANDLER_WEBVIEW;
		msg.obj = url;
		jnihandler.sendMessage(msg);
	}
	
	static public void Login(){
		Message msg = new Message();
		msg.what = JNIHandler.HANDLER_LOGIN;
		jnihandler.sendMessage(msg);
		Log.i("payment_test", "login called!");
	}
	
	/**
	 * Stores ids supplied by the caller in static fields shared by all instances.
	 */
	static public void SetMessageId(int loginId,int guestLoginId,int MMBillingId,int logoutId,int starupdateId){
		mLoginId = loginId;
		mGuestLoginId = guestLoginId;
		mMMBillingMessageId = MMBillingId;
		mLogoutId = logoutId;
		mStartUpdate = starupdateId;
	}
	
	static public void GuestLogin(){
		Message msg = new Message();
		msg.what = JNIHandler.HANDLER_GUEST_LOGIN;
		jnihandler.sendMessage(msg);
	}
	
	static public void GuestRegist(){
		Message msg = new Message();
		msg.what = JNIHandler.HANDLER_GUEST_REGIST;
		jnihandler.sendMessage(msg);
	}
	static public void EnterUserCenter(){
		Message msg = new Message();
		msg.what = JNIHandler.HANDLER_USER_CENTER;
		jnihandler.sendMessage(msg);
	}
	
	/**
	 * Can be called from any thread. The handler performs the copy on its own thread via
	 * CopyAssets.
	 */
	static public void  CopyResourceTo(String path){
		Message msg = new Message();
		msg.what = JNIHandler.HANDLER_COPY_ASSETS;
		Bundle bundle = new Bundle();
		bundle.putString("path", path);
		msg.setData(bundle);
		jnihandler.sendMessage(msg);
	}
	
	static public void  UpdateApk(String url){
		Message msg = new Message();
		msg.what = JNIHandler.HANDLER_UPDATE_APK;
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		msg.setData(bundle);
		jnihandler.sendMessage(msg);
	}
	
	/**
	 * Packs the charge details under the keys "name", "description", "num" and "orderid".
	 */
	static public void DoCharge(String name,String desc,String orderId,int num){
		Message msg = new Message();
		msg.what = JNIHandler.HANDLER_DO_EXCHANGE;
		Bundle bundle = new Bundle();
		bundle.putString("name", name);
		bundle.putString("description",desc);
		bundle.putInt("num", num);
		bundle.putString("orderid", orderId);
		msg.setData(bundle);
		jnihandler.sendMessage(msg);
	}
	
	static public void DoChargeMM(String paycode,int num){
		Message msg = new Message();
		msg.what = JNIHandler.HANDLER_DO_EXCHANGE_MM;
		Bundle bundle = new Bundle();
		bundle.putString("paycode", paycode);
		bundle.putInt("num", num);
		msg.setData(bundle);
		jnihandler.sendMessage(msg);
	}
	
	public void CopyAssets(String targetPath){
		/**   
		 * 参数bundle中需要放置的内容为：   
		 * targetPath：sd卡上的资源文件夹路径    
		 * dirs：[] 文件夹名列表   
		 * files：[] 文件名列表   
		 */   
		Bundle b = new Bundle();
		b.putStringArray("dirs", mDirArray);
		b.putStringArray("files", mFileArray);
		b.putString("targetPath", targetPath);
		mServiceIntent.putExtras(b);
		// The service starts before the dialog opens. Any progress broadcast is delivered on the
		// main thread after this method returns, so by then openProgressBar has set progressBar.
		startService(mServiceIntent);
		openProgressBar();
	}

	private void openProgressBar(){

		progressBar = new ProgressDialog(this);
		progressBar.setCancelable(false);
		
		progressBar.setMessage(this.getResources().getString(R.string.ex_file));
		progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressBar.show();

	}
	
	public void DownloadInstall(String url){
		// The file name is the last path segment, so "dl/v2/game.apk" gives "game.apk". split
		// drops trailing empty strings, so "dl/v2/" gives "v2".
		String[] bits = url.split("/");
		String lastOne = bits[bits.length-1];
		mDownloadInstallApk.downloadapk(url, lastOne);
	}
	
}
