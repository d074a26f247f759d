// Stand-in for the launcher of an Android device: Robolectric is the app's host here. It starts
// the weather stand-in server, points the app at it, starts MainActivity from the launcher
// intent, lets the main looper run and prints what the screen then shows. Run it with the
// README's start command; it is not one of the tests.
package stubs.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennenia.thermometer.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		WeatherServer server = WeatherServer.start().pointAppHere();
		try {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

			System.out.println("== Screen: " + activity.getClass().getSimpleName());
			List<String> hidden = new ArrayList<>();
			printTexts(activity.getWindow().getDecorView(), hidden);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("== Open dialog");
				printTexts(dialog.getWindow().getDecorView(), new ArrayList<>());
			}
			System.out.println("== Set on the screen but hidden by it");
			hidden.forEach(System.out::println);
		} finally {
			server.stop();
		}
	}

	/**
	 * Prints the texts of the views that are shown; those of hidden views go to hidden.
	 */
	private static void printTexts(View view, List<String> hidden) {
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			if (text.length() > 0 && view.isShown()) {
				System.out.println(text);
			} else if (text.length() > 0) {
				hidden.add(text.toString());
			} else if (hint != null && view.isShown()) {
				System.out.println("[" + hint + "]");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i), hidden);
			}
		}
	}
}
