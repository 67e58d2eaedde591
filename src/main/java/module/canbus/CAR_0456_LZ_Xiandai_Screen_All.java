/*
 * Decodes CAN frames for one vehicle profile, driving radar, steering-wheel keys, climate, door
 * and reverse or side-camera state, and turns UI commands into MCU writes and saved settings.
 * onHandle() switches on the frame's first byte, publishes decoded values through
 * HandlerCanbus.update under numeric ids, and register() replays those ids to new callbacks. Timer
 * and event runnables added in in() and removed in out() send the clock, poll for the four-camera
 * view, restore volume when the app changes, and re-send ACC state for a few seconds after ACC on.
 * Settings live both in static fields and in mSph, so the static values are shared by every
 * instance of this class.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.DataApp;
import app.ObjApp;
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
import util.log.LogType;

public class CAR_0456_LZ_Xiandai_Screen_All extends CanbusBase
{
	/**
	 * Last seen DataMain.sAppId; 255 makes the first app-id notification only record the id,
	 * unless the id itself is 255.
	 */
	static int appId_prev = 255;
	
	/**
	 * Holds the persisted settings, read with mSph.get(slot, default) and written with putDelay;
	 * the slot numbers are the private constants below.
	 */
	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(
			getClass().getSimpleName(), 32);
	/**
	 * Slot numbers in mSph, distinct from the U_ ids, which are DataCanbus update ids published to
	 * the UI.
	 */
	private static final int CAR_AUXCAR_TYPE = 2;
	private static int mAuxCarType = 0;
	private static final int CAR_LVDS_MODE_SET = 7;
	public static final int U_CAR_LVDS_TYPE = 100;
	public static final int U_CAR_SCREEN_TYPE = 99;
	private static int mLvdsMode = 0;
	private static final int RIGHT_ENTER_CAMERA = 1;
	private static int mRightEnterCamera = 0;
	private static final int CAR_VOICE_ANDROID_SET = 15;
	private static final int CAR_UI_VOL_SET = 10;
	private static final int ANDROID_UI_VOL_SET = 11;
	/**
	 * When 1, the volume, mode and 0x37 wheel keys are forwarded to Android, and the
	 * volume-restore paths that need it to be 0 are skipped.
	 */
	private static int mCarVoiceAndroid = 0;
	private static int mCarUIVol = 20;
	private static int mAndroidVol = 36;
	public static final int U_CAR_ANDROID_UI_VOL = 106;
	public static final int U_CAR_UI_VOL = 105;
	public static final int U_CAR_VOICE_ANDROID = 102;
	public static final int U_TURN_RIGHT_ENTER_CAMERA = 101;
	public static final int U_CARTIME_HOUR = 107;
	public static final int U_CARTIME_MIN = 108;
	/**
	 * register() accepts ids only in 0..109, so every U_ id here must stay below this bound.
	 */
	public static final int U_CNT_MAX = 110; 
	public static final int U_CARTIME_FORMAT = 109;
	public static final int U_CAR_BACKCAR_UI = 98;
	
	/**
	 * Row index in KeyCanKeyTable of the last key pressed, kept so the release frame, which
	 * carries key 0, can send the matching release; 0xFF means none is pending.
	 */
	int TemCanKey = 0xFF;
	/**
	 * Reverse and 360-view bits from the previous 36 frame; a key 0x37 press only leaves the car
	 * video app while both are 0.
	 */
	int mbackCar = 0,m360viewCar = 0,mRadarCar = 0;
	/**
	 * Set only when this class opened the car UI for reverse or a side camera, so it is closed
	 * again only if this class opened it.
	 */
	private boolean iJumppage = false;
	/**
	 * Source volume saved when reverse or 360 view starts, restored when both end.
	 */
	int SrcVolPre = 0;
	int CanKey = 0;

/**
 * Dispatches one frame by its first byte; payload bytes start at start + 2, and every byte is
 * masked with 0xFF so values read as 0..255.
 */
@Override
    public void onHandle(byte[] canbusData, int start, int canbusDataLen) {
        switch (canbusData[start]) {
            case 48:
                // The payload after the two header bytes is the version text, so its length is
                // canbusDataLen - 2.
                HandlerCanbus.canbusVer(new String(canbusData, start + 2, canbusDataLen - 2));
                break;
            case 35:
                   {
                       int fl = canbusData[start + 2] & 0xFF;
                       int fml = canbusData[start + 3] & 0xFF;
                       int fmr = canbusData[start + 4] & 0xFF;
                       int fr = canbusData[start + 5] & 0xFF;		
                       
            		  // Radar pop-up logic runs only when the host reverse signal is off, and only
            		  // when one of the four front readings changed since the last frame.
            		  if (DataMain.sHostBackcar == 0) {
            			  if(Type1Xp1Data.RadarFl != fl || Type1Xp1Data.RadarFml != fml || Type1Xp1Data.RadarFmr != fmr || Type1Xp1Data.RadarFr != fr){
                      		// All four front readings at 0 while the radar view is shown sets
                      		// radarnum to 2 and hands closing to the 1-second CONTROL_CAR_RADAR
                      		// tick; any nonzero reading shows radar.
                      		if(fl == 0 && fml == 0 && fmr == 0 && fr == 0){
                      			if(DataMain.sRadar == 1){
                      				Type1Xp1Data.radarnum = 2;
										HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                      			}
                      		}
                      		else {
                      			HandlerMain.radar(1);
                      		}
            			  }
            			  Type1Xp1Data.RadarFl = fl;
            			  Type1Xp1Data.RadarFml = fml;
            			  Type1Xp1Data.RadarFmr = fmr;
            			  Type1Xp1Data.RadarFr = fr;
            		  }						  
						  Type1Xp1Data.RadarFl = fl;
						  Type1Xp1Data.RadarFml = fml;
						  Type1Xp1Data.RadarFmr = fmr;
						  Type1Xp1Data.RadarFr = fr;	
                       
                       // Distances are published on every frame, changed or not, from the same
                       // four raw bytes.
                       HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance56(canbusData[start + 2] & 0xFF));
                       HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance56(canbusData[start + 3] & 0xFF));
                       HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance56(canbusData[start + 4] & 0xFF));
                       HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance56(canbusData[start + 5] & 0xFF));
                       break;
                   }
            // Rear radar has no pop-up logic and only publishes the four converted distances.
            case 34:
                       HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance56(canbusData[start + 2] & 0xFF));
                       HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance56(canbusData[start + 3] & 0xFF));
                       HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance56(canbusData[start + 4] & 0xFF));
                       HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance56(canbusData[start + 5] & 0xFF));
                       break;
			case 32:	//操控按键type
			{
				byte B0 = canbusData[start + 2]; 
				byte B1 = canbusData[start + 3];

				// Finds the table row for the key code; if none matches, i ends at
				// KeyCanKeyTable.length and the default branch sends no press.
				CanKey = (int)(B0) & 0xFF;
				int i = 0;
				// Key 0 has no row, so a release frame never overwrites TemCanKey; keys with their
				// own cases still set TemCanKey, so their later key-0 release goes out through the
				// table.
				for (i = 0; i < KeyCanKeyTable.length; i = i + 1) {
					if(CanKey == KeyCanKeyTable[i][0]) {
						if(CanKey != 0x00) 
							TemCanKey = i;
						break;
					}	
				}
				switch(CanKey)
				{
					case 0x01:	//vol up
						// With B1 = 1 both press and release are sent at once, using the same code
						// as row {1, 7}; with mCarVoiceAndroid at 0 no press is sent.
						if (mCarVoiceAndroid == 1) {
							if ((((int) B1) & 0xFF) == 0x01) {
								HandlerAnalysis.keyEvent(7, 0);
								HandlerAnalysis.keyEvent(7, 1);
							}
						}
						break;
					case 0x02:	//vol down
						if (mCarVoiceAndroid == 1) {
							if ((((int) B1) & 0xFF) == 0x01) {
								HandlerAnalysis.keyEvent(8, 0);
								HandlerAnalysis.keyEvent(8, 1);
							}
						}
						break;
					case 0x06:	//mode
						if (mCarVoiceAndroid == 1) {
							if ((((int) B1) & 0xFF) == 0x01) {
								HandlerAnalysis.keyEvent(12, 0);
								HandlerAnalysis.keyEvent(12, 1);
							}
						}
						break;
					// On this canbus id the key acts as a toggle: only a change of B1 to 2 leaves
					// the car video app or opens the car UI, so a repeated 2 does nothing.
					case 0x37:
					if (DataCanbus.sCanbusId == 7995848) {
						// state is shared with nothing else and starts at 0, so the first B1 of 2
						// counts as a change.
						if (state != ((((int) B1) & 0xFF))) {
							state = ((((int) B1) & 0xFF));
							if (state == 0x02) {
									if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
											if (mbackCar == 0 && m360viewCar == 0) //倒车退出视频模块
											{
												HandlerAnalysis.keyEvent(6, 0);
												HandlerAnalysis.keyEvent(6, 1);
									        }

										}
									else if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)){
										JumpPage.carUI();
									  }
								}
						}
						}
					else if ((((int) B1) & 0xFF) == 0x01) {
							// On other canbus ids B1 = 1 sends press and release with the same
							// code as row {55, 5}.
							HandlerAnalysis.keyEvent(5, 0);
							HandlerAnalysis.keyEvent(5, 1);
						}
						break;
					// Example: key 0x03 with B1 = 1 finds row 2, sets TemCanKey = 2 and sends
					// press of code 4; the next frame, key 0x00 with B1 = 0, sends release of code
					// 4 and clears TemCanKey to 0xFF.
					default:
						if ((((int) B1) & 0xFF) == 0x01)
						{
							if( i < KeyCanKeyTable.length)
							{
								HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
							}
						}
						else if ((((int) B1) & 0xFF) == 0x00)
						{
							// 0xFF is above the table length of 31 rows, so the length check alone
							// already blocks the no-key state.
							if(TemCanKey < KeyCanKeyTable.length) 
							{
								if(TemCanKey != 0xFF)
									HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
							}
							TemCanKey = 0xFF;
						}								   					    
						break;
				}
				break;
			}
            case 33: //空调
				// Climate frame: byte 2 and byte 3 are bit flags, bytes 4 and 5 are left and right
				// set temperatures, byte 6 holds unit and mode bits, and byte 7 is a third
				// temperature-coded value.
				int mCarStyle = ((int) canbusData[start + 2]) & 0xff;
				int mAirAutoAmount = ((int) canbusData[start + 3]) & 0xff;
				int mAirRight = ((int) canbusData[start + 5]) & 0xff;
				int mAirleft = ((int) canbusData[start + 4]) & 0xff;
				int mLevelBlowr = ((int) canbusData[start + 7]) & 0xff;
				int mFate = ((int) canbusData[start + 6]) & 0xff;
				int mAirDoor = ((int) canbusData[start + 8]) & 0xff;
				// Each flag bit is published as a 0 or 1 under its own id; the low four bits of
				// byte 3 go out whole, 0..15, under id 21.
				HandlerCanbus.update(10, new int[] { (mCarStyle >> 7) & 0x01});
				HandlerCanbus.update(11, new int[] { (mCarStyle >> 6) & 0x01});
				HandlerCanbus.update(12, new int[] { (mCarStyle >> 5) & 0x01});
				HandlerCanbus.update(13, new int[] { (mCarStyle >> 3) & 0x01});
				HandlerCanbus.update(62, new int[] { (mCarStyle >> 2) & 0x01});
				HandlerCanbus.update(15, new int[] { (mCarStyle >> 1) & 0x01});
				HandlerCanbus.update(16, new int[] { (mCarStyle >> 0) & 0x01});
				HandlerCanbus.update(18, new int[] { (mAirAutoAmount >> 7) & 0x01});
 				HandlerCanbus.update(19, new int[] { (mAirAutoAmount >> 6) & 0x01});
				HandlerCanbus.update(20, new int[] { (mAirAutoAmount >> 5) & 0x01});
				HandlerCanbus.update(76, new int[] { (mAirAutoAmount >> 4) & 0x01});
				HandlerCanbus.update(21, new int[] { mAirAutoAmount & 0x0f});
				HandlerCanbus.update(37, new int[] { (mFate >> 6) & 0x01});
				int isFAfrenh = ((mFate >> 6) & 0x01);
				// With persist.fyt.reversetemp set, bytes 4 and 5 swap sides before decoding.
				boolean reversetemp = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                if (reversetemp) {
                    mAirRight = ((int) canbusData[start + 4]) & 0xff;
                    mAirleft =  ((int) canbusData[start + 5]) & 0xff;
                }
				// Raw 0x00 publishes -2, 0x7F publishes -3, and values outside 0x1F..0x3B publish
				// -1; inside, raw 32 gives 160 when bit 6 of byte 6 is 0, and 32 * 10 + 270 = 590
				// when it is 1.
				switch (mAirleft) {
				case 0x00:
					 HandlerCanbus.update(27, new int[] { -2 });
					break;	
				case 0x7f:
					 HandlerCanbus.update(27, new int[] { -3 });
					break;
				default:
					if (mAirleft >= 0x1F && mAirleft <= 0x3B) {
						if (isFAfrenh == 1) {
							 HandlerCanbus.update(27,
									new int[] { (mAirleft * 10) + (18 * 15) });
						} else {
							 HandlerCanbus.update(27, new int[] { mAirleft * 5 });
						}
					} else {
	                     HandlerCanbus.update(27, new int[] { -1 });
					}
					break;
				}
				switch (mAirRight) {
				case 0x00:
				 HandlerCanbus.update(28, new int[] { -2 });	
					break;
				case 0x7f:
					 HandlerCanbus.update(28, new int[] { -3 });
					break;				
				default:
					if (mAirRight >= 0x1F && mAirRight <= 0x3B) {
						if (isFAfrenh == 1) {
							 HandlerCanbus.update(28,
									new int[] { (mAirRight * 10) + (18 * 15) });
						} else {
							 HandlerCanbus.update(28,
									new int[] { mAirRight * 5 });
						}
					} else {
						 HandlerCanbus.update(28, new int[] { -1 });
					}
					break;
				}
				
				HandlerCanbus.update(67, new int[] { mFate & 0x01 });
				HandlerCanbus.update(65, new int[] { (mFate >> 3) & 0x01 });

				// Byte 7 is decoded with the same ranges, sentinels and unit bit as the two
				// temperatures and published under id 40.
				switch (mLevelBlowr) {
				case 0x00:
					 HandlerCanbus.update(40, new int[] { -2 });
					break;
				case 0x7F:
					 HandlerCanbus.update(40, new int[] { -3 });
					break;
				default:
					if (mLevelBlowr >= 0x1F && mLevelBlowr <= 0x3B) {
						if (isFAfrenh == 1) {
							 HandlerCanbus.update(40,
									new int[] { (mLevelBlowr * 10) + (18 * 15) });
						} else {
							 HandlerCanbus.update(40, new int[] { mLevelBlowr * 5 });
						}
					} else {
						 HandlerCanbus.update(40, new int[] { -1 });
					}
					break;
				}
				// Byte 9 packs four 2-bit fields, each 0..3, low bits first, under ids 29 to 32.
				HandlerCanbus.update(29, new int[] { canbusData[start + 9] & 0x03 });
				HandlerCanbus.update(30, new int[] { (canbusData[start + 9] >> 2) & 0x03 });
				HandlerCanbus.update(31, new int[] { (canbusData[start + 9] >> 4) & 0x03 });
				HandlerCanbus.update(32, new int[] { (canbusData[start + 9] >> 6) & 0x03 });


                break;
                case 36:
				{	
					// Door bits 7..2 of byte 2 go to ids 0..5.
					int mLight = (int) canbusData[start + 2];
					// persist.syu.reversefrontdoor swaps which of bits 7 and 6 feeds ids 2 and 1.
					if (!SystemProperties.getBoolean("persist.syu.reversefrontdoor", false)) {
						HandlerCanbus.update(2, new int[] { (mLight >> 7) & 0x01});
						HandlerCanbus.update(1, new int[] { (mLight >> 6) & 0x01});	                       	
					} else {
						HandlerCanbus.update(2, new int[] { (mLight >> 6) & 0x01});
						HandlerCanbus.update(1, new int[] { (mLight >> 7) & 0x01});							
					}
					HandlerCanbus.update(4, new int[] { (mLight >> 5) & 0x01});
					HandlerCanbus.update(3, new int[] { (mLight >> 4) & 0x01});
					HandlerCanbus.update(5, new int[] { (mLight >> 3) & 0x01});
					HandlerCanbus.update(0, new int[] { (mLight >> 2) & 0x01});
					
					// Runs only when the reverse bit (bit 0) or the 360 bit (bit 4) of byte 3
					// changed, so a repeated frame does not reopen the UI or change volume again.
					if(((canbusData[start + 3] >> 0) & 0x01) != mbackCar || ((canbusData[start + 3] >> 4) & 0x01) != m360viewCar){
                         // Read before the fields update, so moving straight from reverse to 360
                         // view neither saves the already lowered volume as SrcVolPre nor lowers
                         // it again.
                         boolean wasBackOr360 = mbackCar == 1 || m360viewCar == 1;
                         mbackCar = ((int) canbusData[start + 3] >> 0) & 0x01;	
						m360viewCar = ((int) canbusData[start + 3] >> 4) & 0x01;
                         // With the host's own reverse detection enabled, these bits update the
                         // fields but open no UI and change no volume.
                         if (DataMain.sHostbackcarEnable == 0) {
					         if(mbackCar == 1 ||  m360viewCar == 1){  //倒车直接打开视频模块
							       // The video-ignore property is set and a 200 ms pause taken
							       // before opening the car UI, and iJumppage records that this
							       // class opened it.
							       boolean mMap=JumpPage.isCarUiTop(); 
									 if(!mMap){
										   HandlerCanbus.update(U_CAR_BACKCAR_UI, new int[] { 1 });
										   SystemProperties.set("persist.lesc.video.ignore", "true");
										   ToolkitApp.threadSleep(200);
										   iJumppage = true;
										   JumpPage.carUI();
									  	}
						 					HandlerMain.radar(0);
						 					// Volume drops to zero when DataSound.sBackcarMute is
						 					// nonzero, otherwise to sVolSrc * sBackcarPercent /
						 					// sBackcarPercentMax rounded; for example 20 * 50 /
						 					// 100 + 0.5 = 10.5, cast to 10.
						 					int tempSrcVolNew = 0;
						 					if (DataSound.sBackcarMute == 0) {
							 				float toolValue = DataSound.sVolSrc*DataSound.sBackcarPercent/DataSound.sBackcarPercentMax +0.5f;
                         			  		tempSrcVolNew = (int)toolValue; 
						 					}
						 					if (!wasBackOr360) {
						 						SrcVolPre = DataSound.sVolSrc;
						 						HandlerSound.volSrc(tempSrcVolNew);
						 					}					                 
                       				}
				         			else if(mbackCar == 0 &&  m360viewCar == 0){						  
										// Restores the saved volume, then closes the car UI with
										// key 6 only if this class opened it and it is still on
										// top, clearing the video-ignore property 350 ms later.
										HandlerSound.volSrc(SrcVolPre);
										 if(iJumppage && (JumpPage.isCarUiTop())){  //倒车退出视频模块	
											HandlerAnalysis.keyEvent(6, 0);  
											HandlerAnalysis.keyEvent(6, 1);
								        	ToolkitApp.threadSleep(350);
											SystemProperties.set("persist.lesc.video.ignore", "false");
										}
                  					 iJumppage = false;			
									}
                   				}			
                         }					
						// The turn-signal camera works like reverse but uses bit 2 of byte 6 for
						// left-hand drive and bit 3 for right-hand drive, and acts only on a
						// change of that bit.
						if (mRightEnterCamera == 1) {
							if (DataCanbus.sDriverOnRight == 0) {
								if (rightlightstate != (((int) canbusData[start + 6] >> 2) & 0x01)) {
									rightlightstate = ((int) canbusData[start + 6] >> 2) & 0x01;
									if (rightlightstate == 1) {
										boolean mMap2=JumpPage.isCarUiTop(); 
										 if(!mMap2){
											   HandlerCanbus.update(U_CAR_BACKCAR_UI, new int[] { 1 });
											   SystemProperties.set("persist.lesc.video.ignore", "true");
											   ToolkitApp.threadSleep(200);
											   iJumppage =true;
											   JumpPage.carUI();
										}

									} else if (rightlightstate == 0) {
										// Closing here publishes U_CAR_BACKCAR_UI 0 rather than
										// sending key 6, and changes no volume.
										if ((iJumppage && (JumpPage.isCarUiTop()))) {
											ToolkitApp.threadSleep(350);
											SystemProperties.set("persist.lesc.video.ignore", "false");
											HandlerCanbus.update(U_CAR_BACKCAR_UI, new int[]{ 0 });
										}
										iJumppage = false;
									}

								}
								}else {
									// Same steps as the left-hand-drive branch, using bit 3.
									if (rightlightstate != (((int) canbusData[start + 6] >> 3) & 0x01)) {
										rightlightstate = ((int) canbusData[start + 6] >> 3) & 0x01;
										if (rightlightstate == 1) {
											boolean mMap3 = JumpPage.isCarUiTop();
											if (!mMap3) {
												HandlerCanbus.update(U_CAR_BACKCAR_UI, new int[]{ 1});
												SystemProperties.set("persist.lesc.video.ignore", "true");
												ToolkitApp.threadSleep(200);
												iJumppage = true;
												JumpPage.carUI();
											}
										} else if (rightlightstate == 0) {
											if (iJumppage && (JumpPage.isCarUiTop())) {  //倒车退出视频模块
												ToolkitApp.threadSleep(350);
												SystemProperties.set("persist.lesc.video.ignore", "false");
												HandlerCanbus.update(U_CAR_BACKCAR_UI, new int[]{0 });
											}
											iJumppage = false;
										}
									}
							}
                   		} else {
							// With the turn-signal camera off, both bits go to the Type1Xp1Data
							// helper, so that helper handles them instead of the steps above.
							Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(((int) canbusData[start + 6] >> 2) & 0x01, ((int) canbusData[start + 6] >> 3) & 0x01,
									0);

						}
                 	}
				break;
                case 53:
                    // Passes the two payload bytes to the shared HandguijNew handler with the flag
                    // true and the value 0x1200.
                    HandlerCanbus.HandguijNew(canbusData[start + 2], canbusData[start + 3], true, 0x1200);
                    break;

		}
	}
	/**
	 * Last turn-signal camera bit seen, shared by the left- and right-hand-drive branches.
	 */
	int rightlightstate = 0 ;
	/**
	 * Countdown for CONTROL_CAR_ACCON: reset to 5, so the tick sends four times and removes itself
	 * on the fifth.
	 */
	int Recvflag = 0;
	/**
	 * Each row pairs a CAN key code with the code passed to HandlerAnalysis.keyEvent; lookup is
	 * linear and stops at the first match.
	 */
	int [][]KeyCanKeyTable =new int[][]
            {
        {1 , 7},//        StW_Vol_Up  ,// PSW_Inc_Press    
        {2 , 8},//        StW_Vol_Down,// PSW_Dec_Press    
        {3 , 4},//        StW_Prev    ,// PSW_Prev_Press   
        {4 , 3},//        StW_Next    ,// PSW_Next_Press   
        {5 , 18},//        StW_SWC    ,// PSW_atm_Press    
        {6 , 12},//        StW_mode   ,// PSW_Vol_Press    
        {7 , 2},//        StW_call    ,// PSW_Call_Press   
        {8 , 13},//        StW_MuTe    ,// PSW_Mute_Press   
        {9 , 1},//        StW_Power   ,// PSW_On_Press     
        {10 , 26},//	    StW_RPTT,			
        {11 , 13},//	    StW_Move_Mute,		
        {12, 6},//	    StW_Nav,			
        {14, 34},//Switch1	    StW_User3,		
        {15, 35},//Switch2	    StW_User4,		
        {16, 32},//Ok	    StW_User1,			
        {17, 33},//Back	    StW_User2,			
        {18, 29},//StW_Nav_Cxl	
        {51, -1},//P        
        {52, 24},//R        StW_Reverse
        {53, 22},//N        StW_Neutral
        {54, 53},//D        StW_Drive  
        {55, 5}, //StW_SD         
        {56, 38},//+        StW_Gear_P1
        {57, 18},//StW_SWC_SD     
        {61, 56},//stw_Park_P	
        {63, 0},
        {72, 29},//Media1	
        {73, 32},//Media2	
        {74, 33},//Media3	
        {75, 34},//Media4	
        {76, 35},//Media5	
        };
    /**
     * what 0 carries a subcommand in ints[0] and a value in ints[1], what 1 needs five ints for
     * the MCU, and what 2 sets the turn-signal camera.
     */
    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        switch (what) {
            case 0:
            // 0xFE, 0xFF, 0xF7, 0xFD and 0xFC are kept and saved locally and never reach the
            // default MCU write; each setter decides whether to write the MCU itself.
            switch (ints[0] & 0xff) {
            	case 0xFE:
					setLvdsMode(ints[1]);
					break;
				case 0xFF:
					setAuxCarType(ints[1]);
					break;
				case 0xF7:
				setCarVoiceAndroid(ints[1]);
				break;
				case 0xFD:
				setCarUIVol(ints[1]);
				break;
				case 0xFC:
				setAndroidUIVol(ints[1]);
				break;
				// Turning the option on also sets source volume to mCarUIVol, unless the
				// video-ignore property is set or voice goes to Android, and then continues into
				// the MCU write.
				case 0xB5:
					if (ints[1] == 1) {
						boolean tempCarVideo = SystemProperties.getBoolean("persist.lesc.video.ignore",false);
						if( !tempCarVideo )
						{
							if (mCarVoiceAndroid == 0) {
								HandlerSound.volSrcCmd(mCarUIVol);
							}
						}
					}
					// falls through to send the setting to the MCU
				default:
				// Forwards any other subcommand as a two-byte 0xC6 setting.
				ToolkitDev.writeMcu(0xe3, 0xc6, 2, ints[0], ints[1]);
				break;
            }
                break;
			case 1:
					ToolkitDev.writeMcu(0xe3, 0xa7, 5, ints[0], ints[1],ints[2],ints[3],ints[4]);
                break;
            case 2:
				// Only this branch checks its array; an empty array is ignored.
				if (ints == null || ints.length <= 0) {
					return;
				 }
				setRightEnterCamera(ints[0]);
				break;
        }
    }
	/**
	 * timecnt drives the value sent under U_CARTIME_FORMAT in mSendTime.
	 */
	int state = 0,timecnt = 0;
	
	/**
	 * Runs every 500 ms and publishes the local hour, 0..23, and minute for the UI.
	 */
	private Runnable mSendTime = new Runnable() {
		
		@Override
		public void run() {
			Time time = new Time(Time.getCurrentTimezone());
	    	time.setToNow();
	    	byte hour_format = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 0x01 : 0x00);	
	    	byte hour = (byte) time.hour;                 // 0-23
			byte minute = (byte) time.minute;

			int []hourtemp = new int[]{ hour };
			int []mintemp = new int[]{ minute };

			HandlerCanbus.update(U_CARTIME_HOUR, hourtemp);
			HandlerCanbus.update(U_CARTIME_MIN, mintemp);


			   // Counts 1, 0, 1, 0 across runs, so the value published under U_CARTIME_FORMAT
			   // toggles each run.
			   timecnt++;
						         if(timecnt >= 2)
								 	  timecnt = 0;
						         int []timecnttemp = new int[]{ timecnt };
								  HandlerCanbus.update(U_CARTIME_FORMAT, timecnttemp);		

		}
	};
	 /**
	  * Every 200 ms, re-sends the 0x90 command while host reverse is on, the four-camera app is on
	  * top, or its show property is nonzero.
	  */
	 private Runnable mCarBack = new Runnable() {

	        @Override
	        public void run() {
	        	if (DataMain.sHostBackcar == 1 || JumpPage.isAppTop("com.valdetra.fourcamera2") || SystemProperties.getInt("persist.lsec.fourcamera2.show" , 0) != 0) {
                    ToolkitDev.writeMcu(0xe3, 0x90, 1, 0x35);
                } 
	        }
	    };
	 /**
	  * When the app id changes away from 13 and voice stays on the car, restores the Android UI
	  * volume; appId_prev is then updated so each change acts once.
	  */
	 private Runnable mCarDisNormal = new Runnable() {
			
			@Override
			public void run() {
				if (CAR_0456_LZ_Xiandai_Screen_All.appId_prev != DataMain.sAppId) {
	                if (DataMain.sAppId != 13 && 13 == CAR_0456_LZ_Xiandai_Screen_All.appId_prev && CAR_0456_LZ_Xiandai_Screen_All.mCarVoiceAndroid == 0) {
	                     HandlerSound.volSrcCmd(CAR_0456_LZ_Xiandai_Screen_All.mAndroidVol);
	                }
	                appId_prev = DataMain.sAppId;
				}
	            }
		};

	  /**
	   * The tick is added before Recvflag is reset, and both happen on the same call, so the tick
	   * starts from 5.
	   */
	  Runnable mAccOnOff = new Runnable() {

	        @Override
	        public void run() {
	        	HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
	        	Recvflag = 5;
	        }
	    };
		 /**
		  * Each tick decrements Recvflag and, while it stays above 0, resends ACC state; with ACC
		  * on it also reloads the four saved settings from mSph.
		  */
		 Runnable CONTROL_CAR_ACCON = new Runnable() {

	        @Override
	        public void run() {
	        	
					Recvflag --;
					if(Recvflag > 0)
					{	
					ToolkitDev.writeMcu(0xe3, 0x81, 1, DataMain.sAccOn);
	               if (DataMain.sAccOn == 1) { 
					         setRightEnterCamera(mSph.get(RIGHT_ENTER_CAMERA, 0));
							 setCarVoiceAndroid(mSph.get(CAR_VOICE_ANDROID_SET, 0));
							 setCarUIVol(mSph.get(CAR_UI_VOL_SET, 20));
							 setAndroidUIVol(mSph.get(ANDROID_UI_VOL_SET, 36));
							 // Restores the Android volume only when neither the car video app nor
							 // app 13 is on top and voice is not sent to Android.
							 if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix) && DataMain.sAppId != 13) {
							 	ObjApp.getMsgView().msg(LogType.CANBUS, "HandlerSound.volSrcCmd 3333333  = " + mAndroidVol + "----DataMain.sAppId = " + DataMain.sAppId);
                                if (mCarVoiceAndroid == 0) {
                                    HandlerSound.volSrcCmd(mAndroidVol);
                                }
							 }
						
						}
					}
					else
					{
						// Stops itself and re-arms the counter, so the next ACC notification
						// starts a fresh four-send cycle.
						HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
						Recvflag = 5;
					}
	        				
	        }
	    };
    /**
     * Registers the runnables and declares the module's features; the later mExistAirControl = 1
     * overrides the earlier 0.
     */
    @Override
    public void in() {
        mSph.addTick();
        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);

		 HandlerCanbus.add500msTick(mSendTime);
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
						  CANBUS_INFO.mHideRadio = 0;
		HandlerCanbus.add200msTick(mCarBack);
	    CANBUS_INFO.mExistAirControl = 1;

    }

    /**
     * Undoes in(), and also removes the ACC tick in case its countdown is still running.
     */
    @Override
    public void out() {
        mSph.removeTick();
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
		HandlerCanbus.remove200msTick(mCarBack);
		HandlerCanbus.remove500msTick(mSendTime);

    }
	
	 /**
	  * Each setter publishes the value under its U_ id, keeps it in a static field, and saves it
	  * with putDelay only when it differs from the stored value, so an unchanged value causes no
	  * write.
	  */
	 private void setCarVoiceAndroid(int data) {
        int iCarVoiceAndroid = data;
        HandlerCanbus.update(U_CAR_VOICE_ANDROID, new int[] { iCarVoiceAndroid });
        mCarVoiceAndroid = iCarVoiceAndroid;
        int iCarVoiceAndroidSet = mSph.get(CAR_VOICE_ANDROID_SET, 0);
        if (iCarVoiceAndroidSet != mCarVoiceAndroid) {
            mSph.putDelay(CAR_VOICE_ANDROID_SET, mCarVoiceAndroid);
        }
        
    }
	private void setAndroidUIVol(int data) {
        int iAndroidVol = data;
        HandlerCanbus.update(U_CAR_ANDROID_UI_VOL, new int[] { iAndroidVol });
        mAndroidVol = iAndroidVol;
        int iAndroidVolSet = mSph.get(ANDROID_UI_VOL_SET, 36);
        if (iAndroidVolSet != mAndroidVol) {
            mSph.putDelay(ANDROID_UI_VOL_SET, mAndroidVol);
        }
    }
	private void setCarUIVol(int data) {
        int iCarUIVol = data;
        HandlerCanbus.update(U_CAR_UI_VOL, new int[] { iCarUIVol });
        mCarUIVol = iCarUIVol;
        int iCarUIVolSet = mSph.get(CAR_UI_VOL_SET, 20);
        if (iCarUIVolSet != mCarUIVol) {
            mSph.putDelay(CAR_UI_VOL_SET, mCarUIVol);
        }
    }

    private void setRightEnterCamera(int data) {
        mRightEnterCamera = data;
        HandlerCanbus.update(U_TURN_RIGHT_ENTER_CAMERA, new int[] { mRightEnterCamera });
        int iRightEnterCameraSet = mSph.get(RIGHT_ENTER_CAMERA, 0);
        if (iRightEnterCameraSet != mRightEnterCamera) {
            mSph.putDelay(RIGHT_ENTER_CAMERA, mRightEnterCamera);
        }
    }
	
    /**
     * Unlike the volume setters, this also writes the mode to the MCU as setting 0xB6 before
     * saving it.
     */
    private void setLvdsMode(int data) {
        HandlerCanbus.update(U_CAR_LVDS_TYPE, new int[] { data });
        mLvdsMode = data;
        ToolkitDev.writeMcu(0xe3, 0xc6, 2, 0xb6, mLvdsMode);
        int iLvdsModeSet = mSph.get(CAR_LVDS_MODE_SET, 0);
        if (iLvdsModeSet != mLvdsMode) {
            mSph.putDelay(CAR_LVDS_MODE_SET, mLvdsMode);
        }
    }

    /**
     * Sends the type as the first of five MCU bytes, the other four 0, then saves it like the
     * other setters.
     */
    private void setAuxCarType(int data) {
        HandlerCanbus.update(U_CAR_SCREEN_TYPE, new int[] { data });
        mAuxCarType = data;
        ToolkitDev.writeMcu(0xe3, 0xa8, 5, mAuxCarType, 0, 0, 0, 0);
        int iAuxCarTypeSet = mSph.get(CAR_AUXCAR_TYPE, 0);
        if (iAuxCarTypeSet != mAuxCarType) {
            mSph.putDelay(CAR_AUXCAR_TYPE, mAuxCarType);
        }
    }
    
    /**
     * Always returns null, so callers get no objects from this module.
     */
    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        return null;
    }
    /**
     * Replays the current DataCanbus value for an id to one callback; ids outside 0..109 get no
     * reply.
     */
    @Override
    public void register(IModuleCallback callback, int what, int update) throws RemoteException {
        if (what >= 0 && what < U_CNT_MAX) {
            ModuleCallbackList.update(callback, what, new int[] { DataCanbus.DATA[what] });
        }
    }
}
