/*
 * Decodes CAN frames for another vehicle and writes settings and the clock back to the MCU.
 * onHandle switches on the command byte to handle version text, TPMS state, door bits, steering
 * keys, trip and fuel figures, outside temperature, ventilation, two rotary knobs and eight radar
 * sensors, and stores most values through HandlerCanbus.update. Key frames use the same table,
 * TemCanKey and Longtime tick scheme. Knob positions are kept in turnvalue and turnvalue2 and set
 * to zero on each ACC notification. in() registers the one-second clock sender and the ACC
 * listener, and out() removes both.
 */
package module.canbus;

import android.os.RemoteException;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0011_WC2_Biaozhi301 extends CanbusBase {
	/**
	 * Last reported positions of knob 1 and knob 2; frame 0x22 compares each new position with
	 * them.
	 */
	int turnvalue = 0;
	int turnvalue2 = 0;
	int Vol_dis_cnt = 0;// 音量调节值
	int CanKey = 0xFF;
	int TemCanKey = 255;
	public static final int U_MUTIL_AVERAGE_SPEED = 98;
	public static final int U_AVERAGE_SPEED = 99;
	public static final int U_DRIVING_TIME = 100;
	public static final int U_CUR_TRIP_OIL_EXPEND = 101;
	public static final int U_CUR_OIL_EXPEND = 102;
	public static final int U_DRIVING_MILEAGE = 103;
	public static final int U_OPTIMAL_OIL_EXPEND = 104;
	public static final int U_SYSTEM_KEY_WITH_EKEY_ENABLED = 105;
	public static final int U_FEEDBACK_LAMP_ENABLED = 106;
	public static final int U_MIRROR_WIPERS_REAR_WIN_WIPING_IN_RESERVE =107;
	public static final int U_VALID_VENTILATION_ENABLED = 108;
	public static final int U_AUTO_AC_ENABLED = 109;
	public static final int U_AUTOLOCK_BY_SPEED = 110;
	public static final int U_UNLOCK_BY_SMART_DOOR = 111;
	public static final int U_DAYTIME_RUNING_LIGHTS_ON = 112;
	public static final int U_REMOTE_2PRESS_UNLOCK = 113;
	public static final int U_TPMS_STATE = 114;
	public static final int U_JUMP_CARINFO = 115;
	public static final int U_JUMP_ALAMINFO = 116;

	/**
	 * One past the highest update code; register() accepts only codes below it.
	 */
	public static final int U_CNT_MAX = 117;

	/**
	 * Raw key byte to key code. Bytes 20 and 21 map to -1 and are also handled directly in frame
	 * 0x11 as page jumps.
	 */
	int[][] KeyCanKeyTable = new int[][] { { 1, 7 }, { 2, 8 }, { 3, 12 },
			{ 4, 13 }, { 5, 18 }, { 6, 26 }, { 8, 4 }, { 9, 3 }, { 10, 55 },
			{ 11, 18 }, { 12, 5 }, { 13, 32 }, { 14, 33 }, { 15, 29 },
			{ 16, 6 }, { 17, 27 }, { 18, 28 }, { 19, 1 }, { 20, -1 },
			{ 21, -1 }, { 22, 25 }, };
	boolean Firststartflag = false;
	/**
	 * ACC notification: Firststartflag follows ACC off and on, and both knob positions are zeroed,
	 * so the next knob frame is measured from 0.
	 */
	Runnable mAccOnOffInit = new Runnable() {
		@Override
		public void run() {
			if (DataMain.sAccOn == 0) {
				Firststartflag = false;
			} else if (DataMain.sAccOn == 1 && !Firststartflag) {
				Firststartflag = true;
			}
			turnvalue = turnvalue2 = 0;
		}
	};
	byte Longtime;

	@Override
	public void onHandle(byte[] data, int start, int length) {
		int i;
		int B5;
		int B4;
		switch (data[(start + 1)]) {
		case -16:
			HandlerCanbus.canbusVer(new String(data, start + 2,
					length - 2));
			break;
		case 0x42:
			// Big-endian 16-bit value; the 0xFF00 mask drops the sign bits that byte-to-int
			// promotion puts above bit 15.
			int value = (data[(start + 2)] << 8 & 0xFF00)
					| (data[(start + 3)] & 0xFF);
			HandlerCanbus.update(U_TPMS_STATE, new int[] { value });
			break;
		case 0x12:
			int B6 = data[(start + 4)];
			// The bits for codes 1 and 2 swap when the driver sits on the right; bits 5 to 3
			// always go to codes 3 to 5.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[] { (B6 >> 7) & 0x01 });
				HandlerCanbus.update(2, new int[] { (B6 >> 6) & 0x01 });
			} else {
				HandlerCanbus.update(1, new int[] { (B6 >> 6) & 0x01 });
				HandlerCanbus.update(2, new int[] { (B6 >> 7) & 0x01 });
			}

			HandlerCanbus.update(3, new int[] { (B6 >> 5) & 0x01 });
			HandlerCanbus.update(4, new int[] { (B6 >> 4) & 0x01 });
			HandlerCanbus.update(5, new int[] { (B6 >> 3) & 0x01 });
			break;

		case 0x11:
			int keyCode = data[(start + 4)];
			// Byte 5 equal to 1 is a press. For key 0x0B the code calls pickup() in phone state 4,
			// hang() in state 5, and mcuKeyMode() otherwise. Keys 20 and 21 post a 1 to their jump
			// codes.
			if (data[(start + 5)] == 1) {
				if (keyCode == (byte) 0x0B) {
					switch (DataBt.sPhoneState) {
					case 4:
						DataBt.sCmd.pickup();
						break;
					case 5:
						DataBt.sCmd.hang();
						break;
					default:
						HandlerMain.mcuKeyMode();
						break;
					}
				} else if (keyCode == 20) {
					DataCanbus.MCLS[U_JUMP_CARINFO].update(U_JUMP_CARINFO,
							new int[] { 1 }, null, null);
				} else if (keyCode == 21) {
					DataCanbus.MCLS[U_JUMP_ALAMINFO].update(U_JUMP_ALAMINFO,
							new int[] { 1 }, null, null);
				}
			}

			// This path runs as well as the direct actions above, so key 0x0B also produces key
			// code 18 here.
			if (DataCanbus.isAnalysisByServer()) {
				int Key = data[(start + 4)];
				int B1 = data[(start + 5)];
				CanKey = Key & 0xFF; // 通过这个控制key_code
				i = 0;
				for (i = 0; i < KeyCanKeyTable.length; i++) {

					if (CanKey != KeyCanKeyTable[i][0]) {
						continue;
					}
					if (CanKey != 0) {
						TemCanKey = i;
					}
					break;
				}
				// Press and release come from byte 5 (1 and 0); any other value changes only
				// TemCanKey, through the lookup above.
				if ((B1 & 0xFF) == 0x01) {
					if (i >= KeyCanKeyTable.length) {
						// Leaves the switch for a key that is not in the table.
						break;
					}
					if (Longtime == 0) {
						Longtime++;
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
						HandlerAnalysis.add100msTick(CONTROL_BUTTOM_LONG);
					}
				} else if ((B1 & 0xFF) == 0x00) {
					if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],
								1);
						HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
						Longtime = 0;
					}
					TemCanKey = 255;
				}
			}
			break;
		case 0x13:
			// Frames 0x13, 0x14 and 0x15 each carry three unsigned big-endian 16-bit values in
			// bytes 2-3, 4-5 and 6-7; for example, 0x01 0x2C gives 300.
			HandlerCanbus
					.update(U_CUR_OIL_EXPEND,
							new int[] { ((data[(start + 2)] & 0xFF) << 8)
									| (data[(start + 3)] & 0xFF) });
			HandlerCanbus
					.update(U_DRIVING_MILEAGE,
							new int[] { ((data[(start + 4)] & 0xFF) << 8)
									| (data[(start + 5)] & 0xFF) });
			HandlerCanbus
					.update(U_MUTIL_AVERAGE_SPEED,
							new int[] { ((data[(start + 6)] & 0xFF) << 8)
									| (data[(start + 7)] & 0xFF) });
			break;
		case 0x14:
			HandlerCanbus
					.update(U_OPTIMAL_OIL_EXPEND,
							new int[] { ((data[(start + 2)] & 0xFF) << 8)
									| (data[(start + 3)] & 0xFF) });
			HandlerCanbus
					.update(U_AVERAGE_SPEED,
							new int[] { ((data[(start + 4)] & 0xFF) << 8)
									| (data[(start + 5)] & 0xFF) });
			HandlerCanbus
					.update(U_DRIVING_TIME,
							new int[] { ((data[(start + 6)] & 0xFF) << 8)
									| (data[(start + 7)] & 0xFF) });
			break;
		case 0x15:
			HandlerCanbus
					.update(U_CUR_TRIP_OIL_EXPEND,
							new int[] { ((data[(start + 2)] & 0xFF) << 8)
									| (data[(start + 3)] & 0xFF) });

			HandlerCanbus
					.update(U_SYSTEM_KEY_WITH_EKEY_ENABLED,
							new int[] { ((data[(start + 4)] & 0xFF) << 8)
									| (data[(start + 5)] & 0xFF) });
			HandlerCanbus
					.update(U_FEEDBACK_LAMP_ENABLED,
							new int[] { ((data[(start + 6)] & 0xFF) << 8)
									| (data[(start + 7)] & 0xFF) });
			break;
		case 0x31:
			if (DataCanbus.isAnalysisByServer()) {
				// Both branches give the same result, 600 + 5 * B4. B4 = 40 gives 800 and B4 = 100
				// gives 1100. B4 = 0 gives 600, which fails the check below, so no temperature is
				// sent.
				B4 = data[(start + 0x0D)] & 0xff;
				int data1 = 0;
				if (B4 >= 80) {
					data1 = 1000 + B4 * 5 - 400;
				} else {
					data1 = 1000 - (400 - B4 * 5);
				}
				if (data1 > 600) {
					HandlerMain.tempOut(data1);
				}
			}
			break;
		case 0x76:
			B5 = data[(start + 3)];
			HandlerCanbus.update(U_VALID_VENTILATION_ENABLED,
					new int[] { ((B5 >> 6) & 0x01) });
			break;
		case 0x22:
			// knob position changes are replayed as repeated key presses
			if (DataCanbus.isAnalysisByServer()) {
				// Both bytes are sign-extended, so positions above 0x7F compare as negative.
				int knob = data[(start + 2)];
				int pos = data[(start + 3)];
				int n;
				if (knob == 0x01) {
					// Each step of change becomes one press event, and a single release ends the
					// burst. For example, moving from turnvalue 3 to pos 5 gives two presses of
					// code 7 and then one release, and turning back uses code 8. Knob 2 works the
					// same way with codes 31 (up) and 30 (down).
					if (pos != turnvalue) {
						if (pos > turnvalue) {
							for (n = 0; n < pos - turnvalue; n++) {
								HandlerAnalysis.keyEvent(7, 0);
							}
							HandlerAnalysis.keyEvent(7, 1);
						} else if (pos < turnvalue) {
							for (n = 0; n < turnvalue - pos; n++) {
								HandlerAnalysis.keyEvent(8, 0);
							}
							HandlerAnalysis.keyEvent(8, 1);
						}
						turnvalue = pos;
					}
				} else if (knob == 0x02) {
					if (pos != turnvalue2) {
						if (pos > turnvalue2) {
							for (n = 0; n < pos - turnvalue2; n++) {
								HandlerAnalysis.keyEvent(31, 0);
							}
							HandlerAnalysis.keyEvent(31, 1);
						} else if (pos < turnvalue2) {
							for (n = 0; n < turnvalue2 - pos; n++) {
								HandlerAnalysis.keyEvent(30, 0);
							}
							HandlerAnalysis.keyEvent(30, 1);
						}
						turnvalue2 = pos;
					}
				}
			}
			break;
		// The default label sits before case 0x41, and Java still matches 0x41 by its value.
		default:
			break;
		case 0x41:
			if (DataCanbus.isAnalysisByServer()) {
				// Rear sensors come from bytes 2 to 5 and front sensors from bytes 6 to 9, each
				// byte read unsigned.
				HandlerMain.radarRl(CarGetRadarDistance(data[start + 2] & 0xFF));
				HandlerMain.radarRml(CarGetRadarDistance(data[start + 3] & 0xFF));
				HandlerMain.radarRmr(CarGetRadarDistance(data[start + 4] & 0xFF));
				HandlerMain.radarRr(CarGetRadarDistance(data[start + 5] & 0xFF));
				HandlerMain.radarFl(CarGetRadarDistance(data[start + 6] & 0xFF));
				HandlerMain.radarFml(CarGetRadarDistance(data[start + 7] & 0xFF));
				HandlerMain.radarFmr(CarGetRadarDistance(data[start + 8] & 0xFF));
				HandlerMain.radarFr(CarGetRadarDistance(data[start + 9] & 0xFF));
			}
			break;
		}

	}

	/**
	 * Adds one, scales by 10/8 with integer division and subtracts one: 0 gives 0, 3 gives 4 and 7
	 * gives 9. Any input of 8 or more comes out above 9 and is reported as 15.
	 */
	static int CarGetRadarDistance(int distance) {
		distance += 1;
		distance = distance * 10 / 8 - 0x01;
		if (distance > 9) {
			distance = 15;
		}
		return distance;
	}

	/**
	 * Counts ticks after a press. After the fifth tick it removes itself and sets Longtime to
	 * zero, so a key that is still held produces another press at its next frame.
	 */
	private Runnable CONTROL_BUTTOM_LONG = new Runnable() {
		@Override
		public void run() {

			Longtime++;
			if (Longtime > 5) {
				HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
				Longtime = 0;

			}
		}
	};

	@Override
	public void in() {
		// Declares doors and outside temperature as present; the second tick and the ACC listener
		// added here are removed again in out().
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus", };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 0;
		HandlerCanbus.addSecondTick(mSendTime);
		EventMain.NE_ACC_ON.addNotify(mAccOnOffInit, 1);
	}

	@Override
	public void out() {
		HandlerCanbus.removeSecondTick(mSendTime);
		EventMain.NE_ACC_ON.removeNotify(mAccOnOffInit);
	}

	@Override
	public void cmd(int cmdCode, int[] ints,
			float[] flts, String[] strs)
			throws RemoteException {

		int data0 = 0;
		switch (cmdCode) {
		case 0x01:
			// Commands with a null or empty ints array are ignored, as are codes other than 0x01
			// and 0x18.
			if (ints == null || ints.length <= 0) {
				break;
			}
			// Any nonzero value is sent as 1.
			data0 = ints[0] != 0 ? 1 : 0;
			carSet(0x02, data0);
			break;
		case 0x18:
			if (ints == null || ints.length <= 0) {
				break;
			}
			clearPage(ints[0]);
			break;
		}

	}

	private void carSet(int cmd, int param) {
		ToolkitDev.writeMcu(0xE3, 0x02, 0x7B, (byte) cmd,
				(byte) param);
	}

	private void clearPage(int page) {
		// The page number is written twice in the frame.
		ToolkitDev.writeMcu(0xE3, 0x04, 0x1B, (byte) page, (byte) page,
				0x01, -1);
	}

	@Override
	public ModuleObject get(int getCode, int[] ints,
			float[] flts, String[] strs)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode,
			int update) throws RemoteException {
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode,
					new int[] { DataCanbus.DATA[updateCode] });

		}
	}

	private Runnable mSendTime = new Runnable() {

		@Override
		public void run() {
			Time time = new Time(Time.getCurrentTimezone());
			time.setToNow();

			int use24Hour = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;

			// The year goes out as its offset from 2000 in one byte, and Time.month is zero-based,
			// so the month gets +1.
			byte year = (byte) (time.year - 2000);
			byte month = (byte) (time.month + 1);
			byte day = (byte) time.monthDay;
			byte hour = (byte) time.hour;
			byte minute = (byte) time.minute;

			// -53 is 0xCB as a signed byte. use24Hour is 1 when the device uses 24-hour format. This
			// frame is sent once a second from the tick added in in().
			ToolkitDev.writeMcu(0xE3, 0x0A, -53, year, month, day, hour, minute, use24Hour, 0x00,
					0x00, 0x00, 0x00);
		}
	};
}
