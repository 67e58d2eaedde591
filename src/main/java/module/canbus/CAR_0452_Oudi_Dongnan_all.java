/*
 * Decodes CAN frames for another vehicle profile, chosen by the command byte at data[offset]. It
 * covers version text, steering-wheel keys, door and climate bits, PM2.5 and air-quality values,
 * and a 360-view switch, publishing them to HandlerCanbus update slots and the callback list. Key
 * handling keeps state across frames in TemCanKey, the row of the last pressed key. in() and out()
 * add and remove the ACC listener, and out() also removes the ACC one-second tick. register()
 * replays stored values for slots up to U_CNT_MAX, which covers the CARINF slots 98 to 101.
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

import util.ModuleCallbackList;

// 东南汽车
public class CAR_0452_Oudi_Dongnan_all extends CanbusBase {

	/**
	 * Exclusive bound for register(); 102 admits the four CARINF slots that follow U_CARINF_BEGIN.
	 */
	public static final int U_CNT_MAX = 102;
	public static final int U_CARINF_BEGIN = 97;
	public static final int U_CARINF_PM25_VALUE = U_CARINF_BEGIN + 1;
	public static final int U_CARINF_PM25_WARN_LEV = U_CARINF_BEGIN + 2;
	public static final int U_CARINF_AIRCLEAR_LEV = U_CARINF_BEGIN + 3;
	public static final int U_CARINF_AIR_WARN_LEV = U_CARINF_BEGIN + 4;
		
    @Override
    public void onHandle(byte[] data, int offset, int length) 
    {
        switch (data[offset]) {

			case 48:
				// CAN版本号
				HandlerCanbus.canbusVer(new String(data, offset + 2,
						length - 2));
				break;

			 	case 32:
				// key code in byte 2, press count / release (0) in byte 3
				int i;
				CanKey = data[offset + 2] & 0xFF;
				for (i = 0; i < KeyCanKeyTable.length; i++) {
					if (CanKey != KeyCanKeyTable[i][0])
						continue;
					
					if (CanKey != 0) {
						TemCanKey = i;
					}
					break;
				}
				int n;
				// Keys 0x14, 0x15, 0x29 and 0x2A treat byte 3 as a repeat count: that many
				// presses, then one release. Example: key 0x14 with byte 3 = 3 sends keyEvent(7,
				// 0) three times and then keyEvent(7, 1); a count of 0 sends only the release.
				// These branches leave TemCanKey set.
				switch(CanKey){
				case 0x14:
					for(n=0;n<(data[offset + 3]&0xFF);n++){
						HandlerAnalysis.keyEvent(7, 0);
					}
					HandlerAnalysis.keyEvent(7, 1);
					break;
				case 0x15:
					for(n=0;n<(data[offset + 3]&0xFF);n++){
						HandlerAnalysis.keyEvent(8, 0);
					}
					HandlerAnalysis.keyEvent(8, 1);
					break;
					case 0x29:
					for(n=0;n<(data[offset + 3]&0xFF);n++){
						HandlerAnalysis.keyEvent(30, 0);
					}
					HandlerAnalysis.keyEvent(30, 1);
					break;
					case 0x2a:
					for(n=0;n<(data[offset + 3]&0xFF);n++){
						HandlerAnalysis.keyEvent(31, 0);
					}
					HandlerAnalysis.keyEvent(31, 1);
					break;
					default:
					// Any nonzero byte 3 is one press. Zero releases the stored key and resets the
					// sentinel.
					if((data[offset + 3] & 0xFF) != 0){
						if (i < KeyCanKeyTable.length)
							HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);//触发按键
					}else{
							if ((TemCanKey < KeyCanKeyTable.length) && (TemCanKey != 0xFF)){
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);//释放按键
					}
					TemCanKey = 0xFF;
					}
					break;

				}
                break;

        case 33:
			// Byte offset+4 is skipped, so B3 and B4 come from offsets 5 and 6.
			int B0 = data[offset + 2] & 0xFF;
			int B1 = data[offset + 3] & 0xFF;
			int B3 = data[offset + 5] & 0xFF;
			int B4 = data[offset + 6] & 0xFF;
			int B5 = data[offset + 7] & 0xFF;
			HandlerCanbus.update(10, new int[]{(B0>>7)&1});
			HandlerCanbus.update(11, new int[]{(B0>>6)&1});
			HandlerCanbus.update(12, new int[]{(B0>>5)&1});
			HandlerCanbus.update(53, new int[]{(B0>>4)&1});
			HandlerCanbus.update(65, new int[]{(B0>>1)&1});
			HandlerCanbus.update(16, new int[]{(B0>>0)&1});
			HandlerCanbus.update(18, new int[]{(B1>>7)&1});
			HandlerCanbus.update(19, new int[]{(B1>>6)&1});
			HandlerCanbus.update(20, new int[]{(B1>>5)&1});
			HandlerCanbus.update(21, new int[]{B1&0x0F});
			// The reverse property swaps the two temperatures before the range mapping. For
			// example, a raw 45 maps to -1.
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				B3 = data[offset + 6] & 0xFF;
				B4 = data[offset + 5] & 0xFF;
			}
			// 0: low, 31: high, 1..30: value, otherwise invalid
			if (B3 == 0) {
				HandlerCanbus.update(27, new int[]{-2});
			} else if (B3 == 31) {
				HandlerCanbus.update(27, new int[]{-3});
			} else if (B3 >= 1 && B3 <= 30) {
				HandlerCanbus.update(27, new int[]{B3});
			} else {
				HandlerCanbus.update(27, new int[]{-1});
			}
			if (B4 == 0) {
				HandlerCanbus.update(28, new int[]{-2});
			} else if (B4 == 31) {
				HandlerCanbus.update(28, new int[]{-3});
			} else if (B4 >= 1 && B4 <= 30) {
				HandlerCanbus.update(28, new int[]{B4});
			} else {
				HandlerCanbus.update(28, new int[]{-1});
			}
			// B5 holds two 2-bit fields, at bits 4-5 and bits 0-1.
			HandlerCanbus.update(29, new int[]{(B5>>4)&3});
			HandlerCanbus.update(30, new int[]{(B5>>0)&3});
            break;
			 case 39:
                 // Little-endian 16-bit PM2.5 value from bytes 2 (low) and 3 (high). Example:
                 // 0x2C, 0x01 gives 0x012C = 300. Slots 98 to 101 match U_CARINF_PM25_VALUE
                 // through U_CARINF_AIR_WARN_LEV.
                 HandlerCanbus.update(98, new int[]{(((data[offset + 3] << 8) & 0xFF00) | ((data[offset + 2])&0xFF))});
                 HandlerCanbus.update(99, new int[]{data[offset + 4]&0xFF});	//pm Level值
                 break;
             case 40:
                 HandlerCanbus.update(100, new int[]{(data[offset + 2]>>2)&0x01});
                 HandlerCanbus.update(101, new int[]{(data[offset + 2]>>0)&0x03});
                 break;
                       case 125:
                        switch(data[offset+2]&0xff){
                            case 0x1:
                            Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(((data[offset+3]>>3)&1),((data[offset+3]>>4)&1),0);
                            ModuleCallbackList.update(DataCanbus.MCLS, 1049,new int[]{11,data[offset+3]&0xFF},null,null);
                                break;
                            default:
                                break;

                        }
                           break;
            default:
                break;
        }

    }

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 1;

		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);

		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		switch(cmdCode)
		{
		case 0:
			// The write is skipped when HandlerCanbus.isIntOk(ints, 2) does not pass.
			if (HandlerCanbus.isIntOk(ints, 2)) {
				ToolkitDev.writeMcu(227, -118, 2, ints[0], ints[1]);
			}
			break;
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
		if(updateCode >= 0 && updateCode < U_CNT_MAX){
			ModuleCallbackList.update(callback, updateCode, new int[] { DataCanbus.DATA[updateCode] });
		}
	}

	int TemCanKey = 0xFF;
	int CanKey;

	/**
	 * Rows for 0x14, 0x15, 0x29 and 0x2A are still matched by the lookup and set TemCanKey, but
	 * their key events come from the dedicated repeat branches in onHandle.
	 */
	int[][] KeyCanKeyTable = { 
			{ 0x01, 7 }, { 0x02, 8 }, 
			{ 0x03, 4 }, { 0x04, 3 }, 
			{ 0x05, 18 }, { 0x06, 12 }, { 0x07, 2 }, { 0x08, 13 }, 
			{ 0x0A, 40 },
		    { 0x0B, 41 },
		    { 0x0C, 42 },
		    { 0x0D, 43 },
		    { 0x0E, 44 },
		    { 0x0F, 45 },
		    { 0x10, 25 }, 
		    { 0x14, 7 }, 
		    { 0x15, 8 }, 
			{ 0x29, 30}, 
			{ 0x2A, 31},
			{ 0x2B, 32}, 
			{ 0x2C, 33}, 
			{ 0x2D, 34},
			{ 0x2E, 35}, 
			{ 0x2F, 29}, 
			{ 0x30, 54},
			{ 0x31, 24},
			{ 0x32, 5 }, 
			{ 0x33, 53},
			{ 0x34, 55},
			{ 0x35, 6 }, 
			{ 0x46, 65},
			{ 71, 66},
			{ 72, 64},
		    { 73, 39},    
	        { 74, 1},
			  };
    
}
