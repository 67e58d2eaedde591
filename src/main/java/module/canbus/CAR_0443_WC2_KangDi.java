/*
 * Decodes CAN frames for another car into door, air-panel and light updates and key events.
 * onHandle branches on the frame-type byte and publishes through HandlerCanbus.update and
 * HandlerAnalysis.keyEvent, keeping the held key's table row between frames. in() chooses which
 * panels to show from DataCanbus.sCanbusId and, for all but one id, sends two MCU setup frames;
 * register() replays a stored value to a callback, cmd() and out() do nothing, and get() returns
 * null.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;

import util.ModuleCallbackList;

public class CAR_0443_WC2_KangDi extends CanbusBase {
	
	public static final int U_ALARMINFO_BEGIN = 105;
	public static final int U_ALARMINFO_NUM = 106;// 显示报警信息按钮
	public static final int U_ALARMINFO_INFO7 = 113;
	public static final int U_ALARMINFO_INFO1 = 107;
	public static final int U_ALARMINFO_INFO2 = 108;
	public static final int U_ALARMINFO_INFO3 = 109;
	public static final int U_ALARMINFO_INFO4 = 110;
	public static final int U_ALARMINFO_INFO5 = 111;
	public static final int U_ALARMINFO_INFO6 = 112;
	public static final int U_ALARMINFO_END = 114;
	
	/**
	 * Light update codes; U_LIGHT_END and U_ALARMINFO_BEGIN share the value 105, so the two ranges
	 * meet without overlap.
	 */
	public static final int U_LIGHT_BEGIN = 97;
	public static final int U_LIGHT_NEARLIGHT = 98;
	public static final int U_LIGHT_FARLIGHT = 99;
	public static final int U_LIGHT_WIDTHLIGHT = 100;// 示宽灯
	public static final int U_LIGHT_FRONTFOGFLIGHT = 101;// 前雾灯开
	public static final int U_LIGHT_REARLIGHT = 102;// 后雾灯开
	public static final int U_LIGHT_RIGHTTURNLIGHT = 103;// 右转向灯开
	public static final int U_LIGHT_LEFTTURNLIGHT = 104;
	public static final int U_LIGHT_END = 105;
	
	/**
	 * Exclusive bound for register(), equal to U_ALARMINFO_END.
	 */
	public static final int U_CNT_MAX = 114;
	int CanKey = 0xff;
	int TemCanKey = 0xff;
	/**
	 * Rows pair a key byte with a keyEvent code as {key, code}; lookup stops at the first match.
	 */
	int[][]KeyCanKeyTable ={
	};
	
	public CAR_0443_WC2_KangDi() {
		
	}
	
	@Override
	public void onHandle(byte[] data, int offset, int size) {
		// The frame type sits at offset+1 and is compared as a signed byte, hence the (byte) cast
		// on 0xF0.
		switch (data[offset+1]) {
		case (byte)0xF0:
			HandlerCanbus.canbusVer(new String(data, offset+2, size-2));
			break;
		case 0x11:// 键值
			// Byte 4 is the key and byte 5 its state: a non-zero key with a non-zero state sends a
			// down event for its row, and a later zero state sends the up event for the remembered
			// row and then clears it.
			CanKey = (0xff&(data[offset+4]));
			int i = 0;
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					// remember the pressed key until its release arrives
					if (CanKey != 0){
						TemCanKey = i;
					}
					break;
				}
			}
			if (CanKey != 0 && (0xff&(data[offset+5])) != 0x00) {
				if (i < KeyCanKeyTable.length) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
				}
			}else {
				if (TemCanKey != 0xff && (0xff&(data[offset+5])) == 0x00) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				}
				TemCanKey = 0xff;
			}
			break;
		case 0x12:// 车门
			// Lock bits are bits 7 down to 2 of byte 4; the front pair maps bit 7 to code 1 when
			// sDriverOnRight is 0 and swaps otherwise.
			int alldoor = (0xff&(data[offset+4]));
			if(DataCanbus.sDriverOnRight == 0)
			{
				HandlerCanbus.update(1, alldoor>>7&1);  //左前门锁   
				HandlerCanbus.update(2, alldoor>>6&1);  //右前门锁   
			}else
			{
				HandlerCanbus.update(1, alldoor>>6&1);  //左前门锁   
				HandlerCanbus.update(2, alldoor>>7&1);  //右前门锁  
			}
			HandlerCanbus.update(3, alldoor>>5&1);  //左后门锁   
			HandlerCanbus.update(4, alldoor>>4&1);  //右后门锁   
			HandlerCanbus.update(5, alldoor>>3&1);  //后盖锁   
			HandlerCanbus.update(0, alldoor>>2&1);  //车门总锁   
			
			break;
		case 0x31:// 空调面板
			int ATestF = (0xff & data[offset + 2]);
			int BTestF = (0xff & data[offset + 3]);
			int CTestF = (0xff & data[offset + 4]);
			int airSummerWinter = (0xff & data[offset + 6]);
			int fanSpeed = (0xff & data[offset + 7]);
			// The byte cast makes 0xFE read as -2; the mask further down restores 254 before the
			// special values are checked.
			int temp = (byte) (0xff & data[offset + 8]);
			HandlerCanbus.update(10, ATestF>>6 & 1);
			HandlerCanbus.update(11, BTestF >> 6 & 1);
			HandlerCanbus.update(12, BTestF >> 4 & 1);
			HandlerCanbus.update(55, BTestF & 1);
			HandlerCanbus.update(68, CTestF >> 7 & 1);// 外循环
			HandlerCanbus.update(21, fanSpeed);
			
			int speed = 0;
			int body = 0;
			int feet = 0;
			
			// Byte 6 is the airflow mode; 0x02 sets only the first flag, and any unlisted value
			// clears all three.
			switch (airSummerWinter) {
			case 0X02:// 玻璃除霜
				speed = 1;
				break;
			case 0X03:// 吹脚
				feet = 1;
				break;
			case 0X05:
				body = 1;
				feet = 1;
				break;
			case 0X06:
				body = 1;
				break;
			case 0X0C:
				speed = 1;
				feet = 1;
				break;
			default:
				break;
			}
			HandlerCanbus.update(18, speed);
			HandlerCanbus.update(19, body);
			HandlerCanbus.update(20, feet);
			temp = 0XFF & temp;
			// 0xFE and 0xFF map to -2 and -3; other values pass through as 0-255.
			if(temp == 0xfe){
				HandlerCanbus.update(27, -2);
			}else if(temp == 0xff){
				HandlerCanbus.update(27, -3);
			}else{
				HandlerCanbus.update(27, temp);
			}			
			break;
			
		case 0x36:// 灯光
			
			// Light states come from bits 7-4 of byte 2 and bits 7-6 of byte 3.
			int light1 = (0xff & data[offset + 2]);
			int light2 = (0xff & data[offset + 3]);
			
			HandlerCanbus.update(U_LIGHT_NEARLIGHT, light1>>7&1);
			HandlerCanbus.update(U_LIGHT_FARLIGHT, light1>>6&1);//远光
			HandlerCanbus.update(U_LIGHT_WIDTHLIGHT, light1>>5&1); 
			HandlerCanbus.update(U_LIGHT_FRONTFOGFLIGHT, light1>>4&1); //前雾灯
			HandlerCanbus.update(U_LIGHT_RIGHTTURNLIGHT, light2>>7&1);// 右转灯
			HandlerCanbus.update(U_LIGHT_LEFTTURNLIGHT, light2>>6&1);// 左转灯

			
			break;
		}
	}
	
	@Override
	public void in() {
		// One canbus id shows the door and air panels with no app and sends no MCU frames; every
		// other id shows the app, hides those panels and sends two setup frames.
		if(DataCanbus.sCanbusId == 131515){
			CANBUS_INFO.mAppShow = null;
			CANBUS_INFO.mExistDoor = 1; // 车门开关
			CANBUS_INFO.mExistAir = 1; // 空调
			CANBUS_INFO.mExistTempOut = 0; // 车外温度
			CANBUS_INFO.mExistRotating = 0; // 方向盘
		}else{
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
			CANBUS_INFO.mExistDoor = 0; // 车门开关
			CANBUS_INFO.mExistAir = 0; // 空调
			CANBUS_INFO.mExistTempOut = 0; // 车外温度
			CANBUS_INFO.mExistRotating = 0; // 方向盘
			ToolkitDev.writeMcu(227, 2, 36, 3, 26);
			ToolkitDev.writeMcu(227, 3, 106, 5, 1, 0);
		}
	}
	
	@Override
	public void out() {
		
	}
	
	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		
	}
	
	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		// Returns null for every getCode.
		return null;
	}
	
	@Override
	public void register(IModuleCallback cb, int updateCode, int update)
			throws RemoteException {
		// Replays the current value of codes 0-113 to the callback; other codes are ignored.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(cb, updateCode,
					new int[] { DataCanbus.DATA[updateCode] });
		}
	}
	
}
