/*
 * Drives a two-channel analog video decoder over I2C. It maps each video id to a virtual output
 * channel and an input pin, switches the chip's input selection, loads a register table for each
 * detected format, and polls signal and format with debouncing. requestVideo leads to
 * VirtualChannel.setVideoId, which posts a SetupVideoIdTask on handler H to do the register work.
 * handleSignal sets formatChanged when the detected format moves, and updateParameters or
 * flushChannels then reloads the tables. Register access is serialized on lock, and every access
 * starts with a write to 0x40 that selects the channel's register page. isReady gates every
 * channel's reported signal.
 */
package module.video2;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import app.App;
import app.ToolkitApp;

import base.Configure;

import chip.HandlerChip;

import com.valdetra.jni.ToolsJni;
import com.valdetra.ms.R;

import java.util.Arrays;
import java.util.Locale;

import module.main.DataMain;
import module.main.HandlerMain;

import util.I2c;
import util.TickLock;
import util.Utils;

public class Chip2863 extends MultiChannelDevice{
	public static final String TAG = "Chip2863";
	
	/**
	 * Input used by CHANNEL_2 when a video id has no mapping of its own; shared by all instances
	 * because it is static.
	 */
	public static int mRefChannelIn = VirtualChannel.VIN12;
	/**
	 * While false, handleSignal reports no signal on any channel, and SetupVideoIdTask may hold
	 * off until the camera-state properties clear.
	 */
	volatile boolean isReady = false;
	/**
	 * Posted by setReady(true) 250 ms late, so every channel republishes its format and signal
	 * flags once the chip has settled.
	 */
	final Runnable already = new Runnable() {
		@Override
		public void run() {
			int cnt = mVirtualChannels.size();
			for (int i = 0; i < cnt; i++) {
				VChannel channel = mVirtualChannels.valueAt(i);
				if (channel != null) {
					channel.updateFormatFlag();
					channel.updateSignalFlag();
				}
			}
		}
	};
	
	/**
	 * Format code used for CHANNEL_2 during the initial table load; setupVirtualChannels replaces
	 * it from configuration, defaulting to 7.
	 */
	int mRefFormat = 6;
	
	public Chip2863(int cvbsID, I2c i2c, int codec, Handler h) {
		super(18, cvbsID, i2c, codec, h);
		DELAY = 60;
	}
	
	/**
	 * Resets the chip only while the tables are not loaded; the result reports whether they are
	 * loaded now.
	 */
	boolean setup() {
		if (!loaded) {
			reset();
		}
		return loaded;
	}
	
	/**
	 * Registers both channels under video id 0 with their default inputs, so lookups for an
	 * unknown id still find an input.
	 */
	void setupVirtualChannels() {
		VirtualChannel ch = null;	

		ch = new VirtualChannel(CHANNEL_1);	
		ch.setup(0, VirtualChannel.VIN11);
		mVirtualChannels.put(CHANNEL_1, ch);
		
		mRefFormat = Configure.Property.CHIP9963_INIT_FORMAT.intValue(7);
		ch = new VirtualChannel(CHANNEL_2);	
		ch.setup(0, mRefChannelIn);
		ch.videoFormat = mRefFormat;
		mVirtualChannels.put(CHANNEL_2, ch);
	}
	
	/**
	 * Outside reversing, any event is served; once readyToReversing is set, only the reverse event
	 * gets through.
	 */
	void requestVideo(int event, int videoId) {
		if (!readyToReversing || event == reverseId()) {
			
			int ch = getImageChannel(event);
			VChannel channel = mVirtualChannels.get(ch);
			// A reverse channel keeps its video id while reversing is armed.
			if (channel != null && !(channel.isReverse && readyToReversing)) {
				channel.setVideoId (videoId);
			}
			
			// The first request loads the format tables before any channel is switched.
			if (!loaded) {
				Log.e(getClass().getSimpleName(), "==============>>  openVideo  init chipid : "+chipId);
				flushParams();
			}
			
			VChannel enableChannel = mVirtualChannels.get(ch, null);
			if (enableChannel != null) {
				// While reversing is armed, the reverse channel can't be turned off (id 0 returns
				// early) and any other id is replaced by the reverse id.
				if (enableChannel.isReverse && readyToReversing) {
					if (videoId == 0) {
						return;
					} else if (videoId != reverseId()) {
						videoId = reverseId();
					}
				}
				
				// Id 0 turns the channel off and frees its slot in usedVideoIds; any other id
				// switches it on.
				if (videoId == 0) {
					enableChannel.clearVideoId();
					if (usedVideoIds.indexOfKey(enableChannel.index) >= 0) {
						usedVideoIds.delete(enableChannel.index);			
					}
					
				} else {
					enableChannel.setVideoId(videoId);
					// Only an absent slot is filled, so a slot that is already set keeps its first
					// stored id.
					if (usedVideoIds.indexOfKey(enableChannel.index) < 0) {
						usedVideoIds.put(enableChannel.index, videoId);
					}
				}
			}
		}
	}
	
	/**
	 * Initial load: each channel is flushed with a provisional format, 2 or mRefFormat, and
	 * afterwards the format is marked unknown (-1) so detection must confirm it.
	 */
	void flushParams() {
		synchronized (lock) {
			int cnt = mVirtualChannels.size();
			for (int i = 0; i < cnt; i++) {
				VChannel channel = mVirtualChannels.valueAt(i);
				channel.videoFormat = (channel.vChannel == CHANNEL_2) ? mRefFormat : 2;
			}
			
			boolean ret = flushChannels();
			
			for (int i = 0; i < cnt; i++) {
				VChannel channel = mVirtualChannels.valueAt(i);
				channel.videoFormat = -1;
			}

			setLoaded(ret);
		}
	}	
	
	/**
	 * The result is true if at least one channel's table loaded, because results are OR-ed;
	 * setProperty runs only for the channels that succeeded.
	 */
	boolean flushChannels() {
		synchronized (lock) {
			int cnt = mVirtualChannels.size();
			boolean ret = false;
			for (int i = 0; i < cnt; i++) {
				VChannel channel = mVirtualChannels.valueAt(i);
				boolean r = channel.flush();
				if (r) {
					channel.setProperty();
				}
				ret |= r;
			}
			setReady(true);
			return ret;
		}
	}
	
    /**
     * First drops every channel's signal flag so no stale picture is reported, then reloads tables
     * only for channels whose detected format changed.
     */
    protected void updateParameters() {
    	Log.e("Chip2863", "===============>> updateParameters");
		synchronized (lock) {
			int cnt = mVirtualChannels.size();
			for (int i = 0; i < cnt; i++) {
				VChannel channel = mVirtualChannels.valueAt(i);
				channel.hasSignal = false;
				channel.updateSignalFlag();
			}
			for (int i = 0; i < cnt; i++) {
				VChannel channel = mVirtualChannels.valueAt(i);
				if (channel.formatChanged) {
					boolean r = channel.flush();
					channel.formatChanged = false;
					if (r) {
						channel.setProperty();
					}
				}
			}
			setReady(true);
		}
	}
	
    /**
     * Routes video ids 2 and 4–8 to CHANNEL_1 input VIN21, ids 9 and 15 to CHANNEL_1 input VIN11,
     * and id 16 to CHANNEL_2 on the reference input.
     */
    void defChannel() {
    	super.defChannel();
		setImageChannel(2, CHANNEL_1, VirtualChannel.VIN21);
		setImageChannel(5, CHANNEL_1, VirtualChannel.VIN21);
		setImageChannel(4, CHANNEL_1, VirtualChannel.VIN21);
		setImageChannel(6, CHANNEL_1, VirtualChannel.VIN21);
		setImageChannel(7, CHANNEL_1, VirtualChannel.VIN21);
		setImageChannel(8, CHANNEL_1, VirtualChannel.VIN21);
		setImageChannel(9, CHANNEL_1, VirtualChannel.VIN11);
		setImageChannel(15, CHANNEL_1, VirtualChannel.VIN11);
		setImageChannel(16, CHANNEL_2, mRefChannelIn);
    }

	/**
	 * Creates the virtual channel on first use, then records which input serves this video id.
	 */
	public void setImageChannel(int videoId, int vChannel, int vin) {
		VChannel channel = null;
		if (mVirtualChannels.indexOfKey(vChannel) < 0) {
			channel = new VirtualChannel(vChannel);
			mVirtualChannels.put(vChannel, channel);
		} else {
			channel = mVirtualChannels.get(vChannel);
		}
		if (channel instanceof VirtualChannel) {
			((VirtualChannel)channel).setup(videoId, vin);
		}
		super.setImageChannel(videoId, vChannel);
	}
    
    /**
     * Looks channels up by key from 0 up to the channel count. The first one whose supported ids
     * contain the reverse id is flagged isReverse and returned; otherwise the superclass decides.
     */
    public VChannel reverseVChannel() {
    	int cnt = mVirtualChannels.size();    	
    	VChannel channel = null;
    	for (int i = 0; i < cnt; i++) {
    		channel = mVirtualChannels.get(i, null);
    		channel.isReverse = channel.supportVideoIds.contains(reverseId());
    		if (channel.isReverse) {
    			return channel;
    		}
    	}
    	return super.reverseVChannel();
    }
	
	/**
	 * Does nothing in debug mode; otherwise the base reset runs before the native reset of this
	 * chip id.
	 */
	public void reset() {
		if (!debug()) {
			super.reset();
			Log.e(TAG, "============>> RESET START  chipid : "+chipId);
			ToolsJni.cmd_33_reset_videoIc(chipId);
			Log.e(TAG, "+===========>> RESET END  chipid : "+chipId);
		}
	}

	@Override
	public void checkI2cBusy() {
		// Waits while the shared bus-busy property reads 1, checking at most 19 times with 10 ms
		// sleeps, then returns whether or not the bus is free.
		int flag = 20;
		while (--flag > 0
				&& Utils.getPropForInt("sys.fyt.cvbs.iic.busy", -1) == 1) {
			ToolkitApp.threadSleep(10L);
		}
	}
	
	/**
	 * One decoder output. Input codes hold a mask in the high nibble and the expected bit of
	 * register 0x50 in the low nibble, as worked through in setVideoId.
	 */
	public class VirtualChannel extends VChannel {
		public static final int VIN11 = 0x10;
		public static final int VIN21 = 0x11;
		
		public static final int VIN12 = 0x40;
		public static final int VIN22 = 0x44;
		
		/**
		 * imgFmtTmp with vNtscPalCnt, and vTypeOrAhdTmp with vTypeCheckCnt, hold a candidate
		 * reading and how many times in a row it has been seen, for the three-read debouncers.
		 */
		int imgFmtTmp = -1;		
		boolean vNeedCheckAhd = false;
		int vTypeCheckCnt = 0;
		int vTypeOrAhdTmp = -1;
		int vTypeOrAhd = 0; // 0:AHD 主输出，1:TVI 或 CVBS 主输出
		boolean vSignalOn = false;
		private int vNtscPalCnt = 0;
		int vSignalCnt = 0;
		int vSignalCntMax = 4;
		
		class Signal {
			int ntcsPal = -1; // 0:NTSC; 1:PAL; 2:720P25; 3:720P30; 6:1080P25; 7:1080P30, -1:无效信号输入
			int mAhd = 0;

			@Override
			public String toString() {
				return "Signal[ntcsPal : " + ntcsPal + " mAhd:" + mAhd + "]";
			}
		}
	
		/**
		 * Keyed by video id: the last loaded format and AHD flag, restored when that id is
		 * selected again.
		 */
		SparseArray<Signal> mChannelFormats = new SparseArray<Signal>();
		SparseIntArray videoId2Inputs = new SparseIntArray();
		/**
		 * The switch that is still pending, if any; it is cancelled and replaced when a newer id
		 * arrives.
		 */
		SetupVideoIdTask mTask = null;
		TickLock syncLog = new TickLock();
		

		public VirtualChannel(int vChannel) {
			this.vChannel = vChannel;
			index = vChannel;
		}
		
		/**
		 * append treats the id as a key, so a repeated id overwrites the earlier input.
		 */
		public void setup(int videoId, int input) {
			videoId2Inputs.append(videoId, input);
		}

		/**
		 * Deferred switch to toVideoId. It reposts itself every 150 ms while a camera-state
		 * property reports busy and the chip is not ready.
		 */
		class SetupVideoIdTask implements Runnable { 
			int lastVideoId = 0;
			int toVideoId = 0;
			boolean channelToChange = false;
			boolean isEnableDelay = false;
			long startTime = 0;
			final long DELAY = 500;
			
			public SetupVideoIdTask(int lastVideoId, int toVideoId) {
				super();
				this.lastVideoId = lastVideoId;
				this.toVideoId = toVideoId;
				startTime = SystemClock.elapsedRealtime();
			}

			public void run() {
				Log.e("Chip2863", "SetupVideoIdTask ====>>> setVideoId videoId: "+ toVideoId+" lastVideoId : "+lastVideoId+" isReady: "+isReady+" mTask: "+mTask);
				int input = videoId2Inputs.get(toVideoId, vChannel == CHANNEL_2 ? mRefChannelIn : VirtualChannel.VIN11);
				if (input != -1) {
					boolean needDelay = false;

		            // Any sys.fyt.camN_sta property for N from 8 to 11 equal to 1 causes a delay;
		            // when isEnableDelay is set, the delay lasts at most 500 ms after the task was
		            // created.
		            if(!isReady) {
						final int START = 8;
						final int END = 12;
						Log.e("lseccamm", "Cam State Check START!!");
						for(int i = START; i < END; i++) {
							String prop = String.format(Locale.US, "sys.fyt.cam%d_sta", i);
							needDelay = Utils.getPropForInt(prop, 0) == 1;
							if(needDelay) {
								Log.e("lseccamm", prop +" = 1");
								
						        if(isEnableDelay) {
						            long time = SystemClock.elapsedRealtime();
						            needDelay = time - startTime < DELAY;
						        }
						        if(needDelay) break;
							}
						}
						Log.e("lseccamm", "Cam State Check END!!");
					}
					
		            // Removes any queued copy of this task first, so that at most one instance
		            // stays queued.
		            H.removeCallbacks(this);
					if(needDelay) {
						H.postDelayed(this, 150);
					} else {			
						synchronized (lock) {
							Log.e("Chip2863", "SetupVideoIdTask ====>>> setVideoId videoId: "+ toVideoId+" lastVideoId : "+lastVideoId);
							write(0x40, vChannel);
							
							int value = read(0x50);
							
							// Example: VIN12 (0x40) gives on = 4 and off = 0, so bit 2 of 0x50
							// must be clear; VIN22 (0x44) gives on = 4 and off = 4, so it must be
							// set.
							int on = (input >> 4) & 5;
							int off = input & 5;
							boolean changeChannel = ((value & 0xF) & on) != off;
							Log.e("Chip2863",
									String.format(
											"SetupVideoIdTask setVideoId 0x50 Reg value : %02X to %02X  VIN: %02X",
											value & 0xFF, off, input));
							Log.e("Chip2863",
									String.format("SetupVideoIdTask setVideoId value : %02X, iv: %02X, bit: %02X, ret: %02X",
									value & 0xFF,off,on,(value & 0xF) & on));
							// When the wanted bit is set, bits 0 and 2 of the current value are
							// kept and the wanted bit is added. For example, value 0x04 with VIN21
							// is written as 0x05.
							if (((value & 0xF) & on) != off) {
								changeChannel = (toVideoId > 0);
								if (off > 0) {
									off |= value;
									off &= 0x05;
									Log.e("Chip2863",
											String.format(
													"SetupVideoIdTask setVideoId ==== 0x50 Reg value : %02X to %02X ",
													value & 0xFF, off));
									flushParamsS(0x50, off);
								} else {
									off |= value;
									off &= (value ^ on) & 0x05;
									Log.e("Chip2863",
											String.format(
													"SetupVideoIdTask setVideoId ==== 0x50 Reg value : %02X to %02X ",
													value & 0xFF, off));
									flushParamsS(0x50, off);
								}
							}
							
		                    // Read before the switch so that 0x2A is rewritten below only when it
		                    // no longer holds 0x30.
		                    int oldReg1 = read(0x2A);
							videoId = toVideoId;

							// Tells the main handler (update 68) which id is now shown and whether
							// it is on.
							int[] data = pack(videoId, videoId > 0 ? 1 : 0);
							HandlerMain.update(68, data);
							Log.e("Signal",
									"===>>Multi setVideoId  chipId : "
											+ chipId + " channel : " + index
											+ " data: " + Arrays.toString(data));
							
							// A new Signal has format -1, so an id that was never flushed keeps
							// the current format.
							Signal sChannel = mChannelFormats.get(toVideoId, new Signal());
							final int format = sChannel.ntcsPal;
							Log.e("Chip2863", "setVideoId channelChanged : "+changeChannel+" toVideoId: "+toVideoId+" sChannel : "+sChannel+" videoFormat : "+videoFormat);
							{
								// A remembered format is taken over before detection runs. For
								// non-CVBS formats (not 0 or 1) the remembered AHD flag is
								// restored too. The signal state is cleared and formatChanged
								// forces a reload.
								if (format > -1 && format != videoFormat) {
									if (format != 0
											&& format != 1) {
										if (vTypeOrAhd != sChannel.mAhd) {
											vTypeOrAhd = sChannel.mAhd;
										}
									}
									videoFormat = format;
									signalMark.reset(0);
									hasSignal = false;
									vSignalCntMax = 4;
									formatChanged = true;
								}
							}
							Log.e("Signal", "setVideoId channelChanged : "+changeChannel+" toVideoId: "+toVideoId+" sChannel : "+sChannel+" videoFormat : "+videoFormat);
							
							// The channel is marked ready here only when no table reload is
							// pending; otherwise the reload's flushChannels does it.
							if (videoId > 0 && !formatChanged) {
								if (oldReg1 != 0x30) {
									flushParamsS(0x2A, 0x30);
								}
								if(!isReady) {
									setReady(true);
								}
							}
						}
						// Clears mTask only if no newer task has replaced this one.
						if(equals(mTask)) {
							mTask = null;
						}
					}
				}
			}
		}
		
		/**
		 * Id 0 is ignored here; clearVideoId handles turning a channel off.
		 */
		public void setVideoId(int videoId) {
			Log.e(TAG, " setVideoId ==>> videoId : " + videoId
					+ " this.videoId: " + this.videoId);

			if (videoId != 0) {
				// A new id starts with unknown format and no signal, and both flags are published
				// at once.
				if (this.videoId != videoId) {
					this.videoFormat = -1;
					this.hasSignal = false;
					updateFormatFlag();
					updateSignalFlag();
				}
				int input = videoId2Inputs.get(videoId,vChannel == CHANNEL_2 ? mRefChannelIn : VirtualChannel.VIN11);
				if (input != -1) {
					boolean changeChannel = false;
					int value = 0;
					synchronized (lock) {
						write(0x40, vChannel);
						value = read(0x50);
						int on = (input >> 4) & 5;
						int off = input & 5;
						// Computed exactly as in SetupVideoIdTask, to decide whether the input
						// select must change.
						changeChannel = ((value & 0xF) & on) != off;						
					}
					// If a cancelled task was going to switch the input, and no switch is needed
					// now, readiness is restored here because that task will not run.
					if (mTask != null) {
						if (mTask.channelToChange && !changeChannel) {
							setReady(true);
						}
						H.removeCallbacks(mTask); 
						mTask = null;
					}
					Log.e(TAG, "====>>> setVideoId videoId: " + videoId
							+ " last : " + this.videoId + " changeChannel : "
							+ changeChannel);
					// An input switch clears readiness and waits 300 ms; a plain id change runs
					// the task on the next handler pass.
					if (this.videoId != videoId || changeChannel) {					
						int delay = 0;
						Log.e(TAG,
								String.format(
										"setVideoId 0x50 Reg value : %02X to %02X ",
										value & 0xFF, input & 5));
						// No task is needed when neither the id nor the input changes; the flags
						// are only republished.
						if (changeChannel) {
							setReady(false);
							delay = 300;
						}
						mTask = new SetupVideoIdTask(this.videoId, videoId);
						mTask.channelToChange = changeChannel;
						H.postDelayed(mTask, delay);
					} else {
						if (videoId > 0) {
							updateSignalFlag();
							updateFormatFlag();
						}
					}
				}
			}
		}

		/**
		 * Bit 7 of register 0x01 being 0 means a signal is present. While another user holds the
		 * bus, the cached value is returned without reading.
		 */
		boolean signalOn() {
			int flag = Utils.getPropForInt("sys.fyt.cvbs.iic.busy", -1);
			if (flag == 1) {
				return vSignalOn;
			} else if (debug()) {
				vSignalOn = true;
			} else {								
				int data = read(0x01);
				boolean signalOn = ((data >> 7) & 0x01) == 0;
				
				if (vSignalOn != signalOn) {
					vSignalOn = signalOn;
					Log.e(TAG, "vChannel :" + vChannel + " signalOn= " + vSignalOn + String.format("    0x01 REG : %02X",
							data) + "  this.videoId  = " + videoId + "  videoFormat :  " + videoFormat +"    hasSingnal:  "+ signalOn+" chipid : "+chipId);
				}
			}
			return vSignalOn;
		}

		/**
		 * A new type value must be read three times in a row before it is returned. For example,
		 * with current 0 and readings 1, 1, 1, the calls return 0, 0, 1.
		 */
		int typeOrAhdCheck(int ret) {
			if (vTypeOrAhd != ret) {
				if (ret == vTypeOrAhdTmp) {
					vTypeCheckCnt++;
					if (vTypeCheckCnt >= 3) {
						vTypeCheckCnt = 0;
					} else {
						ret = vTypeOrAhd;
					}
				} else {
					vTypeOrAhdTmp = ret;
					vTypeCheckCnt = 1;
					ret = vTypeOrAhd;
				}
			} else {
				vTypeOrAhdTmp = 0;
			}
			return ret;
		}

		/*
		 * 0x03 : Video Format 
		 * 0X02：1920x1080P@30； 
		 * 0X03：1920x1080P@25； 
		 * 0X04：1280x720P@30； 
		 * 0X05：1280x720P@25; 
		 * 0X06：CVBS, told apart by register 0x04 (0x93:NTSC, 0x94:PAL)
		 * 0X07：no valid signal
		 */
		int ntcsPal() {
			int ret;
			if (debug()){
				ret = videoFormat;
			}else{
				// The low three bits of 0x03 pick the format. For CVBS (6), register 0x04 is read
				// after writing 0x2F = 0x09 and waiting 50 ms to tell NTSC from PAL; any other
				// 0x04 value leaves -1.
				int reg = read(0x03);
				int format = reg & 0x07;
				int vs = (read(0x01) >> 2) & 0x01;
				int ntcsPal = -1; // -1: Invalid signal
				switch (format) {
				case 0:
					ntcsPal = 5;
					break;
				case 1:
					ntcsPal = 4;
					break;
				case 2:
					ntcsPal = 7;
					break;
				case 3:
					ntcsPal = 6;
					break;
				case 4:
					ntcsPal = 3;
					break;
				case 5:
					ntcsPal = 2;
					break;
				case 6:
					write(0x2F, 0x09);
					Utils.sleep(50);
					int cvbs = read(0x04);
					if(cvbs == 0x93) {
						ntcsPal = 0;
					} else if(cvbs == 0x94) {
						ntcsPal = 1;
					}
					break;
				case 7:
					ntcsPal = -1;
					break;
				}
				// Even debug-free readings go through the debouncer, so a new format is only
				// accepted after three equal reads.
				ret = ntscPalCheck(ntcsPal);
			}
			return ret;
		}
		/**
		 * Example: videoFormat 2 with readings 7, 7, 7 returns 2, 2, then 7; a reading equal to
		 * the current format resets the count.
		 */
		private int ntscPalCheck(int ret) {
			if (videoFormat != ret) {
				if (ret == imgFmtTmp) {
					vNtscPalCnt++;
					if (vNtscPalCnt >= 3) {
						vNtscPalCnt = 0;
					} else {
						ret = videoFormat;
					}
				} else {
					imgFmtTmp = ret;
					vNtscPalCnt = 1;
					ret = videoFormat;
				}
			} else {
				vNtscPalCnt = 0;
			}
			return ret;
		}

		/**
		 * Counts good reads of register 0x01 until vSignalCntMax is reached, and only then reports
		 * a locked signal; with the default max of 4, four good reads are needed.
		 */
		boolean checkFormat() {
			int vv1 = read(0x01) & 0xFF;
			// When bits 4–6 are all set, bits 5–6 are set too, so is0x60 holds whenever is0x70
			// does.
			boolean is0x70 = ((vv1 & 0x70) == 0x70);
			boolean is0x60 =  ((vv1 & 0x60) == 0x60);
			
			if (is0x70 || is0x60) {
				if (vSignalCnt < vSignalCntMax) {
					vSignalCnt++;
					
					// Once AHD checking is on, bit 2 of 0x01 is debounced as the AHD/TVI flag. A
					// confirmed change is stored per video id, sets formatChanged and restarts
					// counting from 1.
					if(vNeedCheckAhd) {
						int vv4 = (vv1 >> 2) & 0x01;
						int vTypeOrAhd = typeOrAhdCheck(vv4);
						Signal channel = mChannelFormats.get(videoId, new Signal());
						if (this.vTypeOrAhd != vTypeOrAhd) {
							Log.e(TAG, " CHECK SIGNAL  SURE old Ahd : "+this.vTypeOrAhd+"  to New AHD: "+vTypeOrAhd+"  this.videoId : "+videoId+" chipid : "+chipId);
							this.vTypeOrAhd = vTypeOrAhd;
							channel.mAhd = this.vTypeOrAhd;
							mChannelFormats.put(videoId, channel);
							
							formatChanged = true;
							
							vSignalCnt = 1;
							vSignalCntMax = 4;
						} else {							
							if(is0x70) {
								vSignalCntMax = 4;
								Log.e(TAG, " 111111  CHECK SIGNAL  SURE old Ahd : "+this.vTypeOrAhd+"  to New AHD: "+vTypeOrAhd+" chipid : "+chipId);
							}else if (is0x60) {
								Log.e(TAG, " 222222  CHECK SIGNAL  SURE old Ahd : "+this.vTypeOrAhd+"  to New AHD: "+vTypeOrAhd+" chipid : "+chipId);
							}
						}
					} else {
						vSignalCntMax = 4;
						vSignalCnt = Math.min(vSignalCnt, vSignalCntMax);
					}
				} else if(is0x60 && !is0x70) {
					vNeedCheckAhd = videoFormat != 13 && videoFormat != 0 && videoFormat != 1;
					vSignalCntMax = vNeedCheckAhd ? 8 : 4;
					Log.e(TAG, " CHECK SIGNAL  SURE  is0x60:"+is0x60+" ahd videoFormat : "+videoFormat+"  needCheckAhd : "+vNeedCheckAhd);
				}
			} else {
				// A bad read decreases the count by one, but a fully locked count drops straight
				// to 0, so lock is lost on the first miss.
				if (vSignalCnt > 0) {
					if (vSignalCnt == vSignalCntMax) { // The maximum
						vSignalCnt = 0;
					} else {
						vSignalCnt -= 1;
					}
				}
			}
			// Logs at most when syncLog.unlock(1000) returns true, then resets it.
			if(syncLog.unlock(1000)){ syncLog.reset();
				Log.e("Chip2863", "hasSignal() "+this+String.format(" 0x01: %02X 0x03: %02X", vv1, read(0x03)) + " isReady: "+isReady+" chipid : "+chipId);
			}
			return vSignalCnt < vSignalCntMax ? false : true;
		}
		
		/**
		 * Runs one poll for the active id. It selects the page, samples signal and lock, takes
		 * over a debounced format, and publishes the signal flag only when it changes. The return
		 * value ignores isReady.
		 */
		boolean handleSignal() {
			boolean ret = false;
			if (loaded) {
				if (debug()) {
					ret = true;
				} else if (videoId != 0){		
					write(0x40, vChannel);
					
					signalOn();
					
					boolean has = checkFormat();
					
					// Format check
					if(vSignalOn) {
						int fmt = ntcsPal();
						if (fmt != -1 && videoFormat != fmt) {
							videoFormat = fmt;
							formatChanged = true;
							Log.e(TAG, "channel : "+videoId+" hasSignal : "+has+" TO  videoFormat :  " + videoFormat+" vTypeOrAhd: "+vTypeOrAhd+" chipid : "+chipId+ " vChannel: "+vChannel);
						}}				
					
					// The reported signal also requires isReady, so nothing shows while a switch
					// or reload is in progress.
					ret = (vTypeOrAhd == -1 || !vSignalOn) ? false : true;
					has = (has && isReady & ret);

					if (hasSignal ^ has) {
						hasSignal = has;
						updateSignalFlag();
					}

					// The format is changed. Update the buffer as needed
					if (formatChanged) {
						updateFormatFlag();
					}
				}
			}
			return ret;
		}
		
		/**
		 * Loads the table for videoFormat, choosing AHD or TVI for the HD formats. Formats with no
		 * table (such as 4, 5 or -1) return false without touching the chip.
		 */
		boolean flush() {
			boolean ret = true;
			if (vChannel < 0) {
				return false;
			}
			
			int formatId = 0;
			boolean isCvbs = false, is1080p = false, isAhd = vTypeOrAhd == 0;
			String log = "VIDEO_UNKNOW";
			switch (videoFormat) {
			case 0:
				formatId = R.raw.tp2863_cvbs_n;
				log = "VIDEO_NP_NTSC";
				isCvbs = true;
				break;
			case 1:
				formatId = R.raw.tp2863_cvbs_p;
				log = "VIDEO_NP_PAL";
				isCvbs = true;
				break;
			case 7:
				formatId = isAhd ? R.raw.tp2863_ahd_1080_30 : R.raw.tp2863_tvi_1080_30;
				is1080p = true;
				log = "VIDEO_NP_R1080P30";
				break;
			case 6:
				formatId = isAhd ? R.raw.tp2863_ahd_1080_25 : R.raw.tp2863_tvi_1080_25;
				is1080p = true;
				log = "VIDEO_NP_R1080P25";
				break;
			case 2:
				formatId = isAhd ? R.raw.tp2863_ahd_720_25 : R.raw.tp2863_tvi_720_25;
				log = "VIDEO_NP_R720P25_"+(isAhd ? "AHD" : "TVI");
				break;
			case 3:
				formatId = isAhd ? R.raw.tp2863_ahd_720_30 : R.raw.tp2863_tvi_720_30;
				log = "VIDEO_NP_R720P30_"+(isAhd ? "AHD" : "TVI");
				break;
			default:
				break;
			}
			if (formatId == 0) {
				return false;
			}

			String i2cName = i2c.getPath();
			int i2cIndex = -1;
			int lockRet = -1;
			
			try {
				// The last character of the I2C path is taken as the bus index; a non-digit
				// throws, leaving -1 so no system lock is taken.
				i2cIndex = Integer.valueOf(""+i2cName.charAt(i2cName.length() - 1));
			} catch (Exception e) {
				
			}
			
			if(i2cIndex >= 0) { // Set i2c lock in cal
				lockRet = ToolsJni.callSystemCtrl(249, "i2cindex", i2cIndex, "lockhandle");
			}
			Log.e("lseccamm", "i2cName : "+i2cName+" i2cIndex:"+i2cIndex+" lockRet:"+lockRet);
			Log.e("lseccamm", "flush START: vChannel : "+vChannel+" videoFormat:"+log+" hasSignal:"+hasSignal);
			// The && chain skips every later write once one fails, but the unlock below still
			// runs.
			ret = ret && flushParamsS(0x40, vChannel);
			
			// 0x2A is set to 0x38 while the format table is loaded
			ret = ret && flushParamsS(0x2A, 0x38);

			ret = ret && flushParams(Utils.parseIntArray(App.getInstance(), formatId, 16));
			
			// Restore previous settings
			ret = ret && flushParamsS(0x2A, 0x30);

			// Only this channel's bit of 0x42 is recomputed (bit 0 for CHANNEL_1, bit 1 for
			// CHANNEL_2), and it is 0 for 1080p. The other bit is carried over from the read, and
			// the high nibble is forced to 0xF.
			int data = read(0x42);
			int on = data & 0x01;
			int off = (data >> 1) & 0x01;
			if (vChannel == CHANNEL_1) {
				on = is1080p ? (0) : (1);
			} else if (vChannel == CHANNEL_2) {
				off = is1080p ? (0) : (1);
			}
			data = (0x0F << 4) | (off << 1) | on;
			ret = ret && flushParamsS(0x42, data);
			
			ret = ret && flushParamsS(0x43, 0x00);
			
			// Select page 0x08
			ret = ret && flushParamsS(0x40, 0x08);

			// Same pattern on page 0x08 register 0x22: the channel's bit is 1 for CVBS, and the
			// high nibble is 0x2.
			data = read(0x22);
			on = data & 0x01;
			off = (data >> 1) & 0x01;
			
			if (vChannel == CHANNEL_1) {
				on = (isCvbs ? (1) : (0));
			} else if (vChannel == CHANNEL_2) {
				off = (isCvbs ? (1) : (0));
			}
			data = (0x02 << 4) | (off << 1) | on;
			ret = ret && flushParamsS(0x22, data);

			int mipiutOutInit;
			// The MIPI output table depends on which host chip HandlerChip reports.
			if(HandlerChip.isChip(11)){
				mipiutOutInit = R.raw.tp2863_mipiout_7870;
			}else{
				mipiutOutInit = R.raw.tp2863_mipiout;
			}
			ret = ret && flushParams(Utils.parseIntArray(App.getInstance(), mipiutOutInit, 16));

			if (lockRet >= 0) {//Set i2c unlock in cal
				ToolsJni.callSystemCtrl(248, "lockhandle", lockRet);
			}
			// Remembers the loaded format for this id, so a later switch back to it can restore
			// the format without waiting for detection.
			if (videoId != 0) {
				Signal sChannel = mChannelFormats.get(videoId, new Signal());
				sChannel.ntcsPal = videoFormat;	
				mChannelFormats.put(videoId, sChannel);
			}
			
			Log.e("lseccamm", "flush END:  vChannel : "+vChannel+" videoFormat:"+log+"  ret : "+ret);
			// Cleared even when a write failed, so a failed load is not retried until the format
			// changes again.
			formatChanged = false;
			return ret;
		}
		
		/**
		 * Each write waits for the bus and reselects the page first, because another user may have
		 * changed the page in between; values are masked to one byte.
		 */
		public void imageSetup(int brightness, int saturation, int contrast) {
			boolean ret = true;
			synchronized (lock) {
				// Brightness
				checkI2cBusy();
				
				write(0x40, vChannel);
				ret = ret && flushParamsS(0x10, brightness & 0xFF);

				// Contrast
				checkI2cBusy();
				
				write(0x40, vChannel);
				ret = ret && flushParamsS(0x11, contrast & 0xFF);

				// Saturation
				checkI2cBusy();
				
				write(0x40, vChannel);
				ret = ret && flushParamsS(0x12, saturation & 0xFF);
			}
		}
		
		/**
		 * Turns the channel off and publishes an unknown format with no signal.
		 */
		public void clearVideoId() {
			setEnable(false);
			videoFormat = -1;
			hasSignal = false;
			updateSignalFlag();
			updateFormatFlag();
		}

		public String toString() {
			return "Channel: [ index:"+ index+" vChannel:"+vChannel+" videoId:"+videoId+" isReverse:"+isReverse+" videoFormat:"+videoFormat+" vSignalOn:"+vSignalOn+" vSignalCnt:"+vSignalCnt+"]";
		}
	}
	
	/**
	 * Any queued ready refresh is cancelled first. Turning ready off clears every channel's signal
	 * flag; turning it on schedules the 250 ms refresh.
	 */
	public void setReady(boolean ready) {
		H.removeCallbacks(already);
		if (isReady != ready) {
			isReady = ready;
			if (!isReady) { // State on is set to false
				int cnt = mVirtualChannels.size();
				for (int i = 0; i < cnt; i++) {
					VChannel channel = mVirtualChannels.valueAt(i);
					if (channel != null) {
						channel.hasSignal = false;
						channel.updateSignalFlag();
					}
				}
			} else{
				H.postDelayed(already, 250);
			}
		}
	}

	/**
	 * Uses 2 as the reverse id unless DataMain.sHostbackcarEnable is 1.
	 */
	protected int reverseId() {
		return DataMain.sHostbackcarEnable != 1 ? 2 : super.reverseId();
	}
}
