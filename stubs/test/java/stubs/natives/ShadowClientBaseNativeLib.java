/*
 * Stand-in for the game's native client base (libxmz, not in this repo): records each call.
 */
package stubs.natives;

import com.cybelix.game.android.app.ClientBaseNativeLib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ClientBaseNativeLib.class)
public class ShadowClientBaseNativeLib {

	@Implementation
	protected static void callbackSelectImageResult(String imagePath) {
		NativeCalls.record("callbackSelectImageResult", imagePath);
	}
}
