/*
 * Tests the static entry points XMZClient gives the game: requests posted to its handler, asset
 * copying before an update, and APK download with progress and install. The IntSizes shadow makes
 * download cursors return sizes through getInt. LocalBroadcastManager's singleton is wiped before
 * and after each test, so receivers registered by earlier activities do not react. setUp builds
 * one XMZClient activity and empties NativeCalls. The APK tests first register a download list
 * activity, because UpdateApk does nothing without one.
 */
package com.cybelix.gamexianmozhi;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import stubs.natives.NativeCalls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameCallsTest.IntSizes.class)
public class GameCallsTest {

	/** Android's cursor reads sizes with getInt too; Robolectric's gives 0 there. */
	@Implements(DownloadManager.class)
	@DoNotInstrument
	public static class IntSizes extends ShadowDownloadManager {
		@Implementation
		@Override
		protected Cursor query(DownloadManager.Query q) {
			// Every query result is wrapped so that all columns except status are read as long and
			// cast, so a total size of 8192 comes back as 8192 rather than 0.
			return new CursorWrapper(super.query(q)) {
				@Override
				public int getInt(int i) {
					return i == getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(i) : (int) getLong(i);
				}
			};
		}
	}

	private Application app;
	private ShadowDownloadManager downloads;
	private ActivityController<XMZClient> first;

	/** As in a new process: no receivers of earlier tests' activities in LocalBroadcastManager. */
	@After
	public void freshLocalBroadcasts() throws Exception {
		// Nulling the static instance makes the next getInstance build a new manager with no
		// receivers.
		Field f = LocalBroadcastManager.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
	}

	@Before
	public void setUp() throws Exception {
		// Called here as well, so that leftovers from tests outside this class are cleared too.
		freshLocalBroadcasts();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		first = Robolectric.buildActivity(XMZClient.class).setup();
		downloads = shadowOf(app.getSystemService(DownloadManager.class));
		NativeCalls.clear();
	}

	@Test
	public void gameRequestsArePostedAndIgnored() throws Exception {
		assertEquals("301", XMZClient.GetPlatform());
		XMZClient.DisplayWebView("http://127.0.0.1/");
		XMZClient.Login();
		XMZClient.GuestLogin();
		XMZClient.EnterUserCenter();
		XMZClient.DoCharge("n", "d", "o", 1);
		XMZClient.GuestRegist();
		XMZClient.DoChargeMM("p", 1);
		Field f = XMZClient.class.getDeclaredField("jnihandler");
		f.setAccessible(true);
		// Each of the seven calls above posts a message with what 1 to 7. After idling, none of
		// them starts an activity or service or shows a dialog.
		for (int what = 1; what <= 7; what++) {
			assertTrue(((Handler) f.get(null)).hasMessages(what));
		}
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void copyResourceToCopiesAssetsThenStartsUpdate() throws Exception {
		// The first activity is destroyed and a second one built, so the calls below run against a
		// replacement activity.
		first.destroy();
		Robolectric.buildActivity(XMZClient.class).setup();
		// The last argument, 77, comes back as the first argument of nativeStartUpdate, followed
		// by 0.
		XMZClient.SetMessageId(1, 2, 3, 4, 77);
		File dir = app.getFilesDir();
		XMZClient.CopyResourceTo(dir.getPath());
		ShadowLooper.idleMainLooper();
		ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		Intent i = shadowOf(app).getNextStartedService();
		// onHandleIntent is called directly, so the copy runs on the test thread before the
		// checks.
		Robolectric.buildService(CopyAssetsService.class, i).create().get().onHandleIntent(i);
		assertArrayEquals(new Object[] {77, 0}, NativeCalls.await("nativeStartUpdate"));
		// The second wait finds nothing, so the update was started only once.
		assertNull(NativeCalls.await("nativeStartUpdate"));
		// Max and progress are both 2, so the dialog reached its end before closing.
		assertEquals(2, d.getMax());
		assertEquals(2, d.getProgress());
		assertFalse(d.isShowing());
		// Each asset named in fileArray must be copied byte for byte into the given directory.
		for (String name : app.getResources().getStringArray(R.array.fileArray)) {
			try (InputStream in = app.getAssets().open(name)) {
				assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(dir, name).toPath()));
			}
		}
	}

	private void installDownloadsApp() throws Exception {
		ComponentName list = new ComponentName(
				"com.android.providers.downloads.ui", "com.android.providers.downloads.ui.DownloadList");
		// Registering a launcher activity for the download list component is what lets UpdateApk
		// go ahead.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(list);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(list, filter);
	}

	@Test
	public void updateApkDownloadsShowsBytesAndOpensInstaller() throws Exception {
		installDownloadsApp();
		XMZClient.UpdateApk("http://127.0.0.1:18765/apk/xmz-2.apk");
		ShadowLooper.idleMainLooper();
		ShadowDownloadManager.ShadowRequest r = shadowOf(downloads.getRequest(0));
		// The request title comes from update_detail and the description from update_title.
		assertEquals(app.getString(R.string.update_detail), r.getTitle().toString());
		assertEquals(app.getString(R.string.update_title), r.getDescription().toString());
		// The file is saved under the public Downloads folder with the last segment of the URL as
		// its name.
		File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "xmz-2.apk");
		assertEquals(apk.getPath(), r.getDestination().getPath());
		ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The dialog shows kilobytes: 8192/1024 gives max 8 and 3072/1024 gives progress 3 once a
		// second of polling has run.
		r.setTotalSize(8192);
		r.setBytesSoFar(3072);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(8, d.getMax());
		assertEquals(3, d.getProgress());
		r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// Download id 0 matches the first request, so the completion is handled as this one.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		ShadowLooper.idleMainLooper();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(r.getDestination(), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer is opened on the downloaded file with the APK type, and the progress
		// dialog closes.
		assertFalse(d.isShowing());
	}

	@Test
	public void updateApkFailedOrRemovedDownloadClosesTheProgress() throws Exception {
		installDownloadsApp();
		XMZClient.UpdateApk("http://127.0.0.1:18765/apk/xmz-2.apk");
		ShadowLooper.idleMainLooper();
		ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
		// A failed download closes the dialog and opens no installer.
		shadowOf(downloads.getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		ShadowLooper.idleMainLooper();
		assertFalse(d.isShowing());
		assertNull(shadowOf(app).getNextStartedActivity());

		XMZClient.UpdateApk("http://127.0.0.1:18765/apk/xmz-2.apk");
		ShadowLooper.idleMainLooper();
		d = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Download 1 is removed without a broadcast. The next poll closes the dialog, and the
		// looper ends up idle, so polling stops.
		app.getSystemService(DownloadManager.class).remove(1);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(d.isShowing());
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
	}

	@Test
	public void updateApkWithoutDownloadsAppDoesNothing() {
		// With no download list activity registered, no request is queued and no dialog appears.
		XMZClient.UpdateApk("http://127.0.0.1:18765/apk/xmz-2.apk");
		ShadowLooper.idleMainLooper();
		assertEquals(0, downloads.getRequestCount());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
