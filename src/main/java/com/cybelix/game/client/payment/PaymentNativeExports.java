/*
 * Delivers payment events from Java into native code on the Cocos2d-x GL thread. onPayFinishedSafe
 * waits 100 ms via UIThread and then queues the native onPayFinished on the GL surface view, while
 * onProviderSelectedSafe queues onPaymentProviderSelected with no delay. The two-argument overload
 * passes Bundle.EMPTY, so native code gets an empty bundle rather than null.
 */
package com.cybelix.game.client.payment;

import android.os.Bundle;

import com.cybelix.game.android.utils.UIThread;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class PaymentNativeExports {
    public static void onPayFinishedSafe(final int provider, final int result) {
        onPayFinishedSafe(provider, result, Bundle.EMPTY);
    }
    
    public static void onPayFinishedSafe(final int provider, final int result, final Bundle extras) {
        // 延时后在GL线程中回调
        UIThread.runDelayed(new Runnable() { 
            @Override
            public void run() {
            	Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
    				@Override
    				public void run() {
    		            onPayFinished(provider, result, extras);
    				}
    			});
            }
        }, 100);
    }
    
    public static void onProviderSelectedSafe(final int provider) {
    	// ensure be run in gl thread
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
	            onPaymentProviderSelected(provider);
			}
		});
    }
    
    private native static void onPayFinished(int provider, int result, Bundle extras);
    private native static void onPaymentProviderSelected(int provider);
}
