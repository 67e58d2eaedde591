/*
 * Decodes car-bus frames by their command byte and turns them into key events, door, climate,
 * seat-belt and radar updates, and jumps to the car screen. Reverse, the 360 view, an optional
 * right-turn signal and a dedicated key can all open the car screen, and reverse lowers the source
 * volume while it lasts. Four settings (one-touch voice, LVDS output, auxiliary car type,
 * right-turn camera) arrive through cmd, are published as update codes 99 to 102, and are saved in
 * a preferences store. An ACC notification starts a countdown tick that resends the ACC state to
 * the MCU and re-applies the saved settings when ACC is on. register replays current
 * DataCanbus.DATA values for codes below U_CNT_MAX.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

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

public class CAR_0455_LZ_Honda_Screen_All extends CanbusBase {
	/**
	 * Update codes this class adds on top of the shared ones; U_CNT_MAX is the exclusive upper
	 * bound register accepts, so a new code must stay below it or its value is never replayed.
	 */
	public static final int U_CAR_BACKCAR_UI = 98;
    public static final int U_CAR_SCREEN_TYPE = 99;
    public static final int U_CAR_LVDS_TYPE = 100;
    public static final int U_TURN_RIGHT_ENTER_CAMERA = 101;
	public static final int U_CAR_VOICE_ANDROID = 102;
    public static final int U_CNT_MAX = 103;
	
	/**
	 * Last app id seen by mCarDisNormal; starting at 0xFF makes any other app id count as a change
	 * on the first run.
	 */
	static int appId_prev = 0xFF;
    /**
     * Static copies of the saved settings, written only through the set* methods; onHandle reads
     * mRightEnterCamera and mCarVoiceAndroid to choose behaviour.
     */
    private static int mAuxCarType = 0;
    private static int mLvdsMode = 0;
    private static int mRightEnterCamera = 0;
	private static int mCarVoiceAndroid = 0;    
    /**
     * Index into KeyCanKeyTable of the key being held, or 0xff when none, so the release can send
     * the matching key-up.
     */
    int TemCanKey = 0xff;
    int mbackCar = 0;
    int m360viewCar =0;
    int mRadarCar=0;
    
    /**
     * True only while this class opened the car screen; the closing steps run only when it is set,
     * so a car screen opened elsewhere is left alone.
     */
    private boolean iJumppage =false;
    /**
     * Source volume saved on entering reverse or the 360 view, restored when both end.
     */
    int SrcVolPre =0;
    
    /**
     * Settings store named after this class; the CAR_* and RIGHT_ENTER_CAMERA ints below are its
     * keys, not update codes.
     */
    private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    
    private final int CAR_AUXCAR_TYPE = 2; //辅助车型
    private final int CAR_LVDS_MODE_SET = 7;//LVDS输出
    private final int RIGHT_ENTER_CAMERA = 1;//右转向灯泡线用系统后视				
	private final int CAR_VOICE_ANDROID_SET = 15;//方向盘一键通话

    /**
     * Last turn-signal bit seen, so the camera page reacts only to a change of that bit.
     */
    int rightlightstate = 0;

    int CanKey =0;
    /**
     * Each row is {bus key code, key code passed to HandlerAnalysis.keyEvent}; lookup is a linear
     * scan where the first match wins, so codes 0x08 and 0x0b both give 13. Rows with -1 still
     * pass -1 to keyEvent. Codes 0x01, 0x02, 0x06 and 0xE0 are found here but handled by their own
     * cases in onHandle.
     */
    int[][] KeyCanKeyTable = {
        /*-----方向盘按键-----*/
        {0x01, 7},       //语音
        {0x02, 8},  	//电话
        {0x03, 4},       //音量减
        {0x04, 3},        //音量加
        {0x05, 18},   //确定
        {0x06, 12},   //菜单
        {0x07, 2},           //MODE
        {0x08, 13},                     //PICK
        {0x09, 1},  //源
        {0x0a, 26},   //返回
        {0x0b, 13},//方向盘上
        {0x0c, 6},//方向盘下
        
        {0x0e, 34},                    //上一个left
        {0x0f, 35},                    //下一个right
        
        {0x10, 32},//左
        {0x11, 33},//右
        {0x12, 29},//menu  
        
        /*----遥控器----*/
        {0x33, -1},  //power
        {0x34, 24},  //SET
        {0x35, 22},       //Mute
        {0x36, 53},        //CapSRC
        {0x37, 5},   //Enter
        {0x38, 38},
        {0x39, 18},
        {0x3d, 56},
        {0x3f, 0},
        
        {0x48, 29},              //LEFT
        {0x49, 32},              //RIGHT
        {0x4a, 33},                 //UP
        {0x4b, 34},               //DOWN
        {0x4c, 35},
        
        
		{0xE0,-1},
};
	
	/**
	 * history[offset] is the command byte and payloads start at offset+2; offset+1 is not read by
	 * any case, and length is used only for the version string. Each case needs enough bytes after
	 * offset, up to offset+9 for 0x21.
	 */
	public void onHandle(byte[] history, int offset, int length) {
        byte cmdType = history[offset];
		switch (cmdType) {
			case 0x20: {
                int i;
                byte H0 = history[offset + 2];
                byte H1 = history[offset + 3];
                CanKey = H0&0xFF;
                // Ends with i equal to the table length when the code is absent.
                for (i = 0; i < KeyCanKeyTable.length && CanKey != KeyCanKeyTable[i][0]; i++);
                // Code 0 is skipped so a release frame carrying 0 keeps the index of the pressed
                // key. Example: press 0x04 stores index 3 and sends keyEvent(3,0); a following
                // release with code 0 finds TemCanKey 3 and sends keyEvent(3,1).
                if (i < KeyCanKeyTable.length && CanKey != 0)
                    TemCanKey = i;
                switch (CanKey) {
                    case 0x01:  //语音
						// With one-touch voice on, the key-down and key-up are both sent on the
						// press and the release frame is ignored; with it off, this key does
						// nothing.
						if(mCarVoiceAndroid == 1){
							if((H1&0xFF)==0x01){ 
								HandlerAnalysis.keyEvent(7,0);
								HandlerAnalysis.keyEvent(7,1);
							}
						}
                        break;  
                    case 0x02:  //电话
						if(mCarVoiceAndroid == 1){
							if((H1&0xFF)==0x01){
								HandlerAnalysis.keyEvent(8,0);
								HandlerAnalysis.keyEvent(8,1);						
							}
						}
                        break;      
                   
                    case 0x06:  //菜单
						if(mCarVoiceAndroid == 1){
							if((H1&0xFF)==0x01){
								HandlerAnalysis.keyEvent(12,0);
								HandlerAnalysis.keyEvent(12,1);
							}
						}
						break;
					// Toggles the car screen on press: if it is not on top it is opened; if this
					// class opened it and it is on top, the closing steps run. If the car screen
					// is on top but was opened elsewhere, nothing happens.
					case 0xE0:		
						if((H1&0xFF) == 0x01){
							if(!JumpPage.isCarUiTop()){
								HandlerCanbus.update(U_CAR_BACKCAR_UI, new int[]{1});
								 // The property is set and the thread sleeps before the page jump;
								 // the closing path runs the same steps in reverse order, sleeping
								 // before clearing the property.
								 SystemProperties.set("persist.lesc.video.ignore","true");
                                ToolkitApp.threadSleep(250);
								iJumppage=true;
								JumpPage.carUI();
							}else if(iJumppage&&JumpPage.isCarUiTop()){
								 HandlerCanbus.update(U_CAR_BACKCAR_UI, new int[]{0});
                                 ToolkitApp.threadSleep(350);
								 SystemProperties.set("persist.lesc.video.ignore","false");  
								iJumppage=false;
							}
						}
						break;
                    default:
                        if ((H1&0xFF) == 0x01) {  //按下
                            // An unknown code leaves i at the table length, so no key-down is sent
                            // for it.
                            if (i < KeyCanKeyTable.length) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                            }
                        } else if ((H1&0xFF) == 0x00) {  //松开
                            // The release uses the remembered index rather than i, then clears it
                            // so a stray release sends nothing.
                            if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                            }
                            TemCanKey = 0xff;
                        }
                        break;
                }
			}
				break;
			case 0x21: {
                byte B0 = history[offset + 2];
                // Each call publishes one bit of the payload byte under its own update code; a
                // mask of 0x01 gives 0 or 1.
                HandlerCanbus.update(10, new int[]{(B0 >> 7) & 0x01});
                HandlerCanbus.update(11, new int[]{(B0 >> 6) & 0x01});
                HandlerCanbus.update(12, new int[]{(B0 >> 5) & 0x01});
                HandlerCanbus.update(13, new int[]{(B0 >> 3) & 0x01});
                HandlerCanbus.update(62, new int[]{(B0 >> 2) & 0x01});
                HandlerCanbus.update(15, new int[]{(B0 >> 1) & 0x01});
                HandlerCanbus.update(16, new int[]{(B0 >> 0) & 0x01});
                B0 = history[offset + 3];
                HandlerCanbus.update(18, new int[]{(B0 >> 7) & 0x01});
                HandlerCanbus.update(19, new int[]{(B0 >> 6) & 0x01});
                HandlerCanbus.update(20, new int[]{(B0 >> 5) & 0x01});
                // Low four bits as one value, 0 to 15.
                HandlerCanbus.update(21, new int[]{(B0 >> 0) & 0x0f});

                // Zone temperatures: 0x00 sends -2, 0x7f sends -3, 0x1F to 0x3B are multiplied by
                // 5 (0x20 = 32 gives 160, range 155 to 295), and any other value sends -1.
                int leftTmp  = (int) history[offset + 4]&0xFF;//主驾
                int rightTmp = (int) history[offset + 5]&0xFF;//副驾

                // When this property is true the two bytes are swapped before decoding.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)){
                    leftTmp  = (int) history[offset + 5]&0xFF;//主驾
                    rightTmp = (int) history[offset + 4]&0xFF;//副驾
                }
                switch (leftTmp){ 
                    case 0x00:
                        HandlerCanbus.update(27, new int[]{-2});//不显示
                        break;
                    case 0x7f:
                        HandlerCanbus.update(27, new int[]{-3});//显示Off
                        break;
                    default:
                        if ((leftTmp >= 0x1F) && (leftTmp <= 0x3B) ) {					
							leftTmp =leftTmp*5;	
							HandlerCanbus.update(27, new int[]{leftTmp});
                        }
						else{
							HandlerCanbus.update(27, new int[]{-1});
						}
                        break;
                }
				
                switch (rightTmp){
                    case 0x00:
                        HandlerCanbus.update(28, new int[]{-2});//不显示
                        break;
                    case 0x7f:
                        HandlerCanbus.update(28, new int[]{-3});//显示Off
                        break;
                    default:
                        if ((rightTmp >= 0x1F) && (rightTmp <= 0x3B) ) {					
							rightTmp =rightTmp*5;	
							HandlerCanbus.update(28, new int[]{rightTmp});
                        }
						else{
							HandlerCanbus.update(28, new int[]{-1});
						}
                        break;
                }

                B0 = history[offset + 6];
                HandlerCanbus.update(67, new int[]{(B0 >> 0) & 0x01});
                HandlerCanbus.update(53, new int[]{(B0 >> 2) & 0x01});
                HandlerCanbus.update(65, new int[]{(B0 >> 3) & 0x01});
                HandlerCanbus.update(37, new int[]{(B0 >> 6) & 0x01});
						
                // Same encoding as the zone temperatures, published under code 40.
                int extemperature = (int) history[offset + 7]&0xFF;
                switch (extemperature){
                    case 0x00:
                        HandlerCanbus.update(40, new int[]{-2});//不显示
                        break;
                    case 0x7f:
                        HandlerCanbus.update(40, new int[]{-3});//显示Off
                        break;
                    default:
                        if ((extemperature >= 0x1F) && (extemperature <= 0x3B) ) {					
							extemperature =extemperature*5;	
							HandlerCanbus.update(40, new int[]{extemperature});
                        }
						else{
							HandlerCanbus.update(40, new int[]{-1});
						}
                        break;
                }
                B0 = history[offset + 8];
                HandlerCanbus.update(42, new int[]{(B0 >> 7) & 0x01});
                HandlerCanbus.update(43, new int[]{(B0 >> 6) & 0x01});
                HandlerCanbus.update(46, new int[]{(B0 >> 5) & 0x01});
                HandlerCanbus.update(47, new int[]{(B0 >> 4) & 0x01});
                HandlerCanbus.update(44, new int[]{(B0 >> 0) & 0x0f});
                B0 = history[offset + 9];
                // Four 2-bit fields, each 0 to 3.
                HandlerCanbus.update(29, new int[]{(B0 >> 0) & 0x03});
                HandlerCanbus.update(30, new int[]{(B0 >> 2) & 0x03});
                HandlerCanbus.update(31, new int[]{(B0 >> 4) & 0x03});
                HandlerCanbus.update(32, new int[]{(B0 >> 6) & 0x03});
           }
			break;	
			case 0x22:
				int rl=history[offset+2]&0xFF; 
				int rml=history[offset+3]&0xFF;
				int rmr=history[offset+4]&0xFF;
				int rr=history[offset+5]&0xFF;		
				// Rear sensors are converted and published on every frame, with no change check
				// and no popup.
				HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance56(rl));
				HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance56(rml));  
				HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance56(rmr)); 
				HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance56(rr));		
				break;
			case 0x23: {		
				int fl=history[offset+2]&0xFF; 
				int fml=history[offset+3]&0xFF;
				int fmr=history[offset+4]&0xFF;
				int fr=history[offset+5]&0xFF;	
				// All four front readings at zero hide the radar view; otherwise it is shown only
				// when a reading differs from the previous frame and the host is not reversing.
				if(fl==0&&fml==0&&fmr==0&&fr==0){ 
					HandlerMain.radar(0);		
				}
				else if(Type1Xp1Data.RadarFl != fl || Type1Xp1Data.RadarFml != fml || Type1Xp1Data.RadarFmr != fmr || Type1Xp1Data.RadarFr != fr){
					if(DataMain.sHostBackcar==0){
						HandlerMain.radar(1);
						// Sets the popup counter and starts the tick that hides the radar view
						// later.
						Type1Xp1Data.radarnum=6;
						HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
					}
				}
				// Stored after the comparison above, so the next frame compares against this one;
				// moving these earlier would make every frame look unchanged.
				Type1Xp1Data.RadarFl=fl;
				Type1Xp1Data.RadarFml=fml;
				Type1Xp1Data.RadarFmr=fmr;
				Type1Xp1Data.RadarFr=fr;
		
				HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance56(fl));
				HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance56(fml));  
				HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance56(fmr)); 
				HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance56(fr));	
			}
			break;
			case 0x24:
                byte T0 = history[offset + 2];
                byte T1 = history[offset + 3];//倒车
                byte T4 = history[offset + 6];

                // Door bits 7 and 6 are swapped between codes 1 and 2 depending on the driving
                // side.
                if (DataCanbus.sDriverOnRight == 0) { // 左驾车架构 
                    HandlerCanbus.update(2, new int[]{(T0 >> 7) & 0x01});
                    HandlerCanbus.update(1, new int[]{(T0 >> 6) & 0x01});
                }else{//右驾车架构
                    HandlerCanbus.update(2, new int[]{(T0 >> 6) & 0x01});
                    HandlerCanbus.update(1, new int[]{(T0 >> 7) & 0x01});
				}
				
				HandlerCanbus.update(4, new int[]{(T0 >> 5) & 0x01});//主驾未系安全带报警
				HandlerCanbus.update(3, new int[]{(T0 >> 4) & 0x01});//副驾未系安全带报警
				HandlerCanbus.update(5, new int[]{(T0 >> 3) & 0x01});//后左座未系安全带
				HandlerCanbus.update(0, new int[]{(T0 >> 2) & 0x01});//后右座未系安全带
			
				// Acts only when the reverse bit (bit 0) or the 360-view bit (bit 4) changes;
				// wasBackOr360 is taken before the update so entering from neither can be told
				// apart from switching between them.
				if(mbackCar != ((T1 >> 0) & 0x01)|| m360viewCar !=((T1 >> 4) & 0x01)){
					boolean wasBackOr360 = mbackCar==1||m360viewCar==1;
					mbackCar  =((T1 >> 0) & 0x01);
					m360viewCar  =((T1 >> 4) & 0x01);
					// With host reverse handling enabled, the new bits are still stored but
					// nothing else happens.
					if(DataMain.sHostbackcarEnable==0){
						if(m360viewCar ==1){ 
							HandlerSound.ampCmd(1);				
						}else{HandlerSound.ampCmd(0);}

						if(mbackCar==1||m360viewCar==1){
							if(!JumpPage.isCarUiTop()){
								HandlerCanbus.update(U_CAR_BACKCAR_UI, new int[]{1});
								SystemProperties.set("persist.lesc.video.ignore","true");
                                ToolkitApp.threadSleep(200);
									iJumppage=true;
								JumpPage.carUI();
							}
							HandlerMain.radar(0);
							// The volume is saved and lowered only when coming from neither state,
							// so moving between reverse and the 360 view keeps the first saved
							// value.
							if(!wasBackOr360){
							// Lowered volume = source volume times percent over max, plus 0.5, cut
							// to an int, or 0 when muted. Example: 20 * 50 / 100 = 10, plus 0.5 is
							// 10.5, giving 10.
							int backcarVol = (int) (DataSound.sBackcarMute == 0 ? DataSound.sVolSrc * DataSound.sBackcarPercent / DataSound.sBackcarPercentMax + 0.5f : 0.0f);
                            SrcVolPre = DataSound.sVolSrc;
                            HandlerSound.volSrc(backcarVol);
							}
			
						}else if(mbackCar==0&&m360viewCar==0){	
							HandlerSound.volSrc(SrcVolPre);
							// Closing waits 450 ms in total, clears the property and publishes 0;
							// iJumppage is reset even when the screen was not on top.
							if(iJumppage&&JumpPage.isCarUiTop()){
                                ToolkitApp.threadSleep(100);
                                ToolkitApp.threadSleep(350);
                                SystemProperties.set("persist.lesc.video.ignore","false");
                                HandlerCanbus.update(U_CAR_BACKCAR_UI, new int[]{0});
							}
								iJumppage=false;
						}
					}
				}
				
				// With the right-turn camera setting on, the signal bit (bit 2 for left-hand
				// drive, bit 3 for right-hand drive) opens the car screen when it becomes 1 and
				// closes it when it becomes 0. With the setting off, both bits go to Type1Xp1Data
				// with 0 instead.
				if(mRightEnterCamera==1){
					if(DataCanbus.sDriverOnRight == 0){//左驾车架构
						if(rightlightstate != ((T4 >> 2) & 0x01)){
							rightlightstate = ((T4 >> 2) & 0x01);
							if(rightlightstate ==1){ 	
								if(!JumpPage.isCarUiTop()){
									HandlerCanbus.update(U_CAR_BACKCAR_UI, new int[]{1});
									SystemProperties.set("persist.lesc.video.ignore","true");
                                    ToolkitApp.threadSleep(200);
									iJumppage=true;
									JumpPage.carUI();
								}								
							}else{
								if(iJumppage&&JumpPage.isCarUiTop()){
									 ToolkitApp.threadSleep(350);
									SystemProperties.set("persist.lesc.video.ignore","false");
									 HandlerCanbus.update(U_CAR_BACKCAR_UI, new int[]{0});
								}
								iJumppage=false;
							}
						}
					}else{//右驾车架构
						if(rightlightstate != ((T4 >> 3) & 0x01)){
							rightlightstate = ((T4 >> 3) & 0x01);
							if(rightlightstate ==1){ 	
								if(!JumpPage.isCarUiTop()){
									HandlerCanbus.update(U_CAR_BACKCAR_UI, new int[]{1});
									SystemProperties.set("persist.lesc.video.ignore","true");
                                    ToolkitApp.threadSleep(200);
									iJumppage=true;
									JumpPage.carUI();
								}								
							}else{
								if(iJumppage&&JumpPage.isCarUiTop()){
								 ToolkitApp.threadSleep(350);
								 SystemProperties.set("persist.lesc.video.ignore","false");
								 HandlerCanbus.update(U_CAR_BACKCAR_UI, new int[]{0});
								}
								 iJumppage=false;
							}
						}
					}
				}else{
					Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(((T4 >> 2) & 0x01),((T4 >> 3) & 0x01) ,0);//是否开启右转向灯开启360环视
				}
				break;
			
			case 0x30: {
                // Version text is the bytes after offset+2, length-2 of them, decoded with the
                // platform default charset.
                String mm = new String(history, offset + 2, length - 2);
                HandlerCanbus.canbusVer(mm);
			}
			break;
			case 0x35: {
                byte im1 = history[offset + 2];
                byte im2 = history[offset + 3];
                // The two payload bytes are passed on with fixed extra arguments; their meaning is
                // decided by HandlerCanbus.
                HandlerCanbus.HandguijNew(im1, im2, true, 0x1200);
			}
			break;		
			default:
				break;
		}
	}
	
    /**
     * Attaches the preferences tick and the ACC and app-id notifications, then declares to
     * CANBUS_INFO which car pages exist; out detaches the same items in turn.
     */
    public void in() {
        mSph.addTick();
        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
		CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistCarUI = 1;
		CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mExistCarVol = 0;
		CANBUS_INFO.mExistCarField = 0;
		CANBUS_INFO.mExistCarEq = 0;
		CANBUS_INFO.mExistRotating = 0;
		CANBUS_INFO.mExistParonama = 0;
		CANBUS_INFO.mHideRadio =0;
	}
    
    public void out() {
        mSph.removeTick();
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        // Also stops the ACC countdown in case it is still running.
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
        EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
	}

    private Runnable mCarDisNormal = new Runnable() {
        public void run() {
            // Sends the MCU frame on each app-id change unless the new id is 13; the id is
            // recorded either way, so the frame goes once per change.
            if (appId_prev != DataMain.sAppId) {
                if (DataMain.sAppId != 13) {
                    ToolkitDev.writeMcu(0xE3, 0xC6, 0x02, 0xB0, 0x03);
                }
                appId_prev = DataMain.sAppId;
            }
        }
    };
	
	
	/**
	 * The setters share one pattern: publish the value, keep the static copy, and save it with
	 * putDelay only when it differs from the stored value. setLvdsMode and setAuxCarType also
	 * write the value to the MCU; the other two affect only this class.
	 */
	private void setCarVoiceAndroid(int my_int){
		HandlerCanbus.update(U_CAR_VOICE_ANDROID, new int[]{my_int});
		mCarVoiceAndroid = my_int;
        if (mSph.get(CAR_VOICE_ANDROID_SET, 0) != mCarVoiceAndroid) {
            mSph.putDelay(CAR_VOICE_ANDROID_SET, mCarVoiceAndroid);
        }
	}
    private void setRightEnterCamera(int my_int){		
        mRightEnterCamera = my_int;
        HandlerCanbus.update(U_TURN_RIGHT_ENTER_CAMERA, new int[]{mRightEnterCamera});
        if (mSph.get(RIGHT_ENTER_CAMERA, 0) != mRightEnterCamera) {
            mSph.putDelay(RIGHT_ENTER_CAMERA, mRightEnterCamera);
        }
    }
    private void setLvdsMode(int my_int){
        HandlerCanbus.update(U_CAR_LVDS_TYPE, new int[]{my_int});
        mLvdsMode = my_int;
        ToolkitDev.writeMcu(0xE3, 0xC6, 0x02, 0xB6, my_int);
        if (mSph.get(CAR_LVDS_MODE_SET, 0) != mLvdsMode) {
            mSph.putDelay(CAR_LVDS_MODE_SET, mLvdsMode);
        }
    }
	private void setAuxCarType(int my_int) {
        HandlerCanbus.update(U_CAR_SCREEN_TYPE, new int[]{my_int});
        mAuxCarType = my_int;
        ToolkitDev.writeMcu(0xE3, 0xA8, 0x05, my_int, 0x00, 0x00, 0x00, 0x00);
        if (mSph.get(CAR_AUXCAR_TYPE, 0) != mAuxCarType) {
            mSph.putDelay(CAR_AUXCAR_TYPE, mAuxCarType);
        }
	}

    // ACC状态变化时启动定时器，向MCU发送ACC状态并恢复保存的设置
    Runnable mAccOnOff = new Runnable() {
        public void run() {
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
				// Every ACC change restarts the countdown at 5, even if an earlier countdown is
				// still running.
				Recvflag =5;
        }
    };

    int Recvflag = 0;
    Runnable CONTROL_CAR_ACCON = new Runnable() {
        public void run() {
            // Decrement comes first, so from 5 the tick sends on four runs (4, 3, 2, 1) and on the
            // fifth removes itself and resets to 5. Settings are re-applied only while ACC is on,
            // and each of those runs writes LVDS and car type to the MCU again.
            Recvflag--;
            if (Recvflag > 0) {
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
					setLvdsMode(mSph.get(CAR_LVDS_MODE_SET, 0));
                    setAuxCarType(mSph.get(CAR_AUXCAR_TYPE, 0));
                    setRightEnterCamera(mSph.get(RIGHT_ENTER_CAMERA, 0));
					setCarVoiceAndroid(mSph.get(CAR_VOICE_ANDROID_SET, 0));
                }
            } else {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 5;
            }
        }
    };

	/**
	 * Code 0 needs at least two ints and code 1 at least five, since they are read without a
	 * length check; only code 2 checks. For code 0 the low byte of ints[0] chooses the setting:
	 * 0xF7 voice, 0xFE LVDS, 0xFF car type. Any other value goes to the MCU with ints[0] unmasked.
	 */
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
        switch (cmdCode) {            
			case 0:
                int data = ints[0]&0xFF;
				switch(data){ 
					case 0xF7:
						setCarVoiceAndroid(ints[1]);
						break;
					case 0xFE:
						setLvdsMode(ints[1]);  
						break;
					case 0xFF:
						setAuxCarType(ints[1]);
						break;
					default:
						ToolkitDev.writeMcu(0xE3, 0xc6, 0x02, ints[0], ints[1]);
						break;	
				}				
				break;
			case 1:
                ToolkitDev.writeMcu(227, 167, 5, ints[0], ints[1], ints[2], ints[3], ints[4]);
                break;
			case 2:
                if (ints != null && ints.length > 0)
                    setRightEnterCamera(ints[0]);
            break;
            default:
                break;
        }
    }
   
    public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
		switch (updateCode) {
			default:
				// Codes outside 0 to U_CNT_MAX-1 get no reply; others receive the current
				// DataCanbus.DATA entry.
				if (updateCode >= 0 && updateCode < U_CNT_MAX) {
                    ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
				}
			break;
		}
	}

    /**
     * No query codes are served; every call returns null.
     */
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		return null;
	}
}
