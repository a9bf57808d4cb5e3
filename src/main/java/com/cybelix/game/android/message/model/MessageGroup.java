/*
 * Groups messages under one header of a message list, holding the header's id, name, icon url and
 * product flag together with its messages in the order they were added.
 */
package com.cybelix.game.android.message.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 메시지 그룹 클래스. 메시지 리스트에서 그룹 헤더를 위한 모델 클래스.
 */
public class MessageGroup implements Comparable<MessageGroup> {

    private String mId;
    private String mName;
    private String mIconUrl;
    private boolean mIsProductMessage;
    private List<Message> mMessages;

    public MessageGroup(String id, String name, String iconUrl, boolean isProductMsg) {
        mId = id;
        mName = name;
        mIconUrl = iconUrl;
        mIsProductMessage = isProductMsg;

        mMessages = new ArrayList<Message>();
    }

    public void add(Message m) {
        mMessages.add(m);
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    /**
     * Returns null for a position outside the list instead of throwing, such as -1 or getCount().
     */
    public Message get(int position) {
        return ((position >= 0) && (position < getCount())) ? mMessages.get(position) : null;
    }

    public int getCount() {
        return (mMessages != null) ? mMessages.size() : 0;
    }

    public boolean isProductMessage() {
        return mIsProductMessage;
    }

    @Override
    public int compareTo(MessageGroup other) {
        int comparedValue;

        // Product-message groups come before the other groups. Groups of the same kind compare by
        // name.
        if (mIsProductMessage != other.mIsProductMessage) {
            comparedValue = mIsProductMessage ? -1 : 1;
        } else {
            // Names compare case-sensitively in plain String order.
            comparedValue = mName.compareTo(other.mName);
        }

        return comparedValue;
    }
}
