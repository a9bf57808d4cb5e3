/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity (the engine is not in this repo): a plain
 * Activity that keeps the package name the game hands it.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

	private static String sPackageName;

	protected void setPackageName(String packageName) {
		sPackageName = packageName;
	}
}
