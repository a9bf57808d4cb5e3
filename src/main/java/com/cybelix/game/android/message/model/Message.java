/*
 * Holds one message received as JSON: its id, action, JSON value and creation time, either a
 * target package name or the sending app's id, name and icon url, and a local read flag. parse and
 * parseList build messages from JSON text and keep only those whose action is exactly
 * "Notification". toString writes the same keys back, and the Parcelable methods copy the fields
 * for passing between components. The command is built lazily from action and value and then
 * cached, and the title, description and click command are read from it. Messages sort by category
 * name, then newest first.
 */
package com.cybelix.game.android.message.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 메시지 모델 클래스.
 */
public class Message implements Comparable<Message>, Parcelable {

    private static final String KEY_MESSAGE_ID = "messageId";
    private static final String KEY_ACTION = "action";
    private static final String KEY_VALUE = "value";
    private static final String KEY_LAST_MODIFIED = "lastModified";        // 메시지 생성 시간 (UTC milis)
    private static final String KEY_APP_ID = "appId";
    private static final String KEY_APP_NAME = "appName";
    private static final String KEY_APP_ICON = "appIcon";
    private static final String KEY_PACKAGE_NAME = "packageName";
    private static final String KEY_READ = "read";
    private static final String KEY_LOCAL = "local";

    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    private int mId;
    private String mAction;
    private JSONObject mValue;
    private long mTime;      // 메시지 생성 시간 (UTC milis)

    private String mAppId;
    private String mAppName;
    private String mAppIconUrl;

    private String mPackageName;       // contains packageName if message send to specified package. If not, this value is null.

    private boolean mRead;

    /**
     * Built from action and value on the first getCommand call and cached. It is not parceled, so
     * a parceled copy builds its own.
     */
    private Command mCommand;

    public Message() {
        // nothing to be initialized.
    }

    public Message(Parcel source) {
        readFromParcel(source);
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getAction() {
        return mAction;
    }

    public void setAction(String action) {
        mAction = action;
    }

    public JSONObject getValue() {
        return mValue;
    }

    public void setValue(JSONObject value) {
        mValue = value;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        mTime = time;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getAppIconUrl() {
        return mAppIconUrl;
    }

    public boolean isRead() {
        return mRead;
    }

    public void setRead(boolean read) {
        mRead = read;
    }

    /**
     * A message with a package name is addressed to that package; otherwise it belongs to the
     * sending app, and getCategoryName picks the package name or the app name to match.
     */
    public boolean isProductMessage() {
        return !TextUtils.isEmpty(mPackageName);
    }

    public String getCategoryName() {
        return isProductMessage() ? mPackageName : mAppName;
    }

    /**
     * Returns null for empty input, malformed JSON or any action other than "Notification". On a
     * JSON error mAction stays null, so the allow check rejects the half-built message. The opt
     * getters give 0, "" or null for missing keys instead of throwing.
     */
    public static Message parse(String messageString) {
        Message m = null;

        if (!TextUtils.isEmpty(messageString)) {
            try {
                m = new Message();

                final JSONObject json = new JSONObject(messageString);
                m.mId = json.optInt(KEY_MESSAGE_ID);
                m.mAction = json.optString(KEY_ACTION);
                m.mValue = json.optJSONObject(KEY_VALUE);
                m.mTime = json.optLong(KEY_LAST_MODIFIED);

                // Only one of the two sources is read: a non-empty package name leaves the app id,
                // name and icon null.
                final String packageName = json.optString(KEY_PACKAGE_NAME);
                if (TextUtils.isEmpty(packageName)) {
                    m.mAppId = json.optString(KEY_APP_ID);
                    m.mAppName = json.optString(KEY_APP_NAME);
                    m.mAppIconUrl = json.optString(KEY_APP_ICON);

                } else {
                    m.mPackageName = packageName;
                }

                // The local object holds state kept on the device, here the read flag; if the
                // object is absent, read stays false.
                m.parseLocalObject(json.optJSONObject(KEY_LOCAL));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (!isAllowedMessage(m)) {
                m = null;
            }
        }

        return m;
    }

    @Override
    public String toString() {
        final JSONObject json = new JSONObject();
        try {
            json.put(KEY_MESSAGE_ID, mId);
            json.put(KEY_ACTION, mAction);
            json.put(KEY_VALUE, mValue);
            json.put(KEY_LAST_MODIFIED, mTime);

            // Mirrors parse, so the output can be fed back to it, with read written under the
            // local key.
            if (TextUtils.isEmpty(mPackageName)) {
                json.put(KEY_APP_ID, mAppId);
                json.put(KEY_APP_NAME, mAppName);
                json.put(KEY_APP_ICON, mAppIconUrl);

            } else {
                json.put(KEY_PACKAGE_NAME, mPackageName);
            }

            json.put(KEY_LOCAL, generateLocalObject());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * The comparison is case-sensitive, unlike Command.parse, so a message with the action
     * "notification" is dropped here.
     */
    private static boolean isAllowedMessage(Message m) {
        return (m != null) && ((Command.ACTION_NOTIFICATION.equals(m.mAction))
            );
    }

    /**
     * Returns null for empty input or a malformed array; otherwise it returns a list without the
     * entries parse rejected, which may be empty. Each element is read as a string and parsed on
     * its own.
     */
    public static List<Message> parseList(String jsonArrayString) {
        List<Message> list = null;

        if (!TextUtils.isEmpty(jsonArrayString)) {
            try {
                final JSONArray jsonArray = new JSONArray(jsonArrayString);
                final int count = jsonArray.length();
                list = new ArrayList<Message>(count);

                Message m;
                for (int i = 0 ; i < count ; i++) {
                    m = parse(jsonArray.getString(i));
                    if (m != null) {
                        list.add(m);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                list = null;
            }
        }

        return list;
    }

    /**
     * 로컬용 정보 ("local" 속성값).
     */
    private void parseLocalObject(JSONObject object) {
        if (object != null) {
            mRead = object.optBoolean(KEY_READ, false);
        }
    }

    /**
     * 로컬용 정보 ("local" 속성값).
     */
    private JSONObject generateLocalObject() {
        JSONObject object = new JSONObject();
        try {
            object.put(KEY_READ, mRead);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * The id is copied onto the command only when it is first built; later changes to action,
     * value or id don't reach the cached command.
     */
    public Command getCommand() {
        if (mCommand == null) {
            mCommand = Command.parse(mAction, mValue);
            mCommand.setMessageId(mId);
        }

        return mCommand;
    }

    /**
     * Runs only the nested click command of a notification message; for any other kind nothing
     * happens.
     */
    public void executeClickCommand(Context context) {
        Command command = getCommand();
        if (command instanceof Command.Notification) {
            command = ((Command.Notification) command).getClickCommand();
            if (command != null) {
                command.execute(context);
            }
        }
    }

    public void executeCommand(Context context) {
        getCommand().execute(context);
    }

    /**
     * Falls back to a fixed text when the command is not a notification, as getDescription does
     * below.
     */
    public String getTitle() {
        Command command = getCommand();
        String title;

        if (command instanceof Command.Notification) {
            Command.Notification notification = (Command.Notification) command;
            title = notification.getTitle();
        } else {
            title = "Unknown title";
        }

        return title;
    }

    public String getDescription() {
        Command command = getCommand();
        String description;

        if (command instanceof Command.Notification) {
            Command.Notification notification = (Command.Notification) command;
            description = notification.getDescription();
        } else {
            description = "Unknown description";
        }

        return description;
    }

    /**
     * Sorts by category name in ascending order, then by time with the newest first; a null other
     * sorts after this message.
     */
    @Override
    public int compareTo(Message other) {
        int comparedValue;

        if (other == null) {
            comparedValue = -1;
        } else {
            comparedValue = compareByCategory(other);
            if (comparedValue == 0) {
                comparedValue = compareByTime(other);
            }
        }

        return comparedValue;
    }

    private int compareByCategory(Message other) {
        return getCategoryName().compareTo(other.getCategoryName());
    }

    private int compareByRead(Message other) {
        int comparedValue;

        if (mRead == other.mRead) {
            comparedValue = 0;
        } else if (mRead) {
            comparedValue = 1;
        } else {
            comparedValue = -1;
        }

        return comparedValue;
    }

    /**
     * Reversed order: with times 200 and 100 the first message gives -1, so the later message
     * sorts first.
     */
    private int compareByTime(Message other) {
        int comparedValue;

        if (mTime == other.mTime) {
            comparedValue = 0;
        } else if (mTime > other.mTime) {
            comparedValue = -1;
        } else {
            comparedValue = 1;
        }

        return comparedValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match readFromParcel exactly. The value goes as text; a null value
     * is written as "null", which fails to parse as an object on read and leaves mValue null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mAction);
        dest.writeString(String.valueOf(mValue));
        dest.writeLong(mTime);
        dest.writeString(mPackageName);
        dest.writeString(mAppId);
        dest.writeString(mAppName);
        dest.writeString(mAppIconUrl);
        dest.writeInt(mRead ? 1 : 0);
    }

    public void readFromParcel(Parcel source) {
        mId = source.readInt();
        mAction = source.readString();
        try {
            mValue = new JSONObject(source.readString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mTime = source.readLong();
        mPackageName = source.readString();
        mAppId = source.readString();
        mAppName = source.readString();
        mAppIconUrl = source.readString();
        mRead = source.readInt() == 1;
    }

    /**
     * Identity is the message id alone, matching hashCode, so two messages with the same id but
     * different content are equal.
     */
    @Override
    public boolean equals(Object obj) {
        boolean equals = false;

        if ((obj != null) && (obj instanceof Message)) {
            Message other = (Message) obj;
            if (mId == other.mId) {
                equals = true;
            }
        }

        return equals;
    }

    @Override
    public int hashCode() {
        return mId;
    }

    /**
     * Returns the latest creation time, or 0 for a null or empty list; times of 0 or below never
     * raise the result.
     */
    public static long getMaxMessageTime(List<Message> messages) {
        long time = 0;

        if (messages != null && messages.size() > 0) {
            for (Message m : messages) {
                if (m.getTime() > time) {
                    time = m.getTime();
                }
            }
        }

        return time;
    }
}
