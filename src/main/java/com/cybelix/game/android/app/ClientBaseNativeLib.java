package com.cybelix.game.android.app;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Java side of the game's native library for the client base.
 */
public class ClientBaseNativeLib {

	/**
	 * Hands the chosen image's path to native code on the GL thread.
	 */
	public static void callbackSelectImageResultSafe(final String imagePath) {
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				callbackSelectImageResult(imagePath);
			}
		});
	}

	private native static void callbackSelectImageResult(String imagePath);
}
