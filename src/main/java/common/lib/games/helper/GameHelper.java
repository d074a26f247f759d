// Stand-in for the game services sign-in helper, which is not part of this build: the user is
// never signed in and no sign-in finishes, so the listener is never called.
package common.lib.games.helper;

import android.app.Activity;
import android.content.Intent;

public class GameHelper {

	public interface GameHelperListener {

		void onSignInFailed();

		void onSignInSucceeded();
	}

	public GameHelper(Activity activity, int clientType) {
	}

	public void setDebugLogging(boolean enabled) {
	}

	public void setLoggedIn(boolean loggedIn) {
	}

	public void setListener(GameHelperListener listener) {
	}

	public boolean isLoggedIn() {
		return false;
	}

	public void connect(Activity activity) {
	}

	public void disconnect() {
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
