/*
 * Turns an action name plus a JSON value into a runnable command and carries it out on an Android
 * Context. The static parse factory matches the action against five kinds and returns a shared
 * empty command for anything else. The dialog, button and notification kinds call parse again for
 * their nested actions, so commands can nest. Each execute reports completion through the optional
 * listener: most kinds right after their work, even when that work failed, while the dialog waits
 * until it is dismissed. Callers may set a message id and type, which the command only stores.
 */
package com.cybelix.game.android.message.model;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.cybelix.game.android.message.DialogActivity;
import com.cybelix.game.android.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Command {

    protected static final String ACTION_OPENURL = "OpenURL";
    protected static final String ACTION_DIALOG = "Dialog";
    protected static final String ACTION_POPUP = "Popup";
    protected static final String ACTION_LAUNCH = "Launch";
    protected static final String ACTION_NOTIFICATION = "Notification";

    /**
     * Shared result for unknown or empty action names; its execute only reports completion.
     * buildCommandIntent tells "no command" apart by comparing against this instance by identity.
     */
    private static final Command NONE = new Empty("");

    /**
     * Matching ignores case, so "popup" and "POPUP" both give a Popup. A null or unmatched action
     * gives NONE rather than null, so callers can always call execute on the result.
     */
    public static Command parse(String action, JSONObject value) {
        if (ACTION_POPUP.equalsIgnoreCase(action)) {
            return new Popup(action, value);
        } else if (ACTION_DIALOG.equalsIgnoreCase(action)) {
            return new Dialog(action, value);
        } else if (ACTION_OPENURL.equalsIgnoreCase(action)) {
            return new OpenUrl(action, value);
        } else if (ACTION_LAUNCH.equalsIgnoreCase(action)) {
            return new Launch(action, value);
        } else if (ACTION_NOTIFICATION.equalsIgnoreCase(action)) {
            return new Notification(action, value);
        } else {
            return NONE;
        }

    }

    private final String mAction;
    private final JSONObject mValue;
    private int mMessageId;
    private String mMessageType;
    private OnCompletedListener mCompletedListener;

    public Command(String action, JSONObject value) {
        mAction = action;
        mValue = value;
    }

    public String getAction() {
        return mAction;
    }

    public JSONObject getValue() {
        return mValue;
    }

    /**
     * Used to pass the value as an intent extra; a command without a value, such as NONE, yields
     * an empty string.
     */
    public String getValueString() {
        return (mValue != null) ? mValue.toString() : "";
    }

    public void setMessageId(int messageId) {
        mMessageId = messageId;
    }

    public int getMessageId() {
        return mMessageId;
    }

    public String getMessageType() {
        return mMessageType;
    }

    public void setMessageType(String messageType) {
        mMessageType = messageType;
    }

    public void setCompletedListener(OnCompletedListener completedListener) {
        mCompletedListener = completedListener;
    }

    /**
     * Called by subclasses once their work ends; with no listener set it does nothing.
     */
    protected final void onCompleted() {
        if (mCompletedListener != null) {
            mCompletedListener.onCompleted();
        }
    }

    public abstract void execute(Context context);

    public interface OnCompletedListener {
        public void onCompleted();
    }

    /**
     * Shows an alert dialog built from the title, description and cancelable fields (cancelable
     * defaults to true) and up to three buttons, each button carrying its own nested command.
     */
    private static class Dialog extends Command {

        private final String mTitle;
        private final String mMessage;
        private final boolean mCancelable;
        private Button[] mButtonCommands;

        Dialog(String action, JSONObject value) {
            super(action, value);

            mTitle = value.optString("title");
            mMessage = value.optString("description");
            mCancelable = value.optBoolean("cancelable", true);

            // A missing buttons array gives zero buttons; each array entry becomes a Button whose
            // action and value are parsed as a command of their own.
            JSONArray buttons = value.optJSONArray("buttons");
            if (buttons == null) {
                mButtonCommands = new Button[0];
            } else {
                Button[] buttonArray = new Button[buttons.length()];
                for (int i = 0 ; i < buttonArray.length ; i++) {
                    buttonArray[i] = new Button(buttons.optJSONObject(i));
                }
                mButtonCommands = buttonArray;
            }
        }

        @Override
        public void execute(Context context) {
            AlertDialog.Builder b = new AlertDialog.Builder(context);
            b.setTitle(mTitle);
            b.setMessage(mMessage);
            b.setCancelable(mCancelable);

            Button button;
            // The case labels fall through, so each count also fills every slot below it, and more
            // than three buttons are cut to three. With two buttons, case 2 puts the second one in
            // the neutral slot and falls into case 1, which puts the first one in the positive
            // slot; a third button goes to the negative slot.
            switch ((mButtonCommands.length > 3) ? 3 : mButtonCommands.length) {
                case 3:
                    button = mButtonCommands[2];
                    b.setNegativeButton(button.getText(), new ButtonClickListener(context, button));
                case 2:
                    button = mButtonCommands[1];
                    b.setNeutralButton(button.getText(), new ButtonClickListener(context, button));
                case 1:
                    button = mButtonCommands[0];
                    b.setPositiveButton(button.getText(), new ButtonClickListener(context, button));
                case 0:
            }

            // Completion is reported on dismiss, not on show, so the listener fires after the
            // dialog closes. If create or show throws, completion is reported at once.
            try {
                AlertDialog d = b.create();
                d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onCompleted();
                    }
                });
                d.show();
            } catch (Exception e) {
                onCompleted();
            }
        }
    }

    /**
     * Click handler shared by all dialog buttons; it runs the button's nested command with the
     * context the dialog was built with.
     */
    private static class ButtonClickListener implements DialogInterface.OnClickListener {
        private final Context mContext;
        private final Button mButton;

        ButtonClickListener(Context context, Button button) {
            mContext = context;
            mButton = button;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The dialog's own completion is not reported here but by its dismiss listener.
            mButton.getCommand().execute(mContext);

            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    break;
            }
        }
    }

    /**
     * One dialog button: its label and the command parsed from its action and value fields. An
     * unknown action gives NONE, so clicking the button runs the empty command.
     */
    private static class Button {
        private final String mText;
        private final Command mCommand;

        Button(JSONObject json) {
            mText = json.optString("text");
            mCommand = Command.parse(json.optString("action"), json.optJSONObject("value"));
        }

        public String getText() {
            return mText;
        }

        public Command getCommand() {
            return mCommand;
        }
    }

    /**
     * Opens the url field with an ACTION_VIEW intent in the browsable category. An empty url, a
     * parse failure or no app able to handle it all skip the launch, and completion is reported in
     * every case.
     */
    private static class OpenUrl extends Command {

        private final String mUrl;

        OpenUrl(String action, JSONObject value) {
            super(action, value);

            mUrl = value.optString("url");
        }

        @Override
        public void execute(Context context) {
            final String url = mUrl;

            if (!TextUtils.isEmpty(url)) {
                Uri uri = null;
                try {
                    uri = Uri.parse(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (uri != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Starting an activity from a context that is not an activity requires the
                    // new-task flag.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {        // ActivityNotFoundException
                        Log.w("Command", "No application can handle url: " + url);
                    }
                }
            }
            onCompleted();
        }
    }

    /**
     * Brings up this app's own launcher activity, found through the package manager by the
     * context's package name. The JSON value is not read. Any failure is printed, and completion
     * is still reported.
     */
    private static class Launch extends Command {
        Launch(String action, JSONObject value) {
            super(action, value);
        }

        @Override
        public void execute(Context context) {
            try {
                final String packageName = context.getPackageName();
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            onCompleted();
        }
    }

    /**
     * Shows the dialog inside DialogActivity rather than over the given context. The whole value
     * is stored as a JSON string and handed over with the Dialog action, so the activity receives
     * the data of a Dialog command.
     */
    private static class Popup extends Command {

        private final String mValue;

        Popup(String action, JSONObject value) {
            super(action, value);
            mValue = value.toString();
        }

        @Override
        public void execute(Context context) {
            try {
                Intent intent = new Intent(context, DialogActivity.class);
                intent.putExtra("command_action", ACTION_DIALOG);
                intent.putExtra("command_value", mValue);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            onCompleted();
        }
    }

    /**
     * Command with no value; executing it only reports completion.
     */
    private static class Empty extends Command {
        Empty(String action) {
            super(action, null);
        }

        @Override
        public void execute(Context context) {
            onCompleted();
        }
    }

    /**
     * Posts a status-bar notification whose tap and removal each carry a nested command. The
     * title, description, clearable flag (default true) and the click and delete action/value
     * pairs all come from the value.
     */
    public static class Notification extends Command {

        /**
         * Every notification uses this one id, so posting a new one replaces the one already
         * shown.
         */
        public static final int NOTIFICATION_ID = 428278805;

        private final String mTitle;
        private final String mDescription;
        private final boolean mClearable;
        private final Command mClickCommand;
        private final Command mDeleteCommand;

        Notification(String action, JSONObject value) {
            super(action, value);

            mTitle = value.optString("title");
            mDescription = value.optString("description");
            mClearable = value.optBoolean("clearable", true);
            mClickCommand = Command.parse(value.optString("clickAction"), value.optJSONObject("clickValue"));
            mDeleteCommand = Command.parse(value.optString("deleteAction"), value.optJSONObject("deleteValue"));
        }

        @Override
        public void execute(Context context) {
            try {
                final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

                final android.app.Notification n = new android.app.Notification();
                n.icon = context.getResources().getIdentifier("ic_notification_icon", "drawable", context.getPackageName());
                // Tapping opens DialogActivity with the click command's data in its extras.
                n.setLatestEventInfo(context, mTitle, mDescription, buildCommandIntent(context, mClickCommand, false));
                n.contentView.setTextColor(android.R.id.title, 0xFF379C00);   // green color
                n.when = System.currentTimeMillis();
                // Auto-cancel removes the notification when tapped; a non-clearable one is also
                // marked ongoing, so the user can't swipe it away.
                n.flags |= android.app.Notification.FLAG_AUTO_CANCEL;

                if (!mClearable) {
                    n.flags |= android.app.Notification.FLAG_ONGOING_EVENT;
                }

                n.deleteIntent = buildCommandIntent(context, mDeleteCommand, true);
                // No default sound, vibration or lights.
                n.defaults = 0;
                n.sound = null;

                nm.notify(NOTIFICATION_ID, n);
            } catch (Exception e) {
                e.printStackTrace();
            }
            onCompleted();
        }

        /**
         * Wraps a command in a PendingIntent for DialogActivity, flagged as either the delete or
         * the click intent. Request code 1 for delete and 0 for click keep the two PendingIntents
         * apart, since intents differing only in extras would otherwise match one another.
         * FLAG_UPDATE_CURRENT puts the latest extras into an existing one.
         */
        private PendingIntent buildCommandIntent(Context context, Command command, boolean isDeleteCommand) {
            Intent intent = new Intent(context, DialogActivity.class);
            intent.putExtra("is_deleting_intent", isDeleteCommand);      // check notification action is to delete notification or not.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // For NONE the command extras are left out, so the activity gets only the delete flag.
            if (command != NONE) {
                intent.putExtra("command_action", command.getAction());
                intent.putExtra("command_value", command.getValueString());
            }

            final int requestCode = isDeleteCommand ? 1 : 0;
            return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        public String getTitle() {
            return mTitle;
        }

        public String getDescription() {
            return mDescription;
        }

        public Command getClickCommand() {
            return mClickCommand;
        }
    }
}
