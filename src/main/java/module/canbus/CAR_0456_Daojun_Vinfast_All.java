/*
 * Decodes CAN frames by their first byte into key presses, door and light bits, car-info values
 * and a version string, publishing them through HandlerCanbus and ModuleCallbackList. Turn bits
 * from frame 0x31 and lamp bits from frame 0x24 live in shared fields, so either frame rebuilds
 * the full lamp state with the other frame's last bits. in() hooks an ACC-change runnable that
 * starts a one-second tick resending ACC state to the MCU for a few ticks, and out() removes both.
 * register() replays cached values for this module's ids.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;

import util.ModuleCallbackList;

public class CAR_0456_Daojun_Vinfast_All extends CanbusBase {
	public static final int U_CARINF_D31_D0_B70	= 0x62;
	public static final int U_CARINF_D31_D1_B2	= 0x63;
	public static final int U_CARINF_D31_D1_B1	= 0x64;
	public static final int U_CARINF_D31_D1_B0	= 0x65;
	public static final int U_CARINF_D31_D2_B70	= 0x66;
	public static final int U_CARINF_D31_D4_D5	= 0x67;
	public static final int U_CARINF_D31_D6_D8	= 0x68;
	public static final int U_CARINF_D32_D0_B70	= 0x69;
	public static final int U_CARINF_D32_D1_D2	= 0x6A;
	public static final int U_CARINF_D32_D3_B70	= 0x6B;
	public static final int U_CARINF_D24_D1_B20	= 0x6C;

	public static final int U_CNT_MAX			= 0x6D;

	// CAN key code -> system key code
	int[][] KeyCanKeyTable = {{1, 7},{2, 8},
			{3, 3},{4, 4},{5, 12},{6, 6},{7, 54},{8, 29}};
	/**
	 * Table index of the last pressed key, kept so a later release frame (which carries no usable
	 * code) can release the same key; 0xFF means no key is pending.
	 */
	int TemCanKey = 0xFF;
	int CanKey = 0;
	@Override
	public void onHandle(byte[] datas, int offset, int valid) {
		switch (datas[offset]) {
		case 0x01:
			// The key code is looked up in the table; on a match i stays at the matching row, e.g.
			// CAN code 5 stops at i = 4 and maps to system key 12.
			CanKey = (datas[offset + 2] & 0xFF) ;
			int flag = 1 ;
			int i =0;
			for(i = 0; i < KeyCanKeyTable.length; i++){
				if(CanKey == KeyCanKeyTable[i][0]){
					flag = 0 ;
					if(CanKey != 0){
						TemCanKey = i;
					}
					break ;
				}
			}
			// A zero in this byte means release, so the remembered key is sent with action 1; any
			// other value is a press (action 0) of the matched key, and unknown codes send
			// nothing.
			switch (datas[offset + 3] & 0xFF) {
			case 0 :
				// key released: send the release of the last pressed key
				if(TemCanKey < KeyCanKeyTable.length && TemCanKey != 255){
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				}
				// Cleared after each release so a second release frame sends nothing.
				TemCanKey = 0xFF;
				break;

			default:
				if (flag == 1) {
					break;
				}
				HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
				break;
			}
			break;
		case 0x24:
			int b3 = datas[offset + 2] & 0xff;
			// front doors are swapped when persist.syu.reversefrontdoor is set
			if (!SystemProperties.getBoolean("persist.syu.reversefrontdoor", false)) {
				HandlerCanbus.update(2, new int[]{(b3 >> 7) & 1});
				HandlerCanbus.update(1, new int[]{(b3 >> 6) & 1});
			} else {
				HandlerCanbus.update(2, new int[]{(b3 >> 6) & 1});
				HandlerCanbus.update(1, new int[]{(b3 >> 7) & 1});
			}
			HandlerCanbus.update(4, new int[]{(b3 >> 5) & 1});
			HandlerCanbus.update(3, new int[]{(b3 >> 4) & 1});
			HandlerCanbus.update(5, new int[]{(b3 >> 3) & 1});

			farlight = ((datas[offset + 3] >> 7) & 1);
			small = ((datas[offset + 3] >> 5) & 1);
			big = ((datas[offset + 3] >> 6) & 1);
			// Packs right turn into bit 3, left into bit 4, far light into bit 5, big into bit 6
			// and small into bit 7, e.g. left = 1 and small = 1 give 0x90.
			state = ((right << 3) & 0x8) | ((left << 4) & 0x10) | ((farlight << 5) & 0x20) | ((big << 6) & 0x40) | ((small << 7) & 0x80);
			ModuleCallbackList.update(DataCanbus.MCLS, 0x419,
					new int[]{11,state},
					null, null);

			HandlerCanbus.update(U_CARINF_D24_D1_B20, new int[]{
					(datas[offset + 3]>>0) & 0x7
			});
			// The low three bits are remapped before sending: 1..4 become 4..1, 5 becomes 15, 6
			// becomes 16, and 0 or 7 become 0.
			switch ((datas[offset + 3]>>0) & 0x7) {
			case 1:
				ModuleCallbackList.update(DataCanbus.MCLS, 0x419, new int[]{4, 4}, null, null);
				break;
			case 2:
				ModuleCallbackList.update(DataCanbus.MCLS, 0x419, new int[]{4, 3}, null, null);
				break;
			case 3:
				ModuleCallbackList.update(DataCanbus.MCLS, 0x419, new int[]{4, 2}, null, null);
				break;
			case 4:
				ModuleCallbackList.update(DataCanbus.MCLS, 0x419, new int[]{4, 1}, null, null);
				break;
			case 5:
				ModuleCallbackList.update(DataCanbus.MCLS, 0x419, new int[]{4, 15}, null, null);
				break;
			case 6:
				ModuleCallbackList.update(DataCanbus.MCLS, 0x419, new int[]{4, 16}, null, null);
				break;

			default:
				ModuleCallbackList.update(DataCanbus.MCLS, 0x419, new int[]{4, 0}, null, null);
				break;
			}
			break;
		case 0x31:
			HandlerCanbus.update(U_CARINF_D31_D0_B70, new int[]{datas[offset + 2] & 0xff});
			HandlerCanbus.update(U_CARINF_D31_D1_B2, new int[]{(datas[offset + 3] >> 2) & 1});
			HandlerCanbus.update(U_CARINF_D31_D1_B1, new int[]{(datas[offset + 3] >> 1) & 1});
			HandlerCanbus.update(U_CARINF_D31_D1_B0, new int[]{(datas[offset + 3] >> 0) & 1});
			HandlerCanbus.update(U_CARINF_D31_D2_B70, new int[]{(datas[offset + 4] >> 0) & 0xff});
			// Big-endian 16-bit value from bytes 6 and 7, e.g. 0x01, 0x2C give 300.
			HandlerCanbus.update(U_CARINF_D31_D4_D5, new int[]{((datas[offset + 6] << 8) & 0xff00) | (datas[offset + 7] & 0xff)});
			// Big-endian 24-bit value from bytes 8 to 10.
			HandlerCanbus.update(U_CARINF_D31_D6_D8, new int[]{((datas[offset + 8] << 16) & 0xff0000) | ((datas[offset + 9] << 8) & 0xff00) | (datas[offset + 10] & 0xff)});

			// Turn bits update the shared fields first so the state below includes the latest lamp
			// bits from frame 0x24.
			right = ((datas[offset + 5] >> 6) & 1);
			left = ((datas[offset + 5] >> 5) & 1);
			state = ((right << 3) & 0x8) | ((left << 4) & 0x10) | ((farlight << 5) & 0x20) | ((big << 6) & 0x40) | ((small << 7) & 0x80);
			ModuleCallbackList.update(DataCanbus.MCLS, 0x419,
					new int[]{11,state},
					null, null);
			// The same turn bits also go to the 360-view switch, with 0 as the third argument.
			Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(((datas[offset + 5] >> 6) & 1),((datas[offset + 5] >> 5) & 1),0);

			break;
		case 0x32:
			HandlerCanbus.update(U_CARINF_D32_D0_B70, new int[]{datas[offset + 2] & 0xff});
			HandlerCanbus.update(U_CARINF_D32_D1_D2, new int[]{((datas[offset + 3] << 8) & 0xff00) | (datas[offset + 4] & 0xff)});
			HandlerCanbus.update(U_CARINF_D32_D3_B70, new int[]{datas[offset + 5] & 0xff});

			break;
		case 0x26:
			HandlerCanbus.HandguijNew5(datas[offset + 3], datas[offset + 2], 0x8000, true, 0x18F);

			break;
		case 0x30:
			// The version text starts two bytes into the frame and spans valid - 2 bytes, decoded
			// with the platform default charset.
			HandlerCanbus.canbusVer(new String(datas, offset + 2, valid - 2));
			break;
		default:
			break;
		}
	}
	/**
	 * Shared lamp bits written by frames 0x24 and 0x31, and the packed state last sent on callback
	 * 0x419 with sub-id 11.
	 */
	int state = 0;
	int farlight = 0;
	int small = 0;
	int big = 0;
	int left = 0;
	int right = 0;
	@Override
	public void in() {
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus",

		};
		// Door and air data are reported as present; every other car feature is turned off.
		CANBUS_INFO.mExistDoor = 1;
				CANBUS_INFO.mExistAir = 1;
				CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mExistCarUI = 0;
		CANBUS_INFO.mExistCarVol = 0;
		CANBUS_INFO.mExistCarField = 0;
		CANBUS_INFO.mExistCarEq = 0;
		CANBUS_INFO.mExistRotating = 0;
		CANBUS_INFO.mExistParonama = 0;

		CANBUS_INFO.mHideRadio = 0;
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
	}
	int Recvflag = 0;
	// on ACC change, resend the ACC state to the MCU once per second for a few ticks
	Runnable mAccOnOff = new Runnable() {

		@Override
		public void run() {
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			// Five ticks allowed: each tick decrements before checking, so writes happen at counts
			// 4, 3, 2 and 1 and the tick removes itself at 0.
			Recvflag = 5;
		}
	};
	int navibarheight = 0;
	Runnable CONTROL_CAR_ACCON = new Runnable() {
		@Override
		public void run() {
			Recvflag--;
			if (Recvflag>0 ){
					// When ACC is on, 48 is also sent on the 227/144 channel that cmd() uses for
					// its value.
					ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
				if (DataMain.sAccOn == 1){
					ToolkitDev.writeMcu(227, 144, 1, 48);
				}
			} else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 6;
			}
		}
	};
	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		switch (what) {
			case 0:
				// Only what = 0 is handled; ints must hold at least one element.
				ToolkitDev.writeMcu(227, 144, 1, ints[0]);
				break;
			default:
				break;
		}
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats,
			String[] strings) throws RemoteException {
		// No query is answered; every call returns null.
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int id, int flag)
			throws RemoteException {
		// Only ids below U_CNT_MAX (0x6D) get their cached value replayed; other ids register
		// nothing.
		if (id >= 0 && id < U_CNT_MAX) {
			ModuleCallbackList.update(callback, id, new int[]{DataCanbus.DATA[id]});
		}
	}
}
