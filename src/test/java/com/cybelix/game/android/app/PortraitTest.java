/*
 * Drives the client's portrait selection: showSelectImageDialog offers a camera item and a chooser
 * item. The activity result that comes back is either saved as a PNG in the portraits cache folder
 * and reported through a native callback, or sent through a crop step first. Helpers open the
 * dialog or answer the chooser with a file, and receiveResult feeds results back to the client.
 * assertReported awaits the callback through NativeCalls and checks the written file. NativeCalls
 * is cleared in setUp so one test's report cannot satisfy another test's await.
 */
package com.cybelix.game.android.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import com.cybelix.gamexianmozhi.XMZClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import stubs.natives.NativeCalls;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PortraitTest {

	/**
	 * Name of the native callback the client invokes with the saved portrait's path; the tests
	 * await it through NativeCalls.
	 */
	private static final String CALLBACK = "callbackSelectImageResult";
	private Application app;
	private XMZClient client;
	private String portraits;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		client = Robolectric.buildActivity(XMZClient.class).setup().get();
		// Folder the client saves portraits into, and the parent that assertReported requires of
		// the reported file.
		portraits = AppConfig.getInstance().getCachePath("portraits");
		NativeCalls.clear();
		// Makes BitmapFactory reject invalid data, so the empty bad.png really fails to decode
		// instead of yielding a shadow bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
	}

	@Test
	public void cameraPictureOfAtMost256SquareIsUsedAsIsAndACancelledCameraReportsNothing() throws Exception {
		// A fake camera activity answers ACTION_IMAGE_CAPTURE so that the capture intent resolves.
		// MediaScanner is registered under the media authority so that the client's provider call
		// returns a fixed content URI.
		ComponentName camera = new ComponentName("camera", "camera.Capture");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);

		// Dialog item 1 is the chooser and item 0 the camera. The capture intent must carry
		// MediaScanner's URI as its output, and the path passed to the scan must be temp.png in
		// the portraits folder.
		assertEquals(Intent.ACTION_CHOOSER, chooseItem(1).getAction());
		Intent capture = chooseItem(0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		assertEquals(MediaScanner.URI, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		assertEquals(new File(portraits, "temp.png").getPath(), MediaScanner.scanned);

		// A 256 by 256 PNG written where the camera would have saved it is reported at 256 with no
		// crop step. A cancelled second capture must produce no callback.
		png(new File(MediaScanner.scanned), 256, 256);
		shadowOf(client).receiveResult(capture, Activity.RESULT_OK, null);
		assertReported(256);
		shadowOf(client).receiveResult(chooseItem(0), Activity.RESULT_CANCELED, null);
		// A null from await is how these tests observe that the callback was never invoked.
		assertNull(NativeCalls.await(CALLBACK));
	}

	@Test
	public void nonSquarePictureGoesThroughTheCrop() throws Exception {
		Intent crop = pickAndAwaitCrop(png(new File(app.getCacheDir(), "wide.png"), 200, 100));
		shadowOf(client).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)));
		assertReported(256);
	}

	@Test
	public void undecodableFileOrFailedCropReportsNothing() throws Exception {
		File bad = new File(app.getCacheDir(), "bad.png");
		new FileOutputStream(bad).close();
		shadowOf(client).receiveResult(pickChooser(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bad)));
		assertEquals(app.getString(R.string.load_portrait_failed), ShadowToast.getTextOfLatestToast());

		Intent crop = pickAndAwaitCrop(png(new File(app.getCacheDir(), "big.png"), 300, 300));
		shadowOf(client).receiveResult(crop, Activity.RESULT_CANCELED, null);
		assertNull(NativeCalls.await(CALLBACK));
	}

	/**
	 * Opens the dialog, checks that its items equal the select_image_dialog_items array, clicks
	 * the given item and returns the intent the client then started for a result.
	 */
	private Intent chooseItem(int which) {
		client.showSelectImageDialog();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(app.getResources().getStringArray(R.array.select_image_dialog_items), shadowOf(dialog).getItems());
		shadowOf(dialog).clickOnItem(which);
		return shadowOf(client).getNextStartedActivityForResult().intent;
	}

	private Intent pickChooser() {
		client.showSelectImageDialog();
		Intent chooser = shadowOf(client).getNextStartedActivityForResult().intent;
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		return chooser;
	}

	/**
	 * Answering the chooser with a picture shows a processing dialog. After 499 ms of main looper
	 * time the crop must not have started yet. Once the 500th ms passes the dialog must be
	 * dismissed and the crop intent started, carrying the picked file's URI as its data.
	 */
	private Intent pickAndAwaitCrop(File picture) {
		shadowOf(client).receiveResult(pickChooser(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals(app.getString(R.string.processing), shadowOf(progress).getMessage().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
		assertNull(shadowOf(client).peekNextStartedActivityForResult());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertFalse(progress.isShowing());
		Intent crop = shadowOf(client).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(Uri.fromFile(picture), crop.getData());
		return crop;
	}

	/**
	 * Takes the path from the callback's first argument. Bytes 1 to 3 of the file must spell PNG,
	 * the part of the PNG signature after its first byte, and the decoded bitmap must measure size
	 * by size.
	 */
	private void assertReported(int size) throws IOException {
		File file = new File((String) NativeCalls.await(CALLBACK)[0]);
		assertEquals(portraits, file.getParent());
		assertEquals("PNG", new String(Files.readAllBytes(file.toPath()), 1, 3, "US-ASCII"));
		Bitmap saved = BitmapFactory.decodeFile(file.getPath());
		assertEquals(size + "x" + size, saved.getWidth() + "x" + saved.getHeight());
	}

	/**
	 * Writes a blank ARGB bitmap of the given size as a PNG at quality 100 and returns the same
	 * file, so it can be passed straight on.
	 */
	private static File png(File file, int width, int height) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Android's media provider: the camera gets the media URI of its output file from its scan. */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Fixed content URI handed back to the client; the capture intent's EXTRA_OUTPUT must
		 * equal exactly this value.
		 */
		static final Uri URI = Uri.parse("content://media/external/file/1");
		/**
		 * Static so the test can read it after the provider instance has handled the call; it
		 * holds the argument of the latest call.
		 */
		static String scanned;
		/**
		 * Records the argument of any call, whatever the method name, and returns the URI under
		 * EXTRA_STREAM.
		 */
		@Override public Bundle call(String method, String arg, Bundle extras) {
			scanned = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, URI);
			return out;
		}
		/**
		 * The flow under test does not use the remaining provider methods, so they return empty
		 * results.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}
}
