package com.cybelix.game.android.crashreporter;

import android.app.Application;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * An application that saves the stack trace of every uncaught exception and offers the saved
 * reports to the user at the next start.
 */
public abstract class CrashReportingApplication extends Application {

	static final String CRASH_DIR = "crashes";

	/**
	 * The address that reports are sent to.
	 */
	public abstract String getReportEmail();

	/**
	 * The dialog's and the e-mail's texts: RES_DIALOG_ICON, RES_DIALOG_TITLE, RES_DIALOG_TEXT,
	 * RES_EMAIL_SUBJECT, RES_EMAIL_TEXT, RES_BUTTON_REPORT and RES_BUTTON_CANCEL.
	 */
	public abstract Bundle getCrashResources();

	@Override
	public void onCreate() {
		super.onCreate();

		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				saveReport(thread, ex);
				if (previous != null) {
					previous.uncaughtException(thread, ex);
				}
			}
		});

		GameBugReporter.getInstance().offerReports(this, null, new File(getFilesDir(), CRASH_DIR));
	}

	private void saveReport(Thread thread, Throwable ex) {
		File dir = new File(getFilesDir(), CRASH_DIR);
		dir.mkdirs();
		PrintStream out = null;
		try {
			out = new PrintStream(new FileOutputStream(
					new File(dir, System.currentTimeMillis() + ".txt")), true, "UTF-8");
			out.println("Thread: " + thread.getName());
			ex.printStackTrace(out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}
}
