/*
 * Runs a hardware test console that drives a card reader, a magnetic stripe reader, key storage
 * and tamper switches through a serial-port CardServer, and shows the device's replies. Each
 * button starts a worker thread that marks the shared UART attribute object busy, sends commands
 * through mCS, and posts MyHandler messages to disable the buttons, show a spinner and re-enable
 * them. Replies come back separately through onDataReceived, which feeds every byte to
 * mConst_Uart_Attib, appends it to buffer_msr_data and to the hex dump all_str, and then asks
 * showASBStatus to judge the dump on the UI thread. Which judgement applies depends on the mode
 * flags each button sets before starting its thread.
 */
package android_serialport_api.sample3;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.format.Time;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import android_serialport_api.cardDemo.R;

import com.calvonor.const_attib.Const_Uart_Attib;

import hdx.HdxUtil;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import alrotro.com.CardServer;
import alrotro.com.debug;

public class ConsoleActivity extends SerialPortActivity {

	private final static String TAG = "ConsoleActivity";
	/**
	 * Built in onCreate from mConst_Uart_Attib and mOutputStream; every worker thread sends its
	 * device commands through this object.
	 */
	CardServer mCS;
	/**
	 * Shared between onDataReceived, which passes each received byte to Add_Data, and mCS, which
	 * was built with the same instance. Its busy flag is raised by worker threads and read by
	 * Secure_Moniit_Thread, which skips its status poll while it is set.
	 */
	public Const_Uart_Attib mConst_Uart_Attib;
	/**
	 * The card and SIM buttons each set exactly one of these two flags and clear msr_flag;
	 * showASBStatus tests msr_flag first, then ic_card_flag, then little_ic_card_flag.
	 */
	boolean ic_card_flag;
	boolean little_ic_card_flag;
	/**
	 * Message codes for MyHandler.handleMessage; they must stay distinct from each other because
	 * the handler switches on them.
	 */
	private final int DISABLE_BUTTON = 1;
	private final int ENABLE_BUTTON = 2;
	private final int SHOW_IC_CARD_INFO = 3;
	private final int HIDE_PROGRESS = 4;
	private final int SHOW_PROGRESS = 5;
	private final int UPDATE_TAMPER_STATE = 6;
	private final int SHOW_MSR_INFO = 7;
	private final int TAMPER_RESET_INFO = 8;
	private final int TIME1_OVER_SECOND = 2;
	private final int TIME2_OVER_SECOND = 2;
	public ProgressDialog myDialog = null;
	int[] cardATR;
	int[] cardApdu;
	int[] MsrData1;
	int[] MsrData2;
	int[] MsrData3;
	/**
	 * Three tamper switch codes copied from elements 1 to 3 of a four-element status frame; a
	 * value of 2 unchecks the matching box and selects the first text in TAMPER_RESET_INFO, and
	 * any other value is handled as the opposite state.
	 */
	int[] TampState = new int[3];
	/**
	 * Previous snapshot of TampState: the reset thread stores the state read before the reset
	 * here, and the polling thread compares against it to detect a change.
	 */
	int[] TampStateOld = new int[3];
	Button btnCardTest;
	Button btnSimTest;
	Button btnMsrTest;
	Button btnTamperTest;
	ExecutorService pool = Executors.newSingleThreadExecutor();
	/**
	 * One Time instance shared by both elapsed-second timers and the polling thread, each of which
	 * calls setToNow on it before reading.
	 */
	Time time = new Time();
	PowerManager.WakeLock lock;
	/**
	 * Second-of-minute, 0 to 59, captured by Time_Check_Start; TimeSecond2 is the same for the
	 * second timer.
	 */
	int TimeSecond;
	int TimeSecond2;
	MyHandler handler;
	boolean app_run_flag = true;
	StringBuilder Apdu_Str = new StringBuilder();
	/**
	 * Hex dump of every received byte since the last reset, with labels added by the worker
	 * threads; appends happen under the activity's monitor because the serial reader and the
	 * worker threads both extend it.
	 */
	String all_str = "";
	int Frame_Count = 16;
	int Msr_Count = 16;
	EditText evCmdResult;
	CheckBox cbTamp1, cbTamp2, cbTamp3;
	public CheckBox myCheckBox;
	/**
	 * Text that the SHOW_PROGRESS case puts into the spinner; a thread sets it before posting that
	 * message.
	 */
	String strProgress = new String();
	final int TIMER_DELAY = 200;
	/**
	 * Raw received bytes since the last Rec_data_init, written at msr_index; showASBStatus parses
	 * magnetic track data from fixed offsets in it, so it must be reset before each test.
	 */
	byte[] buffer_msr_data = new byte[2048];
	int msr_index = 0;
	/**
	 * Static, so the value is shared by every instance of this activity.
	 */
	static boolean msr_flag = true;
	final int sleep_time = 1000;
	/**
	 * Start time in milliseconds, written by timer_start and compared by timer_check.
	 */
	long  totalMilliseconds;

	/**
	 * The handler is created here on the UI thread, so its messages are handled there. The
	 * CardServer is given mOutputStream as it stands after super.onCreate has run.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		debug.d(TAG, "ConsoleActivity====onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.console);
		setTitle(getString(R.string.appName));
		m_pDialog = new ProgressDialog(this);
		handler = new MyHandler();

		HdxUtil.SwitchSerialFunction(0);
		HdxUtil.SetPrinterPower(1);

		PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
		lock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"ConsoleActivity");

		// 串口属性配置
		mConst_Uart_Attib = new Const_Uart_Attib();
		// Passing the same attribute object that onDataReceived feeds lets CardServer see the
		// replies that arrive on the serial input.
		mCS = new CardServer(mConst_Uart_Attib, mOutputStream);

		btnCardTest = findViewById(R.id.btnCardTest);
		btnMsrTest = findViewById(R.id.btnMsrTest);
		btnTamperTest = findViewById(R.id.btnTamperTest);
		btnSimTest = findViewById(R.id.btnSimTest);
		evCmdResult = findViewById(R.id.evCmdResult);
		cbTamp1 = findViewById(R.id.cbTamper1);
		cbTamp2 = findViewById(R.id.cbTamper2);
		cbTamp3 = findViewById(R.id.cbTamper3);
		// The tamper boxes are hidden and can't be clicked, so only updateCBTampState changes
		// them.
		cbTamp1.setClickable(false);
		cbTamp2.setClickable(false);
		cbTamp3.setClickable(false);
		cbTamp1.setVisibility(View.INVISIBLE);
		cbTamp2.setVisibility(View.INVISIBLE);
		cbTamp3.setVisibility(View.INVISIBLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// A null key listener keeps the result box read-only while it still shows text.
		evCmdResult.setKeyListener(null);

		// Clears the receive buffers and selects the large-card mode, so showASBStatus checks the
		// dump for the large-card reply pattern.
		btnCardTest.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				timer_start();
				Rec_data_init();
				little_ic_card_flag = false;
				ic_card_flag = true;
				msr_flag = false;
				new IC_Event_Proc_Thread(false).start();

			}
		});

		// Same sequence as the card button but in small-card mode, and it runs the ESAM reset and
		// exchange instead.
		btnSimTest.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				timer_start();
				Rec_data_init();
				little_ic_card_flag = true;
				ic_card_flag = false;
				msr_flag = false;
				new PSAM_CARD_Proc_Thread(true).start();
				debug.ee(TAG, "APDU_Proc_Thread");
			}
		});

		// Sets msr_flag so that showASBStatus parses the received bytes as three length-prefixed
		// tracks; unlike the card buttons it does not start the millisecond timer.
		btnMsrTest.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Rec_data_init();
				little_ic_card_flag = false;
				ic_card_flag = false;
				msr_flag = true;
				new MSR_Event_Proc_Thread().start();
			}
		});

		// Leaves the mode flags as they are; the reset thread reports through TAMPER_RESET_INFO
		// rather than through showASBStatus.
		btnTamperTest.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new Secure_Moniit_Event_Thread().start();
			}
		});

		evCmdResult.setBackgroundColor(0xffe04030);
        Toast.makeText(getApplicationContext(), "HdxUtil.GetPrinterPort()4.0.1;", Toast.LENGTH_SHORT).show();

	}

	// converts a signed byte to its unsigned value
	int Trim(byte data) {
		int temp;
		if (data < 0) {
			temp = data & 0x7f;
			temp = temp | 128;
		} else {
			temp = data;
		}
		return temp;
	}

	/**
	 * A fresh 2048-byte buffer and a zero index make the next reply start at offset 0, which the
	 * fixed track offsets in showASBStatus depend on; the parsed tracks are cleared as well.
	 */
	void Rec_data_init() {
		buffer_msr_data = new byte[2 * 1024];
		msr_index = 0;
		MsrData1 = MsrData2 = MsrData3 = null;
	}

	@Override
	protected void onDataReceived(final byte[] buffer, final int size, final int nReadSize) {
		StringBuilder strHEX = new StringBuilder();
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < size; i++) {
			buffer_msr_data[msr_index++] = buffer[i];
			mConst_Uart_Attib.Add_Data(buffer[i]);
			strHEX.append(" " + Integer.toHexString(Trim(buffer[i])));
			try {
				str.append(String.format("%c", (char) buffer[i]));
			} catch (Exception e) {

			}

		}
		// The serial callback and the worker threads both extend all_str, so the append holds the
		// activity's monitor.
		synchronized (this) {
			all_str = all_str + strHEX.toString();
		}
		showASBStatus();

	}

	/**
	 * Posts the judgement to the UI thread because it touches views. Five or fewer bytes are shown
	 * raw; otherwise the first mode flag that is set chooses between track parsing, the large-card
	 * pattern test and the small-card pattern test. If no flag is set, the raw dump is shown.
	 */
	void showASBStatus() {
		try {
			runOnUiThread(new Runnable() {
				public void run() {
					String str = "";
					evCmdResult.setBackgroundColor(0xff00e000);
					if (msr_index <= 5) {
						evCmdResult.setText(all_str);
					} else if (msr_flag == true) {
						evCmdResult.setBackgroundColor(0xefe00000);
						if (msr_index > 7) {
							byte msr1_len, msr2_len, msr3_len;
							byte[] msr1_buffer;
							byte[] msr2_buffer;
							byte[] msr3_buffer;
							try {
								// Reply layout: byte 4 is the track 1 length plus 0x80, followed
								// by that many data bytes, then the track 2 length byte and its
								// data, then track 3 the same way. Example: if byte 4 is 0x83,
								// track 1 is bytes 5 to 7, the track 2 length sits at 8 and its
								// data starts at 9.
								msr1_len = (byte) (buffer_msr_data[4] - (byte) 0x80);
								msr2_len = (byte) (buffer_msr_data[5 + msr1_len] - (byte) 0x80);
								msr3_len = (byte) (buffer_msr_data[5 + 1 + msr1_len + msr2_len] - (byte) 0x80);
								// Length bytes below 0x80 give negative lengths; any length
								// outside 0 to 222 is logged and the display is left unchanged.
								if (msr1_len > 222 || msr2_len > 222 || msr3_len > 222 || msr1_len < 0 || msr2_len < 0
										|| msr3_len < 0) {

									debug.e(" 测试小磁卡 erro msr:" + msr1_len + "   ; " + msr2_len
											+ "   ;" + msr3_len);
									return;

								} else {
									msr1_buffer = new byte[msr1_len];
									msr2_buffer = new byte[msr2_len];
									msr3_buffer = new byte[msr3_len];
									System.arraycopy(buffer_msr_data, 5, msr1_buffer, 0, msr1_len);
									System.arraycopy(buffer_msr_data, 5 + 1 + msr1_len, msr2_buffer, 0, msr2_len);
									System.arraycopy(buffer_msr_data, 5 + 1 + msr1_len + 1 + msr2_len, msr3_buffer, 0,
											msr3_len);
									MsrData1 = mCS.byteArray2intArray(msr1_buffer);
									MsrData2 = mCS.byteArray2intArray(msr2_buffer);
									MsrData3 = mCS.byteArray2intArray(msr3_buffer);

								}
							} catch (Exception e) {
								return;
							}
							debug.d("  msr:" + msr1_len + "   ; " + msr2_len + "   ;" + msr3_len);
							String msr1, msr2, msr3;
							msr1 = byteArray2StringAscii(msr1_buffer);
							msr2 = byteArray2StringAscii(msr2_buffer);
							msr3 = byteArray2StringAscii(msr3_buffer);
							debug.d("  msr1:" + msr1);
							debug.d("  msr2:" + msr2);
							debug.d("  msr3:" + msr3);

							StringBuilder strMsr = new StringBuilder();
							if (msr1 == null || msr1_buffer.length == 0) {
								strMsr.append("查询第一磁道没有数据 ");
							} else {
								strMsr.append("查询第一磁道数据 :" + msr1);
							}
							strMsr.append("\n");
							if (msr2_buffer == null || msr2_buffer.length == 0) {
								strMsr.append("查询第二磁道没有数据 ");
							} else {
								strMsr.append("查询第二磁道数据 :" + msr2);
							}
							strMsr.append("\n");
							if (msr3_buffer == null || msr3_buffer.length == 0) {
								strMsr.append("查询第三磁道没有数据 ");
							} else {
								strMsr.append("查询第三磁道数据 :" + msr3);
							}
							strMsr.append("\n");
							evCmdResult.setText(strMsr.toString());
							evCmdResult.setBackgroundColor(0xef707070);
						} else {
							str = "";
							str = all_str + str;
							evCmdResult.setText(str);
						}
					} else if (ic_card_flag == true) {
						debug.e("测试大IC卡");
						// Each dump entry starts with a space, so a real match is found at index 1
						// or later. The final "1" matches any byte whose hex form begins with 1,
						// for example 1 or 1f.
						if (all_str.indexOf("1b 23 23 12 1") > 0) {
							str = "   -->测试大IC卡成功 ";
							str = all_str + str;
							evCmdResult.setText(str);
							evCmdResult.setBackgroundColor(0xef707070);
						} else {
							str = "\n-->测试大IC卡失败";
							str = all_str + str;
							evCmdResult.setText(str);
						}

					} else if (little_ic_card_flag == true) {
						debug.e("测试小IC卡");
						if (all_str.indexOf("1b 23 23 22 1") > 0) {
							str = "   -->测试小IC卡成功 ";
							str = all_str + str;
							evCmdResult.setText(str);
							evCmdResult.setBackgroundColor(0xff707070);
						} else {
							str = "\n-->测试小IC卡失败";
							str = all_str + str;
							evCmdResult.setText(str);
						}

					} else {
						evCmdResult.setText(all_str);
					}

				}
			});
		} catch (Exception e) {
		}

	}

	/**
	 * Maps each code to its box: 2 unchecks it and any other value checks it.
	 */
	void updateCBTampState() {
		if (TampState[0] == 2) {
			cbTamp1.setChecked(false);
		} else {
			cbTamp1.setChecked(true);
		}
		if (TampState[1] == 2) {
			cbTamp2.setChecked(false);
		} else {
			cbTamp2.setChecked(true);
		}
		if (TampState[2] == 2) {
			cbTamp3.setChecked(false);
		} else {
			cbTamp3.setChecked(true);
		}
	}

	void Time_Check_Start() {
		time.setToNow();
		TimeSecond = time.second;
	}

	/**
	 * Elapsed seconds are counted within one wrap of the minute. Example: start 58, now 1 gives 61
	 * - 58 = 3, and 3 > 2 returns true. A gap of 60 seconds or more wraps around and is read as
	 * shorter.
	 */
	boolean TimeIsOver(int second) {
		int t;
		time.setToNow();
		t = time.second;
		if (t < TimeSecond) {
			t = t + 60;
		}
		if ((t - TimeSecond) > second) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * A second, independent timer that the worker threads start; it works the same way as
	 * Time_Check_Start/TimeIsOver.
	 */
	void Time_Check_Start2() {
		time.setToNow();
		TimeSecond2 = time.second;
	}

	boolean TimeIsOver2(int second) {
		int t;
		time.setToNow();
		t = time.second;
		if (t < TimeSecond2) {
			t = t + 60;
		}
		if ((t - TimeSecond2) > second) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Downloads key material to slot 1, reads slots 0 and 1 back, then encrypts a fixed 16-byte
	 * block with an 8-byte IV in mode 0 and compares the result byte by byte with the expected
	 * table. A mismatch logs "err" and returns at once.
	 */
	private class CBC_Event_Proc_Thread extends Thread {
		@Override
		public void run() {
			mConst_Uart_Attib.Clear_Buffer_Real();
			mConst_Uart_Attib.setBusy(true);
			handler.sendMessage(handler.obtainMessage(DISABLE_BUTTON, 1, 0, null));
			SecureRandom sr = new SecureRandom();
			byte[] bytes = new byte[24];
			// 生成随机数
			sr.nextBytes(bytes);

			int i;
			debug.d(TAG, " KEY_Event_Proc_Thread  go on");
			int[] keyBuffer = new int[32];
			int[] data = new int[24];

			for (i = 0; i < bytes.length; i++) {
				data[i] = Trim(bytes[i]);

			}
			Time_Check_Start2();
			Arrays.fill(keyBuffer, 0);

			final int keyecb1[] = new int[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

			mCS.key_download(1, keyecb1, 24);
			try {
				// Inside a Thread subclass, sleep resolves to Thread.sleep, not to the activity's
				// sleep(int), which is why InterruptedException must be caught here.
				sleep(sleep_time + 1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			int[] uploadedKey = mCS.key_upload(0, keyBuffer, 24);
			debug.d("upload0:" + intArray2StringHex(uploadedKey).toString());

			try {
				sleep(sleep_time + 1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			uploadedKey = mCS.key_upload(1, keyBuffer, 24);
			debug.d("upload1:" + intArray2StringHex(uploadedKey).toString());

			try {
				sleep(sleep_time + 1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			int[] expected = new int[] { 0xe5, 0xc7, 0xcd, 0xde, 0x87, 0x2b, 0xf2, 0x7c, 0x43, 0xe9, 0x34, 0x00, 0x8c, 0x38,
					0x9c, 0x0f };
			byte[] res_;
			res_ = mCS.key_encrypt_des3(1, 0,
					mCS.intArray2byteArray(new int[] { 0x12, 0x34, 0x56, 0x78, 0x90, 0xab, 0xcd, 0xef }),
					new byte[] { 78, 111, 119, 32, 105, 115, 32, 116, 104, 101, 32, 116, 105, 109, 101, 32 });

			// Converted to unsigned ints so that they can be compared with the expected values,
			// which are written as 0x00 to 0xff.
			int[] resu = mCS.byteArray2intArray(res_);

			for (i = 0; i < res_.length; i++) {
				if (resu[i] != expected[i]) {
					debug.e("err");
					return;
				}
			}

			debug.e("encrypt " + res_.length + " :" + byteArray2StringHex(res_).toString());
			mConst_Uart_Attib.setBusy(false);
			handler.sendMessage(handler.obtainMessage(ENABLE_BUTTON, 1, 0, null));
		}
	}

	/**
	 * Same download-and-read-back sequence on slot 30. It then runs one encrypt and one decrypt in
	 * mode 1 with a null IV on 8-byte blocks and only logs the results, with no comparison.
	 */
	private class KEY_Event_Proc_Thread extends Thread {
		@Override
		public void run() {
			mConst_Uart_Attib.Clear_Buffer_Real();
			mConst_Uart_Attib.setBusy(true);
			handler.sendMessage(handler.obtainMessage(DISABLE_BUTTON, 1, 0, null));
			SecureRandom sr = new SecureRandom();
			byte[] bytes = new byte[24];
			// 生成随机数
			sr.nextBytes(bytes);

			int i;
			debug.d(TAG, " KEY_Event_Proc_Thread  go on");
			int[] keyBuffer = new int[32];
			int[] data = new int[24];

			for (i = 0; i < bytes.length; i++) {
				data[i] = Trim(bytes[i]);

			}
			Time_Check_Start2();
			Arrays.fill(keyBuffer, 0);

			final int keyecb1[] = new int[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

			mCS.key_download(30, keyecb1, 24);
			try {
				sleep(sleep_time + 1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			int[] uploadedKey = mCS.key_upload(0, keyBuffer, 24);
			debug.d("upload0:" + intArray2StringHex(uploadedKey).toString());

			try {
				sleep(sleep_time + 1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			uploadedKey = mCS.key_upload(30, keyBuffer, 24);
			debug.d("upload1:" + intArray2StringHex(uploadedKey).toString());

			try {
				sleep(sleep_time + 1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			byte[] res_ecb;
			res_ecb = mCS.key_encrypt_des3(30, 1, null, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
			debug.e("encrypt" + res_ecb.length + " :" + byteArray2StringHex(res_ecb).toString());
			res_ecb = mCS.key_decrypt_des3(30, 1, null, mCS.intArray2byteArray(new int[] { 0x77, 0xa7, 0xd6, 0xbc, 0xf5, 0x79, 0x62, 0xb9 }));
			debug.e("key_decrypt_des3" + res_ecb.length + " :" + byteArray2StringHex(res_ecb).toString());
			
			mConst_Uart_Attib.setBusy(false);
			handler.sendMessage(handler.obtainMessage(ENABLE_BUTTON, 1, 0, null));
		}
	}

	/**
	 * Resets the ESAM, logs a fixed send label to all_str, performs one exchange and waits 300 ms
	 * for the reply to arrive. It then clears busy and restores the buttons.
	 */
	private class PSAM_CARD_Proc_Thread extends Thread {
		boolean isBigCard = false;

		public PSAM_CARD_Proc_Thread(boolean isBigCard) {
			this.isBigCard = isBigCard;
		}

		@Override
		public void run() {
			mConst_Uart_Attib.setBusy(true);

			handler.sendMessage(handler.obtainMessage(DISABLE_BUTTON, 1, 0, null));
			Time_Check_Start2();
			strProgress = "正在和卡通信";
			handler.sendMessage(handler.obtainMessage(SHOW_PROGRESS, 1, 0, null));
			all_str = "";

			// Frame_Count is overridden to 1 just below, so exactly one exchange runs.
			int count = Frame_Count;

			if (true) {

				cardATR = mCS.CardResetESAM();
				count = 1;
				for (int i = 0; i < count; i++) {

					synchronized (ConsoleActivity.this) {
						all_str = all_str + "\n Send APDU :" + intArray2StringHex(0x00, 0x84, 0x00, 0x00, 0x08).toString()
								+ "\n" + "Receive APDU";
					}
					// The returned array is a new one-element array, not the card's reply; the
					// reply bytes reach all_str through onDataReceived, where showASBStatus judges
					// them.
					cardApdu = CardApduExchangeESAM();
					try {
						sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					synchronized (ConsoleActivity.this) {
						all_str = all_str + "\n";
					}
				}

			}
			try {
				sleep(sleep_time);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mConst_Uart_Attib.setBusy(false);
			handler.sendMessage(handler.obtainMessage(HIDE_PROGRESS, 1, 0, null));
			handler.sendMessage(handler.obtainMessage(ENABLE_BUTTON, 1, 0, null));
		}

	}

	/**
	 * Resets the card and performs a single exchange only when the reset returned a non-empty ATR;
	 * an empty ATR skips straight to clearing busy.
	 */
	private class IC_Event_Proc_Thread extends Thread {
		boolean isBigCard = false;

		public IC_Event_Proc_Thread(boolean isBigCard) {
			this.isBigCard = isBigCard;
		}

		@Override
		public void run() {
			mConst_Uart_Attib.setBusy(true);

			handler.sendMessage(handler.obtainMessage(DISABLE_BUTTON, 1, 0, null));
			Time_Check_Start2();
			strProgress = "正在和卡通信";
			handler.sendMessage(handler.obtainMessage(SHOW_PROGRESS, 1, 0, null));
			all_str = "";
			int count = Frame_Count;
			{
				cardATR = mCS.CardReset();
				cardApdu = new int[0];
				Apdu_Str = new StringBuilder();
				if (cardATR.length != 0) {
					count = 1;
					for (int i = 0; i < count; i++) {

						synchronized (ConsoleActivity.this) {
							all_str = all_str + "\n Send APDU :"
									+ intArray2StringHex(0x00, 0x84, 0x00, 0x00, 0x08).toString() + "\n"
									+ "Receive APDU";
						}
						cardApdu = CardApduExchange();

						try {
							// The 500 ms pause gives the reply time to reach all_str before the
							// trailing newline is appended.
							sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						synchronized (ConsoleActivity.this) {
							all_str = all_str + "\n";
						}
					}
				}

			}
			try {
				sleep(sleep_time);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mConst_Uart_Attib.setBusy(false);
			handler.sendMessage(handler.obtainMessage(HIDE_PROGRESS, 1, 0, null));
			handler.sendMessage(handler.obtainMessage(ENABLE_BUTTON, 1, 0, null));
		}

	}

	/**
	 * Starts the exchange through mCS and returns a new one-element array; the actual reply is
	 * only seen through onDataReceived.
	 */
	public int[] CardApduExchange() {
		int cardState[] = new int[1];
		mCS.CardApduExchangeTT();
		return cardState;
	}

	public int[] CardApduExchangeESAM() {
		int cardState[] = new int[1];
		mCS.CardApduExchangeTTeSAM();
		return cardState;
	}

	/**
	 * Example: (0x00, 0x84, 0x00, 0x00, 0x08) gives " 0 84 0 0 8", because toHexString adds no
	 * zero padding.
	 */
	private StringBuilder intArray2StringHex(int... command) {

		StringBuilder strHEX = new StringBuilder();
		for (int i = 0; i < command.length; i++) {

			strHEX.append(" " + Integer.toHexString(command[i]));
		}
		return strHEX;

	}

	/**
	 * Trim keeps each byte to at most two digits; without it, -1 would print as " ffffffff" rather
	 * than " ff".
	 */
	private StringBuilder byteArray2StringHex(byte... command) {

		StringBuilder strHEX = new StringBuilder();
		for (int i = 0; i < command.length; i++) {

			strHEX.append(" " + Integer.toHexString(Trim(command[i])));
		}
		return strHEX;

	}

	/**
	 * Same output as byteArray2StringHex, but it takes an explicit array and returns a String.
	 */
	private String byteArray2StringHex1(byte[] command) {

		StringBuilder strHEX = new StringBuilder();
		for (int i = 0; i < command.length; i++) {

			strHEX.append(" " + Integer.toHexString(Trim(command[i])));
		}
		return strHEX.toString();

	}

	/**
	 * Casts each byte straight to char, so bytes 0x00 to 0x7f map to ASCII, while negative bytes
	 * sign-extend to chars from 0xff80 to 0xffff.
	 */
	private String byteArray2StringAscii(byte[] buffer) {
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < buffer.length; i++) {
			try {
				str.append(String.format("%c", (char) buffer[i]));
			} catch (Exception e) {

			}
		}
		return str.toString();

	}

	/**
	 * Swallows any exception. Worker threads don't reach this method, because their own sleep
	 * calls resolve to Thread.sleep.
	 */
	private void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns "version:" followed by the package versionName; if the lookup throws, it returns the
	 * bare prefix.
	 */
	public String getVersion() {
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			String version = info.versionName;
			return "version:" + version;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "version:";
	}

	/**
	 * Handles messages on the UI thread. After onDestroy clears app_run_flag, every message is
	 * dropped, so late posts from worker threads don't touch released views.
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (app_run_flag) {
				switch (msg.what) {

				// Clearing the text here wipes the previous result before a new run writes to it.
				case DISABLE_BUTTON:
					evCmdResult.setText("");
					btnCardTest.setEnabled(false);
					btnMsrTest.setEnabled(false);
					btnTamperTest.setEnabled(false);
					btnSimTest.setEnabled(false);
					break;
				case ENABLE_BUTTON:
					btnSimTest.setEnabled(true);
					btnCardTest.setEnabled(true);
					btnMsrTest.setEnabled(true);
					btnTamperTest.setEnabled(true);
					break;
				case SHOW_IC_CARD_INFO:
					StringBuilder build = new StringBuilder();
					if (cardATR == null || cardATR.length == 0) {
						build.append("复位ic卡失败 ");
					} else {
						build.append("IC ATR :" + intArray2StringHex(cardATR).toString());
					}

					build.append("\n");
					build.append(Apdu_Str.toString());
					evCmdResult.setText(build.toString());
					break;
				// Renders the parsed tracks that showASBStatus stored in MsrData1 to MsrData3, as
				// unpadded hex; a null or empty track gets the no-data text.
				case SHOW_MSR_INFO:
					StringBuilder strMsr = new StringBuilder();
					if (MsrData1 == null || MsrData1.length == 0) {
						strMsr.append("查询第一磁道没有数据 ");
					} else {
						strMsr.append("查询第一磁道数据 :" + intArray2StringHex(MsrData1).toString());
					}
					strMsr.append("\n");
					if (MsrData2 == null || MsrData2.length == 0) {
						strMsr.append("查询第二磁道没有数据 ");
					} else {
						strMsr.append("查询第二磁道数据 :" + intArray2StringHex(MsrData2).toString());
					}
					strMsr.append("\n");
					if (MsrData3 == null || MsrData3.length == 0) {
						strMsr.append("查询第三磁道没有数据 ");
					} else {
						strMsr.append("查询第三磁道数据 :" + intArray2StringHex(MsrData3).toString());
					}
					strMsr.append("\n");
					evCmdResult.setText(strMsr.toString());
					break;
				// Builds two lines, one from TampStateOld (the state before the reset) and one
				// from TampState (the state after), then shows a dialog whose only button closes
				// it.
				case TAMPER_RESET_INFO:
					StringBuilder buildTemp = new StringBuilder();
					StringBuilder buildstr = new StringBuilder();
					StringBuilder buildstr2 = new StringBuilder();
					if (TampStateOld[0] == 2) {
						buildstr.append("防拆开关1被拆过 ");
					} else {
						buildstr.append("防拆开关1正常  ");
					}
					if (TampStateOld[1] == 2) {
						buildstr.append("防拆开关2被拆过 ");
					} else {
						buildstr.append("防拆开关2正常  ");
					}
					if (TampStateOld[2] == 2) {
						buildstr.append("防拆开关3被拆过 ");
					} else {
						buildstr.append("防拆开关3正常  ");
					}

					if (TampState[0] == 2) {
						buildstr2.append("防拆开关1被拆过 ");
					} else {
						buildstr2.append("防拆开关1正常  ");
					}
					if (TampState[1] == 2) {
						buildstr2.append("防拆开关2被拆过 ");
					} else {
						buildstr2.append("防拆开关2正常  ");
					}
					if (TampState[2] == 2) {
						buildstr2.append("防拆开关3被拆过");
					} else {
						buildstr2.append("防拆开关3正常 ");
					}
					buildTemp.append("安全监控复位前状态:" + buildstr.toString());
					buildTemp.append("\n安全监控复位后状态:" + buildstr2.toString());
					evCmdResult.setText(buildTemp.toString());
					new AlertDialog.Builder(ConsoleActivity.this).setTitle("安全监控复位成功")

							.setIcon(R.drawable.icon).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();

					break;
				// hide keeps the dialog object so that later SHOW_PROGRESS messages can reuse it;
				// onDestroy dismisses it.
				case HIDE_PROGRESS:
					m_pDialog.hide();
					break;
				case SHOW_PROGRESS:
					m_pDialog.setMessage(strProgress);
					m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					m_pDialog.setIndeterminate(false);
					m_pDialog.setCancelable(false);
					m_pDialog.show();
					break;
				case UPDATE_TAMPER_STATE:
					updateCBTampState();
					break;
				default:
					break;
				}
			}
		}
	}

	private ProgressDialog m_pDialog;

	/**
	 * Opens the stripe reader, waits one second and asks whether a card was swiped. A reply of
	 * four or fewer elements earns another 1.5 seconds of waiting. It then closes the reader and
	 * posts the parsed tracks; the track bytes themselves arrive through onDataReceived.
	 */
	private class MSR_Event_Proc_Thread extends Thread {

		@Override
		public void run() {

			all_str = "";
			mConst_Uart_Attib.setBusy(true);
			handler.sendMessage(handler.obtainMessage(DISABLE_BUTTON, 1, 0, null));
			if (mCS.MSR_Open()) {
				strProgress = "strProgress";
				Message msg = new Message();
				msg.what = SHOW_PROGRESS;
				handler.sendMessage(msg);

				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				{
					if (mCS.MSR_CheckIsSwaped().length <= 4) {
						try {
							sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

				}

				mCS.MSR_Close();
				mConst_Uart_Attib.setBusy(false);
				handler.sendMessage(handler.obtainMessage(HIDE_PROGRESS, 1, 0, null));
				handler.sendMessage(handler.obtainMessage(SHOW_MSR_INFO, 1, 0, null));
				handler.sendMessage(handler.obtainMessage(ENABLE_BUTTON, 1, 0, null));
			} else {

				handler.sendMessage(handler.obtainMessage(ENABLE_BUTTON, 1, 0, null));
				debug.d(TAG, " MSR_Event_Proc_Thread  go err");
			}

		}
	}

	/**
	 * Reads the tamper status, resets it, waits 3 seconds and reads it again. Each reply is copied
	 * only when it has exactly four elements, so a short reply leaves the previous state in place.
	 */
	private class Secure_Moniit_Event_Thread extends Thread {
		@Override
		public void run() {

			super.run();
			handler.sendMessage(handler.obtainMessage(DISABLE_BUTTON, 1, 0, null));
			strProgress = "正在复位安全监控";
			Message msg = new Message();
			msg.what = SHOW_PROGRESS;
			handler.sendMessage(msg);
			int frame[] = mCS.SecureGetStatus();
			if (frame.length == 4) {
				System.arraycopy(frame, 1, TampStateOld, 0, 3);
			}
			try {
				sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mCS.SecureResetStatus();
			try {
				sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			frame = mCS.SecureGetStatus();
			if (frame.length == 4) {
				System.arraycopy(frame, 1, TampState, 0, 3);
			}
			mConst_Uart_Attib.setBusy(false);
			handler.sendMessage(handler.obtainMessage(HIDE_PROGRESS, 1, 0, null));
			handler.sendMessage(handler.obtainMessage(TAMPER_RESET_INFO, 1, 0, null));
			handler.sendMessage(handler.obtainMessage(ENABLE_BUTTON, 1, 0, null));
		}
	}

	/**
	 * Polls the tamper status about every two seconds, but only while no test holds the busy flag.
	 * When any of the three codes differs from the last snapshot, it logs the change, updates the
	 * snapshot and posts UPDATE_TAMPER_STATE.
	 */
	private class Secure_Moniit_Thread extends Thread {
		@Override
		public void run() {
			int frame[];
			super.run();
			while (true) {
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (mConst_Uart_Attib.isBusy() == false) {
					frame = mCS.SecureGetStatus();
					try {
						sleep(1000);
					} catch (InterruptedException e) {

						e.printStackTrace();
					}
					if (frame.length == 4) {
						System.arraycopy(frame, 1, TampState, 0, 3);
						if ((TampStateOld[0] != TampState[0]) || (TampStateOld[1] != TampState[1])
								|| (TampStateOld[2] != TampState[2])) {
							time.setToNow();

							debug.e(TAG, " tamper is break : " + TampState[0] + TampState[1] + TampState[2] + " time:"
									+ time.toString());
							System.arraycopy(TampState, 0, TampStateOld, 0, 3);
							handler.sendMessage(handler.obtainMessage(UPDATE_TAMPER_STATE, 1, 0, null));
						}
					}
				}

			}

		}
	}
	void timer_start() {
		 totalMilliseconds = System.currentTimeMillis();
	}
	/**
	 * Returns true once more than the given number of milliseconds have passed since timer_start.
	 * Example: started at 1000, now 1201, limit 200 gives 201 > 200, so true.
	 */
	boolean timer_check(long time) {
		long currentMilliseconds = System.currentTimeMillis();
			if(currentMilliseconds - totalMilliseconds > time)return true;
			else 
		 return false;
	}
	/**
	 * The flag is cleared before the dialog is dismissed, so any handler message still queued from
	 * a worker thread is ignored.
	 */
	@Override
	protected void onDestroy() {

		app_run_flag = false;
		m_pDialog.dismiss();
		super.onDestroy();
	}

	private class APDU_Proc_Thread extends Thread {
		public APDU_Proc_Thread() {
		}

		@Override
		public void run() {
		}

	}

}
