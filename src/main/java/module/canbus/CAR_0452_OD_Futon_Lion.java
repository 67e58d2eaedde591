/*
 * Decodes frames from the car's CAN adapter according to their first byte: 0x20 carries a
 * steering-wheel key and its state, 0x21 carries climate state, and 0x7D carries a 360-view
 * status. Key frames are mapped through KeyCanKeyTable into HandlerAnalysis.keyEvent calls.
 * Climate values are published per update code with HandlerCanbus.update. in() sets the
 * CANBUS_INFO capability flags and registers the ACC-on notifier, and out() removes that notifier
 * together with its one-second tick.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;

import util.JumpPage;
import util.ModuleCallbackList;

public class CAR_0452_OD_Futon_Lion extends CanbusBase {
	/**
	 * Exclusive upper bound on the update codes that register will answer, so codes 0 to 97 pass.
	 */
	public static final int U_CNT_MAX = 98;
	/**
	 * TemCanKey holds the table index of the last recognised key, or 0xff when no key is held.
	 * This lets a later state-0x00 frame send the paired call even when that frame carries another
	 * key code.
	 */
	int CanKey = 0, TemCanKey = 0xff;
	/**
	 * Each row maps a CAN key code to the code passed to HandlerAnalysis.keyEvent. The keys 32, 33
	 * and 39 (0x20, 0x21, 0x27) are caught by their own cases before the default case reads the
	 * table.
	 */
	int[][] KeyCanKeyTable ={
			{1,7},{2,8},{3,4},{4,3},{5,29},
			{6,65},{7,2},{8,13},{18,0},{19,32},
			{20,33},{21,12},{22,64},{23,54},{24,78},
			{25,55},{32, 7},{33, 8},{34,25},{35, 9},
			{36,18},{37,24},{38,5},{39,18},{40,1}
	};
	
	@Override
	public void onHandle(byte[] data, int start, int length) {
		// data[start] is compared as a signed byte, so a case constant can only match if it is
		// below 0x80; all three constants here are.
		switch(data[start]) {
		case 0x20:
			byte key =data[start + 2];
			byte key_break =data[start + 3];

			CanKey = key&0xff;
			int i;

			// The linear search leaves i at the matching row, or at KeyCanKeyTable.length when the
			// code is absent; the default case checks for that before indexing.
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					if (CanKey != 0)
					{
						TemCanKey = i;

					}
					break;
				}
			}

			switch (CanKey)
			{
			case 0x20://顺时针
			{
				// Here the state byte is a step count. For a count of 3 this sends keyEvent(7, 0)
				// three times and then one keyEvent(7, 1); for 0 only the closing keyEvent(7, 1)
				// is sent.
				for (i = 0; i < (key_break&0xff); i++) {
					HandlerAnalysis.keyEvent(7, 0);
				}
				HandlerAnalysis.keyEvent(7, 1);
				break;
			}
			case 0x21://逆时针
			{
				// Same step-count handling as the clockwise case, using key code 8.
				for (i = 0; i < (key_break&0xff); i++) {
					HandlerAnalysis.keyEvent(8, 0);
				}
				HandlerAnalysis.keyEvent(8, 1);
				break;
			}
			case 0x27:
			{
				// Only a state byte of 0x01 acts, and the package is launched only when it is not
				// already the top app.
				if((key_break&0xff)==0x01){
					if (!JumpPage.isAppTop("com.valdetra.carlink"))
					{
						JumpPage.activityByPackageName("com.valdetra.carlink");
					}

				}
				break;
			}
			default:
			{

				if((key_break&0xff)==0x01){
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
				}
				else if((key_break&0xff)==0x00){

					// Trace: key 3 with state 1 finds row 2, sets TemCanKey to 2 and sends
					// keyEvent(4, 0). A following frame with key 0 and state 0 finds no row, keeps
					// TemCanKey at 2, sends keyEvent(4, 1) and resets TemCanKey to 0xff.
					if (TemCanKey < KeyCanKeyTable.length&&TemCanKey!=0xff) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
					TemCanKey=0xff;
				}
				break;
			}
			}
			break;
		case 0x21:
			int vv;
			// Byte 2 packs several flags: bit 6 goes to code 11, bits 5 to 4 go to code 12 as a
			// two-bit value, bit 3 to 13, bit 0 to 65 and bit 1 to 16. The mask after each shift
			// drops the byte's sign extension.
			vv = data[start + 2];
			HandlerCanbus.update(11, new int[]{(vv >> 6) & 0x01});
			vv = data[start + 2];
			HandlerCanbus.update(12, new int[]{(vv >> 4) & 0x03});
			HandlerCanbus.update(13, new int[]{(data[start + 2] >> 3) & 0x01});

			HandlerCanbus.update(65, new int[]{(data[start + 2] >> 0) & 0x01});
			HandlerCanbus.update(16,new int[]{(data[start + 2]>>1) & 0x01});

			vv = data[start + 3];
			// air flow mode: window / body / foot
			int win = 0;
			int body = 0;
			int foot = 0;
			// Any mode value outside 1 to 5, including 0, leaves all three flags at 0. All three
			// are always published, so an earlier flag is cleared.
			switch (vv&0xff)
			{
				case 1:
					body = 1;
					break;
				case 2:
					body = 1;
					foot = 1;
					break;
				case 3:
					foot = 1;
					break;
				case 4:
					win = 1;
					foot = 1;
					break;
				case 5:
					win = 1;
					break;
			}
			HandlerCanbus.update(18, new int[]{win});
			HandlerCanbus.update(19, new int[]{body});
			HandlerCanbus.update(20, new int[]{foot});
			vv = data[start + 4];
			HandlerCanbus.update(21, new int[]{(vv >> 0) & 0xff});

			int left_temp = data[start + 5]&0xff;
			int right_temp = data[start + 6]&0xff;
			// When this system property is true, byte 6 feeds code 27 and byte 5 feeds code 28.
			if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)){
				left_temp = data[start + 6]&0xff;
				right_temp = data[start + 5]&0xff;
			}
			// Raw 0x00 is published as -2 and raw 0x1E as -3; any other value goes out unchanged,
			// for example 0x10 as 16.
			if (left_temp == 0x00)
			{
				HandlerCanbus.update(27, new int[]{-2});
			}else if (left_temp == 0x1E)
			{
				HandlerCanbus.update(27, new int[]{-3});
			}else {
				HandlerCanbus.update(27, new int[]{left_temp});
			}
			if (right_temp == 0x00)
			{
				HandlerCanbus.update(28, new int[]{-2});
			}else if (right_temp == 0x1E)
			{
				HandlerCanbus.update(28, new int[]{-3});
			}else {
				HandlerCanbus.update(28, new int[]{right_temp});
			}
			break;
		case 0x7D:
			// Only sub-type 0x01 is handled. Bits 3 and 4 of byte 3 go to the 360-view helper, and
			// the whole byte is also broadcast on code 1049 tagged 0x0B.
			switch (data[start + 2] & 0xFF) {
                case 0x01:
                    Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((data[start + 3] >> 3 ) & 0x01 , ((data[start + 3] >> 4) & 0x01), 0x0);
                    ModuleCallbackList.update(DataCanbus.MCLS,1049, new int[]{0x0B, data[start + 3] & 0xFF,}, null, null);
                    break;
            }
			break;
		default:
			break;
		}
	}

	@Override
	public void in() {
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);

		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mExistCarRadio = 0;
		CANBUS_INFO.mExistRotating = 0;
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}

	/**
	 * No command codes are handled.
	 */
	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {

	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts,
			String[] strs) throws RemoteException {

		// Always returns null, because no get codes are answered.
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {
		// Negative and out-of-range codes are ignored. A valid code has its current
		// DataCanbus.DATA value sent once, to this callback only.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            int val = DataCanbus.DATA[updateCode];

            ModuleCallbackList.update(callback, updateCode, new int[]{ val });
        }
	}

}
