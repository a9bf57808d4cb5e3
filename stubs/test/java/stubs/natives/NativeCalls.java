/*
 * Stand-in for the game's native library (libxmz, not in this repo): the shadows in this package
 * take the place of its native methods and record here each call that Java makes into native code.
 */
package stubs.natives;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class NativeCalls {

	private static final List<Object[]> CALLS = new ArrayList<Object[]>();

	private NativeCalls() {
	}

	static synchronized void record(String method, Object... args) {
		Object[] call = new Object[args.length + 1];
		call[0] = method;
		System.arraycopy(args, 0, call, 1, args.length);
		CALLS.add(call);
	}

	public static synchronized void clear() {
		CALLS.clear();
	}

	/**
	 * The arguments of the first recorded call to method, removed from the record, or null when
	 * none came. While waiting (on the test's main thread) it runs the main looper forward, so
	 * delayed posts reach the GL thread.
	 */
	public static Object[] await(String method) {
		for (int i = 0; i < 300; i++) {
			synchronized (NativeCalls.class) {
				for (Iterator<Object[]> it = CALLS.iterator(); it.hasNext();) {
					Object[] call = it.next();
					if (call[0].equals(method)) {
						it.remove();
						return Arrays.copyOfRange(call, 1, call.length);
					}
				}
			}
			if (Looper.myLooper() == Looper.getMainLooper()) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return null;
			}
		}
		return null;
	}
}
