/*
 * Exercises DialogActivity, which runs the command named by the command_action extra with the JSON
 * text in command_value. It also exercises Command.parse, which maps action names to command
 * classes. Results are read from what the shadow application records as started and what the
 * shadow notification manager holds. Each test also checks whether the activity is finishing
 * afterwards: it stays open only while a dialog with buttons is shown.
 */
package com.cybelix.game.android.message;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.cybelix.game.android.message.model.Command;
import com.cybelix.game.android.message.model.Message;
import com.cybelix.gamexianmozhi.XMZClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

	private Application app;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Builds and fully starts the activity with the given intent, so its command runs during
	 * setup.
	 */
	private DialogActivity open(Intent intent) {
		return Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
	}

	/**
	 * Builds the explicit intent the activity reads: command_action names the command and
	 * command_value is its JSON text.
	 */
	private DialogActivity open(String action, String value) {
		return open(new Intent(app, DialogActivity.class).putExtra("command_action", action).putExtra("command_value", value));
	}

	private Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void notificationClickOpensItsUrlAndDeleteLaunchesTheGame() {
		// Posting a message's notification yields a content intent and a delete intent. Opening
		// each saved intent replays what a tap or a dismissal of the notification would launch.
		Message.parse(MessagesStoreTest.json(4, "news", 1)).executeCommand(app);
		Notification n = notifications.getNotification(Command.Notification.NOTIFICATION_ID);

		DialogActivity click = open(shadowOf(n.contentIntent).getSavedIntent());
		Intent browser = started();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1/4", browser.getDataString());
		assertTrue(click.isFinishing());

		// The delete intent starts the XMZClient activity rather than a URL, and the activity
		// finishes afterwards.
		DialogActivity delete = open(shadowOf(n.deleteIntent).getSavedIntent());
		assertEquals(XMZClient.class.getName(), started().getComponent().getClassName());
		assertTrue(delete.isFinishing());
	}

	@Test
	public void dialogShowsItsButtonsAndEachRunsItsCommand() {
		// Only the first button has an action; Later and No carry text alone. The three buttons
		// map in order to positive, neutral and negative.
		DialogActivity activity = open("Dialog", "{\"title\":\"Hi\",\"description\":\"Go?\",\"buttons\":["
				+ "{\"text\":\"Open\",\"action\":\"OpenURL\",\"value\":{\"url\":\"http://127.0.0.1/x\"}},{\"text\":\"Later\"},{\"text\":\"No\"}]}");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Hi", shadowOf(dialog).getTitle().toString());
		assertEquals("Go?", shadowOf(dialog).getMessage().toString());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertFalse(activity.isFinishing());

		// Idling lets the posted click handling run. The OpenURL button must start the view intent
		// and then finish the activity.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("http://127.0.0.1/x", started().getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void popupNotificationAndNoCommandRunAndClose() {
		// Popup shows nothing itself: it finishes and starts DialogActivity again as a Dialog
		// command carrying the same JSON.
		assertTrue(open("Popup", "{\"title\":\"P\"}").isFinishing());
		Intent popup = started();
		assertEquals(DialogActivity.class.getName(), popup.getComponent().getClassName());
		assertEquals("Dialog", popup.getStringExtra("command_action"));
		assertEquals("{\"title\":\"P\"}", popup.getStringExtra("command_value"));

		// Notification posts under the shared NOTIFICATION_ID, with the JSON title as its title.
		assertTrue(open("Notification", "{\"title\":\"N\"}").isFinishing());
		assertEquals("N", notifications.getNotification(Command.Notification.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TITLE));

		// An intent without command extras starts nothing and only finishes.
		assertTrue(open(new Intent(app, DialogActivity.class)).isFinishing());
		assertNull(started());
	}

	@Test
	public void parseKnowsTheFiveActionsInAnyCaseAndNothingElse() throws Exception {
		JSONObject value = new JSONObject();
		String[][] names = { { "openurl", "OpenUrl" }, { "DIALOG", "Dialog" }, { "Popup", "Popup" }, { "launch", "Launch" }, { "notification", "Notification" } };
		for (String[] name : names) {
			assertEquals(name[1], Command.parse(name[0], value).getClass().getSimpleName());
		}
		// An unknown name and a null name both return the same instance. Executing that no-op
		// command must still fire the completion listener.
		Command none = Command.parse("Open", value);
		assertSame(none, Command.parse(null, null));
		final boolean[] done = new boolean[1];
		none.setCompletedListener(new Command.OnCompletedListener() {
			public void onCompleted() {
				done[0] = true;
			}
		});
		none.execute(app);
		assertTrue(done[0]);
	}
}
