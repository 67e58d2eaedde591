/*
 * Decodes frames from a vehicle CAN adapter and turns them into key events, air-conditioning,
 * door, radar and reverse-camera updates for the rest of the system. onHandle picks a branch from
 * the first byte of each frame; payload bytes start two positions later, and hasBytes guards every
 * read. Decoded values go out through HandlerCanbus.update, HandlerMain and HandlerSound. Settings
 * from cmd, such as the car-UI volume, the Android volume, the steering-control type and the
 * all-screen flag, are kept in static fields and persisted through mSph. They are replayed to the
 * MCU on ACC-on by a countdown tick. in() and out() register and unregister the event hooks and
 * must be called as a pair.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.DataApp;
import app.ObjApp;
import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import java.util.Locale;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.sound.DataSound;
import module.sound.HandlerSound;

import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.log.LogType;

/**
 * Handler for one adapter type; the U_* constants are ids for HandlerCanbus.update and indexes
 * into DataCanbus.DATA, and register accepts ids only below U_CNT_MAX.
 */
public class CAR_0455_LZ_Vovol_Screen_All extends CanbusBase {

    public static final int U_CARSET_DA8_D0_B70 = 99;
    public static final int U_CAR_BACKCAR_UI = 98;
    public static final int U_CAR_UI_VOL = 100;
    public static final int U_CAR_ANDROID_UI_VOL = 101;
    public static final int U_CAR_ALLSCREEN_ON = 102;
    public static final int U_CAR_STEER_CTRL_TYPE = 103;
    public static final int U_CNT_MAX = 104;

     /**
      * Static, so every instance shares it; mCarDisNormal compares it with DataMain.sAppId to
      * react only when the app id actually changes.
      */
     static int appId_prev = 255;

    /**
     * Key code from the most recent 0x20 frame, already masked to 0..255.
     */
    int CanKey = 0;
        /**
         * Rows are {CAN key code, key code for HandlerAnalysis.keyEvent}; the default branch of
         * the key switch uses the row index. Rows 0x36 and 129..132 (0x81..0x84) have their own
         * switch cases, so their -1 is never sent.
         */
        int[][] KeyCanKeyTable = {
            // can key -> sdk key
            {0x01, 7},
            {0x02, 8},
            {0x03, 4},
            {0x04, 3},
			{0x05, 18},
            {0x06, 12},
            {0x07, 2},
            {0x08, 13},
            {0x09, 1},
            {0x0a, 26},
            {0x0b, 13},
            {0x0c, 6},
            {0x0d, 29},
            {0x30, 38},
            {0x31, 54},
            {0x32, 9},
            {0x33, 1},
            {0x34, 24},
            {0x35, 18},
            {0x36, -1},
            {0x37, 1},
            {0x38, 67},
            {0x39, 68},
            {0x3a, 6},
            {0x3d, 11},
            {0x3f, 0},
            {0x40, 49},
            {0x41, 40},
            {0x42, 41},
            {0x43, 42},
            {0x44, 43},
            {0x45, 44},
            {0x46, 45},
            {0x47, 46},
            {0x48, 47},
            {0x49, 48},
            {0x4a, 50},
            {0x4b, 51},
            {129, -1},
            {130, -1},
            {131, -1},
            {132, -1},

        };
	/**
	 * Row index of the key last pressed, held until its release frame arrives; 255 means no key is
	 * held.
	 */
	int TemCanKey = 255;
	/**
	 * Last seen reverse and 360-view bits from frame 0x24; the 0x3A key uses them to skip its key
	 * event while either is active.
	 */
	int mbackCar = 0;
    int m360viewCar = 0;
    /**
     * True while this class has opened the car UI for reverse, so the exit path knows to restore
     * the volume and leave the car UI.
     */
    private boolean iJumppage = false;
	/**
	 * Source volume saved before the reverse duck, restored when both reverse bits clear.
	 */
	int SrcVolPre;

	 /**
	  * One field holds the press state for both the 0x3A and 0x3F keys; an action fires only on a
	  * change, for example 1 then 2 for a long-style release or 1 then 0 for a short one.
	  */
	 int pressstate = 0;
//      0- UP  1 -DOWN

	private Runnable mCarDisNormal = new Runnable() {
		
		@Override
		public void run() {
			// Runs on each NE_APP_ID notification. Leaving app 13 for any other app sends the
			// stored Android volume back to the sound source.
			if (appId_prev != DataMain.sAppId) {
				if(DataMain.sAppId != 13 
						&& appId_prev == 13)
					HandlerSound.volSrcCmd(mAndroidVol);
				appId_prev = DataMain.sAppId;
			}
			
		}
	};


	/**
	 * Current values of the four settings; the initial values match the defaults passed to
	 * mSph.get in the ACC-on replay.
	 */
	private static int mCarUIVol = 20;
	private static int mAndroidVol = 30;
	private static int mCarSteerCtrlType = 0;
	private static int mCarAllScreenOn = 0;
	
	/**
	 * Persistent store for the settings below, keyed by the *_SET constants.
	 */
	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);

    /**
     * Storage keys in mSph, not frame or command codes.
     */
    private final int CAR_UI_VOL_SET = 10;
	private final int ANDROID_UI_VOL_SET = 11;
	private final int CAR_STEER_CTRL_SET = 13;
	private final int CAR_ALLSCREEN_ON_SET = 23;
    @Override
    public void onHandle(byte[] datas, int start, int length) {
        // Every frame needs at least its id byte; the cases below check their own longer minimum
        // lengths.
        if (!hasBytes(datas, start, 1)) {
            return;
        }
        switch((datas[start])& 0xff)
        {
            case 0x20:
                if (!hasBytes(datas, start, 4)) {
                    break;
                }
                // Byte start+2 is the key code and start+3 the key state.
                int canbyte0=datas[start+2];
                int canbyte1=datas[start+3];
                CanKey = canbyte0 & 0xff;
                // i is declared outside the loop so the default branch can use it: it ends as the
                // matching row, or as KeyCanKeyTable.length when the code is absent.
                int i=0;				
                for( i=0;i<KeyCanKeyTable.length;i++){
                    if ((CanKey & 0xFF) == (KeyCanKeyTable[i][0])) {
                        // only a key found in the table is remembered for its release
                        if((CanKey & 0xFF) != 0){
                            TemCanKey=i;
                        }
                        break;
                    }
                }
                switch(CanKey){

					case 0x36:
						// Pressing this key opens the car UI, or sends key 6 down then up when the
						// car UI is already on top.
						if((canbyte1&0xFF)==0x01){
                            if(!JumpPage.isCarUiTop()){
                                JumpPage.carUI();
                            }else{
                                HandlerAnalysis.keyEvent(6, 0);
                                HandlerAnalysis.keyEvent(6, 1);
							}
						}						
						break;
					case 0x3A:
						if(pressstate!=canbyte1){
							// Release after a press: when the car video app is on top, send key 6
							// unless reverse or 360 view is active; otherwise open the car UI.
							if(canbyte1==0x02 && pressstate==1){
								if(JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)){
                                    if(mbackCar==0 && m360viewCar==0){
                                        HandlerAnalysis.keyEvent(6, 0);
                                        HandlerAnalysis.keyEvent(6, 1);
                                    }
								}else{
									JumpPage.carUI();
								}
							}else if(canbyte1==0x00 && pressstate==1){
                                HandlerAnalysis.keyEvent(6, 0);
                                HandlerAnalysis.keyEvent(6, 1);
							}
							pressstate=canbyte1;
						}

						break;
					case 0x3F:
						if(pressstate!=canbyte1){
							// Release after a press toggles the black screen; the 1-then-0 case
							// only turns it on, never off.
							if(canbyte1==0x02 && pressstate==1){
								if(DataMain.sBlackScreen==0){						
									HandlerMain.blackScreenCmd(1);				
								}else{
									HandlerMain.blackScreenCmd(0);								
								}
							}else if(canbyte1==0x00 && pressstate==1){	
								if(DataMain.sBlackScreen==0){								
									HandlerMain.blackScreenCmd(1);								
								}
							}
							pressstate=canbyte1;
						}
						break;
                    case 0x81:
                        // Byte start+3 is a repeat count. For example 3 sends three key-31 downs,
                        // then one up; a count of 0 sends only the up.
                        for(int num = 0; num < (canbyte1 & 0xFF); num++){
                            HandlerAnalysis.keyEvent(31, 0);
                        }
                        HandlerAnalysis.keyEvent(31, 1);
                        break;
                    case 0x82:
                        for(int num = 0; num < (canbyte1 & 0xFF); num++){
                            HandlerAnalysis.keyEvent(30, 0);
                        }
                        HandlerAnalysis.keyEvent(30, 1);
                        break;
                    case 0x83:
                        for(int num = 0; num < (canbyte1 & 0xFF); num++){
                            HandlerAnalysis.keyEvent(7, 0);
                        }
                        HandlerAnalysis.keyEvent(7, 1);
                        break;
                    case 0x84:
                        for(int num = 0; num < (canbyte1 & 0xFF); num++){
                            HandlerAnalysis.keyEvent(8, 0);
                        }
                        HandlerAnalysis.keyEvent(8, 1);
                        break;
					default:
                        // On press the mapped code is sent down only when the lookup found a row;
                        // on release the key remembered in TemCanKey is sent up, which may differ
                        // from the current frame's code, and TemCanKey is cleared.
                        if((canbyte1&0xFF)==0x01){ // 0X01按下， 0X00弹起
                            if(i < KeyCanKeyTable.length){
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                            }
                        }else if((canbyte1&0xFF) == 0x00){
							if(TemCanKey < KeyCanKeyTable.length && TemCanKey != 255){ 
								HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
							} 
							TemCanKey=255; 
                        }
                }
                break;
            case 0x21:
                if (!hasBytes(datas, start, 10)) {
                    break;
                }
                int canbyte0_21 = 0;
                int canbyte1_21 = 0;
                int canbyte2_21 = 0;
                int canbyte3_21 = 0;
                int canbyte4_21 = 0;
                // Payload byte start+2 carries status bits 7..0, each sent under its own id; bit 4
                // is not read.
                canbyte0_21=datas[start+2]&0xff;
                canbyte1_21=datas[start+3]&0xff;
                canbyte2_21=datas[start+4]&0xff;		//左侧温度
                canbyte3_21=datas[start+5]&0xff;		//右侧温度
                canbyte4_21=datas[start+6]&0xff;
                HandlerCanbus.update(10, new int[]{(canbyte0_21>>7)&0x01});
                HandlerCanbus.update(11, new int[]{(canbyte0_21>>6)&0x01});
                HandlerCanbus.update(12, new int[]{(canbyte0_21>>5)&0x01});
                HandlerCanbus.update(13, new int[]{(canbyte0_21>>3)&0x01});
                HandlerCanbus.update(14, new int[]{(canbyte0_21>>2)&0x01});
                HandlerCanbus.update(16, new int[]{(canbyte0_21>>0)&0x01});
                HandlerCanbus.update(15, new int[]{(canbyte0_21>>1)&0x01});
                HandlerCanbus.update(18, new int[]{(canbyte1_21>>7)&0x01});
                HandlerCanbus.update(19, new int[]{(canbyte1_21>>6)&0x01});
                HandlerCanbus.update(20, new int[]{(canbyte1_21>>5)&0x01});
                // Byte start+7 is passed whole, not split into bits.
                HandlerCanbus.update(21, new int[]{datas[start+7]&0xff});
                HandlerCanbus.update(37, new int[]{(datas[start+6]>> 6)&0x01});     //温度单位选择 0 是摄氏度 1 华氏度

                // When this system property is true, the left and right temperature bytes are
                // swapped before decoding.
                if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    canbyte3_21=datas[start+4]&0xff;
                    canbyte2_21=datas[start+5]&0xff;
                }
                // Temperature decoding: 0x00 gives -2, 0x1F gives -3, 0x01..0x1C gives a value,
                // and anything else gives -1. For example byte 0x10 gives 155+16*5=235 with unit
                // bit 0, or 590+16*10=750 with unit bit 1.
                switch (canbyte2_21){
                    case 0x00:
                        HandlerCanbus.update(27, new int[]{-2});
                        break;
                    case 0x1F:
                        HandlerCanbus.update(27, new int[]{-3});
                        break;
                    default:
                        if((canbyte2_21 >= 0x00) && (canbyte2_21 <= 0x1C)){
                            if(((datas[start+6]>> 6)&0x01) == 0x01)
                                HandlerCanbus.update(27, new int[]{590+canbyte2_21*10});
                            else
                                HandlerCanbus.update(27, new int[]{155+canbyte2_21*5});
                        }
                        else
                            HandlerCanbus.update(27, new int[]{-1});
                        break;
                }
                switch (canbyte3_21){
                    case 0x00:
                        HandlerCanbus.update(28, new int[]{-2});
                        break;
                    case 0x1F:
                        HandlerCanbus.update(28, new int[]{-3});
                        break;
                    default:
                        // The right side uses the same mapping as the left; 0x1D, 0x1E and
                        // anything above 0x1F give -1.
                        if((canbyte3_21 >= 0x01) && (canbyte3_21 <= 0x1C)){
                            if(((datas[start+6]>> 6)&0x01) == 0x01)
                                HandlerCanbus.update(28, new int[]{590+canbyte3_21*10});
                            else
                                HandlerCanbus.update(28, new int[]{155+canbyte3_21*5});
                        } else
                            HandlerCanbus.update(28, new int[]{-1});
                        break;
                }
                HandlerCanbus.update(67, new int[]{(datas[start+6]>> 0)&0x01});
                HandlerCanbus.update(66, new int[]{(datas[start+6]>> 1)&0x01});
                HandlerCanbus.update(53, new int[]{(datas[start+6]>> 2)&0x01});
                HandlerCanbus.update(65, new int[]{(datas[start+6]>> 3)&0x01});
                // Two-bit fields: bits 0..1 and bits 2..3 of byte start+9, each in the range 0..3.
                HandlerCanbus.update(29, new int[]{(datas[start+9]>>0)&0x03});
                HandlerCanbus.update(30, new int[]{(datas[start+9]>>2)&0x03});

                break;
            case 0x22://雷达
                if (!hasBytes(datas, start, 6)) {
                    break;
                }
                // The four rear sensor bytes are each passed through CarGetRadarDistance; no popup
                // logic applies to this frame.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(datas[start+2]));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(datas[start+3]));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(datas[start+4]));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(datas[start+5]));
                break;
            case 0x23://雷达
                if (!hasBytes(datas, start, 6)) {
                    break;
                }
                int canbyte0_23 = datas[start+2]&0xff;
                int canbyte1_23 = datas[start+3]&0xff;
                int canbyte2_23 = datas[start+4]&0xff;
                int canbyte3_23 = datas[start+5]&0xff;
                // All four front bytes at zero closes the radar display. Any change from the
                // stored values opens it and sets radarnum to 4 before adding the 1STick task, but
                // only when DataMain.sHostBackcar is 0.
                if((canbyte0_23==0)&&(canbyte1_23==0)&&(canbyte2_23==0)&&(canbyte3_23==0)){
                    HandlerMain.radar(0);
                } else if ((Type1Xp1Data.RadarFl != canbyte0_23
                        || Type1Xp1Data.RadarFml != canbyte1_23
                        || Type1Xp1Data.RadarFmr != canbyte2_23
                        || Type1Xp1Data.RadarFr != canbyte3_23)) {
                    if(DataMain.sHostBackcar == 0){
                        HandlerMain.radar(1);
                        Type1Xp1Data.radarnum = 4;
                        HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                    }
                }
                // The stored values are updated on every frame, so the next frame is compared with
                // this one whether or not the display was opened.
                Type1Xp1Data.RadarFl=canbyte0_23;
                Type1Xp1Data.RadarFml=canbyte1_23;
                Type1Xp1Data.RadarFmr=canbyte2_23;
                Type1Xp1Data.RadarFr=canbyte3_23;
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(datas[start+2]));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(datas[start+3]));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(datas[start+4]));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(datas[start+5]));
                break;
			case 0x24:
					if (!hasBytes(datas, start, 7)) {
						break;
					}
					int canbyte0_24=datas[start+2]&0xff;

					
					// Door bits 6 and 7 swap ids 1 and 2 when the driver sits on the right.
					if(DataCanbus.sDriverOnRight == 0) {
						HandlerCanbus.update(1, new int[]{(canbyte0_24 >> 6) & 0x01});
                        HandlerCanbus.update(2, new int[]{(canbyte0_24 >> 7) & 0x01});
                    } else {
                        HandlerCanbus.update(1, new int[]{(canbyte0_24 >> 7) & 0x01});
                        HandlerCanbus.update(2, new int[]{(canbyte0_24 >> 6) & 0x01});
                    }
					HandlerCanbus.update(3,new int[]{(canbyte0_24>>4)&0x01});
					HandlerCanbus.update(4,new int[]{(canbyte0_24>>5)&0x01});
					HandlerCanbus.update(5,new int[]{(canbyte0_24>>3)&0x01});
					HandlerCanbus.update(0,new int[]{(canbyte0_24>>2)&0x01});

					// The reverse sequence runs only when reverse (bit 0) or 360 view (bit 4) of
					// byte start+3 changes, and only when DataMain.sHostbackcarEnable is 0.
					if(mbackCar != ((datas[start+3]>>0)&0x01) || m360viewCar != ((datas[start+3]>>4)&0x01)){
						
						mbackCar = ((datas[start+3]>>0)&0x01);
						m360viewCar = ((datas[start+3]>>4)&0x01);
                        if( DataMain.sHostbackcarEnable == 0 ){
                            if( mbackCar == 1 || m360viewCar ==1){
                                HandlerCanbus.update(U_CAR_BACKCAR_UI, new int[]{1});
                                // Entering reverse happens once per episode: set the ignore
                                // property, wait 200 ms, open the car UI, then duck the source
                                // volume. For example a volume of 20 at 50 of 100 percent becomes
                                // 20*50/100+0.5, which truncates to 10; the volume is 0 when
                                // sBackcarMute is nonzero.
                                if(!JumpPage.isCarUiTop() && iJumppage == false){
                                    iJumppage = true;
                                    SystemProperties.set("persist.lesc.video.ignore", "true");
                                    ToolkitApp.threadSleep(200);
                                    JumpPage.carUI();
                                    int vol=0;
                                    if(DataSound.sBackcarMute==0){
                                        vol = (int) (DataSound.sVolSrc * DataSound.sBackcarPercent
                                                / DataSound.sBackcarPercentMax + 0.5f);
                                    }
				    SrcVolPre = DataSound.sVolSrc;	
                                    HandlerSound.volSrc(vol);
                                }
                                // Closes the radar view whenever reverse or 360 view is active,
                                // even if no page jump happened.
                                HandlerMain.radar(0);
                            } else if(mbackCar == 0 && m360viewCar ==0){

                                ObjApp.getMsgView().msg(LogType.CANBUS, "Jumppage out 111  = " + iJumppage + "----JumpPage.isCarUiTop() = " + JumpPage.isCarUiTop());
                                // Leaving reverse restores the saved volume first, then sends the
                                // car UI to the back if it is on top, then clears the ignore
                                // property that cmd case 6 checks.
                                if(iJumppage){
								HandlerSound.volSrc(SrcVolPre);
								ToolkitApp.threadSleep(100);
								ObjApp.getMsgView().msg(LogType.CANBUS, "Jumppage out 22222  = " + iJumppage + "----JumpPage.isCarUiTop() = " + JumpPage.isCarUiTop());
                                    if(JumpPage.isCarUiTop()){
                                        JumpPage.bringFrontToBack();
                                        ToolkitApp.threadSleep(350);
                                    }
                                    SystemProperties.set("persist.lesc.video.ignore", "false");
                                }
                                ObjApp.getMsgView().msg(LogType.CANBUS, "Jumppage out 333333  = " + iJumppage + "----JumpPage.isCarUiTop() = " + JumpPage.isCarUiTop());
                                HandlerCanbus.update(U_CAR_BACKCAR_UI, new int[]{0});
                                iJumppage = false;
                            }
                        }
					}
					// Bits 2 and 3 of byte start+6 are passed with a constant 0 third argument.
					Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((((datas[start+6]>>2)&0x01)), (((datas[start+6]>>3)&0x01)),
                            0);
					
                break;
            case 0x30://version
                // Payload starts at start+2, so fewer than two bytes would give a negative length.
                // The string uses the platform default charset.
                if (length < 2 || !hasBytes(datas, start, length)) {
                    break;
                }
                HandlerCanbus.canbusVer(new String(datas, start + 2, length - 2));
                break;
			case (byte)0x35: 
				if (!hasBytes(datas, start, 4)) {
					break;
				}
				// Passes the two raw payload bytes, unmasked, with fixed arguments true and 540.
				HandlerCanbus.HandguijNew(datas[start+2], datas[start+3], true, 540);
				break;
			case 0xa8:
				if (!hasBytes(datas, start, 3)) {
					break;
				}
				// One byte, masked to 0..255, is stored under the U_CARSET_DA8_D0_B70 id.
				HandlerCanbus.update(U_CARSET_DA8_D0_B70, new int[]{((datas[start+2])&0xFF)});
                break;
        }

    }

    /**
     * The check is written as start <= length - count so start + count cannot overflow. For
     * example a 10-byte array with start 7 and count 4 fails because 7 > 6.
     */
    private static boolean hasBytes(byte[] datas, int start, int count) {
        return datas != null && start >= 0 && count >= 0 && start <= datas.length - count;
    }

    /**
     * On an ACC notification this starts the replay tick; Recvflag is set to 5 so the tick fires
     * four times before removing itself.
     */
    Runnable mAccOnOff = new Runnable(){

        @Override
        public void run() {
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            Recvflag = 5;
        }

    };

    int Recvflag = 0;
    /**
     * Each tick decrements Recvflag. At 4, 3, 2 and 1 it writes the ACC state to the MCU and, with
     * ACC on, reapplies every stored setting. At 0 it unregisters and resets the counter to 5.
     */
    Runnable CONTROL_CAR_ACCON = new Runnable(){
        @Override
        public void run() {
            Recvflag--;
            if(Recvflag > 0){
                ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn );
                if(DataMain.sAccOn == 1){
                    ToolkitDev.writeMcu(0xE3, 0x90, 2, 0x30, 0 );
                    // Values read from mSph equal the stored ones, so the setters send updates and
                    // MCU writes but skip rewriting storage.
                    setCarAllScreenOn( mSph.get(CAR_ALLSCREEN_ON_SET , 0));
                    setCarUIVol( mSph.get(CAR_UI_VOL_SET, 20));
                    setAndroidUIVol( mSph.get(ANDROID_UI_VOL_SET, 30));
                    setCarSteerCtrlType( mSph.get(CAR_STEER_CTRL_SET, 0) );
                    // The Android volume is pushed only when neither the car video app nor app 13
                    // is in front.
                    if(!(JumpPage.isAppTop(DataApp.sAppCarVideoPrefix) || DataMain.sAppId==13))
                        HandlerSound.volSrcCmd(mAndroidVol);
                }
            }else{
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 5;
            }
        }
    };

    @Override
    public void in() {
        // Registers the preference tick and both event hooks, then declares which features this
        // adapter supports.
        mSph.addTick();
        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
        EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
        CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistRotating = 0;
        CANBUS_INFO.mExistAirControl = 1;
        CANBUS_INFO.mExistCarUI = 1;
    }

    @Override
    public void out() {
        // Also removes the ACC replay tick so it cannot keep running after out().
        mSph.removeTick();
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
        EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
    }

	/**
	 * Publishes the value, sends it to the MCU under sub-code 0xB1, and schedules a store only
	 * when it differs from the stored value.
	 */
	private void setCarSteerCtrlType(int DriOn){
		HandlerCanbus.update(U_CAR_STEER_CTRL_TYPE, new int[]{DriOn});
		mCarSteerCtrlType = DriOn;
        ToolkitDev.writeMcu(0xE3, 0xC6, 2, 0xB1, DriOn );
        if(mSph.get(CAR_STEER_CTRL_SET , 0) !=mCarSteerCtrlType){
			mSph.putDelay(CAR_STEER_CTRL_SET,mCarSteerCtrlType);
        }
	}

	/**
	 * The persist.sys.allscreenon property is written only together with a change to the stored
	 * value, formatted with Locale.US so the digits are ASCII.
	 */
	private void setCarAllScreenOn(int OnOff){
		HandlerCanbus.update(U_CAR_ALLSCREEN_ON, new int[]{OnOff});
		mCarAllScreenOn = OnOff;
 		if(mSph.get(CAR_ALLSCREEN_ON_SET ,0) !=mCarAllScreenOn){
			String value = String.format(Locale.US, "%d", mCarAllScreenOn); 
            SystemProperties.set("persist.sys.allscreenon", value);
			mSph.putDelay(CAR_ALLSCREEN_ON_SET,mCarAllScreenOn);   			
			
        }
	}

	private void setAndroidUIVol(int UIVOl){
		HandlerCanbus.update(U_CAR_ANDROID_UI_VOL, new int[]{UIVOl});
		mAndroidVol = UIVOl;
 		if(mSph.get(ANDROID_UI_VOL_SET ,30) !=mAndroidVol){
			mSph.putDelay(ANDROID_UI_VOL_SET,mAndroidVol);   			
			
        }
	}		

	private void setCarUIVol(int UIVOl){
		HandlerCanbus.update(U_CAR_UI_VOL, new int[]{UIVOl});
		mCarUIVol = UIVOl;
 		if(mSph.get(CAR_UI_VOL_SET ,20) !=mCarUIVol){
			mSph.putDelay(CAR_UI_VOL_SET,mCarUIVol);   			
			
        }
	}	
	
    /**
     * Case 0: ints[0] values 0xFD, 0xFC, 0xF9 and 0xF4 are local settings; any other value is sent
     * to the MCU as a 0xC6 pair. Case 1 forwards five values under 0xA8. Both need enough entries
     * and otherwise do nothing.
     */
    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings)
            throws RemoteException {
        switch (what) {
            case 0:
                if (ints != null && ints.length > 1) {							
					if((ints[0] & 0xFF) == 0xFD){
                        setCarUIVol(ints[1]);
                    }else if((ints[0] & 0xFF) == 0xFC){
                        setAndroidUIVol(ints[1]);
                    }else if((ints[0] & 0xFF) == 0xF9){
                        setCarSteerCtrlType(ints[1]);
                    }else if((ints[0] & 0xFF) == 0xF4){
                        setCarAllScreenOn(ints[1]);		
					}else{					
                        ToolkitDev.writeMcu(0xE3, 0xC6, 2, ints[0], ints[1]);
                    }
                }
                break;
			case 1:
                if (ints != null && ints.length > 4) {
                    ToolkitDev.writeMcu(0xE3, 0xA8, 5, ints[0], ints[1], ints[2], ints[3], ints[4]);

                }
                break;	
            case 6:
                // With ints[0] equal to 0 the source volume is set to the car-UI volume, unless
                // the reverse sequence has set the ignore property.
                if( ints[0] == 0){
                    if(!SystemProperties.getBoolean("persist.lesc.video.ignore", false))
                        HandlerSound.volSrcCmd(mCarUIVol);
                }
                if (DataCanbus.sAirWindowEnable == 1){
                    ModuleCallbackList.update(DataCanbus.MCLS, 1001, ints[0]);
                }
                break;	
        }
    }


    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings)
            throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback cb, int what, int param) throws RemoteException {
        // Sends a newly registered callback the current DATA value for its id, so it starts in
        // sync; ids outside 0..103 are ignored.
        if( what >= 0 && what < U_CNT_MAX){
            ModuleCallbackList.update(cb, what, new int[]{DataCanbus.DATA[what]});
        }
    }
}
