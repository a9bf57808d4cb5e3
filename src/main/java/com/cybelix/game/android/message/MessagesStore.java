/*
 * Keeps an in-memory, observable list of messages that is loaded lazily from a private preferences
 * file and written back in full after each change. Every mutating call works on the cached list,
 * then sorts it, trims over-long groups where messages are added, saves, and notifies observers,
 * in that order. Groups are built on demand by merging adjacent messages that share a category
 * name. A broadcast receiver can force a reload, but only when the store is built with
 * receiveUpdates true; getInstance always passes false.
 */
package com.cybelix.game.android.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.cybelix.game.android.app.AppContext;
import com.cybelix.game.android.message.model.Message;
import com.cybelix.game.android.message.model.MessageGroup;
import com.cybelix.game.android.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;

public class MessagesStore extends Observable {

    private static final String LOGTAG = MessagesStore.class.getSimpleName();

    /**
     * Intent action the receiver listens for; a broadcast with it drops the cache and reloads from
     * storage.
     */
    public static final String ACTION_UPDATE_MESSAGE = "com.dolphin.browser.action.UPDATE_MESSAGE";

    @Deprecated
    private static final int MAX_MESSAGE_COUNT = 8;
    /**
     * Most messages kept per group when messages are added; the rest are dropped in list order.
     */
    private static final int GROUP_MESSAGE_LIMIT = 5;

    private static final String STORAGE_FILE = "messages";

    private static final String KEY_MESSAGE = "message";
    /**
     * Messages are stored as "message0", "message1" and so on, with this key holding how many
     * there are.
     */
    private static final String KEY_MESSAGE_COUNT = "message_count";

    private static MessagesStore sInstance;

    /**
     * Null means not loaded yet; getAllMessagesInternal fills it on first use, and refreshMessages
     * resets it to force a reload.
     */
    private List<Message> mMessageList;

    private final Context mContext;
    private final boolean mReceiveUpdates;

    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(LOGTAG, "action:" + intent.getAction());
            refreshMessages();
        }

    };

    /**
     * Registers the receiver at construction, so destroyInstance must unregister it using the same
     * flag.
     */
    private MessagesStore(Context context, boolean receiveUpdates) {
        mContext = context;
        mReceiveUpdates = receiveUpdates;
        if (receiveUpdates) {
            registerMessageReceiver();
        }

        Log.v(LOGTAG, "receiveUpdates: " + receiveUpdates);
    }

    public static MessagesStore getInstance() {
        if (sInstance == null) {
            Context context = AppContext.getInstance();
            sInstance = new MessagesStore(context, false);
        }
        return sInstance;
    }

    /**
     * Unregisters only if it was registered, so unregisterReceiver is never called for a receiver
     * that was never added. The next getInstance builds a new store with an empty cache.
     */
    public static void destroyInstance() {
        if (sInstance != null) {
            if (sInstance.mReceiveUpdates) {
                sInstance.unregisterMessageReceiver();
            }
            sInstance = null;
        }
    }

    private void registerMessageReceiver() {
        mContext.registerReceiver(mMessageReceiver, new IntentFilter(ACTION_UPDATE_MESSAGE));
    }

    private void unregisterMessageReceiver() {
        mContext.unregisterReceiver(mMessageReceiver);
    }

    /**
     * setChanged must come before notifyObservers, or Observable sends nothing.
     */
    public void refreshMessages() {
        // force reload
        mMessageList = null;
        getAllMessagesInternal();
        setChanged();
        notifyObservers();
    }

    /**
     * Return the messages in the store.
     * @return the new list instance
     */
    public List<Message> getAllMessages() {
        // Copies the list so callers can't add or remove entries in the cache, though the Message
        // objects are still shared.
        return new ArrayList<Message>(getAllMessagesInternal());
    }

    /**
     * Returns null, not an empty list, when there are no messages. Only adjacent messages with the
     * same category join a group: categories A, A, B, A give groups A(2), B(1), A(1). The groups
     * are then sorted by MessageGroup's own ordering.
     */
    public List<MessageGroup> getMessageGroups() {
        List<Message> messages = getAllMessagesInternal();
        List<MessageGroup> groups = null;
        if (messages != null && messages.size() > 0) {
            groups = new ArrayList<MessageGroup>();
            int count = messages.size();
            Message message = messages.get(0);
            MessageGroup group = new MessageGroup(
                    message.getAppId(),
                    message.getCategoryName(),
                    message.getAppIconUrl(),
                    message.isProductMessage());
            group.add(message);
            groups.add(group);
            for (int i = 1; i < count; ++i) {
                message = messages.get(i);
                // A new group starts whenever the category changes from the previous message; the
                // group's app id, icon and product flag come from its first message.
                if (!message.getCategoryName().equals(group.getName())) {
                    group = new MessageGroup(
                            message.getAppId(),
                            message.getCategoryName(),
                            message.getAppIconUrl(),
                            message.isProductMessage());
                    groups.add(group);
                }
                group.add(message);
            }
            Collections.sort(groups);
        }
        return groups;
    }

    public List<Message> getUnreadMessages() {
        List<Message> result = new ArrayList<Message>();
        for (Message message : getAllMessagesInternal()) {
            if (!message.isRead()) {
                result.add(message);
            }
        }
        return result;
    }

    /**
     * On first use the list is created before restore runs, because restore adds only when
     * mMessageList is non-null.
     */
    private List<Message> getAllMessagesInternal() {
        if (mMessageList == null) {
            mMessageList = new ArrayList<Message>();
            restore();
        }

        return mMessageList;
    }

    /**
     * Put one messages into the store.
     * 
     * @param message
     * @return <code>true</code> if the message list is modified
     *         <code>false</code> otherwise.
     */
    public boolean putMessage(Message message) {
        boolean result = false;
        // Duplicates are found by id alone; a message whose id is already stored is ignored even
        // if its content differs.
        if (!hasMessage(message.getId())) {
            insertMessage(message);
            result = true;
        }
        return result;
    }

    /**
     * Put multiple messages into the store.
     * 
     * @param messages
     * @return the number of messages inserted.
     */
    public int putMessages(List<Message> messages) {
        // Ids are checked against the live list, so two entries with the same id in one batch are
        // stored once. The returned count is taken before trimming, so some counted messages may
        // be removed again. Observers are notified whenever the input is non-empty, even if
        // nothing was added.
        int count = 0;
        if (messages != null && messages.size() > 0) {
            List<Message> messageList = getAllMessagesInternal();
            for (Message message : messages) {
                if (!hasMessage(message.getId())) {
                    messageList.add(message);
                    ++count;
                }
            }
            Collections.sort(messageList);
            purseGroupMessages();
            save();
            setChanged();
            notifyObservers();
        }
        return count;
    }

    private void insertMessage(Message message) {
        List<Message> messageList = getAllMessagesInternal();
        messageList.add(message);
        Collections.sort(messageList);
        purseGroupMessages();
        save();
        setChanged();
        notifyObservers();
    }

    public void setMessageRead(int messageId, boolean isRead) {
        Message message = getMessage(messageId);
        // Only an actual change of read state is saved and announced; setting the same state again
        // does nothing.
        if (message != null && message.isRead() != isRead) {
            message.setRead(isRead);
            List<Message> messageList = getAllMessagesInternal();
            // The list is sorted again after the flag changes, before saving.
            Collections.sort(messageList);
            save();
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Delete single message.
     * 
     * @param messageId
     */
    public void deleteMessage(int messageId) {
        Message message = getMessage(messageId);
        if (message != null) {
            List<Message> messageList = getAllMessagesInternal();
            // Sorting, saving and notifying happen only when a message with this id was found.
            messageList.remove(message);
            Collections.sort(messageList);
            save();
            setChanged();
            notifyObservers();
        }
    }

    public boolean hasMessage(int messageId) {
        return getMessage(messageId) != null;
    }

    public int getUnreadMessageCount() {
        int count = 0;
        for (Message message : getAllMessagesInternal()) {
            if (!message.isRead()) {
                ++count;
            }
        }
        return count;
    }

    private Message getMessage(int messageId) {
        // Linear scan; the first message with a matching id wins.
        for (Message message : getAllMessagesInternal()) {
            if (message.getId() == messageId) {
                return message;
            }
        }
        return null;
    }

    public void clearMessages() {
        // If the list was never loaded there is nothing in memory to clear, and the next read
        // loads from the emptied storage, so it is empty either way.
        if (mMessageList != null) {
            mMessageList.clear();
        }
        clearStorage();
        setChanged();
        notifyObservers();
    }

    @Deprecated
    private void purseMessages() {
        List<Message> messages = getAllMessagesInternal();
        int size = messages.size();
        if (size > MAX_MESSAGE_COUNT) {
            for (int i = size - 1; i >= MAX_MESSAGE_COUNT; --i) {
                messages.remove(i);
            }
        }
    }

    /**
     * Group membership comes from getMessageGroups over the current list, so the limit applies to
     * each run of adjacent messages with the same category. A group of 7 loses its entries at
     * positions 6 and 5, leaving its first 5.
     */
    private void purseGroupMessages() {
        List<Message> messages = getAllMessagesInternal();
        List<MessageGroup> messageGroups = getMessageGroups();
        if (messageGroups != null && messageGroups.size() > 0) {
            for (MessageGroup group : messageGroups) {
                int groupSize = group.getCount();
                if (groupSize > GROUP_MESSAGE_LIMIT) {
                    for (int i = groupSize - 1; i >= GROUP_MESSAGE_LIMIT; --i) {
                        messages.remove(group.get(i));
                    }
                }
            }
        }
    }

    private void save() {
        if (mMessageList != null) {
            // Wiping first also removes keys past the new count: going from 5 stored to 3 removes
            // message3 and message4.
            clearStorage();
            SharedPreferences.Editor editor = this.getStorage().edit();
            int messageSize = mMessageList.size();
            editor.putInt(KEY_MESSAGE_COUNT, messageSize);
            for (int i = 0; i < messageSize; i++) {
                // Each message is stored as its toString text, which restore reads back with
                // Message.parse, so the two formats must match.
                editor.putString(KEY_MESSAGE + i, mMessageList.get(i).toString());
            }
            editor.commit();
        }
    }

    /**
     * Reads the stored count (0 if none) and parses that many entries into the list that
     * getAllMessagesInternal has just created.
     */
    private void restore() {
        if (mMessageList != null) {
            SharedPreferences sSettings = this.getStorage();
            int messageSize = sSettings.getInt(KEY_MESSAGE_COUNT, 0);
            for (int i = 0; i < messageSize; i++) {
                String messageString = sSettings.getString(KEY_MESSAGE + i, null);
                mMessageList.add(Message.parse(messageString));
            }
        }
    }

    private SharedPreferences getStorage() {
        // All reads and writes use this one private preferences file, which clearStorage empties
        // completely.
        return mContext.getSharedPreferences(STORAGE_FILE, Context.MODE_PRIVATE);
    }

    private void clearStorage() {
        SharedPreferences sSettings = this.getStorage();
        SharedPreferences.Editor editor = sSettings.edit();
        editor.clear().commit();
    }
}
