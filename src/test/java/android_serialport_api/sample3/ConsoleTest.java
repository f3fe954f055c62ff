/*
 * Base for Robolectric tests of ConsoleActivity. start sets the board.* system properties before
 * setup, because CardBoard reads them only when the activity's port is built. closePort destroys
 * the activity and clears the properties so the next test starts from defaults.
 */
package android_serialport_api.sample3;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts ConsoleActivity over a board stand-in whose state each test sets, and closes it after. */
@RunWith(RobolectricTestRunner.class)
public abstract class ConsoleTest {

	private ActivityController<ConsoleActivity> controller;

	/** Starts the console over a board whose state the pairs of property names and values set. */
	ConsoleActivity start(String... board) {
		for (int i = 0; i < board.length; i += 2) {
			// Takes names and values in pairs; an odd count throws ArrayIndexOutOfBoundsException.
			System.setProperty(board[i], board[i + 1]);
		}
		controller = Robolectric.buildActivity(ConsoleActivity.class).setup();
		return controller.get();
	}

	@After
	public void closePort() {
		controller.destroy();
		System.clearProperty("board.cards");
		System.clearProperty("board.swipe");
		System.clearProperty("board.tamper");
	}
}
