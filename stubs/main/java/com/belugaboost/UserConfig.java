/*
 * Stand-in for the BelugaBoost analytics SDK's UserConfig (an outside service): the app id and
 * channel the analytics report under.
 */
package com.belugaboost;

public class UserConfig {

	final String appId;
	final String channelId;

	public UserConfig(String appId, String channelId) {
		this.appId = appId;
		this.channelId = channelId;
	}
}
