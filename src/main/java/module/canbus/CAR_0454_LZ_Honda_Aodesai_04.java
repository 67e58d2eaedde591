/*
 * Decodes this car's frames for steering-wheel keys (0x20), doors (0x24), air-conditioning state
 * (0x28) and version text (0x30), writing results to HandlerCanbus update codes. Key presses and
 * releases are paired through TemCanKey, which remembers the table row of the last pressed key. An
 * ACC-on event starts a tick that reports DataMain.sAccOn to the MCU four times and then stops;
 * out() removes both the hook and the tick. cmd() code 0 forwards two values to the MCU, and
 * register() replays cached values for codes below 98.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.main.DataMain;
import module.main.EventMain;

import util.ModuleCallbackList;

public class CAR_0454_LZ_Honda_Aodesai_04 extends CanbusBase {
	
	public static final int U_CNT_MAX 				= 98;
	/**
	 * Maps raw key bytes to key codes; the first matching row wins, and a raw key not listed
	 * produces no down event.
	 */
	int[][] KeyCanKeyTable = {
            // CAN key code --- key code
            { 1,  7 },
            { 2,  8 },
            { 7,  2 },
            { 8,  13},
            { 9,  18},
            { 10, 26},
            { 19, 3 },
            { 20, 4 },
            
    };
    /**
     * TemCanKey is 0xff while no press awaits a release, otherwise the row index of the pressed
     * key.
     */
    int  CanKey=0,TemCanKey = 0xff;
	@Override
	public void onHandle(byte[] data, int start, int length) {
		switch(data[start])
	    {
		case 0x20:
			byte Temp_onkey = data[start + 2];
			byte Temp_kontrol = data[start + 3];
			CanKey = Temp_onkey & 0xff;
			int i,j;
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					j = i;
					if (CanKey != 0) {
						TemCanKey = j;
					}
					break;
				}
			}
			// State 1 sends the down event for the key just looked up; state 0 sends the up event
			// for the remembered row, so a release frame with key byte 0 still releases the right
			// key, e.g. raw 19 then 0 gives keyEvent(3, 0x00) then keyEvent(3, 0x01).
			if((Temp_kontrol&0xff) == 0x01)
			{
				if (i < KeyCanKeyTable.length) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0x00);
				}
			}else if((Temp_kontrol&0xff) == 0x00) {
				if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 0x01);
				}
				TemCanKey = 0xff;
			}
			break;

			case 0x24:
			HandlerCanbus.update(5, new int[]{(data[start + 2] >> 3) & 0x01});
			HandlerCanbus.update(4, new int[]{(data[start + 2] >> 5) & 0x01});
			HandlerCanbus.update(3, new int[]{(data[start + 2] >> 4) & 0x01});

			// When DataCanbus.sDriverOnRight is nonzero, bits 6 and 7 of byte 2 trade places
			// between updates 1 and 2.
			if(DataCanbus.sDriverOnRight == 0)
			{
			HandlerCanbus.update(1, new int[]{(data[start+2]>>6)&0x01});
			HandlerCanbus.update(2, new int[]{(data[start+2]>>7)&0x01});

		}else{
			HandlerCanbus.update(1, new int[]{(data[start+2]>>7)&0x01});
			HandlerCanbus.update(2, new int[]{(data[start+2]>>6)&0x01});
		}
				break;
			case 0x28:
				// Bits 7, 6 and 3 of byte 2 feed updates 10, 11 and 13; bits 7 to 5 of byte 3 feed
				// 18 to 20 and its low nibble 21; the low three bits of byte 9 feed 44.
				int Temp_qiche = data[start + 2]&0xff;
				HandlerCanbus.update(10, new int[]{(Temp_qiche >> 7) & 0x01});
				HandlerCanbus.update(11, new int[]{(Temp_qiche >> 6) & 0x01});
				HandlerCanbus.update(13, new int[]{(Temp_qiche >> 3) & 0x01});
				Temp_qiche = data[start + 3]&0xff;
				HandlerCanbus.update(18, new int[]{(Temp_qiche >> 7) & 0x01});

				HandlerCanbus.update(19, new int[]{(Temp_qiche >> 6) & 0x01});

				HandlerCanbus.update(20, new int[]{(Temp_qiche >> 5) & 0x01});

				HandlerCanbus.update(21, new int[]{(Temp_qiche >> 0) & 0x0F});
				Temp_qiche = data[start + 9]&0xff;
				HandlerCanbus.update(44, new int[]{(Temp_qiche >> 0) & 0x07});
				break;
				
			case 0x30:
				HandlerCanbus.canbusVer(new String(data, start+2, length - 2));
				break;
				
			}
	}
	
	@Override
	public void in() {
        CANBUS_INFO.mAppShow=new String[]{     // 设置要显示的第三方应用列表
				"com.valdetra.canbus",
			};
		//车门开关显示
		CANBUS_INFO.mExistDoor = 1;
		//空调开关显示
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistAirControl = 1;

		CANBUS_INFO.mExistTempOut = 0;

		//车辆的一些其他开关控制
		CANBUS_INFO.mExistCarVol = 0;
		CANBUS_INFO.mExistCarField = 0;
		CANBUS_INFO.mExistCarEq = 0;

		EventMain.NE_ACC_ON.addNotify(mAccStart, 1);
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(mAccStart);
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCSTART);
	}

	Runnable mAccStart = new Runnable() {
		@Override
		public void run() {
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCSTART);
			// Each ACC-on resets the countdown to 5.
			Recvflag = 5;
		}
	};

    // reports the ACC state to the MCU on each tick until the counter runs out
    private Runnable CONTROL_CAR_ACCSTART = new Runnable() {
        public void run() {
                // Starting from 5, reports go out at counts 4 to 1; the tick that reaches 0
                // removes itself and resets the count to 5.
                Recvflag--;
                if (Recvflag > 0) {
                    ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);
                } else {
                    HandlerAnalysis.remove1STick(CONTROL_CAR_ACCSTART);
                    Recvflag = 5;
                }
        }
    };

    /**
     * Starts at 5, and the tick leaves it at 5 when it stops, so every countdown gives four
     * reports.
     */
    byte Recvflag = 5;
	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
			switch (cmdCode) {
				case 0:
					// ints must hold at least two values; they are sent as the two payload bytes.
					ToolkitDev.writeMcu(0xE3,0xE0,2,ints[0], ints[1]);
					break;

			}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts,
			String[] strs) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {
		
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
		}
	}

}
