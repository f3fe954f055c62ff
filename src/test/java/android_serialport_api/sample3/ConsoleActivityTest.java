package android_serialport_api.sample3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class ConsoleActivityTest extends ConsoleTest {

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

	@Test
	public void cardTestsPassOnlyForTheSlotThatHoldsACard() throws InterruptedException {
		ConsoleActivity console = start("board.cards", "big");
		ConsoleStart.tap(console.btnCardTest);
		String result = console.evCmdResult.getText().toString();
		assertTrue(result, result.contains("Send APDU : 0 84 0 0 8") && result.contains("1b 23 23 12 1 a "));
		assertTrue(result, result.endsWith("-->测试大IC卡成功 "));
		ConsoleStart.tap(console.btnSimTest);
		assertTrue(console.evCmdResult.getText().toString().endsWith("1b 23 23 22 0\n-->测试小IC卡失败"));
	}

	@Test
	public void psamTestPassesWithOnlyASmallCard() throws InterruptedException {
		ConsoleActivity console = start("board.cards", "small");
		ConsoleStart.tap(console.btnSimTest);
		assertTrue(console.evCmdResult.getText().toString().endsWith("-->测试小IC卡成功 "));
		ConsoleStart.tap(console.btnCardTest);
		assertTrue(console.evCmdResult.getText().toString().endsWith("-->测试大IC卡失败"));
	}

	@Test
	public void stripeTestShowsTheSwipedTracks() throws InterruptedException {
		ConsoleActivity console = start("board.swipe", "%B62^A/B^25?|;62=25?|");
		ConsoleStart.tap(console.btnMsrTest);
		assertEquals("查询第一磁道数据 : 25 42 36 32 5e 41 2f 42 5e 32 35 3f\n"
				+ "查询第二磁道数据 : 3b 36 32 3d 32 35 3f\n查询第三磁道没有数据 \n", console.evCmdResult.getText().toString());
	}

	@Test
	public void stripeAnswerReadInPartsShowsEachTrackOnce() {
		ConsoleActivity console = start();
		console.Rec_data_init();
		ConsoleActivity.msr_flag = true;
		String track3 = ";" + "0123456789".repeat(10) + "?";
		byte[] answer = ("\u001b##\u0000\u0081A\u0082;2" + (char) (0x80 + track3.length()) + track3)
				.getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < answer.length; i += 64) {
			byte[] read = Arrays.copyOfRange(answer, i, Math.min(i + 64, answer.length));
			console.onDataReceived(read, read.length, 64);
		}
		assertEquals("查询第一磁道数据 :A\n查询第二磁道数据 :;2\n查询第三磁道数据 :" + track3 + "\n",
				console.evCmdResult.getText().toString());
	}

	@Test
	public void stripeTestWithoutASwipeShowsNoTracks() throws InterruptedException {
		ConsoleActivity console = start();
		ConsoleStart.tap(console.btnMsrTest);
		assertEquals("查询第一磁道没有数据 \n查询第二磁道没有数据 \n查询第三磁道没有数据 \n",
				console.evCmdResult.getText().toString());
	}

	@Test
	public void tamperTestReportsTheSwitchesBeforeAndAfterTheReset() throws InterruptedException {
		ConsoleActivity console = start("board.tamper", "1,2,1");
		AlertDialog dialog = ConsoleStart.tap(console.btnTamperTest);
		assertEquals("安全监控复位前状态:防拆开关1正常  防拆开关2被拆过 防拆开关3正常  \n"
				+ "安全监控复位后状态:防拆开关1正常  防拆开关2正常  防拆开关3正常 ", console.evCmdResult.getText().toString());
		assertEquals("安全监控复位成功", shadowOf(dialog).getTitle());
	}
}
