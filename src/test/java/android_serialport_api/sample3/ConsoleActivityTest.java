package android_serialport_api.sample3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConsoleActivityTest {

	private ActivityController<ConsoleActivity> controller;

	private ConsoleActivity start() {
		controller = Robolectric.buildActivity(ConsoleActivity.class).setup();
		return controller.get();
	}

	@After
	public void closePort() {
		controller.destroy();
	}

	@Test
	public void consoleStarts() {
		ConsoleActivity console = start();
		assertEquals("CardDemo", console.getTitle().toString());
		for (Button button : new Button[] { console.btnCardTest, console.btnSimTest, console.btnMsrTest,
				console.btnTamperTest }) {
			assertTrue(button.isEnabled() && button.getText().length() > 0);
		}
		assertEquals(0xffe04030, ((ColorDrawable) console.evCmdResult.getBackground()).getColor());
	}
}
