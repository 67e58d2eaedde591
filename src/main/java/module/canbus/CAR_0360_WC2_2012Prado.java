/*
 * Drives a car amplifier over the CAN link by keeping two sets of values: what the car last
 * reported and what the system wants. Frame 0xA6 from the car updates the reported set. The
 * vol2Ic, eq2Ic and field2Ic callbacks and a 100 ms tick update the target set. On each tick that
 * is not skipped, CONTROL_CAR_AMP compares the two sets and queues a correction for each channel
 * that differs. Each correction goes through a CarAmpReg, which writes only the latest queued
 * value to the MCU after 100 ms. in() must run init() before any send can work, and out() stops
 * the tick.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.main.DataMain;
import module.sound.DataSound;

import util.ConcurrentSparseArray;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.NotifyEvent;
import util.ToolkitMath;

public class CAR_0360_WC2_2012Prado extends CanbusBase
{
    /**
     * Channel ids for the car amplifier. They are the keys of REG_ARRAY and also the channel byte
     * in the 0xE3 0x02 0xAD MCU frame.
     */
    private static final int CAR_AMP_VOL = 1;
    private static final int CAR_AMP_BAL = 2;
    private static final int CAR_AMP_FAD = 3;
    private static final int CAR_AMP_BASS = 4;
    private static final int CAR_AMP_TRE = 6;
    private static final int CAR_AMP_MID = 8;
    
    /**
     * Slot that receives the key byte of frame 0xA6. register accepts indices only below
     * U_CNT_MAX, so this is the single slot it serves.
     */
    public static final int U_SETTING_A6D70 = 0;
    public static final int U_CNT_MAX = 1;
    
    /**
     * 37 entries that map system volume 0..36 to car volume. For example, index 10 gives 25 and
     * index 36 gives 62, the largest value.
     */
    private static final int[] MAIN_CARVOL_TABLE = {
    	
    		0, 3, 6, 9, 12, 14, 16, 18, 20, 22,
    		25, 26, 28, 30, 32, 34, 36, 38, 40, 42, 
    		44, 46, 48, 49, 50, 51, 52, 53, 54, 55, 
    		56, 57, 58, 59, 60, 61, 62
    };
    /**
     * 11 even values from 6 to 26. An EQ gain halved to 0..10 picks one of them.
     */
    private static final int[] EQ_TABLE = {
    	
    		6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26
    };
    /**
     * 17 values from 6 to 26 used for balance and fade. Index 0 gives 6, index 8 gives 16 and
     * index 16 gives 26.
     */
    private static final int[] BALANCE_FADE_TABLE = {
    	
    		6, 7, 8, 9, 11, 12, 13, 15, 16, 17, 19, 20, 21, 23, 24, 25, 26
    };
    
    /**
     * The mCar fields hold values last reported by the car and the mDst fields hold targets. They
     * are static, so every instance shares them. Sending repeats until a later 0xA6 report makes a
     * pair equal.
     */
    private static int mCarVol, mCarFad, mCarBal, mCarBass, mCarSenor, mCarTreble;
    private static int mDstVol, mDstFad, mDstBal, mDstBass, mDstSenor, mDstTreble;
    /**
     * Tick divider: at 200, one 100 ms tick out of every two is skipped.
     */
    private int DATA_TO_CANBUS_DELAY_TIME = 200;

    
    //----------------Handler----------------
    @Override
    public void onHandle(byte[] canbusInfo, int off, int len) {
    	
    	// The command byte sits at off+1. Unknown commands are ignored.
    	switch (canbusInfo[off + 1]) {
    		
    		// Main req Canbus Version
    		case (byte) 0xF0:
    		
    			// The version text is the len-2 bytes after the command byte, decoded with the
    			// platform default charset.
    			HandlerCanbus.canbusVer(new String(canbusInfo, off + 2, len - 2));
    		break;
    		
    		case (byte) 0xA6:
    		
    			// The byte at off+9 is published whether or not server analysis is on.
    			int key = canbusInfo[off + 9] & 0xFF;
    			HandlerCanbus.update(U_SETTING_A6D70, new int[]{key});
    			
    			// Current amplifier state reported by the car
    			if (DataCanbus.isAnalysisByServer())
    			{
    				int vol = canbusInfo[off + 2] & 0xFF;
    				int bal = canbusInfo[off + 3] & 0xFF;
    				int fad = canbusInfo[off + 4] & 0xFF;
    				int bass = canbusInfo[off + 5] & 0xFF;
    				int senor = canbusInfo[off + 6] & 0xFF;
    				int tre = canbusInfo[off + 7] & 0xFF;
    				
    				// Volume is clamped to 0..62, the top of MAIN_CARVOL_TABLE. The other channels
    				// are clamped to 6..26, the range of the EQ and balance tables.
    				mCarVol = ToolkitMath.clamp(vol, 0, MAIN_CARVOL_TABLE[MAIN_CARVOL_TABLE.length - 1]);
    				mCarFad = ToolkitMath.clamp(fad, 6, 26);
    				mCarBal = ToolkitMath.clamp(bal, 6, 26);
    				mCarBass = ToolkitMath.clamp(bass, 6, 26);
    				mCarSenor = ToolkitMath.clamp(senor, 6, 26);
    				mCarTreble = ToolkitMath.clamp(tre, 6, 26);
    			}
    		break;
    		
    	}
    }
    
    
    /**
     * 切换至Canbus Module
     */
    @Override
    public void in() {
    	
    	CANBUS_INFO.mAppShow = null;

		CANBUS_INFO.mExistCarVol = 1;
		CANBUS_INFO.mExistCarField = 1;
		CANBUS_INFO.mExistCarEq = 1;
		
		if (DataCanbus.isAnalysisByServer())
		{
			// init() fills REG_ARRAY. Without it, controlCarAmp finds no CarAmpReg and drops every
			// send.
			init();
		}
		
        if (DataCanbus.isAnalysisByServer())
        {
        	HandlerAnalysis.add100msTick(CONTROL_CAR_AMP);
        	
        	// Sets the initial targets so the first tick already knows what to send.
        	initAmp();
        }
    }

    /**
     * 切换出Canbus Module
     */
    @Override
    public void out() {
    	
        if (DataCanbus.isAnalysisByServer())
        {
        	HandlerAnalysis.remove100msTick(CONTROL_CAR_AMP);
        }
    }

    @Override
    public void cmd(int cmdId, int[] ints, float[] flts, String[] strs) throws RemoteException {
    	
    	switch (cmdId) {
    
    		case 0:
    			
    			if (intsOk(ints, 2)) {
    				
    				final int val0 = ints[0];
    				final int val1 = ints[1];
    				// Sends the same frame that CarAmpReg.run writes. The channel-id slot takes
    				// ints[0], and the write goes out at once without the 100 ms coalescing.
    				ToolkitDev.writeMcu(0xE3, 0x02, 0xAD, val0, val1);
    			}
    			
    		break;
    	}
    }

    @Override
    public ModuleObject get(int cmdId, int[] ints, float[] flts, String[] strs) throws RemoteException {
    	
    	return null;
    }

    @Override
    public void register(IModuleCallback callback, int what, int cnt) throws RemoteException {
    	
        // Only what == 0 passes. The callback gets the current DataCanbus.DATA value right away.
        if (what >= 0 && what < U_CNT_MAX)
        {
            ModuleCallbackList.update(callback, what, new int[]{DataCanbus.DATA[what]});
        }
    }
    
    
    
    //----------------Send----------------
    
    @Override
    public void vol2Ic(int vol) {
    	
    	if (DataCanbus.isAnalysisByServer() && CANBUS_INFO.mExistCarVol == 1)
    	{
    		// For example, vol 40 is clamped to 36 and maps to 62. The tick overwrites this target
    		// on its next run.
    		mDstVol = MAIN_CARVOL_TABLE[ToolkitMath.clamp(vol, 0, 36)];
    	}
    }
    
    private synchronized void setVol2Ic() {
    	
    	if (CANBUS_INFO.mExistCarVol == 0)
    		return;
    	
    	// Volume is changed in steps of at most 5; a decrease is sent as a two's complement byte
    	int step = 0;
    	
    	// The volume is sent as a relative step, not an absolute level. For example, car 10 and
    	// target 30 give a difference of 20, capped to +5.
    	if (mCarVol <= mDstVol)
    	{
    		step = mDstVol - mCarVol;
    		if (step >= 5)
    		{
    			step = 5;
    		}
    	}
    	else if (mCarVol > mDstVol)
    	{
    		step = mCarVol - mDstVol;
    		if (step < 5)
    		{
    			// For example, car 30 and target 28 give a step of 2, which becomes 254, the byte
    			// form of -2.
    			step = 255 - step + 1;
    		}
    		else
    		{
    			// 251 is the byte form of -5. It is used for any decrease of 5 or more.
    			step = 251;
    		}
    	}
    	
    	controlCarAmp(CAR_AMP_VOL, step);
    }
    
    @Override
    public void eq2Ic(int[] indexs) {
    	
    	if (DataCanbus.isAnalysisByServer() && CANBUS_INFO.mExistCarEq == 1)
    	{
    		// For example, an EQ gain of 14 is shifted to 7 and maps to EQ_TABLE[7] = 20. The
    		// indexs argument is not read.
    		mDstBass = EQ_TABLE[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[0] >> 1, 0, 10)];
    		mDstSenor = EQ_TABLE[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[1] >> 1, 0, 10)];
    		mDstTreble = EQ_TABLE[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[2] >> 1, 0, 10)];
    	}
    }
    
    /**
     * Bass, mid and treble are sent as absolute values, unlike volume.
     */
    private synchronized void setBass2Car() {
    	
    	if (CANBUS_INFO.mExistCarEq == 0)
    		return;

    	int value = mDstBass;
    	controlCarAmp(CAR_AMP_BASS, value);
    }
    
    private synchronized void setSenor2Car() {
    	
    	if (CANBUS_INFO.mExistCarEq == 0)
    		return;

    	int value = mDstSenor;
    	controlCarAmp(CAR_AMP_MID, value);//丰田把中音放到8上面，3是前后，2是左右，8是中音
    }
    
    private synchronized void setTre2Car() {

    	if (CANBUS_INFO.mExistCarEq == 0)
    		return;

    	int value = mDstTreble;
    	controlCarAmp(CAR_AMP_TRE, value);
    }
    
    @Override
    public void field2Ic(int[] vals) {
    	
    	if (DataCanbus.isAnalysisByServer() && CANBUS_INFO.mExistCarField == 1)
    	{
    		// For example, a fade source of 8 gives 16. The vals argument is not read.
    		mDstFad = BALANCE_FADE_TABLE[ToolkitMath.clamp(DataSound.sFadeSrc, 0, 16)];
    		mDstBal = BALANCE_FADE_TABLE[ToolkitMath.clamp(DataSound.sBalSrc, 0, 16)];
    	}
    }
    
    private synchronized void setFad2Car() {

    	if (CANBUS_INFO.mExistCarField == 0)
    		return;

    	int value = mDstFad;
    	controlCarAmp(CAR_AMP_FAD, value);
    }
    
    private synchronized void setBal2Car() {

    	if (CANBUS_INFO.mExistCarField == 0)
    		return;

    	int value = mDstBal;
    	controlCarAmp(CAR_AMP_BAL, value);
    }
    
    
    
    //----------------Carset Reg----------------
    
    private static final ConcurrentSparseArray<CarAmpReg> REG_ARRAY = new ConcurrentSparseArray<CarAmpReg>();
    private static final NotifyEvent NE_CARAMP_ON = new NotifyEvent();
    
    private int checkCnt = 0;
    /**
     * Runs every 100 ms while installed. Each tick recomputes the volume target and pushes every
     * channel whose target differs from the last car report.
     */
    private Runnable CONTROL_CAR_AMP = new Runnable()
	{
		@Override
		public void run()
		{
			if (DataCanbus.isAnalysisByServer())
			{
				// 状态检测
		        if (DATA_TO_CANBUS_DELAY_TIME > 100)
		        {
		        	checkCnt++;
		        	// With a delay of 200, checkCnt goes 1 (tick proceeds), then 2 (reset and
		        	// return). Sends therefore happen on every second tick.
		        	if (checkCnt == DATA_TO_CANBUS_DELAY_TIME / 100)
		        	{
		        		checkCnt = 0;
		        		return;
		        	}
		        }
		        
		        int acc = DataMain.sAccOn;
		        int mcu = DataMain.sMcuOn;
		        int mute = DataSound.sMuteSrc;
		        
		        // ACC off, MCU off or mute forces the car volume to 0. Either way, this step
		        // replaces whatever vol2Ic set.
		        if (acc == 0 || mcu == 0 || mute == 1)
		        {
		        	mDstVol = MAIN_CARVOL_TABLE[0];
		        }
		        else
		        {
		        	mDstVol = MAIN_CARVOL_TABLE[ToolkitMath.clamp(DataSound.sVolSrc, 0, MAIN_CARVOL_TABLE.length - 1)];
		        }
		        // Equal values send nothing. This also keeps setVol2Ic from queuing a zero step.
		        if (CANBUS_INFO.mExistCarVol == 1 && mCarVol != mDstVol) {
	    			setVol2Ic();
		        }
		        
	            if (CANBUS_INFO.mExistCarEq == 1) {
	            	if (mCarBass != mDstBass) {
	            		setBass2Car();
	            	}
	            	if (mCarSenor != mDstSenor) {
	            		setSenor2Car();
	            	}
	            	if (mCarTreble != mDstTreble) {
	            		setTre2Car();
	            	}
	            	
	            }
	            if (CANBUS_INFO.mExistCarField == 1) {
	            	if (mCarFad != mDstFad) {
	            		setFad2Car();
	            	}
	            	if (mCarBal != mDstBal) {
	            		setBal2Car();
	            	}
	            }		        
			}
		}
	};
    
    /**
     * Merges rapid updates for one channel. Values set within the delay overwrite each other, and
     * only the last one reaches the MCU.
     */
    public static class CarAmpReg implements Runnable {
		
		private final int mCmdId;
		private final int mRunDelay;
		private boolean mWait4Run = false;
		private int mValue;
		
		public CarAmpReg(int cmdId, int runDelay) {
			mCmdId = cmdId;
			mRunDelay = runDelay;
		}
		
		/**
		 * Only the first call after a send posts the runnable. Later calls just replace mValue
		 * until run clears mWait4Run.
		 */
		public synchronized void setValue(int value) {
			this.mValue = value;
			if (!mWait4Run) {
				mWait4Run = true;
				HandlerNotRemove.getInstance().postDelayed(this, mRunDelay);
			}
		}
		
		@Override
		public synchronized void run() {
			// Frame bytes: 0xE3, 0x02, 0xAD, channel id, value.
			ToolkitDev.writeMcu(0xE3, 0x02, 0xAD, mCmdId, mValue);
			mWait4Run = false;
		}
	}
    
    private void init()
    {
    	// Each in() call replaces these entries with new CarAmpReg objects, all with a 100 ms
    	// delay.
    	REG_ARRAY.put(CAR_AMP_FAD, new CarAmpReg(CAR_AMP_FAD, 100));
    	REG_ARRAY.put(CAR_AMP_BAL, new CarAmpReg(CAR_AMP_BAL, 100));
    	REG_ARRAY.put(CAR_AMP_BASS, new CarAmpReg(CAR_AMP_BASS, 100));
    	REG_ARRAY.put(CAR_AMP_TRE, new CarAmpReg(CAR_AMP_TRE, 100));
    	REG_ARRAY.put(CAR_AMP_MID, new CarAmpReg(CAR_AMP_MID, 100));
    	REG_ARRAY.put(CAR_AMP_VOL, new CarAmpReg(CAR_AMP_VOL, 100));
    }
    
	/**
	 * eq2Ic and field2Ic read DataSound directly, so passing null is fine.
	 */
	private void initAmp()
	{
		// Vol
		vol2Ic(DataSound.sVolSrc);
		// EQ
		eq2Ic(null);
		// Field
		field2Ic(null);
	}
    
    public static void controlCarAmp(int cmdId, int value)
	{
		// Ids with no registered CarAmpReg are ignored.
		CarAmpReg reg = REG_ARRAY.get(cmdId);
		if (reg != null)
		{
			reg.setValue(value);
		}
	}
}
