/*
 * Prints the gate's screen text, then idles the main looper until the gate starts another activity
 * or shows a dialog, and prints the screen again. A dialog ends the run with its title, message
 * and both button labels. Otherwise the started intent builds GameActivity, and the run reports
 * whether it is finishing.
 */
package org.fenvedor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The program's start here, with Robolectric as the device: it starts the stand-in servers, trusts
 * their certificate, launches the gate as the launcher does and shows what each screen says.
 * Run it with: mvn -B -q test -Dtest=PoketicStart
 */
@RunWith(RobolectricTestRunner.class)
public class PoketicStart {
	@Test
	public void start() throws Exception {
		PoketicStubServers.start();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity gate = Robolectric.buildActivity(PoketicUpdateGateActivity.class, launcher).setup().get();
		System.out.println("== PoketicUpdateGateActivity\n" + screenText(gate));
		PoketicStubServers.runUntil(() -> shadowOf(gate).peekNextStartedActivity() != null
			|| ShadowAlertDialog.getLatestAlertDialog() != null);
		System.out.println("== PoketicUpdateGateActivity\n" + screenText(gate));
		Intent next = shadowOf(gate).getNextStartedActivity();
		if (next == null) {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			ShadowAlertDialog shadow = shadowOf(dialog);
			System.out.println("== Dialog: " + shadow.getTitle() + "\n" + shadow.getMessage() + "\n["
				+ dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] ["
				+ dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
			return;
		}
		Activity game = Robolectric.buildActivity(GameActivity.class, next).setup().get();
		System.out.println("== " + game.getClass().getSimpleName() + " is up, showing the game runtime's screen"
			+ (game.isFinishing() ? " (finishing)" : ""));
	}

	/**
	 * Each visible text on the activity's screen, a line each.
	 */
	static String screenText(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
				collect(((ViewGroup) view).getChildAt(index), out);
			}
		}
	}
}
