/*
 * Stand-in for the terminal's card board at the far end of the serial port (IC card and PSAM
 * slots, stripe reader, tamper switches, key memory and 3DES). It answers the requests of ../shared/board.md from its
 * state, which the system properties board.cards, board.swipe and board.tamper set when it starts.
 */
package android_serialport_api;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CardBoard {

	private static final byte[] ESC_HEAD = { 0x1b, 0x23, 0x23, 0x43, 0x4d, 0x43, 0x43 };
	/** The stand-in card's own answer to reset. */
	private static final byte[] ATR = { 0x3b, 0x02, 0x14, 0x50 };

	private final boolean bigCard;
	private final boolean smallCard;
	/** The three tracks of the swiped card, or null when nothing is swiped. */
	private final String[] tracks;
	private final int[] tamper = { 1, 1, 1 };
	private final byte[] keys = new byte[4128];
	/** The slot that framed APDUs go to: the big one at start. */
	private boolean bigSelected = true;
	private final ByteArrayOutputStream request = new ByteArrayOutputStream();
	private final SecureRandom random = new SecureRandom();

	CardBoard() {
		String cards = System.getProperty("board.cards", "");
		bigCard = cards.contains("big");
		smallCard = cards.contains("small");
		String swipe = System.getProperty("board.swipe");
		tracks = swipe == null ? null : Arrays.copyOf(swipe.split("\\|", -1), 3);
		String[] switches = System.getProperty("board.tamper", "1,1,1").split(",");
		for (int i = 0; i < tamper.length; i++) {
			tamper[i] = Integer.parseInt(switches[i].trim());
		}
	}

	/** Takes one byte written to the port; gives the answer once the request is whole. */
	synchronized byte[] receive(int b) {
		request.write(b);
		byte[] r = request.toByteArray();
		int last = r.length - 1;
		boolean esc = r[0] == 0x1b;
		if (esc ? last < ESC_HEAD.length && r[last] != ESC_HEAD[last] : (last < 3 || last == 6) && r[last] != 0x68) {
			request.reset();
			return new byte[0];
		}
		int headLength = esc ? 9 : 8;
		if (r.length < headLength) {
			return new byte[0];
		}
		int total = esc ? 9 + (r[8] & 0xff) : 10 + ((r[4] & 0xff) | (r[5] & 0xff) << 8);
		if (r.length < total) {
			return new byte[0];
		}
		request.reset();
		if (esc) {
			return escAnswer(r[7] & 0xff, Arrays.copyOfRange(r, 9, total));
		}
		return framedAnswer(r[3], r[7] & 0xff, Arrays.copyOfRange(r, 8, total - 2));
	}

	private byte[] escAnswer(int cmd, byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (cmd == 0x00 && tracks != null) {
			out.write(ESC_HEAD, 0, 3);
			out.write(0x00);
			out.writeBytes(tracks());
		} else if (cmd == 0x11 || cmd == 0x12 || cmd == 0x21 || cmd == 0x22) {
			out.write(ESC_HEAD, 0, 3);
			out.write(cmd);
			if (cmd >> 4 == 1 ? bigCard : smallCard) {
				byte[] answer = (cmd & 0x0f) == 1 ? ATR : cardResponse(data);
				out.write(1);
				out.write(answer.length);
				out.write(answer, 0, answer.length);
			} else {
				out.write(0);
			}
		}
		return out.toByteArray();
	}

	private byte[] framedAnswer(byte count, int cmd, byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] answer = { 0 };
		int addr = data.length >= 2 ? (data[0] & 0xff) | (data[1] & 0xff) << 8 : 0;
		switch (cmd) {
		case 0x51:
			if (data[0] == 0x02) {
				Arrays.fill(tamper, 1);
			}
			break;
		case 0x52:
			if (data[0] == 0x20) {
				answer = new byte[] { 0x20, (byte) tamper[0], (byte) tamper[1], (byte) tamper[2] };
			} else if (Arrays.asList(0x04, 0x08, 0x10, 0x1c, 0x40).contains((int) data[0])) {
				answer = new byte[] { data[0] };
				if (tracks != null) {
					writeFrame(out, count, cmd, answer);
					answer = tracks();
				}
			}
			break;
		case 0x53:
			bigSelected = data[0] == 0x01;
			answer = new byte[] { (byte) ((bigSelected ? bigCard : smallCard) ? 0x33 : 0x00) };
			break;
		case 0x55:
			if (bigSelected ? bigCard : smallCard) {
				answer = cardResponse(data);
			}
			break;
		case 0x56:
			answer = Arrays.copyOfRange(keys, addr, addr + ((data[2] & 0xff) | (data[3] & 0xff) << 8));
			break;
		case 0x57:
			System.arraycopy(data, 4, keys, addr, data[2] & 0xff);
			answer = new byte[] { 0x01 };
			break;
		case 0x58:
			answer = new byte[] { (byte) (bigCard ? '1' : '0'), (byte) (smallCard ? '1' : '0') };
			break;
		case 0x59:
		case 0x60:
			try {
				answer = des3(cmd == 0x60, data);
			} catch (GeneralSecurityException e) {
				answer = new byte[] { 0 };
			}
			break;
		default:
			break;
		}
		writeFrame(out, count, cmd, answer);
		return out.toByteArray();
	}

	/** A card's answer: to GET CHALLENGE its Le random bytes, then 90 00; to anything else 90 00. */
	private byte[] cardResponse(byte[] apdu) {
		int le = apdu.length >= 5 && (apdu[1] & 0xff) == 0x84 ? apdu[4] & 0xff : 0;
		byte[] answer = new byte[le + 2];
		random.nextBytes(answer);
		answer[le] = (byte) 0x90;
		answer[le + 1] = 0x00;
		return answer;
	}

	/** dir n k, n data bytes (and an 8-byte iv in CBC) through 3DES with the key at k * 32. */
	private byte[] des3(boolean cbc, byte[] data) throws GeneralSecurityException {
		int length = data[1] & 0xff;
		Cipher cipher = Cipher.getInstance(cbc ? "DESede/CBC/NoPadding" : "DESede/ECB/NoPadding");
		SecretKeySpec key = new SecretKeySpec(keys, (data[2] & 0xff) * 32, 24, "DESede");
		int mode = data[0] == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		if (cbc) {
			cipher.init(mode, key, new IvParameterSpec(data, 3 + length, 8));
		} else {
			cipher.init(mode, key);
		}
		return cipher.doFinal(data, 3, length);
	}

	/** Each track as (0x80 + its length) and its ASCII bytes. */
	private byte[] tracks() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String track : tracks) {
			byte[] ascii = track == null ? new byte[0] : track.getBytes(StandardCharsets.US_ASCII);
			out.write(0x80 + ascii.length);
			out.write(ascii, 0, ascii.length);
		}
		return out.toByteArray();
	}

	private static void writeFrame(ByteArrayOutputStream out, byte count, int cmd, byte[] data) {
		int start = out.size();
		out.write(0x68);
		out.write(0x68);
		out.write(0x68);
		out.write(count);
		out.write(data.length & 0xff);
		out.write(data.length >> 8);
		out.write(0x68);
		out.write(cmd);
		out.write(data, 0, data.length);
		int check = 0;
		for (byte b : Arrays.copyOfRange(out.toByteArray(), start, out.size())) {
			check += b;
		}
		out.write(check);
		out.write(0x16);
	}
}
