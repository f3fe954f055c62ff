/*
 * Tests CardServer end to end. Each test passes board state to start as property pairs, which
 * builds a ConsoleActivity, then drives the CardServer it holds; its requests go through
 * SerialPort to CardBoard. The console field keeps the activity so a test can read what
 * onDataReceived gathered in all_str, and mConst_Uart_Attib.
 */
package android_serialport_api.sample3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvonor.const_attib.BoardCmd;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import alrotro.com.CardServer;

/** CardServer's calls over the board stand-in, through the CardServer that ConsoleActivity joins. */
public class CardServerTest extends ConsoleTest {

	private ConsoleActivity console;

	private CardServer serverOver(String... board) {
		console = start(board);
		return console.mCS;
	}

	@Test
	public void slotsAnswerWhetherTheyHoldACard() {
		CardServer cs = serverOver("board.cards", "small");
		// With only the small card in, selecting the big slot gives false and selecting the small
		// slot gives true.
		assertFalse(cs.CardChaneSwitch(true));
		assertTrue(cs.CardChaneSwitch(false));
		assertTrue(cs.CardIsInsert());
		assertTrue(cs.WaitCardInsert());
		// The expected "01" matches CardBoard's 0x58 answer for this state: '0' for the missing
		// big card, then '1' for the small one.
		assertEquals("01", cs.CardControlInit(null, 0));
		// Framed APDUs now go to the small slot; the big one is empty.
		assertArrayEquals(new int[] { 0x90, 0x00 }, cs.CardApduExchange2(new int[] { 0x00, 0xa4, 0x04, 0x00 }));
		cs.CardChaneSwitch(true);
		// Back on the empty big slot, the exchange gets CardBoard's default one-byte answer 0x00
		// instead of a card response.
		assertArrayEquals(new int[] { 0x00 }, cs.CardApduExchangeSub(new int[] { 0x00, 0x84, 0x00, 0x00, 0x08 }));
	}

	@Test
	public void apdusGetTheSelectedCardsResponse() {
		CardServer cs = serverOver("board.cards", "big");
		// A GET CHALLENGE with Le 8 gets 8 random bytes plus 90 00, 10 in all. The random part
		// changes every run, so only the status bytes are compared.
		int[] challenge = cs.CardApduExchangeSub(new int[] { 0x00, 0x84, 0x00, 0x00, 0x08 });
		assertEquals(10, challenge.length);
		assertArrayEquals(new int[] { 0x90, 0x00 }, Arrays.copyOfRange(challenge, 8, 10));
		assertArrayEquals(new int[] { 0x90, 0x00 }, cs.send_apdu_and_rec_apdu(BoardCmd.CardApduExchange.clone()));
	}

	@Test
	public void escRequestsBringTheBoardsAnswersToOnDataReceived() throws InterruptedException {
		CardServer cs = serverOver("board.cards", "big");
		// These requests are ESC commands, whose answers arrive through onDataReceived and are
		// read from all_str, not from return values.
		cs.CardReset();
		cs.CardApduExchangeTT();
		cs.CardApduExchangeTT2();
		cs.CardResetESAM();
		cs.CardApduExchangeTTeSAM();
		// The last answer expected is the small slot's 0x22 reply "0", meaning no card there.
		awaitReceived("1b 23 23 22 0");
		String received = console.all_str;
		// The reset reply 1b 23 23 11 is followed by 1 (card present), length 4 and the 4 ATR
		// bytes. The first exchange reply gives length a (10): 8 random bytes and 90 00. all_str
		// writes bytes in hex without leading zeros.
		assertTrue(received, received.startsWith(" 1b 23 23 11 1 4 3b 2 14 50 1b 23 23 12 1 a "));
		// The second exchange answers just 90 00 (length 2). Both small-slot commands then get 0,
		// since only the big card is in.
		assertTrue(received, received.endsWith(" 90 0 1b 23 23 12 1 2 90 0 1b 23 23 21 0 1b 23 23 22 0"));
	}

	@Test
	public void keysReadBackAndRefusedDownloads() {
		// With no pairs the board has no cards, no swipe and tamper switches 1,1,1.
		CardServer cs = serverOver();
		int[] key = new int[32];
		for (int i = 0; i < key.length; i++) {
			// Distinct bytes e0, e1 and so on make a wrong offset or length show up in the
			// read-back.
			key[i] = 0xe0 + i;
		}
		assertTrue(cs.key_download(3, key, 24));
		assertArrayEquals(Arrays.copyOf(key, 24), cs.key_upload(3, new int[32], 24));
		// 24-byte slots: slot 4 starts at 96, where 32-byte slot 3 does.
		assertArrayEquals(Arrays.copyOf(key, 24), cs.key_upload_sub(4, new int[24], 24));
		// Slot 0, slot 129 and a 33-byte key are all refused.
		assertFalse(cs.key_download(0, key, 24));
		assertFalse(cs.key_download(129, key, 24));
		assertFalse(cs.key_download(3, new int[33], 33));
		// Reading slot 3 again shows that the refused 33-byte download, which would have written
		// zeros, left the key in place.
		assertArrayEquals(Arrays.copyOf(key, 24), cs.key_upload(3, new int[32], 24));
	}

	@Test
	public void des3WithAStoredKey() {
		CardServer cs = serverOver();
		// The three 8-byte thirds are equal, so 3DES acts as single DES with 01 23 45 67 89 ab cd
		// ef. That gives fixed, known ciphertexts to compare.
		int[] key = new int[24];
		for (int i = 0; i < key.length; i++) {
			key[i] = new int[] { 0x01, 0x23, 0x45, 0x67, 0x89, 0xab, 0xcd, 0xef }[i % 8];
		}
		assertTrue(cs.key_download(5, key, 24));
		byte[] plain = "Now is t".getBytes(StandardCharsets.US_ASCII);
		// Mode 1 runs with a null iv on one block. Mode 0 takes an 8-byte iv and, as below, gives
		// an empty array without one.
		byte[] cipher = cs.key_encrypt_des3(5, 1, null, plain);
		assertArrayEquals(cs.intArray2byteArray(0x3f, 0xa4, 0x0e, 0x8a, 0x98, 0x4d, 0x48, 0x15), cipher);
		assertArrayEquals(plain, cs.key_decrypt_des3(5, 1, null, cipher));

		byte[] iv = cs.intArray2byteArray(0x12, 0x34, 0x56, 0x78, 0x90, 0xab, 0xcd, 0xef);
		byte[] text = "Now is the time ".getBytes(StandardCharsets.US_ASCII);
		byte[] cbc = cs.key_encrypt_des3(5, 0, iv, text);
		assertArrayEquals(cs.intArray2byteArray(0xe5, 0xc7, 0xcd, 0xde, 0x87, 0x2b, 0xf2, 0x7c, 0x43, 0xe9, 0x34, 0x00,
				0x8c, 0x38, 0x9c, 0x0f), cbc);
		assertArrayEquals(text, cs.key_decrypt_des3(5, 0, iv, cbc));

		// The null-iv and 7-byte-iv calls give empty arrays and leave Current_Open_Count as it
		// was.
		int count = console.mConst_Uart_Attib.Current_Open_Count;
		assertEquals(0, cs.key_encrypt_des3(5, 0, null, text).length);
		assertEquals(0, cs.key_decrypt_des3(5, 0, Arrays.copyOf(iv, 7), cbc).length);
		assertEquals(count, console.mConst_Uart_Attib.Current_Open_Count);
	}

	@Test
	public void stripeOpenedByFrameGivesTheSwipedTracks() throws InterruptedException {
		// Splitting on | with limit -1 keeps the trailing empty track, giving tracks of 8, 5 and 0
		// characters, hence the length bytes 0x88, 0x85 and 0x80.
		CardServer cs = serverOver("board.swipe", "%B1^A^2?|;1=2?|");
		int[] tracks = { 0x88, '%', 'B', '1', '^', 'A', '^', '2', '?', 0x85, ';', '1', '=', '2', '?', 0x80 };
		// The first framed request goes out with the count Msr_Count.
		assertArrayEquals(new int[] { 0x1c }, cs.send_apdu_and_rec_apdu(BoardCmd.OpenMsrGetAllMsrData));
		int[] swiped = new int[0];
		// CardBoard sends the track frame right after the reply to the open request. This polls up
		// to 50 times at 20 ms for MSR_CheckIsSwaped to give it.
		for (int i = 0; i < 50 && swiped.length == 0; i++) {
			Thread.sleep(20);
			swiped = cs.MSR_CheckIsSwaped();
		}
		assertArrayEquals(tracks, swiped);
		// The board echoes the open mode byte (0x04) and, with a card swiped, sends the tracks
		// again, which MSR_Wait_Swape then returns.
		assertArrayEquals(new int[] { 0x04 }, cs.send_apdu_and_rec_apdu(BoardCmd.OpenMsr1));
		assertArrayEquals(tracks, cs.MSR_Wait_Swape());
		assertTrue(cs.MSR_Close());
	}

	@Test
	public void tamperSwitchesAreReadAndReset() {
		CardServer cs = serverOver("board.tamper", "2,1,1");
		// Status is 0x20 followed by the three switch states, as set by board.tamper.
		assertArrayEquals(new int[] { 0x20, 2, 1, 1 }, cs.SecureGetStatus());
		assertArrayEquals(new int[] { 0x00 }, cs.SecureResetStatus());
		// The reset answered 0x00 and set every switch back to 1.
		assertArrayEquals(new int[] { 0x20, 1, 1, 1 }, cs.SecureGetStatus());
		assertEquals("hdx5567891234560", cs.SecureGet_SN());
	}

	/**
	 * Waits up to 100 × 20 ms for all_str to end with tail. It doesn't fail on timeout; the
	 * asserts that follow do.
	 */
	private void awaitReceived(String tail) throws InterruptedException {
		for (int i = 0; i < 100 && !console.all_str.endsWith(tail); i++) {
			Thread.sleep(20);
		}
	}
}
