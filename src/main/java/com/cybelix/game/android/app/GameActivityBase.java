/*
 * Base Cocos2d-x activity that sets up the app at startup, tracks the lifecycle and runs a
 * portrait-image picker whose result is handed to native code. onCreate registers the static
 * instance, runs onCreateInBackground on an AsyncTask and runs onCreateOnUIThread on the main
 * thread; the latter builds the notification controller that onPause and onResume rely on. A
 * portrait request goes from showSelectImageDialog to the camera or gallery, then to
 * onActivityResult and doCrop. From there it is either saved directly or passed through a crop
 * activity whose result returns to onActivityResult, and it always ends in doSelectImageCallback.
 * Result codes this class does not own are forwarded by reflection to registered listener classes,
 * while mSelectedImagePath holds the output file for one selection.
 */
package com.cybelix.game.android.app;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.dolphin.browser.util.UninstallWatcher;
import com.cybelix.game.android.message.NotificationController;
import com.cybelix.game.android.message.PushNotificationManager;
import com.cybelix.game.android.tracker.BelugaTracker;
import com.cybelix.game.android.ui.DialogHost;
import com.cybelix.game.android.utils.Log;
import com.cybelix.game.android.utils.UIThread;
import com.tendcloud.tenddata.TalkingDataGA;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GameActivityBase extends Cocos2dxActivity {

	private static final String TAG = GameActivityBase.class.getSimpleName();

	/**
	 * Upper bound in pixels for an image stored without cropping, and also the size the crop
	 * activity is asked to output.
	 */
	private static final int MAX_PORTRAIT_WIDTH = 256;
	private static final int MAX_PORTRAIT_HEIGHT = 256;
	
	/**
	 * Distinct request codes let onActivityResult tell the three portrait steps apart; any other
	 * code falls through to the registered listeners.
	 */
	private static final int REQUEST_CODE_CAPTURE_IMAGE = 0x201;
	private static final int REQUEST_CODE_SELECT_IMAGE  = 0x202;
	private static final int REQUEST_CODE_CROP_IMAGE    = 0x203;

	private static GameActivityBase sInstance;
	/**
	 * Listener classes consulted in registration order for other activity results; the list is
	 * created lazily and kept free of duplicates by addActivityResultListener.
	 */
	private static List<Class<?>> sActivityResultListeners;

	private final File TEMP_CAPTURE_CACHE_DIR = new File(AppConfig.getInstance().getCachePath("portraits"));
	/**
	 * Fixed file the camera writes to; hasCamara, showCamara and the capture result all use this
	 * same Uri, so each capture overwrites the previous one.
	 */
	private final Uri TEMP_CAPTURE_PATH = Uri.fromFile(TEMP_CAPTURE_CACHE_DIR).buildUpon()
            .appendPath("temp.png").build();

	/**
	 * Output file for the current selection, named lazily by ensureSelectedImagePath and reset to
	 * null by doSelectImageCallback so the next selection gets a new name.
	 */
	private File mSelectedImagePath;
	private DialogHost mDialogHost;

	private static final int CROP_DELAY = 500;

	public GameActivityBase() {
	}

	public static GameActivityBase getInstance() {
		return sInstance;
	}
	
	public static void setInstance(GameActivityBase activity) {
		sInstance = activity;
	}
	
	public static void addActivityResultListener(Class<?> c) {
		if (sActivityResultListeners == null) {
			sActivityResultListeners = new ArrayList<Class<?>>();
		}

		if (!sActivityResultListeners.contains(c)) {
			sActivityResultListeners.add(c);
		}
	}
	
	public static void removeActivityResultListener(Class<?> c) {
		if (sActivityResultListeners != null) {
			sActivityResultListeners.remove(c);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// The static instance is set before anything else so callers of getInstance, such as
		// PhoneManager.getAppName, see this activity.
		GameActivityBase.setInstance(this);

        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		// Runs onCreateInBackground on an AsyncTask thread alongside the UI-thread setup below;
		// the two are not ordered against each other.
		new AsyncInitializationTask().execute();
        
        onCreateOnUIThread(this);
    }

    protected void onCreateOnUIThread(final Context context) {
        mDialogHost = DialogHost.getDialogHost(context);
        
        UIThread.init();

        AppConfig conf = AppConfig.getInstance();
        // Starting the push service is postponed by 30 seconds (30 * 1000 ms); the setting counts
        // as enabled when it is absent.
        if (conf.getValue("push_notification_enable", true)) {
            UIThread.runDelayed(new Runnable() {
                @Override
                public void run() {
                    PushNotificationManager.startForceEx(context,false);
                }
            }, 30 * 1000);
        }

		if (conf.getValue("KeepScreenOn", true)) {
			AppUtils.keepScreenOn(this, true);
		}
		
        TalkingDataGA.sPlatformType = 1;
        TalkingDataGA.DEBUG = false;
        BelugaTracker.initBeluga(this);
        BelugaTracker.onCreat(this);
        BelugaTracker.trackUpdate(this);
        
		// 清除通知栏
		PushNotificationManager.stopLocalPushEx(context);
		
		Intent intent = this.getPackageManager().getLaunchIntentForPackage(
				this.getPackageName());
		// Created last in setup but needed by onPause and onResume; the pending intent reopens the
		// app's launch activity.
		mNotificationController = new NotificationController(this,
				PendingIntent.getActivity(this, 0, intent, 0),
				0);
		
    }

	/**
	 * Hook for subclasses, called from AsyncInitializationTask on a worker thread, so overrides
	 * must not touch views.
	 */
	protected void onCreateInBackground() {
    }

	NotificationController mNotificationController;
	@Override
	protected void onPause() {
		super.onPause();
		BelugaTracker.onPause(this);
		TalkingDataGA.onPause(this);

		// While the activity is paused a notification built from the activity title stays posted;
		// onResume cancels it.
		mNotificationController.sendNotification(getTitle().toString(), getTitle()+"正在后台运行");
	}

	@Override
	protected void onResume() {
		super.onResume();
		BelugaTracker.onResume(this);
		TalkingDataGA.onResume(this);

		mNotificationController.cancelNotification();
	}

	public void showSelectImageDialog() {
		// Without a camera app the dialog is skipped and the gallery chooser opens directly.
		if (hasCamara()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.change_portrait_prompt);
			builder.setItems(R.array.select_image_dialog_items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Item positions must match the order of select_image_dialog_items: 0 opens
					// the camera, 1 the gallery.
					switch (which) {
					case 0:
						showCamara();
						break;
					case 1:
						showSelectImageChooser();
						break;
					default:
						break;
					}
				}
			});

			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setCancelable(true);

			AlertDialog d = builder.create();
			d.show();
		} else {
			showSelectImageChooser();
		}
	}

	private void ensureSelectedImagePath() {
		if (mSelectedImagePath == null) {
			// Names the file after the current time as 16 hex digits; for example, a time of 255
			// ms gives 00000000000000ff.png.
			mSelectedImagePath = new File(TEMP_CAPTURE_CACHE_DIR,
					String.format("%016x.png", System.currentTimeMillis()));
		}
	}

	private boolean hasCamara() {
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, TEMP_CAPTURE_PATH);
		PackageManager pm = getPackageManager();
		// Asks the package manager which activities can handle the capture intent; a non-empty
		// list means a camera app exists.
		List<ResolveInfo> result = pm.queryIntentActivities(intent, 0);
		return result != null && result.size() > 0;
	}

	protected void showSelectImageChooser() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.putExtra("return-data", true);

		// The chooser's result arrives under REQUEST_CODE_SELECT_IMAGE, with the picked image's
		// Uri in data.getData().
		startActivityForResult(Intent.createChooser(intent, this.getText(R.string.pick_portrait_title)),
				REQUEST_CODE_SELECT_IMAGE);
	}

	protected void showCamara() {
		try {
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, TEMP_CAPTURE_PATH);
			startActivityForResult(intent, REQUEST_CODE_CAPTURE_IMAGE);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(this.getApplication(), R.string.unable_to_use_camara,
					Toast.LENGTH_LONG).show();
		}
	}
	
	protected void showToast(final CharSequence text) {
		Toast.makeText(this.getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}
	
	protected void showToast(final int textId) {
		Toast.makeText(this.getApplicationContext(), textId, Toast.LENGTH_LONG).show();
	}

	private String saveBitmap(Bitmap bitmap) {
		ensureSelectedImagePath();
		Log.d(TAG, "saveBitmap(...) to %s", mSelectedImagePath.toString());
		OutputStream out = null;
		try {
			out = new FileOutputStream(mSelectedImagePath);
			// PNG is lossless, so the quality argument 0 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
			out.flush();

			// Returns the saved path; on any failure the exception is printed and null is returned
			// instead, and the stream is closed in finally either way.
			return mSelectedImagePath.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return null;
	}

	private void doCrop(Uri path) {
		Bitmap bitmap = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inDensity = getResources().getDisplayMetrics().densityDpi;
		// Content Uris from the gallery are read through the content resolver; other Uris, such as
		// the file Uri of a camera capture, are decoded from their path.
		if (path.getScheme().equalsIgnoreCase("content")) {
			InputStream input = null;
			try {
				input = getContentResolver().openInputStream(path);
				bitmap = BitmapFactory.decodeStream(input, null, opts);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			bitmap = BitmapFactory.decodeFile(path.getPath(), opts);
		}
		
		ensureSelectedImagePath();
		// Images wider or taller than 256 pixels, or not square, go to the crop activity: 300x300
		// or 200x150 is cropped, while 200x200 is saved as is. A null bitmap means decoding
		// failed.
		if(bitmap != null && (opts.outWidth > MAX_PORTRAIT_WIDTH || opts.outHeight > MAX_PORTRAIT_HEIGHT || opts.outWidth != opts.outHeight)) {
			// Only the decoded size was needed here; the crop activity reads the image again from
			// path.
			bitmap.recycle();

			mDialogHost.showProgressDialog(R.string.processing);

			// HACK: wait for 500ms to display progressbar dialog.
			UIThread.runDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						mDialogHost.dismissProgressDialog();

						Intent intent = createCropIntent();
						intent.setDataAndType(path, "image/*");
						startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
					} catch (android.content.ActivityNotFoundException e) {
						// some device is unable to crop image.
						showToast(R.string.crop_portrait_failed);
						// Clears mSelectedImagePath without notifying native code, which ends this
						// selection.
						doSelectImageCallback(null);
					}
				}
			}, CROP_DELAY);
		} else if(bitmap != null) {
			String imagePath = saveBitmap(bitmap);
			doSelectImageCallback(imagePath);
			bitmap.recycle();
		} else {
			showToast(R.string.load_portrait_failed);
			doSelectImageCallback(null);
		}
	}

	/**
	 * Requests a square crop scaled to 256x256 and returned as a bitmap in the result extras under
	 * data, which the crop branch of onActivityResult reads and saves to mSelectedImagePath.
	 */
	private Intent createCropIntent() {
		ensureSelectedImagePath();

		Log.d(TAG, "createCropIntent({output=%s, ...})", mSelectedImagePath.toString());

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", MAX_PORTRAIT_WIDTH);
		intent.putExtra("outputY", MAX_PORTRAIT_HEIGHT);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);

		return intent;
	}

	private void doSelectImageCallback(final String imagePath) {
		// Native code is only called with a non-empty path; an empty or null result just ends the
		// selection.
		if (!TextUtils.isEmpty(imagePath)) {
			Log.d(TAG, "doSelectImageCallback(%s)", mSelectedImagePath.toString());
			ClientBaseNativeLib.callbackSelectImageResultSafe(imagePath);
		}

		// Cleared on every call, so each selection starts with a fresh output name.
		mSelectedImagePath = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case REQUEST_CODE_CAPTURE_IMAGE: {
				// The camera wrote to TEMP_CAPTURE_PATH; a cancelled capture leaves an earlier file
				// there, so it is decoded only on RESULT_OK.
				if (RESULT_OK == resultCode) {
					doCrop(TEMP_CAPTURE_PATH);
				} else {
					doSelectImageCallback(null);
				}
				break;
			}

			case REQUEST_CODE_SELECT_IMAGE: {
				if (data != null) {
					doCrop(data.getData());
				} else if (RESULT_OK != requestCode) {
					showToast("选择头像失败");
					doSelectImageCallback(null);
				}
				break;
			}

			case REQUEST_CODE_CROP_IMAGE: {
				// Tracks whether a bitmap came back, so a cancelled or empty crop still ends the
				// selection through the callback.
				boolean cropped = false;
				if (RESULT_OK == resultCode) {
					if (data != null) {
						Log.d(TAG, "onActivityResult(REQUEST_CODE_CROP_IMAGE, RESULT_OK,...) output = %s", mSelectedImagePath);

						Bundle extras = data.getExtras();
						if (extras != null) {
							Bitmap bitmap = extras.getParcelable("data");
							if (bitmap != null) {
								cropped = true;

								String imagePath = saveBitmap(bitmap);
								bitmap.recycle();

								doSelectImageCallback(imagePath);
							}
						}
					}
				}

				if (!cropped) {
					doSelectImageCallback(null);
				}
				break;
			}

			default: {
				try {
					if (sActivityResultListeners != null) {
						// Each class must declare a public static onActivityResult(int, int,
						// Intent) returning a Boolean, and the first one returning true stops the
						// loop. A reflection error is printed and also ends the loop, so later
						// listeners are skipped.
						for (Class<?> c : sActivityResultListeners) {
							Method method = c.getMethod("onActivityResult", int.class, int.class, Intent.class);
							boolean matched = (Boolean) method.invoke(null, requestCode, resultCode, data);
							if (matched) {
								break;
							}
						}					
					}
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}
	
	/**
	 * Appends package name, version code, channel id, device id, model, first install and last
	 * update times, and the current time in ms to urlHost as query parameters. It then passes the
	 * resulting URL to UninstallWatcher and starts its watcher asynchronously.
	 */
	public void uninstallWatcherStart(final String urlHost){
		Context context = AppConfig.getInstance().getAppContext();
		
		String pn = context.getPackageName();
		int v = AppUtils.getVersionCode(context);
		String s = CommonSettings.getSharedInstance().getChannelId();
		String id = AppUtils.getDeviceId(context);
		String m = AppUtils.getDeviceModel();
		long it = AppUtils.getFirstInstallTime(context);
		long ut = AppUtils.getLastUpdateTime(context);
		long t = System.currentTimeMillis();
		String urlFormat = "%s?pn=%s&v=%d&s=%s&id=%s&m=%s&it=%d&ut=%d&t=%d";
		String openUrl = String.format(urlFormat,
				urlHost, pn, v,
				s, id, m,
				it, ut, t);
		
		UninstallWatcher.getInstance().setUninstallOpenUrl(openUrl);
		UninstallWatcher.getInstance().startWatchServerAsync(this);
	}
	
	/**
	 * 安装快捷方式需要权限：
	 * <uses-permission
	 * android:name="com.android.launcher.permission.INSTALL_SHORTCUT" />
	 * */
	public void installShortcut(int iconId, Class<?> intentClass) {
		// The first-launch flag is cleared before sending, so the broadcast goes out only on the
		// first launch AppConfig records, even if the launcher ignores it.
		if (AppConfig.getInstance().isFirstLaunch()) {
			AppConfig.getInstance().saveFirstLaunch(false);

			Intent targetIntent = new Intent(this.getApplicationContext(), intentClass);
			targetIntent.setAction(Intent.ACTION_MAIN);
			
			Intent shortCutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			// Setting duplicate to false asks the launcher not to add a second copy of an existing
			// shortcut; the label comes from the activity title and the icon from iconId.
			shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, targetIntent)
					.putExtra("duplicate", false)
					.putExtra(Intent.EXTRA_SHORTCUT_NAME, getTitle())
					.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
						Intent.ShortcutIconResource.fromContext(
								this.getApplicationContext(), iconId));

			this.getApplicationContext().sendBroadcast(shortCutIntent);
		}
	}

    final class AsyncInitializationTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            onCreateInBackground();
            return null;
        }
    }

}
