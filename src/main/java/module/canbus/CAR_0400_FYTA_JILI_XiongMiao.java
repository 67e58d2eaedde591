/*
 * Decodes air-conditioning frames from the car into HandlerCanbus update codes, and turns air-key
 * presses into command frames that are sent back. onHandle keeps the last status bytes in B0–B2.
 * cmd type 3 edits a copy of those bytes and writes a full status frame. mKeyToch reads
 * DataCanbus.DATA, works out the next value and sends it through cmd type 3. isRun is shared: cmd
 * type 3 and each onHandle call clear it, and only a fully parsed type-0x00 frame sets it again.
 * The periodic mRequest resend only runs while it is set.
 */
package module.canbus;

import android.os.RemoteException;

import bsp.DataBspKey;
import bsp.EventBsp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.main.DataMain;

import util.IEventHandler;
import util.ModuleCallbackList;

public class CAR_0400_FYTA_JILI_XiongMiao extends CanbusBase {
	/**
	 * Values of DataMain.sBspAirKey that mKeyToch switches on.
	 */
	public static final int KEY_AIR_FRONT = 0xf3;
	public static final int KEY_AIR_WIND_MINUS = 0xf4;
	public static final int KEY_AIR_WIND_PLUS = 0xf5;
	public static final int KEY_AIR_TEMP_MINUS = 0xf6;
	public static final int KEY_AIR_TEMP_PLUS = 0xf7;
	public static final int KEY_AIR_CYCLE = 0xf8;
	public static final int KEY_AIR_FOOTHEADBODY = 0xf9;
	public static final int KEY_AIR_AC = 0xFA;

	/**
	 * Update codes above the car-data codes; U_CNT_MAX is the exclusive upper bound that register
	 * accepts.
	 */
	public static final int U_CNT_MAX = 0x66;
	public static final int U_TEST_DISPLAY = 0x62;
	public static final int U_TEST_SENSOR = 0x63;
	public static final int U_TEST_ACTUATOR = 0x64;
	public static final int U_AIR_SHOW = 0x65;

	/**
	 * Raw status bytes from the last type-0x00 frame, resent by getData and used as the base that
	 * cmd type 3 edits.
	 */
	public byte B0 = 0;
	public byte B1 = 0;
	public byte B2 = 0;

	int windLevel;
	int temp;

	@Override
	public void onHandle(byte[] datas, int offset, int bytesLen) {
		isRun = false;
		int type = datas[offset + 1];
		switch (type) {
		case (byte) 0x00: {
			B0 = datas[offset + 2];
			B1 = datas[offset + 3];
			B2 = datas[offset + 4];
			// B0: bits 0-5 temperature step, bit 6 set for positive steps
			if(B0 == (byte) 0x80){
				HandlerCanbus.update(27, new int[]{0});
			}else{
				temp = B0 & 0x3F;
				int req = (B0 >> 6) & 0x01;
				if(req == 0x01){
					HandlerCanbus.update(27, new int[]{temp});
				}else{
					temp = -temp;
					HandlerCanbus.update(27, new int[]{temp});
				}
			}

			// The fan level is in bits 0–2 of B1, and the mode code is in bits 4–6. cmd sub-codes
			// 1 and 2 write these same bits.
			windLevel = (datas[offset + 3] >> 0) & 0x07;
			HandlerCanbus.update(21, new int[]{windLevel});

			int flwNew = (datas[offset + 3] >> 4) & 0x07;

			// flw[0] = up, flw[1] = foot, flw[2] = window
			int flw[] = new int[3];

			switch (flwNew) {
			case 0x00:
				flw[0] = 1;
				flw[1] = 0;
				flw[2] = 0;
				break;
			case 0x01:
				flw[0] = 1;
				flw[1] = 1;
				flw[2] = 0;
				break;
			case 0x02:
				flw[0] = 0;
				flw[1] = 1;
				flw[2] = 0;
				break;
			case 0x03:
				flw[0] = 0;
				flw[1] = 1;
				flw[2] = 1;
				break;
			case 0x04:
				flw[0] = 0;
				flw[1] = 0;
				flw[2] = 1;
				break;
			// A mode code of 5–7 leaves all three flags at 0.
			default:
				break;
			}

			HandlerCanbus.update(18, new int[]{flw[2]});
			HandlerCanbus.update(19, new int[]{flw[0]});
			HandlerCanbus.update(20, new int[]{flw[1]});

			HandlerCanbus.update(77, new int[]{(B1 >> 4) & 0x07});

			// Bits 0–4 of B2 are written back by cmd sub-codes 3, 4, 6, 5 and 7, in that order.
			HandlerCanbus.update(10, new int[]{B2 >> 0 & 0x01});
			HandlerCanbus.update(11, new int[]{B2 >> 1 & 0x01});
			HandlerCanbus.update(16, new int[]{B2 >> 2 & 0x01});
			HandlerCanbus.update(65, new int[]{B2 >> 3 & 0x01});
			HandlerCanbus.update(12, new int[]{B2 >> 4 & 0x01});
			isRun = true;
		}break;
		case 0x70:{
			HandlerCanbus.update(U_TEST_DISPLAY, new int[]{datas[offset + 2] & 0xFF});
		}break;
		case 0x71:{
			HandlerCanbus.update(U_TEST_SENSOR, new int[]{datas[offset + 5] & 0xFF});
		}break;
		case 0x72:{
			HandlerCanbus.update(U_TEST_ACTUATOR, new int[]{datas[offset + 2] & 0xFF, datas[offset + 3] & 0xFF,datas[offset + 4] & 0xFF},"");
		}break;
		default:
			break;
		}
	}

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistAirControl = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;
		DataBspKey.sKeyPanoramaEventHandler = new IEventHandler() {
			@Override
			public boolean onHandle(int event, int[] ints, float[] floats, String[] strings, Object obj) {
				if(event == 1) {
					DataMain.sBspAirKey = KEY_AIR_FRONT;
					EventBsp.NE_AIR_HJ_EVENT.onNotify();
				}
				return true;
			}
		};
		EventBsp.NE_AIR_HJ_EVENT.addNotify(mKeyToch, 1);
	}

	@Override
	public void out() {
		HandlerCanbus.removeSecondTick(mRequest);
		EventBsp.NE_AIR_HJ_EVENT.removeNotify(mKeyToch);
	}

	private int[] getData(){
		// The last byte makes length byte + command byte + the three data bytes + the checksum add
		// up to 0x100 (0x04 + 0x01 + 0xFB = 0x100). cmd uses the same sum rule for every frame it
		// sends.
		return new int[]{(byte) 0xE3, 0x7F, 0x04, 0x01, B0, B1, B2, (byte) (0xFB - B0 - B1 - B2)};
	}

	private Runnable mRequest = new Runnable() {
		int[] data;
		@Override
		public void run() {
			// Skipped after a cmd type 3 write or a non-status frame, until the next type-0x00
			// frame arrives.
			if(isRun) {
				data = getData();
				ToolkitDev.writeMcu(data);
			}
		}
	};

	private void setAirControl(int id, int controlKey, int state) {
		try {
			cmd(id, new int[]{controlKey, state}, null, null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private Runnable mKeyToch = new Runnable() {
		int updateCode;
		int value;
		@Override
		public void run() {
			// Each case reads the current value, works out the next one and sends it through cmd
			// type 3 with a sub-code. For an unmatched key, updateCode keeps the previous run's
			// value (0 at first).
			switch (DataMain.sBspAirKey) {
			case KEY_AIR_FRONT: {
				updateCode = 65;
				value = DataCanbus.DATA[updateCode];
				setAirControl(3, 5, (value + 1) % 2);
			}break;
			case KEY_AIR_WIND_MINUS: {
				updateCode = 21;
				value = DataCanbus.DATA[updateCode] - 1;
				if (value < 0) {
					// Fan level wraps across 0..4: going down from 0 gives 4.
					value = 4;
				}
				setAirControl(3, 1, value);
			}break;
			case KEY_AIR_WIND_PLUS: {
				updateCode = 21;
				value = DataCanbus.DATA[updateCode] + 1;
				if (value > 4) {
					value = 0;
				}
				setAirControl(3, 1, value);
			}break;
			case KEY_AIR_TEMP_MINUS: {
				updateCode = 27;
				value = DataCanbus.DATA[updateCode] - 1;
				// Temperature steps run -3..3, and stepping past either end jumps back to 0 (3 + 1
				// gives 0).
				if (value < -3) {
					value = 0;
				}
				setAirControl(3, 0, value);
			}break;
			case KEY_AIR_TEMP_PLUS: {
				updateCode = 27;
				value = DataCanbus.DATA[updateCode] + 1;
				if (value > 3) {
					value = 0;
				}
				setAirControl(3, 0, value);
			}break;
			case KEY_AIR_CYCLE: {
				updateCode = 12;
				value = DataCanbus.DATA[updateCode];
				setAirControl(3, 7, (value + 1) % 2);
			}break;
			case KEY_AIR_FOOTHEADBODY: {
				updateCode = 77;
				value = (DataCanbus.DATA[updateCode] + 1) % 5;
				setAirControl(3, 2, value);
			}break;
			case KEY_AIR_AC: {
				updateCode = 11;
				value = DataCanbus.DATA[updateCode];
				setAirControl(3, 4, (value + 1) % 2);
			}break;
			default:
				break;
			}
			// Sends the value stored in DATA before the car reports the change, so the shown value
			// is still the old one.
			ModuleCallbackList.update(DataCanbus.MCLS, U_AIR_SHOW, new int[] { updateCode, DataCanbus.DATA[updateCode] });
		}
	};

	boolean isRun = true;

	@Override
	public void cmd(int typeFlag, int[] ints, float[] floats, String[] strings) throws RemoteException {
		switch (typeFlag) {
		case 0: {
			if (ints != null && ints.length > 0) {
				// Checksum example: 0x02 + 0x70 + x + (0x8E - x) = 0x100.
				ToolkitDev.writeMcu(0xE3, 0x7F, 0x02, 0x70, ints[0], 0x8E - ints[0]);
			}
		}break;
		case 1:
			ToolkitDev.writeMcu(0xE3, 0x7F, 0x02, 0x71, 0x00, 0x8D);
			break;
		case 2: {
			if (ints != null && ints.length >= 3) {
				ToolkitDev.writeMcu(0xE3, 0x7F, 0x04, 0x72, ints[0], ints[1], ints[2], 0x100 - (0x76 + ints[0] + ints[1] + ints[2]));
			}
		}break;
		case 3: {
			// Pauses the periodic resend so that the stale B0–B2 do not overwrite this command.
			isRun = false;
			// Edits local copies, so B0–B2 only change when the car reports back.
			byte b0 = B0;
			byte b1 = B1;
			byte b2 = B2;
			if (ints != null && ints.length >= 2) {
				int MiX = ints[1];
				switch (ints[0]) {
				case 0: {
					// This is the inverse of the parse in onHandle: 0 gives 0x80, -2 gives 0x02,
					// and 3 gives 0x43.
					if(MiX == 0){
						b0 = (byte) 0x80;
					}else{
						b0 = (byte) (Math.abs(MiX) & 0x3f);
					}
					if (MiX > 0) {
						b0 |= 0x40;
					}
					b0 &= 0xff;
				}break;
				case 1: {
					b1 &= 0xf8;
					b1 |= MiX & 0x07;
				}break;
				case 2: {
					b1 &= 0x8f;
					// Multiplying by 16 shifts the mode code into bits 4–6. For example, mode 3
					// gives 0x30.
					b1 |= (MiX & 0xf) * 16;
				}break;
				case 3: {
					if (MiX > 0) {
						b2 &= 0xfe;
						b2 |= 0x01;
					} else {
						b2 &= 0xfe;
					}
				}break;
				case 4: {
					if (MiX > 0) {
						b2 &= 0xfd;
						b2 |= 0x02;
					} else {
						b2 &= 0xfd;
					}
				}break;
				case 5: {
					if (MiX > 0) {
						b2 &= 0xf7;
						b2 |= 0x08;
					} else {
						b2 &= 0xf7;
					}
				}break;
				case 6: {
					if (MiX > 0) {
						b2 &= 0xfb;
						b2 |= 0x04;
					} else {
						b2 &= 0xfb;
					}
				}break;
				case 7: {
					if (MiX > 0) {
						b2 &= 0xef;
						b2 |= 0x10;
					} else {
						b2 &= 0xef;
					}
				}break;
				default:
					break;
				}
				// last byte is the frame checksum
				ToolkitDev.writeMcu((byte) 0xE3, 0x7F, 0x04, 0x00, b0, b1, b2, 0x100 - 0x04 - b0 - b1 - b2);
			}
		}break;
		default:
			break;
		}
	}

	@Override
	public ModuleObject get(int typeFlag, int[] ints, float[] floats, String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int typeFlag, int update) throws RemoteException {
		// Replays the current stored value so that a new callback starts in sync.
		if (typeFlag >= 0 && typeFlag < U_CNT_MAX) {
			ModuleCallbackList.update(cb, typeFlag, new int[] { DataCanbus.DATA[typeFlag]});
		}
	}
}
