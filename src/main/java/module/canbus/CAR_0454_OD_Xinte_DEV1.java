/*
 * Turns one vehicle's CAN frames into key events, climate, radar, door, steering-angle, setting
 * and version updates, and turns app commands into MCU writes. onHandle switches on the command
 * byte at addr and reads its payload from addr+2. Each case either sends key presses through
 * HandlerAnalysis or stores values in numbered slots through HandlerCanbus and HandlerMain. Press
 * and release frames are paired through the remembered-index fields. in and out add and remove the
 * ACC-on listener, and register replays a stored slot value on request.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0454_OD_Xinte_DEV1 extends CanbusBase{
	public static final int U_CARSET_BEGIN=97;
	public static final int U_CARSET_D40_D0_B5=98;
	public static final int U_CARSET_D40_D0_B43=99;
	public static final int U_CARSET_D40_D0_B2=100;
	public static final int U_CARSET_D40_D0_B10=101;
    public static final int U_CNT_MAX=102;
    /**
     * Table index of the last pressed key, or 0xFF when none is held, so a release frame whose
     * code matches no row still sends the up event for the held key.
     */
    int TemCanKey = 0xFF;
 	int CanKey=0;
    /**
     * Each row maps a CAN key code (column 0) to the code passed to HandlerAnalysis.keyEvent
     * (column 1), found by a linear scan.
     */
    int KeyCanKeyTable[][] = {
    		{0x01, 7},
    		{0x02, 8},
    		{0x03, 3},
    		{0x04, 4},
    		{0x09, 13},
    		{0x0A, 18},
    		};
	int TemCanKey2 = 0xFF;
	int CanKey2=0;
    int KeyCanKeyTable2[][] = {
			{0x01, 0},
			{0x03, 12},
			{0x04, 18},
			{0x06, 2},
			{0x0E, 8},
			{0x0F, 7},
			{0x11, 3},
			{0x12, 4},
			{0x14, 13},
    		};
	@Override
	public void onHandle(byte[] data, int addr, int len) {
		int i;
		int cmd = data[addr] & 0xFF;
		switch (cmd) {
		case 0x21:// 方向盘按键
		{
			int keyCode = data[addr + 2] & 0xFF, keyState = data[addr + 3] & 0xFF;
			CanKey = keyCode;
			// When no row matches, the loop leaves i equal to the table length, which the press
			// branch treats as an unknown key; code 0x03 stops at i=2 and sends key 3.
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey != KeyCanKeyTable[i][0])
					continue;
				else {
					if (CanKey != 0)
						TemCanKey = i;
					break;
				}
			}
			switch (CanKey) {
			// A press of code 0x09 sends a whole down-up pair at once and its release sends
			// nothing; the key is 26 while DataBt.sPhoneState is 3 or 5 and 18 otherwise.
			case 0x09:
				if (keyState == 0x01){
					switch (DataBt.sPhoneState) {
	                /*见DataBt写*/
					case 3:
					case 5: {
						HandlerAnalysis.keyEvent(26 ,
								0);
						HandlerAnalysis.keyEvent(26 ,
								1);
					}
						break;
					default:
					{
						HandlerAnalysis.keyEvent(18, 0);
						HandlerAnalysis.keyEvent(18, 1);
					}
						break;
					}
				}
				break;
			// State 1 sends the mapped down event, and state 0 sends the up event for the key in
			// TemCanKey and then clears it, so a repeated release sends nothing; other states send
			// nothing.
			default:
				if (keyState == 0x01){
					// action = DOWN
					if (i < KeyCanKeyTable.length)
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
				}else if (keyState == 0x00){
					// action = UP
					if (TemCanKey < KeyCanKeyTable.length  && TemCanKey!= 0xFF)
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					TemCanKey = 0xFF;
				}
				break;
			}
		}
			break;
		case 0x22:// 方向盘按键
		{
			int keyCode = data[addr + 2] & 0xFF, keyState = data[addr + 3] & 0xFF;
			CanKey2 = keyCode;
			for (i = 0; i < KeyCanKeyTable2.length; i++) {
				if (CanKey2 != KeyCanKeyTable2[i][0])
					continue;
				else {
					if (CanKey2 != 0)
						TemCanKey2 = i;
					break;
				}
			}
			if (keyState == 0x01){
				// action = DOWN
				if (i < KeyCanKeyTable2.length)
					HandlerAnalysis.keyEvent(KeyCanKeyTable2[i][1], 0);
			}else if (keyState == 0x00){
				// action = UP
				if (TemCanKey2 < KeyCanKeyTable2.length  && TemCanKey2!= 0xFF)
				HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey2][1], 1);
				TemCanKey2 = 0xFF;
			}

			break;
		}
		case 0x23: {
			// 空调
			int arg0 = data[addr + 2] & 0xFF;
			HandlerCanbus
					.update(10, new int[] { (arg0 >> 7) & 0x01 });
			HandlerCanbus
					.update(11, new int[] { (arg0 >> 6) & 0x01 });
			HandlerCanbus
					.update(12, new int[] { (arg0 >> 5) & 0x01 });
			HandlerCanbus
					.update(53, new int[] { (arg0 >> 4) & 0x01 });
			HandlerCanbus
					.update(16, new int[] { (arg0 >> 1) & 0x01 });
			HandlerCanbus
					.update(15, new int[] { (arg0 >> 0) & 0x01 });
			arg0 = data[addr + 3] & 0xFF;
			int iswind, islower, isupper;
			iswind =  islower =  isupper = 0;
			// Byte 3 is a mode from 0 to 4 split into flags for slots 18, 19 and 20, so 3 sets
			// slots 18 and 20; any other value clears all three, while slot 77 always gets the raw
			// byte.
			switch (arg0) {
			case 0:
				islower = 1;
				break;
			case 1:
				islower = 1;
				isupper = 1;
				break;
			case 2:
				isupper = 1;
				break;
			case 3:
				iswind = 1;
				isupper = 1;
				break;
			case 4:
				iswind = 1;
				break;
			}
			HandlerCanbus.update(18, new int[] { iswind });
			HandlerCanbus.update(19, new int[] { islower });
			HandlerCanbus.update(20, new int[] { isupper });
			HandlerCanbus.update(77, new int[] { arg0 });

			arg0 = data[addr + 4] & 0xFF;
			HandlerCanbus.update(21, new int[] { arg0 });

			int temperature1 = data[addr + 5] & 0xFF;
			int temperature2 = data[addr + 6] & 0xFF;
			if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)){
				temperature1 = data[addr + 6] & 0xFF;
				temperature2 = data[addr + 5] & 0xFF;
			}

			// Bytes 0, 254 and 255 are stored as -2, -1 and -3, and any other byte is stored
			// unchanged.
			switch(temperature1){
			case 0:
				HandlerCanbus.update(27, new int[] { -2 });
				break;
			case 254:
				HandlerCanbus.update(27, new int[] { -1 });
				break;
			case 255:
				HandlerCanbus.update(27, new int[] { -3 });
				break;
			default:
				HandlerCanbus.update(27, new int[] { temperature1 });
				break;
			}

			switch(temperature2){
			case 0:
				HandlerCanbus.update(28, new int[] { -2 });
				break;
			case 254:
				HandlerCanbus.update(28, new int[] { -1 });
				break;
			case 255:
				HandlerCanbus.update(28, new int[] { -3 });
				break;
			default:
				HandlerCanbus.update(28, new int[] { temperature2 });
				break;
			}
		}
		break;
		case 0x24:
		{
			// 后雷达
			int distance = data[addr + 2] & 0xFF;
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance43(distance));

			distance = data[addr + 3] & 0xFF;
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(distance));

			distance = data[addr + 4] & 0xFF;
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(distance));

			distance = data[addr + 5] & 0xFF;
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance43(distance));
		}
			break;
		case 0x25:
		{
			// If all four readings are zero, the radar display is switched off. Otherwise, only
			// when a reading differs from the copy kept in Type1Xp1Data and DataMain.sHostBackcar
			// is 0, the display is switched on and the CONTROL_CAR_RADAR one-second tick is added,
			// so repeated identical frames add nothing.
			int radarFl = data[addr + 2] & 0xFF;
			int radarFml = data[addr + 3] & 0xFF;
			int radarFmr = data[addr + 4] & 0xFF;
			int radarFr = data[addr + 5] & 0xFF;
			// 前雷达
			if (radarFl == 0 && radarFml == 0 && radarFmr == 0 && radarFr == 0) {
				// 雷达关闭
				HandlerMain.radar(0);
			} else if (!(Type1Xp1Data.RadarFl == radarFl
					&& Type1Xp1Data.RadarFml == radarFml
					&& Type1Xp1Data.RadarFmr == radarFmr
					&& Type1Xp1Data.RadarFr == radarFr)) {
				// 雷达开启
				if (DataMain.sHostBackcar == 0){
					HandlerMain.radar(1);

					Type1Xp1Data.radarnum = 4;
					HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
				}
			}
			// The kept readings are replaced on every frame, including all-zero ones, so the next
			// frame is compared with this one.
			Type1Xp1Data.RadarFl = radarFl;
			Type1Xp1Data.RadarFml = radarFml;
			Type1Xp1Data.RadarFmr = radarFmr;
			Type1Xp1Data.RadarFr = radarFr;
			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance43(data[addr + 2] & 0xFF));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[addr + 3] & 0xFF));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[addr + 4] & 0xFF));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance43(data[addr + 5] & 0xFF));
		}
		break;

		case 0x28:  //门窗
			int doors = data[addr + 2];
			// Bits 6 and 7 go to slots 1 and 2, swapped when DataCanbus.sDriverOnRight is
			// non-zero.
			if (DataCanbus.sDriverOnRight == 0){
				HandlerCanbus
				.update(1,new int[] { (doors >> 6) & 0x01 });
				HandlerCanbus
				.update(2,new int[] { (doors >> 7) & 0x01 });
			}else{
				HandlerCanbus
				.update(1,new int[] { (doors >> 7) & 0x01 });
				HandlerCanbus
				.update(2,new int[] { (doors >> 6) & 0x01 });
			}
			HandlerCanbus
					.update(4,new int[] { (doors >> 5) & 0x01 });
			HandlerCanbus
					.update(3,new int[] { (doors >> 4) & 0x01 });
			HandlerCanbus
		    		.update(5,new int[] { (doors >> 3) & 0x01 });
			break;
		case 0x30: // 过滤解码
		{
			byte angleHigh = data[addr + 2];
			byte angleLow = data[addr + 3];
			HandlerCanbus.HandguijNew5(angleLow,angleHigh,0x1E68,false,0x1737);
		}
			break;
		case 0x40:
		{
			// Bits 5 and 2 are single flags, while bits 4-3 and 1-0 are two-bit values from 0 to
			// 3.
			int arg1 = data[addr + 2];
			HandlerCanbus
					.update(U_CARSET_D40_D0_B5,new int[] { ((arg1 >> 5) & 0x01)});
			HandlerCanbus
					.update(U_CARSET_D40_D0_B43,new int[] { ((arg1 >> 3) & 0x03)});
			HandlerCanbus
					.update(U_CARSET_D40_D0_B2,new int[] { ((arg1 >> 2) & 0x01)});
			HandlerCanbus
					.update(U_CARSET_D40_D0_B10,new int[] { ((arg1 >> 0) & 0x03)});
		}
			break;
		case 0x7d:
			// For sub-command 0x01, bits 3 and 4 of byte 3 go to the 360-view helper, and the
			// whole byte goes to the MCLS callbacks under id 0x0419, prefixed by 11.
			switch (data[addr + 2] & 0xff) {
			case 0x01:
				Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(
						(data[addr + 3] >> 3) & 0x01,
						(data[addr + 3] >> 4) & 0x01,
						0
				);
				ModuleCallbackList.update(DataCanbus.MCLS, 0x0419, new int[] { 11,data[addr + 3] & 0xff },null, null);

				break;
			default:
				break;
			}
			break;
			case 0x7F:// 版本号
				// The version text is everything after the first two bytes, decoded with the
				// platform default charset, so len must count from addr.
				String string1=new String(data, addr + 2, len - 2);
				HandlerCanbus.canbusVer(string1);
				break;
		}
	}

	
	@Override
	public void in() {
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);

		CANBUS_INFO.mExistDoor = 1;//门
		CANBUS_INFO.mExistAir = 1;//空调
		CANBUS_INFO.mExistTempOut = 0;//温度
		// Only these two ids set the app list and the air-control flag; any other id leaves them
		// as they were.
		switch(DataCanbus.sCanbusId){//根据不同ID来配置不同CANBUS功能
		case 0x6E01C6:
			CANBUS_INFO.mAppShow = null;
			CANBUS_INFO.mExistAirControl = 0;//空调接管
			break;
		case 0x6F01C6:
			CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};//接管的APP包名
			CANBUS_INFO.mExistAirControl = 1;//空调接管
			break;
		}
	}
	
	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}
	
	@Override
	public void cmd(int type, int[] ints, float[] floats, String[] strings) {
		// Each type writes a fixed MCU frame whose third value is the count of ints that follow;
		// ints must hold that many elements, and unknown types write nothing.
		switch (type) {
		case 0:
			ToolkitDev.writeMcu(0xE3,	0x80,	0x02, ints[0], ints[1]);
			break;
		case 1:
			ToolkitDev.writeMcu(0xE3, 0xE0, 0x02, ints[0], ints[1]);
			break;
		case 2:
			ToolkitDev.writeMcu(0xE3, 0x90, 0x01, ints[0]);
			break;
		}
	}


	@Override
	public ModuleObject get(int type, int[] ints, float[] floats, String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int id, int pkg) throws RemoteException {
		// Ids outside 0 to U_CNT_MAX-1 are ignored, so their callbacks get no initial value.
		if (id < U_CNT_MAX && id >= 0) {
			ModuleCallbackList.update(cb, id, new int[] { DataCanbus.DATA[id] });
		}
	}
	
}
