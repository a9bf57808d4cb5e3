package com.cybelix.game.android.message;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.cybelix.game.android.message.model.Command;
import com.cybelix.game.android.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the command that a notification's click or delete intent (or a Popup command) carries in
 * "command_action" and "command_value", and closes when the command has completed. Without a
 * command it closes at once.
 */
public class DialogActivity extends Activity {

	private static final String TAG = "DialogActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String action = getIntent().getStringExtra("command_action");
		String value = getIntent().getStringExtra("command_value");
		Log.d(TAG, "command %s, deleting: %s", action,
				getIntent().getBooleanExtra("is_deleting_intent", false));
		if (action == null) {
			finish();
			return;
		}

		Command command;
		try {
			command = Command.parse(action, new JSONObject(TextUtils.isEmpty(value) ? "{}" : value));
		} catch (JSONException e) {
			Log.e(TAG, e);
			finish();
			return;
		}
		command.setCompletedListener(new Command.OnCompletedListener() {
			@Override
			public void onCompleted() {
				finish();
			}
		});
		command.execute(this);
	}
}
