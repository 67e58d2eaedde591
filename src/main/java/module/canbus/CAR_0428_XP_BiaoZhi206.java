/*
 * Decodes this car's CAN frames, keyed on the first byte: trip and fuel figures, door bits,
 * outside temperature, a version string, and steering keys that either toggle the canbus page or
 * become key events. in() registers mCarDisNormal on five radio and playback notifications when
 * analysis runs on the server. It also writes an MCU command and publishes the feature flags.
 * out() removes that Runnable from the same five notifications, so in() and out() must be called
 * in pairs. CanKey and TemCanKey carry a key press across frames until its release arrives.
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
import module.radio.EventRadio;

import util.JumpPage;
import util.ModuleCallbackList;

public class CAR_0428_XP_BiaoZhi206 extends CanbusBase
{	
	/** 当前平均车速 */
	public static final int U_AVERAGE_SPEED 		= 98;
	/** 当前续驶里程 */
	public static final int U_DRIVING_MILEAGE 		= 100;
	/** 当前行驶里程 */
	public static final int U_TRIP_MILES			= 101;
	/** 当前瞬时油耗 */
	public static final int U_CUR_OIL_EXPEND		= 102;
	/** 当前平均油耗 */
	public static final int U_AVERAGE_OIL_EXPEND	= 103;
	/** CMD:车身设置 */
	public static final int U_CARINFO			= 104;
	public static final int U_CNT_MAX			= 105;
	

	int CanKey = 0x00;//方向盘按键的定义
	int TemCanKey = 0xFF;
	int[][] KeyCanKeyTable = new int[][] {
			{1 , 0x07},
			{2 , 0x08},			
			{3 , 0x03},
			{4 , 0x04},
			{5 , 0x02},			
			{6 , 0x23},
			{7 , 0x22}};
	int[][] KeyCanKeyTable_BoYue = new int[][] {		
			{3 , 0x0d},
			{4 , 0x07},			
			{5 , 0x08},
			{6 , 0x0c},
			{8 , 0x43},
			{9 , 0x44},
			{0xa , 0x18}};
	//可乐奥方向盘按键表
	int[][] KeyCanKeyTable_14YearKELEOS = new int[][] {		
		{1 , 0x07},
		{2 , 0x08},			
		{3 , 0x1D},
		{4 , 0x0C},
		{5 , 0x36},
		{6 , 0x18}};
	
	/**
	 * Runs Type1Xp1Data.CarDisNormal29 each time a registered radio or playback notification
	 * fires.
	 */
	private Runnable mCarDisNormal = new Runnable() {
		@Override
		public void run() {
			Type1Xp1Data.CarDisNormal29();
		}
	};
	
	@Override
	public void out()
	{
		// Removal runs whether or not in() added the Runnable.
		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
		EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
		EventMain.NE_PLAY_TIME.removeNotify(mCarDisNormal);
		EventMain.NE_PLAY_TRACK.removeNotify(mCarDisNormal);
		EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
	}
	
	@Override
	public void onHandle(byte[] data, int start, int length)
	{
		switch ( data[start + 0] + 0 )
		{

			case 1:
		{				
				// Adding 0x100 before masking with 0xFF yields the unsigned byte value, the same
				// as masking alone.
				HandlerCanbus.update(U_AVERAGE_SPEED, new int[]{((data[start + 2] + 0x100) & 0xFF)});

				// Two bytes are read big-endian. 0x01 then 0x2C gives 1*256 + 44 = 300.
				HandlerCanbus.update(U_DRIVING_MILEAGE, new int[]{((((data[start + 3] + 0x100) & 0xFF) * 256) + ((data[start + 4] + 0x100) & 0xFF))});

				HandlerCanbus.update(U_TRIP_MILES, new int[]{((((data[start + 5] + 0x100) & 0xFF) * 256) + ((data[start + 6] + 0x100) & 0xFF))});

				HandlerCanbus.update(U_CUR_OIL_EXPEND, new int[]{((((data[start + 7] + 0x100) & 0xFF) * 256) + ((data[start + 8] + 0x100) & 0xFF))});

				HandlerCanbus.update(U_AVERAGE_OIL_EXPEND, new int[]{((((data[start + 9] + 0x100) & 0xFF) * 256) + ((data[start + 10] + 0x100) & 0xFF))});
				//车门状态
				if (DataCanbus.sDriverOnRight == 0) {
					HandlerCanbus.update(1, new int[]{((data[start + 12] + 0x100) & 0x40) >> 6});
					HandlerCanbus.update(2, new int[]{((data[start + 12] + 0x100) & 0x80) >> 7});
				} else {
					HandlerCanbus.update(1, new int[]{((data[start + 12] + 0x100) & 0x80) >> 7});
					HandlerCanbus.update(2, new int[]{((data[start + 12] + 0x100) & 0x40) >> 6});
				}

				HandlerCanbus.update(4, new int[]{((data[start + 12] + 0x100) & 0x20) >> 5});
				HandlerCanbus.update(3, new int[]{((data[start + 12] + 0x100) & 0x10) >> 4});

				HandlerCanbus.update(5, new int[]{((data[start + 12] + 0x100) & 0x08) >> 3});
				HandlerCanbus.update(0, new int[]{((data[start + 12] + 0x100) & 0x04) >> 2});

				HandlerCanbus.update(U_CARINFO, new int[]{((data[start + 14] + 0x100) & 0xFF)});

				if( DataCanbus.isAnalysisByServer() ){
					// Byte 11 is a signed value. 0x19 gives 1000 + 25*10 = 1250, and 0xFB gives
					// 0x100 - 0xFB = 5, so 1000 - 50 = 950.
					int temperatureUnit = ( (  data[start + 11] + 0x100 ) & 0xFF );
					int temperature;
					if ( temperatureUnit < 0x80 )
					{
						temperature = 1000 + temperatureUnit * 10;
					}
					else
					{
						temperatureUnit = 0x100 - temperatureUnit;
						temperature = 1000 - temperatureUnit * 10;
					}

						// When the system property is 1, bit 28 is set on the value to mark it as
						// Fahrenheit before it reaches tempOut2.
						int tempUnit = SystemProperties.getInt("persist.fyt.temperature", 0);
						if (tempUnit == 1) {
							temperature = temperature | 0x10000000;//华氏单位标志
						}

					HandlerMain.tempOut2(temperature);
				}
			}
			break;
			case 0x30://版本信息
				// The string spans the frame after the two header bytes, decoded with the platform
				// default charset.
				HandlerCanbus.canbusVer(new String(data, start + 2, length - 2));
				break;
			case 0x20:
			// The key pair 0x80,0x01 never reaches the key table. It brings the canbus app to the
			// back if it is on top, and opens it otherwise.
			if( data[start + 2] ==(byte)0x80  && data[start + 3] == 0x01 ){//切换canbus界面
				if( JumpPage.topApp().equals("com.valdetra.canbus") ) {
					JumpPage.bringFrontToBack();
				}else{
					JumpPage.canbus();
				}
			}else {
				if (DataCanbus.isAnalysisByServer()) {
					int keyCode = data[start + 2];
					int keyState = data[start + 3];
					CanKey = (keyCode & 0xFF);
					int i = 0;
					// Only KeyCanKeyTable is searched. A miss leaves i equal to its length, so a
					// press of an unknown code sends nothing.
					for (i = 0; i < KeyCanKeyTable.length; i++) {
						if (CanKey != KeyCanKeyTable[i][0]) {
							continue;
						}
						if (CanKey != 0) {
							TemCanKey = i;
						}
						break;
					}
					// Any non-zero state counts as a press, sent with 0. State 0 releases the
					// remembered row with 1 and clears TemCanKey.
					if ((keyState & 0xFF) != 0) {//按键按下
						if (i < KeyCanKeyTable.length) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
						}
					} else {
						if (TemCanKey < KeyCanKeyTable.length &&
								TemCanKey != 0xFF) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
						}
						TemCanKey = 0xFF;
					}
				}
			}
		}
	}

	@Override
	public void in() 
	{
		// The second argument is passed as 1 for each of the five registrations.
		if( DataCanbus.isAnalysisByServer() ){
			EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
			EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
			EventMain.NE_PLAY_TIME.addNotify(mCarDisNormal, 1);
			EventMain.NE_PLAY_TRACK.addNotify(mCarDisNormal, 1);
			EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
		}
		ToolkitDev.writeMcu(0xe3, 0x81, 0x01, 0x01);
		CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 0;
		
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {

	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {
		// Valid codes run from 0 to 104, which includes U_CARINFO.
		if( updateCode >= 0 && updateCode < U_CNT_MAX ){
			ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
		}
	}

}
