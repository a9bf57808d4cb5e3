/*
 * Builds the launcher activity under the real application and checks the screen's title, views and
 * keep-screen-on flag, the events the analytics stubs recorded, and which services are stopped at
 * once and which is started later. The print helper writes the content view tree with one level of
 * indent per depth.
 */
package com.cybelix.gamexianmozhi;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.belugaboost.BelugaBoostAnalytics;
import com.cybelix.game.android.app.GameApplicationBase;
import com.cybelix.game.android.message.LocalPushService;
import com.cybelix.game.android.message.MessageService;
import com.tendcloud.tenddata.TalkingDataGA;

import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start, as Android runs it: the real application, then the launcher activity. It also
 * prints what the screen holds and what start-up did: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsTheGameScreenAndStartsTheServices() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadowApp = shadowOf(app);
		shadowApp.grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// The stubs keep events in static lists, so these are cleared to leave only this start's
		// events.
		TalkingDataGA.EVENTS.clear();
		BelugaBoostAnalytics.EVENTS.clear();

		XMZClient client = Robolectric.buildActivity(XMZClient.class).setup().get();

		System.out.println("Application: " + app.getClass().getName());
		System.out.println("Screen: " + client.getTitle());
		print(client.getWindow().getDecorView().findViewById(android.R.id.content), "  ");

		assertTrue(app instanceof GameApplicationBase);
		assertEquals("XMZ游戏", client.getTitle().toString());
		View gl = client.findViewById(R.id.game_gl_surfaceview);
		// The surface view in the layout must be the very object returned by the
		// Cocos2dxGLSurfaceView singleton.
		assertSame(Cocos2dxGLSurfaceView.getInstance(), gl);
		assertTrue(client.findViewById(R.id.textField) instanceof Cocos2dxEditText);
		assertTrue((client.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		System.out.println("TalkingData told: " + TalkingDataGA.EVENTS);
		System.out.println("Beluga told: " + BelugaBoostAnalytics.EVENTS);
		assertTrue(BelugaBoostAnalytics.EVENTS.contains("onCreate"));
		assertTrue(BelugaBoostAnalytics.EVENTS.contains("onResume"));
		assertTrue(TalkingDataGA.EVENTS.contains("onResume"));

		// Start-up stops LocalPushService right away.
		Intent stopped = shadowApp.getNextStoppedService();
		System.out.println("Stopped: " + stopped.getComponent().getClassName());
		assertEquals(LocalPushService.class.getName(), stopped.getComponent().getClassName());

		// No service is started at once. MessageService appears only after 30 seconds of
		// main-looper time.
		assertNull(shadowApp.peekNextStartedService());
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		Intent started = shadowApp.getNextStartedService();
		System.out.println("Started 30 s later: " + started.getComponent().getClassName());
		assertEquals(MessageService.class.getName(), started.getComponent().getClassName());
	}

	private static void print(View view, String indent) {
		// Views without an id print only their class name; the others add " #" and their resource
		// entry name.
		String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
		System.out.println(indent + view.getClass().getName() + id);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Each child is printed one level deeper, with two more spaces of indent.
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
