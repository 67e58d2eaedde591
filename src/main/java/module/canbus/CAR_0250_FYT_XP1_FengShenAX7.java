/*
 * Decodes one vehicle's CAN frames into key events, outside temperature, four rear radar distances
 * and a 0x23 frame handed to HandlerCanbus, choosing the decoder by the frame's first byte. Key
 * frames share CanKey and TemCanKey across calls, so a release reports the key that the last
 * matching press stored. Command 1003 with 1 starts mSendToCanbus, which reposts itself until
 * command 1003 with 0 clears mBooleanH.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.HandlerMain;

import util.HandlerRemove;
import util.HandlerUI;
import util.ModuleCallbackList;

public class CAR_0250_FYT_XP1_FengShenAX7 extends CanbusBase{
	public static final int U_AIR_BEGIN = 0;
	public static final int U_AIR_END = 1;
	public static final int U_CNT_MAX = 1;

	int CanKey = 0, TemCanKey;
	/**
	 * Maps the key byte of a 0x20 frame to the code passed to HandlerAnalysis.keyEvent; an
	 * unlisted byte gives no press event.
	 */
	int[][] KeyCanKeyTable = {
			{0x01, 2},
			{0x02, 7},
			{0x03, 8},
			{0x04, 3},
			{0x05, 4},
			{0x70, 12},
	};

	@Override
	public void onHandle(byte[] data, int startIndex, int dataSize) {
		switch(data[startIndex]){
		case 0x20:
			if(DataCanbus.isAnalysisByServer()){
				final byte xp1_mod = data[startIndex + 2];
				final byte event_type = data[startIndex + 3];
				CanKey = xp1_mod & 0xFF;
				int i = 0;

				// Leaves i equal to the table length when no row matches; TemCanKey changes only
				// on a nonzero match, so it keeps the last pressed row.
				for(i = 0; i < KeyCanKeyTable.length; i++){
					if(CanKey != KeyCanKeyTable[i][0])continue;
					if(CanKey != 0)TemCanKey = i;
					break;
				}

				// key state: 0 = pressed, 1 = released
				if((event_type & 0xFF) != 0){
					if(i < KeyCanKeyTable.length)HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
				}else if(i <= KeyCanKeyTable.length){
					// A zero event byte reports a release for the row in TemCanKey, whatever the
					// key byte of this frame holds.
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				}
			}
			break;
		case 0x21:
			if(DataCanbus.isAnalysisByServer()){
				final byte out_temp = data[startIndex + 2];
				int value = 0;
				// Bit 7 chooses below or above a base of 1000 and the low 7 bits count steps of
				// 10: 0x85 gives 950, 0x19 gives 1250.
				if((out_temp & 0x80) != 0)value = 1000 - (out_temp&0x7f)*10;
				else value = 1000 + (out_temp&0x7f)*10;
				HandlerMain.tempOut(value);
			}
			break;
		case 0x22:
			{
				if(DataCanbus.isAnalysisByServer()){
					HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance17(data[startIndex + 3]&0xFF));
					HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance17(data[startIndex + 4]&0xFF));
					HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance17(data[startIndex + 5]&0xFF));
					HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance17(data[startIndex + 6]&0xFF));
				}
			}
			break;
		case 0x23:
			// Not gated by isAnalysisByServer; byte 2 is split into its low 7 bits and bit 7.
			HandlerCanbus.HandguijNew2(data[startIndex+2]&0x7F, 0, data[startIndex+2]>>7&0x1, 0x28);
			break;
		}
	}

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 0;
	}

	@Override
	public void out() {
	}

	@Override
	public void cmd(int what, int[] args_0, float[] args_1, String[] args_2)
			throws RemoteException {
		switch(what){
		case 1003:
			if(args_0[0] == 1){
				mBooleanH = true;
				HandlerUI.getInstance().post(mSendToCanbus);
			}else if(args_0[0] == 0){
				mBooleanH = false; 
				ToolkitDev.writeMcu(0xe3, -117, 0x02, 0x20, 0x00);
			}
			break;

		default:break;
		}
	}

	@Override
	public ModuleObject get(int what, int[] args, float[] args_1,
			String[] args_2) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int what, int arg)
			throws RemoteException {
		// U_CNT_MAX is 1, so only index 0 is answered.
		if(what >= U_AIR_BEGIN && what < U_CNT_MAX){
			ModuleCallbackList.update(cb, what, new int[]{DataCanbus.DATA[what]});
		}
	}
	
	/**
	 * Once false, the next run of mSendToCanbus neither sends nor reposts, which ends the 400 ms
	 * loop.
	 */
	private boolean mBooleanH = false;
	// resends the command every 400 ms while mBooleanH is set
	private Runnable mSendToCanbus = new Runnable() {
		@Override
		public void run() {
			if (mBooleanH){
				ToolkitDev.writeMcu(0xe3, -117, 0x02, 0x20, 0x01);
				HandlerRemove.getInstance().postDelayed(this, 400);
			}
		}
	};

}
