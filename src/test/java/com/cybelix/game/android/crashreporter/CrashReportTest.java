/*
 * Checks crash reporting across a restart. An uncaught Java exception must be saved under
 * CRASH_DIR and passed on to the previous default handler, and a native dump in NATIVE_CRASH_DIR
 * is reported as well. On the next app creation and client start, a dialog offers to send the
 * report by mail, and either button leaves the crash folder empty. setUp installs a recording
 * default handler before app.onCreate, and tearDown restores the original one.
 */
package com.cybelix.game.android.crashreporter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.cybelix.game.android.app.AppConfig;
import com.cybelix.gamexianmozhi.XMZClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	/**
	 * Collects every throwable the app's handler passes on; crash() expects exactly the one it
	 * raised.
	 */
	private final List<Throwable> handedOn = new ArrayList<Throwable>();
	private Thread.UncaughtExceptionHandler handler;
	private Application app;
	private XMZClient client;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		handler = Thread.getDefaultUncaughtExceptionHandler();
		// Installed before app.onCreate, because the test expects the app's handler to forward to
		// whatever default handler exists at that point.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
		app.onCreate();
	}

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	/**
	 * Starts the client while no report is pending, so no dialog may appear. Then it hands an
	 * exception directly to the installed default handler for this thread.
	 */
	private Throwable crash() {
		Robolectric.buildActivity(XMZClient.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Throwable crash = new IllegalStateException("boom");
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		assertEquals(Arrays.asList(crash), handedOn);
		return crash;
	}

	/**
	 * Simulates the next start by running onCreate again and starting a new client. It then checks
	 * the dialog's icon, title, message and both button labels.
	 */
	private AlertDialog offerAtNextStart() {
		app.onCreate();
		client = Robolectric.buildActivity(XMZClient.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getResources().getIdentifier("icon", "drawable", app.getPackageName()), shadowOf(dialog).getIconId());
		assertEquals("程序出错了", shadowOf(dialog).getTitle().toString());
		assertEquals("很抱歉，程序意外停止。发送错误报告可以帮助我们改进游戏。", shadowOf(dialog).getMessage().toString());
		assertEquals("发送报告", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		return dialog;
	}

	/**
	 * Idling the main looper lets work posted by the click, such as starting the mail activity,
	 * run before the test inspects it.
	 */
	private void click(int button) {
		offerAtNextStart().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Sending must start ACTION_SEND with the support address and a subject carrying the client
	 * GUID in parentheses, and must leave the given folder empty. Returns the mail body.
	 */
	private String reportSent(File dir) {
		click(AlertDialog.BUTTON_POSITIVE);
		Intent mail = shadowOf(client).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "support@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("错误报告 (" + AppConfig.getInstance().getClientGUID() + ")", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertArrayEquals(new String[0], dir.list());
		return mail.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void javaCrashIsSavedHandedOnAndReportedAtTheNextStart() {
		crash();
		String text = reportSent(new File(app.getFilesDir(), CrashReportingApplication.CRASH_DIR));
		// The body begins with the prompt and a blank line, followed by the thread name, the
		// exception and its first stack frame. That frame lies in this test class because the
		// exception was built here.
		assertTrue(text, text.startsWith("出错时您正在做什么？\n\nThread: " + Thread.currentThread().getName()
				+ "\njava.lang.IllegalStateException: boom\n\tat " + getClass().getName()));
	}

	@Test
	public void nativeCrashDumpIsReportedAtTheNextStart() throws Exception {
		// A dump file placed before the restart is enough on its own; its contents follow the
		// prompt in the body verbatim.
		File dir = new File(app.getFilesDir(), GameBugReporter.NATIVE_CRASH_DIR);
		dir.mkdirs();
		Files.write(new File(dir, "1.dmp").toPath(), "SIGSEGV at 0x0".getBytes());
		assertEquals("出错时您正在做什么？\n\nSIGSEGV at 0x0", reportSent(dir));
	}

	@Test
	public void cancelDropsTheReportWithoutSending() {
		// Cancel must start no activity and must still delete the saved crash file.
		crash();
		click(AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(client).getNextStartedActivity());
		assertArrayEquals(new String[0], new File(app.getFilesDir(), CrashReportingApplication.CRASH_DIR).list());
	}
}
