/*
 * Decodes incoming CAN frames, chosen by their first byte, into steering-key events, climate
 * values, rear radar distances, door states, a back-car signal and a right-side camera action, and
 * publishes them through HandlerCanbus.update and the HandlerMain radar calls. in() sets the
 * feature flags, restores the persisted right-enter-camera setting and registers three
 * notification runnables, which out() removes again. A rising back-car edge starts the
 * CONTROL_BUTTOM_LONG 100 ms tick, which opens the car camera UI if reversing still holds once the
 * tick ends. cmd() and register() serve outside callers, and register() pushes the current
 * DataCanbus value for each code below U_CNT_MAX.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.DataApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.sound.DataSound;
import module.sound.EventSound;

import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

public class CAR_0439_DJ_Yage9 extends CanbusBase {
	/**
	 * Update code that setRightEnterCamera publishes; U_CNT_MAX is one higher, so register() still
	 * accepts it.
	 */
	static public final int U_TURN_RIGHT_ENTER_CAMERA = 98;
	static public final int U_CNT_MAX = 99;
	int CanKey = 0;
	/**
	 * Preference store named after this class; in() starts its tick and out() removes it.
	 */
	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
	private boolean bIsJumpCarUITop = false;
    /**
     * Used both as the preference key and as the value meaning the right-camera feature is
     * enabled.
     */
    private final int RIGHT_ENTER_CAMERA = 1;
    /**
     * Static, so every instance shares the 0/1 setting.
     */
    private static int mRightEnterCamera = 0;
    /**
     * Tick counter for CONTROL_BUTTOM_LONG: set to 1 when the tick starts and reset to 0 when it
     * stops.
     */
    byte Longtime = 0;
	/**
	 * Table row of the last matched press; 0xff means no press is pending a release.
	 */
	int TemCanKey = 0xff;
	public static int mbackCar = 0;
	public static int mbackRight = 0;
	/**
	 * Each row is {CAN key code, code passed to HandlerAnalysis.keyEvent}. Row 0 is never stored
	 * in TemCanKey, so a code-0 press sends keyEvent(-1, 0) and its release sends nothing.
	 */
	int[][] KeyCanKeyTable = {
			{ 0, -1 },
			{ 1, 7 },// Mode
			{ 2, 8 },// BT
			{ 3, 3 },// Navi
			{ 4, 4 },// Music
			{ 5, 25 },// VOL-
			{ 6, 29 },// VOL+
			{ 7, 2 },// MUTE
			{ 8, 13 },// floder 折叠
			{ 9, 18 },// HOME

			{ 16, 26 },// R
			{ 17, 12 },// Flash 显示屏
			{ 18, 9 },// CAR
			{ 19, 38 },// OFF

	};
	
	@Override
	public void onHandle(byte[] data, int start, int length) {
		switch (data[start]) {
		case (byte) 0x16: {
			// Little-endian 16-bit value from bytes 4 (low) and 5 (high), e.g. 0x34 and 0x12 give
			// 0x1234 = 4660.
			int temp = (data[start + 5] << 8 & 0xff00 | data[start + 4] & 0xff) & 0xffff;
			HandlerCanbus.update(1032, new int[] { temp });
		}
			break;
		case (byte) 0x20: {
			byte keyCode = data[start + 2];
			byte keyState = data[start + 3];
			CanKey = keyCode & 0xff;
			int i;
			// Linear search; an unknown code leaves i equal to the table length, so its press is
			// ignored.
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					if (CanKey != 0)
						TemCanKey = i;
					break;
				}
			}
			// State 1 sends a press (0) for the matched row; state 0 sends a release (1) for the
			// remembered row and then clears it, so a repeated release frame sends nothing. Other
			// states are ignored.
			if ((keyState & 0xff) == 1) {
				if (i < KeyCanKeyTable.length) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
				}

			} else if ((keyState & 0xff) == 0) {
				if (TemCanKey < KeyCanKeyTable.length) {
					if (TemCanKey != 0xff)
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],
								1);
				}
				TemCanKey = 0xff;
			}
		}

			break;
		case (byte) 0x21: {
			byte temp = data[start + 2];
			// Bits 7, 6, 5, 3, 2, 1 and 0 of byte 2 go to codes 10 to 16; bit 4 is not published.
			HandlerCanbus.update(10, new int[] { temp >> 7 & 1 });
			HandlerCanbus.update(11, new int[] { temp >> 6 & 1 });
			HandlerCanbus.update(12, new int[] { temp >> 5 & 1 });
			HandlerCanbus.update(13, new int[] { temp >> 3 & 1 });
			HandlerCanbus.update(14, new int[] { temp >> 2 & 1 });
			HandlerCanbus.update(15, new int[] { temp >> 1 & 1 });
			HandlerCanbus.update(16, new int[] { temp >> 0 & 1 });
			temp = data[start + 3];
			HandlerCanbus.update(18,
					new int[] { temp >> 7 & 1 });
			HandlerCanbus.update(19,
					new int[] { temp >> 6 & 1 });
			HandlerCanbus.update(20,
					new int[] { temp >> 5 & 1 });
			// wind level is capped at 7
			int windLevel = temp & 0x0f;
			if (windLevel > 7) {
				windLevel = 7;
			}
			HandlerCanbus.update(21, new int[] { windLevel });

			byte tmpT1 = data[start + 4];
			byte tmpT2 = data[start + 5];

			// When the property is set, bytes 4 and 5 trade places, which exchanges the left and
			// right temperatures.
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				tmpT1 = data[start + 5];
				tmpT2 = data[start + 4];
			}
			// Raw 0x00 gives -2, 0x1F gives -3, and 1..29 gives raw*5+175 (1 gives 180, 29 gives
			// 320). Anything else gives -1, including 30 and bytes with bit 7 set, because the
			// signed byte is then negative.
			switch (tmpT1) {
			case (byte) 0x00:
				HandlerCanbus.update(27, new int[] { -2 });
				break;
			case (byte) 0x1F:
				HandlerCanbus.update(27, new int[] { -3 });
				break;
			default:
				if (tmpT1 >= 1 && tmpT1 <= 29) {
					HandlerCanbus.update(27, new int[] { tmpT1 * 5 + 175 });
				} else {
					HandlerCanbus.update(27, new int[] { -1 });
				}
				break;
			}
			switch (tmpT2) {
			case (byte) 0x00:
				HandlerCanbus.update(28, new int[] { -2 });
				break;
			case (byte) 0x1F:
				HandlerCanbus.update(28, new int[] { -3 });
				break;
			default:
				if (tmpT2 >= 1 && tmpT2 <= 29) {
					HandlerCanbus.update(28, new int[] { tmpT2 * 5 + 175 });
				} else {
					HandlerCanbus.update(28,
							new int[] { -1 });
				}
				break;
			}
			HandlerCanbus.update(33,
					new int[] { data[start + 6] >> 0 & 0x01 });
		}
			break;
		case (byte) 0x22: // //雷达数据
			// Each rear sensor byte is read unsigned and remapped by CarGetRadarDistance.
			HandlerMain.radarRl(CarGetRadarDistance(data[start + 2] & 0xFF));
			HandlerMain.radarRml(CarGetRadarDistance(data[start + 3] & 0xFF));
			HandlerMain.radarRmr(CarGetRadarDistance(data[start + 4] & 0xFF));
			HandlerMain.radarRr(CarGetRadarDistance(data[start + 5] & 0xFF));
			break;
			
			case (byte) 0x24: {
				int op = data[start + 2];
				// The driver side decides which of bits 6 and 7 goes to code 1 and which goes to
				// code 2.
				if (DataCanbus.sDriverOnRight == 0) { //如果是左舵
					HandlerCanbus.update(1, new int[] { op >> 6 & 1 });
					HandlerCanbus.update(2, new int[] { op >> 7 & 1 });
				} else {
					HandlerCanbus.update(1, new int[] { op >> 7 & 1 });
					HandlerCanbus.update(2, new int[] { op >> 6 & 1 });
				}
				HandlerCanbus.update(3, new int[] { op >> 4 & 1 });
				HandlerCanbus.update(4, new int[] { op >> 5 & 1 });
				HandlerCanbus.update(5, new int[] { op >> 3 & 1 });
				HandlerCanbus.update(0, new int[] { op >> 2 & 1 });
				
				// Bit 0 of byte 3; only a change is acted on, and only while
				// DataMain.sHostbackcarEnable is 0.
				int backCar = data[start + 3]>>0 & 1;
				if(mbackCar != backCar) {
					mbackCar = backCar;
					
					if(DataMain.sHostbackcarEnable==0){
						// The rising edge starts the tick once (Longtime guards against a second
						// start). The falling edge stops it and calls CarUICamera if the car video
						// app is on top.
						if(Longtime==0&&mbackCar == 1){
							HandlerAnalysis.add100msTick(CONTROL_BUTTOM_LONG);
							Longtime++;
						}
						else if(mbackCar == 0){
							Longtime=0;
							HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
							if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
								JumpPage.CarUICamera();
							} 	
						}
					}
				}
				
				int right_light_action =data[start + 4]>>6 & 3;
				//  0是常規穩定狀態,1是RDS短暫抬起或按下,2是RDS長時間抬起,3是RDS長時間按下
				
				if(mbackRight != right_light_action) {
					mbackRight = right_light_action;
					
					// Acts only while the setting is enabled. On value 2 it opens the right camera
					// and writes the MCU frame, unless the car video app is already on top. On any
					// other value it closes the camera only if this code opened it and the video
					// app is still on top.
					if (mRightEnterCamera == RIGHT_ENTER_CAMERA) {
						if (right_light_action == 0x2) {
							if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
								bIsJumpCarUITop = true;
								
								HandlerCanbus.OpenRightCamera();
								ToolkitDev.writeMcu(227, 202, 8, 1, 0, 0, 0, 0, 0, 0, 0);
							} else {
								bIsJumpCarUITop = false;
							}
						} else {
							// 0x0、0x1、0x3 都歸為回到中心狀態，即關閉倒車影像
							if (bIsJumpCarUITop) {
								if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
									HandlerCanbus.CloseRightCamera();
								}
							}
						}
					}	
				}
			}
    		break;
			
		case (byte) 0x26:
			 // Passes bytes 2 and 3 on to HandguijNew unchanged.
			 HandlerCanbus.HandguijNew(data[start + 2], data[start + 3],
							true, 4800);
			break;
		default:
			break;
		}
	}

    /**
     * Maps 0 to 15, 1 to 0, 2 to 3, 3 to 6 and 4 to 9; every other input also gives 15.
     */
    private int CarGetRadarDistance(int distance) {
        switch (distance) {
            case 3:
                return 6;
            case 2:
                return 3;
            case 1:
                return 0;
            case 0:
                return 15;
            case 4:
                return 9;
        }
        return 15;
    }
    
	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistCarUI = 1;
		CANBUS_INFO.mExistRotating = 1;
		mSph.addTick();
		// Defaults to enabled (1) when nothing is stored, and republishes the value through code
		// 98.
		setRightEnterCamera(mSph.get(RIGHT_ENTER_CAMERA, 1));
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
		EventMain.NE_APP_ID.addNotify(mAppIdChange, 1);
		EventSound.NE_NAVI_SOUND_ON.addNotify(mCarSendNaviSound, 1);
	}

	@Override
	public void out() {
		mSph.removeTick();
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		EventMain.NE_APP_ID.removeNotify(mAppIdChange);
		EventSound.NE_NAVI_SOUND_ON.removeNotify(mCarSendNaviSound);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}

	/**
	 * Longtime starts at 1, so it passes 11 after 11 ticks (about 1.1 s). If back-car is still 1
	 * at that point, the camera UI is opened, and then the tick stops itself.
	 */
	private Runnable CONTROL_BUTTOM_LONG = new Runnable() {
		@Override
		public void run() {
			Longtime++;
			if (Longtime > 11) {
				if(mbackCar==1){
					if(DataMain.sHostbackcarEnable==0){
						if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
							JumpPage.CarUICamera();
						} 
					}
				}     			
				HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
				Longtime = 0;
			}

		}
	};

	/**
	 * Clamps the input to 0..1 (5 gives 1, -3 gives 0), publishes it, and writes the preference
	 * with putDelay only when the stored value differs.
	 */
	private void setRightEnterCamera(int enter) {
		if (enter < 0) {
			enter = 0;
		} else if (enter > 1) {
			enter = 1;
		}
		mRightEnterCamera = enter;
		HandlerCanbus.update(U_TURN_RIGHT_ENTER_CAMERA, new int[] { mRightEnterCamera });
		if (mSph.get(RIGHT_ENTER_CAMERA, 0) != mRightEnterCamera) {
			mSph.putDelay(RIGHT_ENTER_CAMERA, mRightEnterCamera);
		}
	}
	
	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		switch (what) {
		case 0: {
			// Sends the same MCU frame that the right-camera open path writes.
			ToolkitDev.writeMcu(227, 202, 8, 1, 0, 0, 0, 0, 0, 0, 0);
		}
			break;
		case 1:
			// Expects ints to have at least one entry.
			setRightEnterCamera(ints[0]);
			break;
		default:
			break;
		}
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats,
			String[] strings) throws RemoteException {
		return null;
	}

    @Override
    public void register(IModuleCallback callback, int updateCode, int state)
            throws RemoteException {
        // Accepts codes 0..98 and replies at once with the current stored value.
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            ModuleCallbackList.update(callback, updateCode,
                    new int[] { DataCanbus.DATA[updateCode] });
        }
    }

    int Soundstate = 0;
    /**
     * Acts only when the navigation sound state changes. The MCU frame carries that state, but it
     * is sent only while the app id is 13; Soundstate updates in either case.
     */
    private Runnable mCarSendNaviSound = new Runnable() {
        public void run() {
        	if(Soundstate != DataSound.sNaviSoundOn){
        		Soundstate = DataSound.sNaviSoundOn;
            if (DataMain.sAppId == 13) {
				ToolkitDev.writeMcu(227, 202, 8, 1, DataSound.sNaviSoundOn, 0, 0, 0, 0, 0, 0);
            }
        	}
        }
    };

	byte Recvflag = 5;
    int curappid = 0;
	/**
	 * When the app id changes, leaving id 13 sends the frame with 0 and entering id 13 sends it
	 * with 1; curappid then records the new id.
	 */
	Runnable mAppIdChange = new Runnable() {

		@Override
		public void run() {
			if(DataMain.sAppId!=curappid){
				if(curappid == 13){
	            	ToolkitDev.writeMcu(227, 202, 8, 0, 0, 0, 0, 0, 0, 0, 0);
				}
	            if(DataMain.sAppId == 13){
	            	ToolkitDev.writeMcu(227, 202, 8, 1, 0, 0, 0, 0, 0, 0, 0);
	            }
	            curappid = DataMain.sAppId;
			}
		}
	};
}
