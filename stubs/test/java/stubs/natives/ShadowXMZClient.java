/*
 * Stand-in for the game's native start of its update (libxmz, not in this repo): records each call.
 */
package stubs.natives;

import com.cybelix.gamexianmozhi.XMZClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(XMZClient.class)
public class ShadowXMZClient extends ShadowActivity {

	@Implementation
	protected int nativeStartUpdate(int startId, int platid) {
		NativeCalls.record("nativeStartUpdate", startId, platid);
		return 0;
	}
}
