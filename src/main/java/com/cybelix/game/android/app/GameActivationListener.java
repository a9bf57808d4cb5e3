/*
 * Lazily creates one shared object that stores a channel prefix string; setActivationChannelPrefix
 * replaces it, and null is accepted.
 */
package com.cybelix.game.android.app;

/**
 * Holds the prefix of this edition's activation channel.
 */
public class GameActivationListener {

	private static GameActivationListener sInstance;

	private String mActivationChannelPrefix;

	/**
	 * synchronized so that concurrent first calls make only one object.
	 */
	public static synchronized GameActivationListener getInstance() {
		if (sInstance == null) {
			sInstance = new GameActivationListener();
		}
		return sInstance;
	}

	public void setActivationChannelPrefix(String prefix) {
		mActivationChannelPrefix = prefix;
	}
}
