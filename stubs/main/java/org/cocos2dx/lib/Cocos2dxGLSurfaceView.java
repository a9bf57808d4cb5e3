/*
 * Stand-in for the cocos2d-x engine's Cocos2dxGLSurfaceView (the engine and its renderer are not
 * in this repo). It renders nothing; queueEvent runs the events in order on one thread of its own,
 * which stands for the GL thread.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

	private static Cocos2dxGLSurfaceView sInstance;

	private static final ExecutorService GL_THREAD = Executors.newSingleThreadExecutor();

	private Cocos2dxEditText mTextField;

	public Cocos2dxGLSurfaceView(Context context) {
		this(context, null);
	}

	public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		sInstance = this;
	}

	public static Cocos2dxGLSurfaceView getInstance() {
		return sInstance;
	}

	@Override
	public void queueEvent(Runnable r) {
		GL_THREAD.execute(r);
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	public void setTextField(Cocos2dxEditText textField) {
		mTextField = textField;
	}
}
