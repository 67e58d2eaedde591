/*
 * Decodes incoming CAN frames for one vehicle profile, publishes the decoded values through other
 * handlers, and answers callback registration. onHandle switches on the frame-type byte at offset
 * and reads its payload from offset+2. Depending on the type, it emits door and status bits,
 * paired key press/release events, climate flags and temperatures, car-info fields, an outside
 * temperature and a version string. in() sets capability flags and subscribes to ACC-on
 * notifications, and out() removes that subscription and a tick, so the two are meant to run as a
 * pair. cmd forwards values to the MCU, and register replies with the currently stored value.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0452_LZ_Nissan_Fuga extends CanbusBase {
	
	/**
	 * Update codes 98 to 111 extend the shared code space; U_CNT_MAX (112) equals the literal
	 * upper bound checked in register.
	 */
	public static final int U_CARINF_BEGIN = 98;
	public static final int U_CARINF_D35_D0_B70 = 99;
	public static final int U_CARINF_D35_D1_B70 = 100;
	public static final int U_CARINF_D35_D2_D3 = 101;
	public static final int U_CARINF_D35_D4_D5 = 102;
	public static final int U_CARINF_D35_D7_D8_D9 = 103;
	public static final int U_CARINF_D35_D10_B7 = 104;
	public static final int U_CARINF_D35_D10_B6 = 105;
	public static final int U_CARINF_D36_D0_B70 = 106;
	public static final int U_CARINF_D36_D1_B70 = 107;
	public static final int U_CARINF_D36_D2_B70 = 108;
	public static final int U_CARINF_D36_D3_B70 = 109;
	public static final int U_AIR_BLOW_UP_RIGHT		= 110;
	public static final int U_AIR_BLOW_FOOT_RIGHT	= 111;
	public static final int U_CNT_MAX = 112;

	/**
	 * Holds the last received key id after it is masked to 0..255.
	 */
	int CanKey = 0;
	/**
	 * Holds the table row of the last matched key, so the release frame can emit the same key
	 * code. 0xFF means no press is pending.
	 */
	int TemCanKey = 0xFF;
	// {CAN key id, key code}
	int KeyCanKeyTable[][] = {
				{1, 7},
				{2, 8},
				{3, 4},
				{4, 3},
				{6, 13},
				{7, 2},
				{8, 18},
				{9, 26},
				{10, 1},
				{11, 12}
		};

	@Override
	public void onHandle(byte[] datas, int offset, int size) {
		// The selector is a signed byte, so each case constant must fit in -128..127.
		switch (datas[offset]) {
		case 0x24:
			// The status bits are published only when bit 0 of the first payload byte is set;
			// otherwise the frame is ignored.
			if((datas[offset + 2] & 0x01) == 0x01){


				// The side the steering wheel is on swaps which of bits 6 and 7 feeds update codes
				// 1 and 2.
				if( DataCanbus.sDriverOnRight == 0 ){// 方向盘左
					HandlerCanbus.update(1, new int[]{(datas[offset + 2] >> 6) & 0x01});// 气泡水平仪
					HandlerCanbus.update(2, new int[]{(datas[offset + 2] >> 7) & 0x01});// 气泡方向仪
				}else{// 方向盘右
					HandlerCanbus.update(1, new int[]{(datas[offset + 2] >> 7) & 0x01});// 气泡水平仪
					HandlerCanbus.update(2, new int[]{(datas[offset + 2] >> 6) & 0x01});// 气泡方向仪
				}


				HandlerCanbus.update(3, new int[]{(datas[offset + 2] >> 4) & 0x01});// 车身水平
				HandlerCanbus.update(4, new int[]{(datas[offset + 2] >> 5) & 0x01});// 停车位置
				HandlerCanbus.update(5, new int[]{(datas[offset + 2] >> 3) & 0x01});// 水下
				HandlerCanbus.update(0, new int[]{(datas[offset + 2] >> 2) & 0x01});// 车门


			}
			break;

		case 0x20:
			{
				int keyId = datas[offset + 2];
				int keyAction = datas[offset + 3];
				CanKey = keyId & 0xFF;
				int i = 0;
				// When no row matches, i ends equal to the table length, and the press branch
				// checks for this. For example, id 3 stops at i=2 and maps to key code 4.
				for (i = 0; i < KeyCanKeyTable.length; i++) {
					if (CanKey == KeyCanKeyTable[i][0]) {
						// remember the pressed key for the release event
						if (CanKey != 0) {
							TemCanKey = i;
						}
						break;
					}
				}
				// Action 1 sends a press (second argument 0). Action 0 sends a release (argument
				// 1) using the remembered row rather than the current id. Any other action sends
				// nothing.
				if ((keyAction & 0xFF) == 0x01) {
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
				} else if ((keyAction & 0xFF) == 0x00) {
					// A release with no recorded press emits nothing. Either way, the pending row
					// is then cleared.
					if (TemCanKey < KeyCanKeyTable.length
							&& TemCanKey != 0xFF) {
						HandlerAnalysis.keyEvent(
								KeyCanKeyTable[TemCanKey][1], 1);
					}
					TemCanKey = 0xFF;
				}
			}
			break;

		case 0x27:
			HandlerCanbus.update(10, new int[]{(datas[offset + 2] >> 7) & 0x01});// cancel
			HandlerCanbus.update(11, new int[]{(datas[offset + 2] >> 6) & 0x01});// std
			HandlerCanbus.update(12, new int[]{(datas[offset + 2] >> 5) & 0x01});// lka
			HandlerCanbus.update(13, new int[]{(datas[offset + 2] >> 3) & 0x01});// dele
			HandlerCanbus.update(14, new int[]{(datas[offset + 2] >> 2) & 0x01});// audi
			HandlerCanbus.update(72, new int[]{(datas[offset + 2] >> 1) & 0x01});// air_cond
			HandlerCanbus.update(18, new int[]{(datas[offset + 3] >> 7) & 0x01});// cyl
			HandlerCanbus.update(20, new int[]{(datas[offset + 3] >> 5) & 0x01});// auto
			HandlerCanbus.update(22, new int[]{(datas[offset + 3] >> 4) & 0x01});// remote
			HandlerCanbus.update(24, new int[]{(datas[offset + 3] >> 3) & 0x01});// out
			int air_tmp_l = datas[offset + 4] & 0xff;
			int air_tmp_r = datas[offset + 5] & 0xff;
			// When this property is true, the left and right temperature bytes are swapped before
			// they are mapped.
			boolean is_reverse=SystemProperties.getBoolean("persist.fyt.reversetemp",false);
			if(is_reverse){
				air_tmp_l=datas[offset + 5] & 0xff;
				air_tmp_r = datas[offset + 4] & 0xff;
			}
			// Raw 0x00 is published as -2 and 0x20 as -3. Any other raw value passes through
			// unchanged.
			switch( air_tmp_l ){
				case 0x00:
					HandlerCanbus.update(27, new int[]{-2});
					break;
				case 0x20:
					HandlerCanbus.update(27, new int[]{-3});
					break;
				default:
					HandlerCanbus.update(27, new int[]{air_tmp_l});
					break;
			}

			switch( air_tmp_r ){
				case 0x00:
					HandlerCanbus.update(28, new int[]{-2});
					break;
				case 0x20:
					HandlerCanbus.update(28, new int[]{-3});
					break;
				default:
					HandlerCanbus.update(28, new int[]{air_tmp_r});
					break;
			}

			HandlerCanbus.update(16, new int[]{(datas[offset + 6] >> 6) & 0x01});// inw
			HandlerCanbus.update(65, new int[]{(datas[offset+6] >> 7) &0x01});//auto ac
			HandlerCanbus.update(37, new int[]{(datas[offset+6] >> 0) &0x01});//axqhk
			HandlerCanbus.update(21, new int[]{(datas[offset+8] & 0xff)});//uLeftSeatHeat

			break;
		case 0x30:
			// The version is the bytes after the two header bytes, decoded with the platform
			// default charset.
			String ver = new String(datas, offset + 2, size - 2);
			HandlerCanbus.canbusVer(ver);
			break;
		case (byte) 0x29:
			HandlerCanbus.HandguijNew( datas[offset+2],datas[offset+3],true,8600);
			break;
		case 0x35:
			HandlerCanbus.update(U_CARINF_D35_D0_B70, new int[]{(int) datas[offset+2] & 0xff });//U_CARINF_D35_D0_B70 = 99;
			HandlerCanbus.update(U_CARINF_D35_D1_B70, new int[]{(int) datas[offset+3] & 0xff });//U_CARINF_D35_D1_B70 = 100;
			// Big-endian 16-bit value. The masks after each shift strip sign extension, so bytes
			// 0x01 and 0x2C give 300.
			HandlerCanbus.update(U_CARINF_D35_D2_D3, new int[]{(datas[offset+4] << 8) & 0xff00 | datas[offset+5] & 0xff});//U_CARINF_D35_D2_D3 = 101;
			HandlerCanbus.update(U_CARINF_D35_D4_D5, new int[]{(datas[offset+6] << 8) & 0xff00 | datas[offset+7] & 0xff});//U_CARINF_D35_D4_D5 = 102;
			// Three bytes from offset+9 form a 24-bit value. The byte at offset+8 is skipped here
			// and used as the temperature below.
			HandlerCanbus.update(U_CARINF_D35_D7_D8_D9, new int[]{( (datas[offset+9] << 16) & 0xff0000 | (datas[offset+10] << 8) & 0xff00 | datas[offset+11] & 0xff)});//U_CARINF_D35_D7_D8_D9 = 103;
			HandlerCanbus.update(U_CARINF_D35_D10_B7, new int[]{(datas[offset+12] >> 7) &0x01});//U_CARINF_D35_D10_B7 = 104;
			HandlerCanbus.update(U_CARINF_D35_D10_B6, new int[]{(datas[offset+12] >> 6) &0x01});//U_CARINF_D35_D10_B6 = 105;

			int temp =(int) datas[offset+8] & 0xff ;
			// Raw 255 is sent as 0. Any other raw value becomes 600 + raw*10, so 40 gives 1000.
			if (temp==255){

				HandlerMain.tempOut(0);
			}else{

				temp = 600 +temp*10 ;
				HandlerMain.tempOut(temp);
			}
			break;
		case 0x36:
			HandlerCanbus.update(U_CARINF_D36_D0_B70, new int[]{(int) datas[offset+2] & 0xff });//U_CARINF_D36_D0_B70 = 106;
			HandlerCanbus.update(U_CARINF_D36_D1_B70, new int[]{(int) datas[offset+3] & 0xff });//U_CARINF_D36_D1_B70 = 107;
			HandlerCanbus.update(U_CARINF_D36_D2_B70, new int[]{(int) datas[offset+4] & 0xff });//U_CARINF_D36_D2_B70 = 108;
			HandlerCanbus.update(U_CARINF_D36_D3_B70, new int[]{(int) datas[offset+5] & 0xff });//U_CARINF_D36_D3_B70 = 109;
			break;
		default:
			break;
		}
	}

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[]{
				"com.valdetra.canbus",};

		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mExistCarUI = 0;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 0;

		// Paired with the removeNotify in out(), so the subscription does not outlive this
		// profile.
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}

	@Override
	public void cmd(int what, int[] ints, float[] flt, String[] str)
			throws RemoteException {
		switch (what) {
		case 0:
			// Command 0 expects at least two ints, a value and a device number. Other command
			// codes are ignored.
			int value = ints[0];
			int devNo = ints[1];
			ToolkitDev.writeMcu(0xe3, 0x90, 2, value, devNo);
			break;
		default:
			break;
		}
	}

	@Override
	public ModuleObject get(int what, int[] value_i, float[] value_f,
			String[] value_s) throws RemoteException {
		// No queries are supported, so this always returns null.
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int what)
			throws RemoteException {
		// Codes outside 0..111 are ignored and never index DATA. The what argument is unused.
		if (updateCode >= 0 && updateCode < 112) {
			ModuleCallbackList.update(callback, updateCode,
					new int[] { DataCanbus.DATA[updateCode] });
		}
	}
}
