/*
 * Stand-in for the terminal's device library (hdx). This machine has no power line or serial
 * switch, so the calls change nothing; the serial line goes straight to the card board stand-in.
 */
package hdx;

public class HdxUtil {

	public static void SwitchSerialFunction(int function) {
	}

	public static void SetPrinterPower(int power) {
	}
}
