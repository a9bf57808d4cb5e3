/*
 * Finds crash report files in a folder and offers each to the user in a dialog that cannot be
 * cancelled, either on a given activity or, when none is given, on the first activity to resume
 * afterwards. The dialog's texts and the target address come from the application, which must be a
 * CrashReportingApplication. Choosing Report builds an e-mail intent with the file's text, and
 * either choice deletes the file.
 */
package com.cybelix.game.android.crashreporter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.cybelix.game.android.app.AppContext;
import com.cybelix.game.android.utils.IOUtilities;
import com.cybelix.game.android.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Offers saved crash reports to the user: a dialog for each, whose Report button sends it by
 * e-mail. Each report file is removed once the user has chosen.
 */
public class GameBugReporter {

	private static final String TAG = GameBugReporter.class.getSimpleName();

	/**
	 * The folder under the app's files folder where the native game writes its crash dumps.
	 */
	static final String NATIVE_CRASH_DIR = "native_crashes";

	private static GameBugReporter sInstance;

	public static synchronized GameBugReporter getInstance() {
		if (sInstance == null) {
			sInstance = new GameBugReporter();
		}
		return sInstance;
	}

	/**
	 * Offers the native crash dumps, on the given activity, or with null on the next activity to
	 * resume.
	 */
	public void checkNativeCrashAndEmail(Activity activity) {
		// Needs AppContext.init to have run. Its application context is cast to Application so
		// that lifecycle callbacks can be registered.
		AppContext context = AppContext.getInstance();
		offerReports((Application) context.getApplicationContext(), activity,
				new File(context.getFilesDir(), NATIVE_CRASH_DIR));
	}

	void offerReports(final Application app, Activity activity, File dir) {
		// listFiles gives null when the folder is missing, so a folder that never received a
		// report ends here just like an empty one.
		final File[] reports = dir.listFiles();
		if (reports == null || reports.length == 0) {
			return;
		}
		if (activity != null) {
			for (File report : reports) {
				// One dialog is made per file, all at once, so the dialogs stack and the user
				// answers them one by one.
				showReportDialog(activity, report);
			}
			return;
		}
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityResumed(Activity resumed) {
				// Unregistering first makes the reports appear only on the first resume, not on
				// every later one. The file list used is the one read at registration.
				app.unregisterActivityLifecycleCallbacks(this);
				for (File report : reports) {
					showReportDialog(resumed, report);
				}
			}

			@Override
			public void onActivityCreated(Activity a, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity a) {
			}

			@Override
			public void onActivityPaused(Activity a) {
			}

			@Override
			public void onActivityStopped(Activity a) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity a, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity a) {
			}
		});
	}

	private void showReportDialog(final Activity activity, final File report) {
		// Throws ClassCastException unless the application extends CrashReportingApplication.
		final CrashReportingApplication app = (CrashReportingApplication) activity.getApplication();
		final Bundle res = app.getCrashResources();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(res.getInt("RES_DIALOG_ICON"));
		builder.setTitle(res.getString("RES_DIALOG_TITLE"));
		builder.setMessage(res.getString("RES_DIALOG_TEXT"));
		// Back cannot dismiss the dialog, so each file is removed through one of the two buttons.
		builder.setCancelable(false);
		builder.setPositiveButton(res.getString("RES_BUTTON_REPORT"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendReport(activity, app.getReportEmail(), res, report);
				// The file's text is already in the intent, so deleting right after starting the
				// send loses nothing. The file is also deleted when reading failed or no mail app
				// exists.
				report.delete();
			}
		});
		builder.setNegativeButton(res.getString("RES_BUTTON_CANCEL"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				report.delete();
			}
		});
		builder.show();
	}

	private void sendReport(Activity activity, String email, Bundle res, File report) {
		String content;
		try {
			content = IOUtilities.loadContent(new FileInputStream(report), "UTF-8");
		} catch (IOException e) {
			Log.e(TAG, e);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to e-mail apps.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
		intent.putExtra(Intent.EXTRA_SUBJECT, res.getString("RES_EMAIL_SUBJECT"));
		intent.putExtra(Intent.EXTRA_TEXT, res.getString("RES_EMAIL_TEXT") + "\n\n" + content);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "No application can send the report");
		}
	}
}
