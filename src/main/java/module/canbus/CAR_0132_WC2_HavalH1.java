/*
 * Decodes this vehicle's CAN box frames by switching on the type byte at start+1 and turning them
 * into door, climate, window, radar, outside-temperature and key updates. Panel (0x11) and
 * steering (0x21) key codes both go through KeyCanKeyTable. Each keeps its own held-row index so
 * that a release repeats the key that was pressed. Knob frames (0x22) turn position changes into
 * repeated key presses, measured against turnvalue. On ACC on, mAccOnOff resets that state and
 * queues CONTROL_CAR_ACCON, which writes an MCU command on four ticks and then removes itself.
 * in() and out() add and remove these hooks.
 */
package module.canbus;

import android.os.RemoteException;

import app.DataApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.JumpPage;
import util.ModuleCallbackList;

public class CAR_0132_WC2_HavalH1 extends CanbusBase{
	/**
	 * Upper bound on update codes that register replays; codes 0 to 97 are accepted.
	 */
	public static final int U_CNT_MAX = 98;

	/**
	 * Last panel key code from a 0x11 frame; CanKey2 holds the steering code from 0x21 frames with
	 * 0x80 ORed in.
	 */
	int CanKey;
	int CanKey2;
	/**
	 * Index of the table row whose key is currently held, or 255 when none. A release sends that
	 * row's key even if the release frame's code differs.
	 */
	int TemCanKey = 255;
	int TemCanKey2 = 255;
	/**
	 * Rows are {incoming code, key code for keyEvent}. Steering codes arrive with 0x80 set, so
	 * they match the rows from 129 up, and panel codes match the low rows.
	 */
	int[][] KeyCanKeyTable	=
		{	
			{1,7},{2,8},{3,12},{4,12},{5,18},{6,26},{7,-1},{8,3},{9,4},{12,2},{13,3},{14,4},{15,29},{16,6},{129,25},{130,68},{131,67},{172,2},{191,5},{195,12},{197,7},
			{198,8},{199,18},{200,26},{201,21},{202,55},{203,1}
		};
	@Override
	public void onHandle(byte[] data, int start, int length) {
		// The byte at start+1 selects the frame type; payload fields are read from start+2 on.
		switch(data[start + 1]) {
		case (byte) 0xF0: // CAN盒版本信息
			// The version text is every byte after the type byte, decoded with the platform
			// default charset.
			HandlerCanbus.canbusVer(new String(data, start + 2, length - 2));
			break;
		case 0x11:
		{
			int value = data[start + 4] & 0xff;
			int action = data[start + 5] & 0xff;
			// 不在倒车模式
			if (value == 0x39 && action == 1) {
				// Code 0x39 with action 1 toggles the right camera, only while not reversing: it
				// opens it when its app is not on top and closes it otherwise.
				if (DataMain.sHostBackcar == 0) {
					if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {// 如果请求打开，但是屏幕并没有正常打开，则打开
						HandlerCanbus.OpenRightCamera();
					} else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {// 如果请求关闭，但是屏幕还停留在倒车界面，则关闭
						HandlerCanbus.CloseRightCamera();
					}
				}
			}			
			if(DataCanbus.isAnalysisByServer()) {
				byte CanKeyValue = data[start + 4];
				byte CanKeyFlag = data[start + 5];
				int i;
				CanKey = CanKeyValue & 0xff;
				// Linear search; when no row matches, i ends equal to the table length and no
				// press is sent. Example: code 5 matches row 4, giving key 18.
				for(i=0; i < KeyCanKeyTable.length; i++) {
					if(CanKey != KeyCanKeyTable[i][0]) continue;
					if(CanKey != 0) TemCanKey = i;
					break;
				}
				// A nonzero flag is a press (action 0) of the matched row; a zero flag releases
				// the remembered row with action 1 and then clears it to 255.
				if((CanKeyFlag & 0xff) != 0) {
					if (i < KeyCanKeyTable.length) HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
				}
                else {
                    if((TemCanKey < KeyCanKeyTable.length) && (TemCanKey != 255)) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                    }
                    TemCanKey = 255;
                }
				// Bytes 9 and 8 are passed in that order, together with 540.
				HandlerCanbus.HandguijNew(data[start + 9],data[start + 8], true, 540); // 跳转协议
			}	
		}
			break;
		case 0x12:
		{
			// Door states are bits 7 to 3 of byte 4; right-hand drive swaps the two front-door
			// bits.
			byte b4 = data[start + 4];
			if(DataCanbus.sDriverOnRight == 0){
				HandlerCanbus.update(1, new int[]{(b4>>7)&0x01});//左前门
				HandlerCanbus.update(2, new int[]{(b4>>6)&0x01});//右前门
			}
			else {
				HandlerCanbus.update(1, new int[]{(b4>>6)&0x01});//左前门
				HandlerCanbus.update(2, new int[]{(b4>>7)&0x01});//右前门
			}
			
			HandlerCanbus.update(3, new int[]{(b4>>5)&0x01});//左后门
			HandlerCanbus.update(4, new int[]{(b4>>4)&0x01});//右后门
			HandlerCanbus.update(5, new int[]{(b4>>3)&0x01});//后门
		}
			break;
		case 0x21: // 方向盘按键
			if(DataCanbus.isAnalysisByServer()) {
				byte CanKeyFlag = data[start + 3];
				int i;
				// Example: byte 0x01 becomes 129, which maps to key 25. TemCanKey2 is kept apart
				// from TemCanKey, so panel and steering holds do not overwrite each other.
				CanKey2 = (data[start + 2] & 0xff) | 0x80;			
				for(i=0; i < KeyCanKeyTable.length; i++) {
					if(CanKey2 != KeyCanKeyTable[i][0]) continue;
					if(CanKey2 != 0) TemCanKey2 = i;
					break;
				}
				if((CanKeyFlag & 0xff) != 0) {
					if (i < KeyCanKeyTable.length) HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
				}
                else {
                    if((TemCanKey2 < KeyCanKeyTable.length) && (TemCanKey2 != 255)) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey2][1], 1);
                    }
                    TemCanKey2 = 255;
                }
			}
			break;
		case 0x22: // 波轮数据
			if(DataCanbus.isAnalysisByServer()) {
				// These bytes are not masked, so 0x80 and above read as negative positions.
				int rotatingState = data[start + 2];
				int rotatingValue = data[start + 3];
				switch(rotatingState){
				case 1:
					// The step count is the difference from the last position. Example: from 2 to
					// 5 sends three presses of key 7 and one release; from 5 to 3 sends two
					// presses of key 8 and one release.
					if (rotatingValue != turnvalue) { // 发生转动
						if (rotatingValue> turnvalue) {
                            // 模拟增加多次或者减小多次
							for(int i = 0; i < rotatingValue - turnvalue; i++)HandlerAnalysis.keyEvent(7, 0);
							HandlerAnalysis.keyEvent(7, 1);
						} else if (rotatingValue < turnvalue) {
                            // 模拟增加多次或者减小多次
							for(int i = 0; i < turnvalue - rotatingValue; i++)HandlerAnalysis.keyEvent(8, 0);
							HandlerAnalysis.keyEvent(8, 1);
						}
						turnvalue = rotatingValue;
					}
					break;
				default:
					break;
				}
			}
			break;
		case 0x31: // 车门车窗及空调
		{
			byte b2 = data[start + 2];
			HandlerCanbus.update(10, new int[] { (b2 >> 6) & 0x01 });
			HandlerCanbus.update(13, new int[] { (b2 >> 3) & 0x01 });
			
			byte b3 = data[start + 3];
			HandlerCanbus.update(11, new int[]{(b3>>6)&0x01});
			// Bit 4 is inverted: a clear bit reports 1.
			HandlerCanbus.update(12, new int[]{((b3>>4)&0x01)==0?1:0});
			HandlerCanbus.update(14, new int[]{(b3>>2)&0x01});
			
			byte b4 = data[start + 4];
			HandlerCanbus.update(16, new int[]{(b4>>5)&0x01});//左前窗
			HandlerCanbus.update(65, new int[]{(b4>>4)&0x01});//右前窗
			byte b6 = data[start + 6];
			int logo = 0;//脚
			int dog = 0;//身
			int cat = 0;//前挡
			// Only modes 3, 5, 6 and 0x0C set flags; any other value reports all three as 0. Mode
			// 0x0C sets both foot and windscreen.
			switch (b6) {
			case 0x03:
				logo = 1;
				break;
			case 0x05:
				logo = 1;
				dog = 1;
				break;
			case 0x06:
				dog = 1;
				break;
			case 0x0C:
				logo = 1;
				cat = 1;
				break;
			default:
				break;
			}
			HandlerCanbus.update(18, new int[]{cat});
			HandlerCanbus.update(19, new int[]{dog});
			HandlerCanbus.update(20, new int[]{logo});
			
			byte b7 = data[start + 7];
			int wind = b7 & 0xFF;
			// Fan level is clamped to at most 8.
			if (wind > 8) wind = 8;
			HandlerCanbus.update(21, new int[]{wind});		
			
			byte b8 = data[start + 8];
			
			// Both temperature slots get the same value: 0xFE sends -2, 0xFF sends -3, and
			// anything else sends the unsigned byte.
			switch (b8) {
			case (byte)0xFE:
				HandlerCanbus.update(27, new int[]{-2});
				HandlerCanbus.update(28, new int[]{-2});
				break;
			case (byte)0xFF:
				HandlerCanbus.update(27, new int[]{-3});
				HandlerCanbus.update(28, new int[]{-3});
				break;
			default:
				HandlerCanbus.update(27, new int[]{b8&0xFF});
				HandlerCanbus.update(28, new int[]{b8&0xFF});
				break;
			}
			if(DataCanbus.isAnalysisByServer()){
				// Byte 13 carries the raw outside temperature.
				int temp= data[start + 13] & 0xff;
				CarTemperature(temp);
			}
		}
			break;
		case 0x41: // 倒车雷达
			// Rear and front corner sensors use the 3-level scale, rear middle sensors the 7-level
			// and front middle sensors the 5-level.
			HandlerMain.radarRl(CarGetRadarDistance3(data[start + 2] & 0xff));
			HandlerMain.radarRml(CarGetRadarDistance7(data[start + 3] & 0xff));
			HandlerMain.radarRmr(CarGetRadarDistance7(data[start + 4] & 0xff));
			HandlerMain.radarRr(CarGetRadarDistance3(data[start + 5] & 0xff));
			HandlerMain.radarFl(CarGetRadarDistance3(data[start + 6] & 0xff));
			HandlerMain.radarFml(CarGetRadarDistance5(data[start + 7] & 0xff));
			HandlerMain.radarFmr(CarGetRadarDistance5(data[start + 8] & 0xff));
			HandlerMain.radarFr(CarGetRadarDistance3(data[start + 9] & 0xff));
			// Only the four front bytes are tested, so all-zero front bytes close the radar
			// whatever the rear bytes hold. Otherwise, while not reversing, radar opens with 4
			// sensors and CONTROL_CAR_RADAR is queued on the 1 s tick.
			if (data[start + 6] == 0 && data[start + 7] == 0 && data[start + 8] == 0 && data[start + 9] == 0) {
				// 监测到0x000000,关闭雷达 
				HandlerMain.radar(0);
			}
			else
            {
                if(DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    Type1Xp1Data.radarnum = 4;
                    HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                }
            }
			break;
		}
	}
	
	/**
	 * Last knob position seen in 0x22 frames, used as the base for the next step count.
	 */
	int turnvalue = 0;
	int turnvalue2 = 0;

	// ACCON广播接收
    int Recvflag = 5;
	/**
	 * Sets the countdown back to 5 and both knob positions to 0 each time ACC comes on.
	 */
	Runnable mAccOnOff = new Runnable(){
        @Override
        public void run() {
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);//添加到周期运行队列中

            Recvflag = 5;
            turnvalue = 0;
            turnvalue2 = 0;

        }
    };

    Runnable CONTROL_CAR_ACCON = new Runnable(){
        @Override
        public void run() {
            // Starting from 5, the write runs while the count is 4, 3, 2 and 1, so four writes. At
            // 0 the task removes itself and resets to 5 for the next ACC on.
            Recvflag--;

            if (Recvflag > 0) {
				ToolkitDev.writeMcu(227, 2, 36, 4, 17);//进入缓存模式

            }  else {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 5;
			}
        }
    };

	/**
	 * For any raw value other than 0xFF the result equals 1000 + 5 × (raw − 80): 80 gives 1000, 81
	 * gives 1005, 39 gives 795. Raw 0xFF leaves 0.
	 */
	public static void CarTemperature(int data) {

		data = data & 0xff;
		int temtemp = 0;

		int retemp1;
		int retemp2;
		if (data != 0xff) {
			int temp1 = data & 0xff;
			retemp1 = temp1/2;
			retemp2 = temp1%2;
			// Both branches fall on the same line; example: raw 38 gives 1000 − 21 × 10 = 790.
			if (temp1 < 40) {
				if (retemp2 > 0) {
					temtemp = 1000 - (40 - retemp1 - 1) * 10 - retemp2 * 5;
				}else{
					temtemp = 1000 - (40 - retemp1) * 10 - retemp2 * 5;
				}
			} else {
				temtemp = 1000 + (retemp1 - 40) * 10 + retemp2 * 5;
			}
		} 
		
		// Only results above 600 are sent, so raw 0 (600) and raw 0xFF (0) are never reported.
		if(temtemp > 600){
			HandlerMain.tempOut(temtemp);
		}
	}
	
	/**
	 * Codes 1 to 3 map to 0, 4 and 8; any other code, 0 included, maps to 15.
	 */
	static int CarGetRadarDistance3 (int param) {
		switch(param) {
		case 0x01:
            return 0;
        case 0x02:
            return 4;
		case 0x03:
			return 8;
		}
		return 15;
	}

	/**
	 * Codes 1 to 5 map to 0 through 8 in steps of 2; any other code maps to 15.
	 */
	static int CarGetRadarDistance5 (int param) {
		switch(param) {
		case 0x01:
            return 0;
        case 0x02:
            return 2;
		case 0x03:
			return 4;
		case 0x04:
			return 6;
		case 0x05:
			return 8;
		}
		return 15;
	}
	
	/**
	 * Codes 1 to 7 map to 0, 2, 3, 4, 6, 7 and 9; any other code maps to 15.
	 */
	static int CarGetRadarDistance7 (int param) {
		switch(param) {
		case 0x01:
			return 0;
		case 0x02:
			return 2;
		case 0x03:
			return 3;
		case 0x04:
			return 4;
		case 0x05:
			return 6;
		case 0x06:
			return 7;
		case 0x07:
			return 9;
		}
		return 15;
	}

	/** 进入 */
	@Override
	public void in() {
		CANBUS_INFO.mAppShow = null;//数据过来后立马执行定位运行APK
		CANBUS_INFO.mExistDoor = 0;//是否有车门
		CANBUS_INFO.mExistAir = 1;//是否有空调
		CANBUS_INFO.mExistTempOut = 0;//是否有车内、外温度
		CANBUS_INFO.mExistRotating = 0;//是否有旋钮
		// Pairs with the removeNotify in out(), so the ACC-on hook only exists while this module
		// is active.
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);//添加广播接收器
	}
	/** 退出 */
	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);//移除广播接收器
		// Removing the tick stops any remaining MCU writes once the module is left.
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);

	}
	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
	}
	/** 获取主机数据 */
	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts,
			String[] strs) throws RemoteException {
		return null;
	}
	/** 被SourceModule调用 */
	@Override
	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {
		// Sends the callback the current DATA value for an in-range code; out-of-range codes and
		// the update argument are ignored.
		if(updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]}); // 上电就回传汽车数据
		}
	}
}
