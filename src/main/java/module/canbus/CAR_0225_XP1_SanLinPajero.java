/*
 * Turns incoming CAN frames for this vehicle into HandlerCanbus and HandlerMain updates, and sends
 * amplifier settings to the MCU through ToolkitDev.writeMcu. onHandle switches on the first byte
 * of each frame and decodes coded values, bit fields, radar bytes, a version string and
 * steering-key presses. in() reads the upper 16 bits of DataCanbus.sCanbusId to choose which
 * features CANBUS_INFO reports. For one variant it also hooks an ACC-on notification that starts a
 * timed MCU write sequence. Sound settings go from DataSound into target fields, CONTROL_CAR_AMP
 * moves the sent values toward those targets, and each write passes through a CarAmpReg that
 * merges rapid changes into one delayed MCU write.
 */
package module.canbus;

import android.content.res.Configuration;
import android.os.RemoteException;
import android.os.SystemProperties;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.sound.DataSound;

import util.ConcurrentSparseArray;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.ToolkitMath;

public class CAR_0225_XP1_SanLinPajero extends CanbusBase{
	int CanKey=0;
	/**
	 * Pairs of incoming key code and code passed to HandlerAnalysis.keyEvent, searched linearly.
	 * Different incoming codes may map to the same output, as 0x09 and 0x20 both give 0x12.
	 */
	int [][] KeyCanKeyTable={{0X01,0X07},{0X02,0X08},{0X03,0X03},{0X04,0X04},{0X05,0X02},{0X06,0X0D},
					{0X07,0X02},{0X08,0X0D},{0X09,0X12},{0X0A,0X1A},{0X20,0X12},{0X21,0X1A}};
	/**
	 * 37 entries, so any volume clamped to 0..36 is a valid index. For example, volume 10 maps to
	 * 19.
	 */
	private static final int[] MAIN_CARVOL_TABLE={0,3,6,8,10,12,14,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45};
	int icyt_oulande_type=0;
	/**
	 * 0xFF means no pressed key is remembered. Otherwise it holds the KeyCanKeyTable row of the
	 * last pressed key until its release frame.
	 */
	int TemCanKey = 0xFF;
	/**
	 * Resets cnt to 0, which arms the numbered write sequence in mCarAmpOn, and then registers it
	 * on the one-second tick.
	 */
	Runnable mAccOnOff=new Runnable() {

		@Override
		public void run() {
			cnt=0;
			HandlerAnalysis.add1STick(mCarAmpOn);
		}
	};
	/**
	 * -1 means the sequence is idle, so mCarAmpOn only sends the ACC on/off frame.
	 */
	int cnt=-1;
	/**
	 * While cnt is armed, each run raises cnt and sends frames chosen by cnt%5 at 1 to 4. A
	 * remainder of 0 sends nothing. At 20 the sequence stops, so it plays four times (cnt 1-4,
	 * 6-9, 11-14, 16-19). The first argument 1+1 is simply 2.
	 */
	private Runnable mCarAmpOn=new Runnable() {

		@Override
		public void run() {
			if(cnt>=0){
				cnt++;
			}
			if(DataMain.sAccOn==1){
				ToolkitDev.writeMcu(0xe3, 0x84, 1+1, 9, 1);
				if(cnt>=0){
					if(cnt%5==1){
						ToolkitDev.writeMcu(0xe3, 0x84, 2, 4, 7);
						ToolkitDev.writeMcu(0xe3, 0x84, 1+1, 1, 11);
					}
					if(cnt%5==2){
						ToolkitDev.writeMcu(0xe3, 0x84, 2, 5, 7);
						ToolkitDev.writeMcu(0xe3, 0x84, 1+1, 2, 11);
					}
					if(cnt%5==3){
						ToolkitDev.writeMcu(0xe3, 0x84, 2, 6, 7);
						ToolkitDev.writeMcu(0xe3, 0x84, 1+1, 8, 20);
					}
					if(cnt%5==4){
						ToolkitDev.writeMcu(0xe3, 0x84, 2, 7, 5);
					}
					if(cnt==20){
						cnt=-1;
					}
				}
				
			}else{
				ToolkitDev.writeMcu(0xe3, 0x84, 1+1, 9, 0);
			}
			
		}
	};
    public static final int U_CNT_MAX = 0x62;
    private static final int CAR_AMP_VOL = 0;
	// 设置左右平衡值
	private static final int CAR_AMP_BAL = 1;
	// 设置低音值
	private static final int CAR_AMP_BASS = 3;
	// 设置前后平衡值
	private static final int CAR_AMP_FAD = 2;
	// 设置中音
	private static final int CAR_AMP_MID = 5;
	// 设置高音
	private static final int CAR_AMP_TRE = 4;
	
	private static final int[] EQ_TABLE={0,2,3,4,5,6,7,8,9,10,12};
	private static final int[] BALANCE_FADE_TABLE={0,2,3,5,6,8,9,10,11,12,13,14,16,17,19,20,22};
	/**
	 * Filled only by init(). controlCarAmp ignores ids with no entry here.
	 */
	private static final ConcurrentSparseArray<CarAmpReg> REG_ARRAY=new ConcurrentSparseArray<>();

	/**
	 * Each mCarX/mDstX pair holds the last value sent and the value wanted. The mDst fields are
	 * set from DataSound through table lookups.
	 */
	private static int mCurrVol;
	private static int mDstVol;
	private static int mCarBal;
	private static int mDstBal;
	private static int mCarFad;
	private static int mDstFad;
	private static int mCarTreble;
	private static int mDstTreble;
	private static int mCarSenor;
	private static int mDstSenor;
	private static int mCarBass;
	private static int mDstBass;
	/**
	 * cmd alternates between these two bytes on successive calls through cmdindex.
	 */
	int [] cmdid={0x22,0xCC};
	int cmdindex=0;
	
	private int reInitEqCnt;
	private int DATA_TO_CANBUS_DELAY_TIME=100;
	/**
	 * Runs on the 100 ms tick, and each run sends only values whose target has changed. Volume
	 * moves one table step per run, so going from 0 to 45 takes 45 runs.
	 */
	private Runnable CONTROL_CAR_AMP=new Runnable() {

		@Override
		public void run() {
			if(!DataCanbus.isAnalysisByServer()) {
				return;
			}
				
			// Every tenth run re-sends all six settings through initAmp. setVol2Ic resets this
			// counter while volume is still stepping.
			reInitEqCnt++;
			if(reInitEqCnt==10){
				reInitEqCnt=0;
				initAmp();
			}
			// Skipped at the current 100. At 300, for example, checkCnt reaches 3 on every third
			// run, and that run returns before sending.
			if(DATA_TO_CANBUS_DELAY_TIME>100) {
				checkCnt++;
				if(checkCnt==(DATA_TO_CANBUS_DELAY_TIME/100)) {
					checkCnt=0;
					return;
				}
			}
			int accOn=DataMain.sAccOn;
			int mcuOn=DataMain.sMcuOn;
			int mute=DataSound.sMuteSrc;
			// ACC off, MCU off or mute forces the target volume to table entry 0.
			if(accOn==0 || mcuOn==0 || mute==1){
				mDstVol=MAIN_CARVOL_TABLE[0];
			}else{
				mDstVol=MAIN_CARVOL_TABLE[ToolkitMath.clamp(DataSound.sVolSrc, 0, 36)];
			}
			
			if (CANBUS_INFO.mExistCarVol == 1) {
				if(mCurrVol!=mDstVol){
					setVol2Ic();
				}
			}
			
			if (CANBUS_INFO.mExistCarEq == 1) {
				// Called with null so that the EQ targets are re-read from DataSound on every run,
				// not only when the sound module pushes a change.
				eq2Ic(null);
				if(mCarBass!=mDstBass){
					mCarBass=mDstBass;
					setBass2Car();
				}
				if(mCarSenor!=mDstSenor){
					mCarSenor=mDstSenor;
					setSenor2Car();
				}
				if(mCarTreble!=mDstTreble){
					mCarTreble=mDstTreble;
					setTre2Car();
				}
			}
			
			if (CANBUS_INFO.mExistCarField == 1) {
				field2Ic(null);
				if(mCarFad!=mDstFad){
					mCarFad=mDstFad;
					setFad2Car();
				}
				if(mCarBal!=mDstBal){
					mCarBal=mDstBal;
					setBal2Car();
				}
			}
		}
	};
	private int checkCnt=0;

    /**
     * Offsets count from startIndex, with byte 0 holding the frame type. Bytes are masked with
     * 0xFF where an unsigned value is needed, because Java bytes are signed.
     */
    @Override
    public void onHandle(byte[] datas, int startIndex, int length) {
        switch (datas[startIndex]) {
            case 0x55:{
				byte mRadT2 = datas[startIndex + 2];
				byte mRadT2o = datas[startIndex + 3];
				byte mRadT3= datas[startIndex + 4];
				byte mRadT3o= datas[startIndex + 5];
				byte mRadT4= datas[startIndex + 6];
				byte mRadT4o= datas[startIndex + 7];
				byte mRadT1= datas[startIndex + 9];
				boolean mRadInRegrad=SystemProperties.getBoolean("persist.fyt.reversetemp", false);
				// 左右温度互换
				if(mRadInRegrad)
				{
					mRadT2 = datas[startIndex + 3];
					mRadT2o = datas[startIndex + 2];
				}
				// Two codes give fixed markers (0x10 gives -2, 0x50 gives -3), and values below 10
				// give -1. Other values map as (v-36)*5+180, so 40 gives 200.
				switch (mRadT2 & 0xFF) {
				case 0x10:
					HandlerCanbus.update(0x1b, -2);
					break;
				case 0x50:
					HandlerCanbus.update(0x1b, -3);
					break;
				default:
					if ((mRadT2 & 0xFF) < 10) {
						HandlerCanbus.update(0x1b, -1);
						break;
					}
					HandlerCanbus.update(0x1b, ((mRadT2 & 0xFF) - 36) * 5 +180);

					break;
				}
				switch (mRadT2o & 0xFF) {
				case 0x10:
					HandlerCanbus.update(0x1c, -2);
					break;
				case 0x50:
					HandlerCanbus.update(0x1c, -3);
					break;
				default:
					if ((mRadT2o & 0xFF) < 10) {
						HandlerCanbus.update(0x1c, -1);
						break;
					}
					HandlerCanbus.update(0x1c, ((mRadT2o & 0xFF) - 36) * 5+180);
					break;
				}
				// The low and high nibbles, and the low two bits of each nibble of the next byte,
				// go to separate HandlerCanbus slots.
				HandlerCanbus.update(0x15, mRadT3 & 0x0F);
				HandlerCanbus.update(0x4d, (mRadT3 >> 4) & 0x0F);
				HandlerCanbus.update(0x1d, mRadT3o & 0x03);
				HandlerCanbus.update(0x1e, (mRadT3o >> 4) & 0x03);
				HandlerCanbus.update(13, mRadT4 & 0x01);
				HandlerCanbus.update(11, (mRadT4 >> 1) & 0x01);
				// This bit is inverted, so a clear bit reports 1.
				HandlerCanbus.update(14, ((mRadT4 >> 2) & 0x01) == 0 ? 1 : 0);
				HandlerCanbus.update(16, (mRadT4 >> 6) & 0x01);
				HandlerCanbus.update(12, mRadT4o & 0x03);
				
				// tt is ten times the signed byte. For tt below 400 the result is 1000-(400-tt),
				// so a byte of 30 gives 900. From 400 to 1250 it is tt+600, so 45 gives 1050.
				// Above 1250 it stays 0. Only results above 600 are passed to tempOut, so a byte
				// below 21, or any byte read as negative, reports nothing.
				int mTEMOut = 0;
				int tt =  mRadT1 * 10;
				if(tt < 400)
					mTEMOut = 1000 - (400 - tt);
				else  if(tt >= 400 && tt <= 1250)
					mTEMOut = tt + 1000 - 400;
			if(mTEMOut > 60 * 10){
				HandlerMain.tempOut(mTEMOut);
			}
				}
				
				break;
            case 0x26:
                byte hand_state = datas[startIndex + 2];
                byte hand_gear = datas[startIndex + 3];
                // Passes bytes 2 and 3 unmasked, with false and 1350, to
                // HandlerCanbus.HandguijNew.
                HandlerCanbus.HandguijNew(hand_state, hand_gear, false, 1350);
                break;
            case 0x24:
                    byte doorState = datas[startIndex + 2];
                    // Bits 5 to 2 go to slots 0, 5, 4 and 3. Bits 0 and 1 go to slots 1 and 2, in
                    // swapped order when sDriverOnRight is not 0.
                    HandlerCanbus.update(0, doorState >> 5 & 1);
                    HandlerCanbus.update(5, doorState >> 4 & 1);
                    HandlerCanbus.update(4, doorState >> 3 & 1);
                    HandlerCanbus.update(3, doorState >> 2 & 1);
                    if(DataCanbus.sDriverOnRight==0) {
                    	HandlerCanbus.update(1, doorState >> 0 & 1);
                        HandlerCanbus.update(2, doorState >> 1 & 1);
                    }else {
                        HandlerCanbus.update(1, doorState >> 1 & 1);
                    	HandlerCanbus.update(2, doorState >> 0 & 1);
                    }
                break;
            case 0x41:
                    // Each value is big-endian over two bytes, so 0x01 and 0x2C give 300.
                    int l_radar = (datas[startIndex + 3] & 0xFF) + (datas[startIndex + 2] << 8 & 0xFF00);
                    int r_radar = (datas[startIndex + 5] & 0xFF) + (datas[startIndex + 4] << 8 & 0xFF00);
                    HandlerCanbus.update(0x408, l_radar);
                    HandlerCanbus.update(0x407, r_radar);

                break;
            case 0x57:
                // Builds the text from length-2 bytes after the two header bytes, using the
                // platform default charset.
                String ver = new String(datas, startIndex+2, length-2);
				HandlerCanbus.canbusVer(ver);
                break;
            case 0x03:
					// Each of the eight bytes is converted by CarGetRadarDistance before it is
					// passed on.
					HandlerMain.radarFl(CarGetRadarDistance((int) datas[startIndex+2] & 0xff));
					HandlerMain.radarFml(CarGetRadarDistance((int) datas[startIndex+3] & 0xff));
					HandlerMain.radarFmr(CarGetRadarDistance((int) datas[startIndex+4] & 0xff));
					HandlerMain.radarFr(CarGetRadarDistance((int) datas[startIndex+5] & 0xff));
					HandlerMain.radarRl(CarGetRadarDistance((int) datas[startIndex+6] & 0xff));
					HandlerMain.radarRml(CarGetRadarDistance((int) datas[startIndex+7] & 0xff));
					HandlerMain.radarRmr(CarGetRadarDistance((int) datas[startIndex+8] & 0xff));
					HandlerMain.radarRr(CarGetRadarDistance((int) datas[startIndex+9] & 0xff));
            	break;
        case 0x20:
            if (!DataCanbus.isAnalysisByServer()) {
                return;
            }
            int KeyState = datas[startIndex + 2];
            int KeyValue = datas[startIndex + 3];
            CanKey = KeyState & 0xFF;
            int i = 0;
            int j = 0;
            // If no row matches, i ends equal to the table length. Press handling then sends
            // nothing, but TemCanKey keeps its old value.
            for (i = 0; i < KeyCanKeyTable.length; i++) {
                if (CanKey == KeyCanKeyTable[i][0]) {
                	j=i;
                	if(CanKey!=0) {
                		TemCanKey=j;
                	}
                    break;
                }
            }
            // A value of 1 sends the mapped key with 0. A value of 0 sends the remembered key with
            // 1 and clears the memory, so a release still reaches the key that was pressed even if
            // the release frame carries another code.
            if ((KeyValue & 0xFF) == 1) {
                if (i < KeyCanKeyTable.length) {
                    HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                }
            } else if ((KeyValue & 0xFF) == 0) {
                if (TemCanKey<KeyCanKeyTable.length&&TemCanKey != 0xFF) {
                    HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                }
                TemCanKey=0xFF;
            }
			
            break;
        default:
            break;
        }
    }

    @Override
    public void in() {
        // The upper 16 bits select the variant. For example, 0x00030225 gives 3.
        int cc = DataCanbus.sCanbusId >> 16 & 0xffff;
        CANBUS_INFO.mExistRotating = 1;

        switch (cc) {
        // This variant turns off the reported features and, when analysis runs on the server,
        // starts mAccOnOff on ACC-on notifications.
        case 2:
            CANBUS_INFO.mExistDoor = 0;
            CANBUS_INFO.mExistAir = 0;
            CANBUS_INFO.mExistTempOut = 0;
            CANBUS_INFO.mExistCarVol = 0;
            CANBUS_INFO.mExistCarField = 0;
            CANBUS_INFO.mExistCarEq = 0;
			if(DataCanbus.isAnalysisByServer()) {
				EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
			}
            break;
        case 3:
            // In portrait orientation one app package is listed in mAppShow. Otherwise mAppShow is
            // null. The type set below is sent by cmd.
            if (App.getInstance().getResources()
                    .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {// 竖屏
                CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
            } else {
                CANBUS_INFO.mAppShow = null;
            }
            icyt_oulande_type=1;
            CANBUS_INFO.mExistDoor = 1;
            CANBUS_INFO.mExistAir = 1;
            CANBUS_INFO.mExistTempOut = 1;
            break;
        case 4:
            if (App.getInstance().getResources()
                    .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {// 竖屏
                CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
            } else {
                CANBUS_INFO.mAppShow = null;
            }
            icyt_oulande_type=2;
            CANBUS_INFO.mExistDoor = 1;
            CANBUS_INFO.mExistAir = 1;
            CANBUS_INFO.mExistTempOut = 1;
            break;
        default:
            CANBUS_INFO.mExistDoor = 0;
            CANBUS_INFO.mExistAir = 0;
            CANBUS_INFO.mExistTempOut = 0;
            CANBUS_INFO.mExistCarVol = 0;
            CANBUS_INFO.mExistCarField = 0;
            CANBUS_INFO.mExistCarEq = 0;
            break;
        }
    }

    /**
     * Removes the two tick registrations and the ACC notification that in() or mAccOnOff may have
     * added.
     */
    @Override
    public void out() {
		HandlerAnalysis.remove100msTick(CONTROL_CAR_AMP);
		HandlerAnalysis.remove1STick(mCarAmpOn);
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
    }
    
    /**
     * Maps 0 to 10, 1 to 0, 2 to 3, 3 to 6 and 4 to 9. Any other value falls through to the
     * default of 10.
     */
    public int CarGetRadarDistance(int type) {
		int CarRadarData = 10;
		switch (type) {
		case 0:
			CarRadarData = 10;
			break;
		case 1:
			CarRadarData = 0;
			break;
		case 2:
			CarRadarData = 3;
			break;
		case 3:
			CarRadarData = 6;
			break;
		case 4:
			CarRadarData = 9;
			break;
		default:
			break;
		}
		return CarRadarData;
	}

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings)
            throws RemoteException {
        switch (what) {
        case 1:
                // The same frame is written three times. It carries ints[0], the current cmdid
                // byte and the variant type, so ints must hold at least one value.
                ToolkitDev.writeMcu(0xe3, 0x33, 5, ints[0], cmdid[cmdindex%2], 0x25, icyt_oulande_type, 0xaa);
                ToolkitDev.writeMcu(0xe3, 0x33, 5, ints[0], cmdid[cmdindex%2], 0x25, icyt_oulande_type, 0xaa);
				ToolkitDev.writeMcu(0xe3, 0x33, 5, ints[0], cmdid[cmdindex%2], 0x25, icyt_oulande_type, 0xaa);
				cmdindex++;
				cmdindex%=2;
            break;
            default:
            break;
        }
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] floats, String[] strings)
            throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update)
            throws RemoteException {
        // Only codes 0 to 0x61 send the current DataCanbus value to the callback. Other codes are
        // ignored.
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            ModuleCallbackList.update(callback, updateCode,
                    DataCanbus.DATA[updateCode]);
        }
    }
	
	@Override
	public void vol2Ic(int value) {
		if(!DataCanbus.isAnalysisByServer()) {
			return;
		}
			
		if (CANBUS_INFO.mExistCarVol == 1) {
			// Only stores the target. CONTROL_CAR_AMP steps toward it on later ticks.
			mDstVol=MAIN_CARVOL_TABLE[ToolkitMath.clamp(value, 0, 36)];
		}
	}
	
	/**
	 * Moves mCurrVol one unit toward mDstVol and sends it. Each step resets reInitEqCnt, so the
	 * full re-send waits until volume is steady.
	 */
	private synchronized void setVol2Ic() {
		if (CANBUS_INFO.mExistCarVol != 0) {
			if (mCurrVol < mDstVol) {
				mCurrVol++;
				reInitEqCnt=0;
			} else if (mCurrVol > mDstVol) {
				mCurrVol--;
				reInitEqCnt=0;
			} else {
				mCurrVol = mDstVol;
			}
			controlCarAmp(CAR_AMP_VOL, mCurrVol);
		}
	}
	
	@Override
	public void eq2Ic(int[] values) {
		if(!DataCanbus.isAnalysisByServer()) {
			return;
		}
		
		if (CANBUS_INFO.mExistCarEq == 1) {
			// Each gain is halved and clamped to 0..10 before the table lookup. For example, a
			// gain of 14 gives index 7 and value 8.
			mDstBass=EQ_TABLE[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[0]>>1, 0, 10)];
			mDstSenor=EQ_TABLE[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[1]>>1, 0, 10)];
			mDstTreble=EQ_TABLE[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[2]>>1, 0, 10)];
		}
	}
	
	private synchronized void setBass2Car() {
		if (CANBUS_INFO.mExistCarEq != 0) {
			controlCarAmp(CAR_AMP_BASS, mDstBass);
		}
	}
	
	private synchronized void setSenor2Car() {
		if (CANBUS_INFO.mExistCarEq != 0) {
			controlCarAmp(CAR_AMP_MID, mDstSenor);
		}
	}
	
	private synchronized void setTre2Car() {
		if (CANBUS_INFO.mExistCarEq != 0) {
			controlCarAmp(CAR_AMP_TRE, mDstTreble);
		}
	}
	
	@Override
	public void field2Ic(int[] values) {
		if(!DataCanbus.isAnalysisByServer()) {
			return;
		}
		
		if (CANBUS_INFO.mExistCarField == 1) {
			// Fade and balance are clamped to 0..16 and looked up in a 17-entry table. For
			// example, 8 gives 11.
			mDstFad=BALANCE_FADE_TABLE[ToolkitMath.clamp(DataSound.sFadeSrc, 0, 16)];
			mDstBal=BALANCE_FADE_TABLE[ToolkitMath.clamp(DataSound.sBalSrc, 0, 16)];
		}
	}
	
	private synchronized void setFad2Car() {
		if (CANBUS_INFO.mExistCarField != 0) {
			controlCarAmp(CAR_AMP_FAD, mDstFad);
		}
	}
	
	private synchronized void setBal2Car() {
		if (CANBUS_INFO.mExistCarField != 0) {
			controlCarAmp(CAR_AMP_BAL, mDstBal);
		}
	}

	/**
	 * Registers one CarAmpReg per amplifier id, each with a 100 ms delay. Until this runs,
	 * controlCarAmp sends nothing.
	 */
	private void init() {
		REG_ARRAY.put(CAR_AMP_FAD, new CarAmpReg(CAR_AMP_FAD, 100));
		REG_ARRAY.put(CAR_AMP_BAL, new CarAmpReg(CAR_AMP_BAL, 100));
		REG_ARRAY.put(CAR_AMP_BASS, new CarAmpReg(CAR_AMP_BASS, 100));
		REG_ARRAY.put(CAR_AMP_TRE, new CarAmpReg(CAR_AMP_TRE, 100));
		REG_ARRAY.put(CAR_AMP_MID, new CarAmpReg(CAR_AMP_MID, 100));
		REG_ARRAY.put(CAR_AMP_VOL, new CarAmpReg(CAR_AMP_VOL, 100));
	}
	
	/**
	 * Sends the current targets for all six amplifier settings. It is called on every tenth
	 * CONTROL_CAR_AMP run.
	 */
	private void initAmp(){
		setVol2Ic();
		setFad2Car();
		setBal2Car();
		setBass2Car();
		setSenor2Car();
		setTre2Car();
	}
	
	public static void controlCarAmp(int regId, int value) {
		CarAmpReg reg=REG_ARRAY.get(regId);
		if(reg !=null) {
			reg.setValue(value);
		}
	}
	
	/**
	 * Merges rapid updates for one amplifier id, so only the latest value within each delay window
	 * reaches the MCU.
	 */
	public static class CarAmpReg implements Runnable {
		private final int mRunDelay;
		private final int mCmdId;
		private int mValue;
		private boolean mWait4Run = false;

		public CarAmpReg(int id, int delay) {
			mCmdId = id;
			mRunDelay = delay;
		}

		/**
		 * The first call posts the write. Later calls before it runs only replace mValue, because
		 * mWait4Run is already true.
		 */
		public synchronized void setValue(int value) {
			mValue = value;

			if (!mWait4Run) {
				mWait4Run = true;
				HandlerNotRemove.getInstance().postDelayed(this, mRunDelay);
			}
		}
		
		@Override
		public synchronized void run() {
			ToolkitDev.writeMcu(0xE3, 0x90, 2, mCmdId, mValue);
			// For ids 3, 4 and 5, a second write sends the current sEqMode mapped to a value on id
			// 7. Modes not listed send 0.
			if(mCmdId==3||mCmdId==4||mCmdId==5){
				switch (DataSound.sEqMode) {
				case 2:
					ToolkitDev.writeMcu(0xE3, 0x90, 2, 7, 3);
					break;
				case 4:
					ToolkitDev.writeMcu(0xE3, 0x90, 2, 7, 0);
					break;
				case 5:
					ToolkitDev.writeMcu(0xE3, 0x90, 2, 7, 2);
					break;
				case 6:
					ToolkitDev.writeMcu(0xE3, 0x90, 2, 7, 4);
					break;
				case 7:
					ToolkitDev.writeMcu(0xE3, 0x90, 2, 7, 1);
					break;
				default:
					ToolkitDev.writeMcu(0xE3, 0x90, 2, 7, 0);
					break;
				}
			}
			// Cleared last, so a setValue made after this point posts a new write.
			mWait4Run = false;
		}
	}

}
