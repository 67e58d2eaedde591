/*
 * Decodes CAN frames for another vehicle into key events, climate and door state, version text and
 * 360-view bits, and sends climate requests to the MCU as six-byte key frames. onHandle writes
 * decoded values into numbered slots through HandlerCanbus.update. cmdAirToCanbus compares
 * requests against those slots in DataCanbus.DATA before it sends anything. in() and out() add and
 * remove the ACC listener as a pair.
 */
package module.canbus;

import android.os.RemoteException;

import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;

import util.ModuleCallbackList;

/**
 * CAR 0454
 */
public class CAR_0454_OUDI_Yutong_Qingka extends CanbusBase {

	public final static int U_CNT_MAX = 98;
	int TemCanKey = 0xff;
	int CanKey = 0;
	/**
	 * Each row is {CAN key code, key event code}. Here codes 3 and 4 map to 4 and 3, and code 6
	 * maps to 18.
	 */
	int[][] KeyCanKeyTable = { 
			{ 1, 7 }, { 2, 8 }, { 3, 4 }, { 4, 3 }, { 5, 12 }, { 6, 18 },
            { 7, 2 },{ 8, 26 }};

	@Override
	public void onHandle(byte[] data, int off, int size) {

		switch (data[off]&0xff) {
		case 0x20: {
			int canKey = data[off + 2 + 0];
			int keycode = data[off + 2 + 1];
			int i = 0;
			CanKey = canKey & 0xff;
			// Every listed code, including 0x05 and 0x08, goes through this table. An unlisted
			// code leaves i at the table length and TemCanKey unchanged, so a release frame
			// carrying key 0 still ends the held key.
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if ((CanKey == KeyCanKeyTable[i][0])) {
					if (CanKey != 0) {
						TemCanKey = i;
					}
					break;
				}
			}
			// 0x01 = pressed, 0x00 = released
			if ((keycode & 0xff) == 0x01) {
				if (i < KeyCanKeyTable.length) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
				}
			} else if ((keycode & 0xff) == 0x00) {
				if ((TemCanKey < KeyCanKeyTable.length) && (TemCanKey != 0xff)) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				}
				TemCanKey = 0xff;
			}

		}
			break;
		case 0x21: {
			int b1 = data[off + 2 + 0] & 0xff;
			int b2 = data[off + 2 + 1] & 0xff;
			int b3 = data[off + 2 + 2] & 0xff;
			int b4 = data[off + 2 + 3] & 0xff;
			// Frame 0x21 carries the climate state here; bits 4 and 0 of byte 1 go to slots 68 and
			// 53.
			HandlerCanbus.update(10, new int[] { b1 >> 7 & 1 }); //空调开关
			HandlerCanbus.update(11, new int[] { b1 >> 6 & 1 });
			HandlerCanbus.update(12, new int[] { b1 >> 5 & 1 });
			HandlerCanbus.update(68, new int[] { b1 >> 4 & 1 });
			HandlerCanbus.update(13, new int[] { b1 >> 3 & 1 });
			HandlerCanbus.update(65, new int[] { b1 >> 1 & 1 });
			HandlerCanbus.update(53, new int[] { b1 >> 0 & 1 });

			HandlerCanbus.update(18, new int[] { b2 >> 7 & 1 });//空调状态
			HandlerCanbus.update(19, new int[] { b2 >> 6 & 1 });
			HandlerCanbus.update(20, new int[] { b2 >> 5 & 1 });
			HandlerCanbus.update(21, new int[] { b2 & 0x0F });

            // Temperature uses a shorter range here: 0x00 gives -2, 0x10 gives -3, values 0x01 to
            // 0x0F are stored unchanged, and anything above 0x10 gives -1; for example, 0x0A
            // stores 10.
            switch (b3) {
                case 0x00:
                    HandlerCanbus.update(27, new int[]{-2});  //左侧温度：低
                    break;
                case 0x10:
                    HandlerCanbus.update(27, new int[]{-3});  //左侧温度：高
                    break;
                default: {
                    if (b3 < 0x01 || b3 > 0x0F) {
                        HandlerCanbus.update(27, new int[]{-1});  //左侧温度：错误
                    } else {
                        HandlerCanbus.update(27, new int[]{b3});  //左侧温度：有值
                    }
                }
                break;
            }
            switch (b4) {
                case 0x00:
                    HandlerCanbus.update(28, new int[]{-2});  //右侧温度：低
                    break;
                case 0x10:
                    HandlerCanbus.update(28, new int[]{-3});  //右侧温度：高
                    break;
                default: {
                    if (b4 < 0x01 || b4 > 0x0F) {
                        HandlerCanbus.update(28, new int[]{-1});  //右侧温度：错误
                    } else {
                        HandlerCanbus.update(28, new int[]{b4});  //右侧温度：有值
                    }
                }
                break;
            }
		}
		break;
		case 0x24: {
			int b1 = data[off + 2 + 0] & 0xff;
			// Bits 7 and 6 swap between slots 2 and 1 depending on driver side; only four door
			// bits are read from this frame.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(2, new int[] { b1 >> 7 & 1 });
				HandlerCanbus.update(1, new int[] { b1 >> 6 & 1 });
			} else {
				HandlerCanbus.update(2, new int[] { b1 >> 6 & 1 });
				HandlerCanbus.update(1, new int[] { b1 >> 7 & 1 });
			}
			HandlerCanbus.update(4, new int[] { b1 >> 5 & 1 });
			HandlerCanbus.update(3, new int[] { b1 >> 4 & 1 });
		}
			break;
		case 0x29:
			// Passes the first two payload bytes, with fixed arguments, to
			// HandlerCanbus.HandguijNew5.
			HandlerCanbus.HandguijNew5(data[off + 2 + 0] & 0xff,
					data[off + 2 + 1] & 0xff, 0x3D00, true, 0x2420);
			break;
		case 0x30:
			HandlerCanbus.canbusVer(new String(data, off + 2,
					size - 2));
			break;
                case 0x7d:
                    // Only sub-message 0x01 is handled. It always uses
                    // CanbusRZCONOFFRightAndLeft360View for bits 3 and 4, and it publishes byte 1
                    // under code 1049, tagged 11.
                    switch (data[off + 2+0]&0xFF) {
                        case 0x01:
                                Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((data[off + 2+1] >> 3) & 0x01, (data[off + 2+1] >> 4) & 0x01, 0);
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{11, (data[off + 2+1] & 0xFF)}, null, null);

                        break;
                       
                        }
                    break;
		}
	}

	// 开机信息
	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 0;
        // Air control is offered only when the high byte of the CAN id is 0xAD.
        if (DataCanbus.sCanbusId_H==0xAD){
            CANBUS_INFO.mExistAirControl = 1;
        }else {
            CANBUS_INFO.mExistAirControl = 0;
        }
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);//注册状态监听
		CANBUS_INFO.mAirControlSupport = new int[] {
				33, 34, 35, 36, 37, 38, 39, 41, 42
		};
	}

	// 关机信息
	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}

	/**
	 * num selects which of the six data bytes carries keyValue, with the rest zero; for example,
	 * CarAir_cmd(0x02, 3) sends 0,0,0,2,0,0. After 50 ms, an all-zero frame acts as the release. A
	 * num outside 0..5 sends no press but still sleeps and sends the release. -57 has the same low
	 * byte, 0xC7, as the 199 that cmd() sends.
	 */
	private void CarAir_cmd(int keyValue, int num) {
		switch (num) {
		case 0:
			ToolkitDev.writeMcu(227, -57, 6, keyValue,0,0,0,0,0);//按下
			break;
		case 1:
			ToolkitDev.writeMcu(227, -57, 6, 0,keyValue,0,0,0,0);
			break;
		case 2:
			ToolkitDev.writeMcu(227, -57, 6, 0,0,keyValue,0,0,0);
			break;
		case 3:
			ToolkitDev.writeMcu(227, -57, 6, 0,0,0,keyValue,0,0);
			break;
		case 4:
			ToolkitDev.writeMcu(227, -57, 6, 0,0,0,0,keyValue,0);
			break;
			case 5:
				ToolkitDev.writeMcu(227, -57, 6, 0,0,0,0,0,keyValue);
			break;
		}
		
		ToolkitApp.threadSleep(50);
		ToolkitDev.writeMcu(227, -57, 6, 0,0,0,0,0,0);// 释放
	}

	@Override
	public void cmdAirToCanbus(int[] values_i) {
		if ((values_i == null) || (values_i.length < 2)) {
			return;
		}

		switch (values_i[0]) {
		case 0x21:// A/C
			// Each toggle sends its key in byte 0 only when the cached slot differs from the
			// request; slots 10, 11, 65 and 12 come from bits 7, 6, 1 and 5 of byte 1 of frame
			// 0x21.
			if (values_i[1] != 0) {
				if (DataCanbus.DATA[10] == 0) {
					CarAir_cmd(0x80,0);
				}
			} else {
				if (DataCanbus.DATA[10] == 1) {
					CarAir_cmd(0x80,0);
				}
			}
			break;
		case 0x22://auto
			if (values_i[1] != 0) {
				if (DataCanbus.DATA[11] == 0) {
					CarAir_cmd(0x02,0);
				}
			} else {
				if (DataCanbus.DATA[11] == 1) {
					CarAir_cmd(0x02,0);
				}
			}
			break;
		case 0x24:// Cycle
			if (values_i[1] != 0) {
				if (DataCanbus.DATA[65] == 0) {
					CarAir_cmd(0x10,0);
				}
			} else {
				if (DataCanbus.DATA[65] == 1) {
					CarAir_cmd(0x10,0);
				}
			}
			break;
        case 0x26:// Rear/后除雾
            if (values_i[1] != 0) {
                    if (DataCanbus.DATA[12] == 0) {
                            CarAir_cmd(0x08,0);
                    }
            } else {
                    if (DataCanbus.DATA[12] == 1) {
                            CarAir_cmd(0x08,0);
                    }
            }
            break;
		case 0x27:  //wind---up
            // Fan keys go in byte 1: -2 sends 0x01, -1 sends 0x02, and other values send nothing.
            switch (values_i[1]) {
                case -2: //up
                    CarAir_cmd(0x01,1);
                    break;
                case -1:  //down
                    CarAir_cmd(0x02,1);
                    break;
            }
			break;
		case 0x29://Driver
			// Driver uses byte 3 and assistant uses byte 4; nonzero sends 0x02 and zero sends
			// 0x01, with no cached-state check.
			if (values_i[1] != 0) {
				CarAir_cmd(0x02,3);
			} else {
				CarAir_cmd(0x01,3);
			}
			break;
		case 0x2A:// Assistant
			if (values_i[1] != 0) {
				CarAir_cmd(0x02,4);
			} else {
				CarAir_cmd(0x01,4);
			}
			break;
		}
	}

	@Override
	public void cmd(int type, int[] ints, float[] floats, String[] strings) throws RemoteException {
		switch (type) {
			case 0:
				// Only type 0 is handled; it needs six ints, written as one six-byte frame.
				if ((ints == null) || (ints.length < 6)) {
					return;
				}
				ToolkitDev.writeMcu(227, 199, 6,ints[0], ints[1], ints[2], ints[3], ints[4], ints[5]);
				break;
		}
	}

	@Override
	public ModuleObject get(int type, int[] ints, float[] floats, String[] strings) throws RemoteException {
		// Always returns null.
		return null;
	}

	@Override
	public void register(IModuleCallback callBack, int back, int flag)
			throws RemoteException {
		switch (back) {
		default: {
			// Pushes DATA[back] to the new callback immediately when back is within 0..97.
			if (back >= 0 && back < U_CNT_MAX) {
				ModuleCallbackList.update(callBack, back,
						new int[] { DataCanbus.DATA[back] });
			}
		}
			break;
		}
	}
}
