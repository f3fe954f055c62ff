/*
 * Feeds bytes one at a time into a Const_Uart_Attib and checks Search_Protocol_Frame. It returns 1
 * when a whole frame with the given count and command is buffered, making its data field available
 * from Get_Protocol_Frame_Data_Field, and 0 otherwise.
 */
package com.calvonor.const_attib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Const_Uart_AttibTest {

	private final Const_Uart_Attib uart = new Const_Uart_Attib();

	private void add(int... bytes) {
		for (int b : bytes) {
			uart.Add_Data((byte) b);
		}
	}

	/** A tamper state reply, 68 68 68 count 04 00 68 52 20 s1 s2 s3 check 16. */
	private void addTamperReply(int count, int s1) {
		add(0x68, 0x68, 0x68, count, 0x04, 0x00, 0x68, 0x52, 0x20, s1, 0x01, 0x01, 0x00, 0x16);
	}

	@Test
	public void findsAReplyAfterForeignBytes() {
		// ESC bytes and a lone 0x68 ahead of the frame must be passed over.
		add(0x1b, 0x23, 0x23, 0x00, 0x68);
		addTamperReply(0x10, 0x02);
		assertEquals(1, uart.Search_Protocol_Frame(0x10, 0x52));
		assertArrayEquals(new int[] { 0x20, 0x02, 0x01, 0x01 }, uart.Get_Protocol_Frame_Data_Field());
		// Searching again gives 0, so a found frame is used up.
		assertEquals(0, uart.Search_Protocol_Frame(0x10, 0x52));
	}

	@Test
	public void waitsForAFrameNotYetWhole() {
		add(0x68, 0x68, 0x68, 0x11, 0x04, 0x00, 0x68, 0x52, 0x20, 0x01, 0x02);
		// The frame lacks its last three bytes, so the search gives 0 but keeps the partial frame;
		// adding the rest completes it.
		assertEquals(0, uart.Search_Protocol_Frame(0x11, 0x52));
		add(0x01, 0x00, 0x16);
		assertEquals(1, uart.Search_Protocol_Frame(0x11, 0x52));
		assertArrayEquals(new int[] { 0x20, 0x01, 0x02, 0x01 }, uart.Get_Protocol_Frame_Data_Field());
	}

	@Test
	public void passesOverAFrameWithAnotherCount() {
		addTamperReply(0x12, 0x02);
		addTamperReply(0x13, 0x01);
		// Searching for count 0x13 skips the earlier 0x12 frame but leaves it buffered for the
		// next search.
		assertEquals(1, uart.Search_Protocol_Frame(0x13, 0x52));
		assertArrayEquals(new int[] { 0x20, 0x01, 0x01, 0x01 }, uart.Get_Protocol_Frame_Data_Field());
		assertEquals(1, uart.Search_Protocol_Frame(0x12, 0x52));
		assertArrayEquals(new int[] { 0x20, 0x02, 0x01, 0x01 }, uart.Get_Protocol_Frame_Data_Field());
	}
}
