/*
 * Decodes a small set of CAN frames by their first byte. Key codes are mapped through
 * KeyCanKeyTable into press and release events, and bits 4 to 7 of one byte go to slots 1 to 4.
 * One frame is forwarded to HandlerCanbus.HandguijNew3, two bits go to the 360 view handler, and
 * another frame carries a version string. cmd and get do nothing, and register serves slots 0 to
 * 6. TemCanKey carries the pressed row from a press frame to the next release frame.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;

import util.ModuleCallbackList;

public class CAR_0456_Sanwu_VinFast_All extends CanbusBase {

	public static final int U_CNT_MAX = 7;

	public void onHandle(byte[] data, int offset, int len) {
		switch (data[offset]) {
		case 0x20:
		{
			// i ends at the matching row, or at the table length when there is no match, and a
			// nonzero match is stored in TemCanKey. A press (1) sends value 0 for the mapped key.
			// A release (0) sends value 1 for the stored row and resets TemCanKey to 0xff, so a
			// release with no prior press sends nothing.
			CanKey = data[offset + 2] & 0xff;
			int i;
			for (i = 0; i < KeyCanKeyTable.length; i++) {//遍历
				if (CanKey == KeyCanKeyTable[i][0]) {//CanKey接收数据中的键值
					if (CanKey != 0)
						TemCanKey = i;
					break;
				}
			}
            // 键值收/松
			if ((data[offset + 3] & 0xff) == 1) {
				if (i < KeyCanKeyTable.length)
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
				break;
			} else if ((data[offset + 3] & 0xff) == 0) {
				if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff)
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				TemCanKey = 0xff;
			}
		}
		break;

		case 0x24:
		{
			int b0 = data[offset + 2] & 0xff;
			// When the persisted property is set, bits 6 and 7 swap between slots 1 and 2. Bits 5
			// and 4 always go to slots 4 and 3.
			final boolean sReverseFrontDoor = SystemProperties.getBoolean("persist.syu.reversefrontdoor", false);
			if(!sReverseFrontDoor){
				HandlerCanbus.update(2, new int[] { b0 >> 7 & 0x01 });
				HandlerCanbus.update(1, new int[] { b0 >> 6 & 0x01 });
			}else{
				HandlerCanbus.update(2, new int[] { b0 >> 6 & 0x01 });
				HandlerCanbus.update(1, new int[] { b0 >> 7 & 0x01 });
			}
			HandlerCanbus.update(4, new int[] { b0 >> 5 & 0x01 });
			HandlerCanbus.update(3, new int[] { b0 >> 4 & 0x01 });
		}
		break;

		case 0x29:
		{
			HandlerCanbus.HandguijNew3(data[offset + 2], data[offset + 3], false,0x017c);
		}
		break;
		case 0x52:
		{
			// Bits 7 and 6 of the first data byte are passed as the first two arguments, with 0 as
			// the third.
			Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(
				data[offset + 2] >> 7 & 0x01,
				data[offset + 2] >> 6 & 0x01, 0);
			break;
		}	
			
		case 0x30:
		{
			// Decodes the len - 2 bytes after the header with the platform default charset.
			String str = new String(data, offset + 2, len - 2);
			HandlerCanbus.canbusVer(str);
		}
		break;

		}
	}

	public void cmd(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
	}

	public ModuleObject get(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
		return null;
	}

	public void register(IModuleCallback cb, int module, int updateCode_mask) throws RemoteException {
		// The value sent is whatever DataCanbus.DATA holds at call time. Ids outside 0 to 6 are
		// ignored.
		if (module >= 0 && module < U_CNT_MAX)
			ModuleCallbackList.update(cb, module, new int[]{DataCanbus.DATA[module]});
	}

	 int TemCanKey = 0xff;
	 int CanKey = 0;

	//[[键值,方控可识别键值]...]
	 int KeyCanKeyTable[][] = {
	 		{0x01,7},
			{0x02,8},
			{0x03,4},
			{0x04,3},
			{0x08,13},
			{0x15,6},
			{0x16,29},
			{0x88,2},
			{0xb6,12},
	 };

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistAirControl = 0;
		// Car UI
		CANBUS_INFO.mExistCarUI = 1;
		// Car VOL
		CANBUS_INFO.mExistCarVol = 0;
		// Car Field
		CANBUS_INFO.mExistCarField = 0;
		// Car Eq
		CANBUS_INFO.mExistCarEq = 0;
		// rotating
		CANBUS_INFO.mExistRotating = 0;
		// Panorama
		CANBUS_INFO.mExistParonama = 0;
		// Hide Radio
		CANBUS_INFO.mHideRadio = 0;
	}
	
	@Override
	public void out() {
	}

	int Recvflag = 0;
	Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {
			Recvflag = 10;
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
		}
	};
	/**
	 * Counts Recvflag down once per tick from the 10 set by mAccOnOff. At zero it removes itself
	 * and restores 10 for the next start.
	 */
	Runnable CONTROL_CAR_ACCON = new Runnable() {
		@Override
		public void run() {
			Recvflag--;
			if(Recvflag > 0){
				if(Recvflag <= 5){
					if(DataMain.sAccOn == 1){
				
					}else{
					
					}
				}
			}else{
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 10;
			}
		}
	};

}
