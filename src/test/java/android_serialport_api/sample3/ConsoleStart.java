/*
 * Runs the console app by hand. tapButtons starts it with the default board, prints the title and
 * result text, then taps each button named in the taps property and prints the new result and any
 * dialog's title. tap, which ConsoleActivityTest also uses, returns only after the click's
 * background thread has ended and the main looper has run what it posted.
 */
package android_serialport_api.sample3;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start, not part of the test run: runs ConsoleActivity under Robolectric as Android would,
 * over the card board stand-in, and taps the buttons that -Dtaps names (card, sim, msr, tamper).
 */
public class ConsoleStart extends ConsoleTest {

	@Test
	public void tapButtons() throws InterruptedException {
		ConsoleActivity console = start();
		System.out.println("title: " + console.getTitle());
		System.out.println("result: " + console.evCmdResult.getText());
		// An unset or empty taps property splits to one empty name, so one "no button ''" line is
		// printed and nothing is tapped.
		for (String name : System.getProperty("taps", "").split(",")) {
			Button button = name.equals("card") ? console.btnCardTest : name.equals("sim") ? console.btnSimTest
					: name.equals("msr") ? console.btnMsrTest : name.equals("tamper") ? console.btnTamperTest : null;
			if (button == null) {
				System.out.println("no button '" + name + "': taps are card, sim, msr and tamper");
				continue;
			}
			System.out.println("\ntap " + name + " (" + button.getText() + ")");
			AlertDialog dialog = tap(button);
			System.out.println("result: " + console.evCmdResult.getText());
			if (dialog != null) {
				System.out.println("dialog: " + shadowOf(dialog).getTitle());
				// Dismissing the dialog keeps a later tap from returning it, since tap gives the
				// latest dialog only while it is showing.
				dialog.dismiss();
			}
		}
	}

	/**
	 * Presses the button and runs the main looper until the test thread has ended and the buttons
	 * are enabled again. Gives the dialog that it left open, if any.
	 */
	static AlertDialog tap(Button button) throws InterruptedException {
		button.performClick();
		do {
			// Idling the main looper runs the UI updates the worker thread posts while we wait.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (testThreadRunning() || !button.isEnabled());
		// A last pause and idle run main-thread work posted just as the thread ended.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private static boolean testThreadRunning() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Counts only live threads whose class is nested in ConsoleActivity, named
			// ConsoleActivity$…. A plain Thread running a Runnable has class java.lang.Thread and
			// is not counted.
			if (thread.isAlive() && thread.getClass().getName().startsWith(ConsoleActivity.class.getName() + "$")) {
				return true;
			}
		}
		return false;
	}
}
