/*
 * Drives an audio processor chip by turning shared sound state (volume, mute, source app, EQ,
 * balance and fade, subwoofer) into register values through lookup tables. Each value goes through
 * write3702 to a per-register Bd3702Reg worker, which keeps only the latest value and posts one
 * delayed write on a shared handler, retrying failed writes. cmdIn starts a spectrum sampling
 * thread and subscribes to app-change, phone-state and ACC-on events, and cmdOut undoes both, so
 * cmdIn must run first. initIc schedules the chip setup sequence; after it succeeds, the sequence
 * replays the subwoofer, channel, volume, EQ and balance registers and unmutes the amplifier 200
 * ms later.
 */
package module.sound;

import android.media.AudioManager;
import android.os.SystemClock;
import android.util.Log;

import app.DataApp;
import app.DataStream;
import app.ObjApp;
import app.ToolkitApp;

import chip.DataChip;

import dev.DataDev;
import dev.ToolkitDev;

import module.bt.DataBt;
import module.bt.EventBt;
import module.canbus.up.DataCanUp;
import module.customer.DataCustomer;
import module.main.DataMain;
import module.main.EventMain;
import module.radio.DataRadio;

import util.ConcurrentSparseArray;
import util.HandlerNotRemove;
import util.HandlerRemove;
import util.ToolkitMath;
import util.ToolkitPlatform;

public class CmdSound3702 extends CmdSoundBase {
	/**
	 * Double-checked flag under the mInitIc lock: calls made while an init is pending collapse
	 * into one post 100 ms later. The run method clears the flag, so a call made after it starts
	 * schedules a fresh init.
	 */
	@Override public void initIc() {
		if (!mWait4InitIc) {
			synchronized (mInitIc) {
				if (!mWait4InitIc) {
					mWait4InitIc = true;
					HandlerNotRemove.getInstance().postDelayed(mInitIc, 100L);
				}
			}
		}
	}

	/**
	 * Gates the extra stream-volume logging at the end of vol2Ic.
	 */
	public static boolean debug3702 = true;
	/**
	 * Input selector values written to REG_CHANNEL; APP_ID_MAP_CHANNEL picks one per app id.
	 */
	public static final int INPUT_A = 0;
	public static final int INPUT_B = 1;
	public static final int INPUT_C = 2;
	public static final int INPUT_D = 3;
	public static final int INPUT_E_FULL = 8;
	public static final int INPUT_SHORT = 9;
	public static final int INPUT_E1 = 10;
	public static final int INPUT_E2 = 11;
	/**
	 * Indexed by app id. defChannelMap fills 0..16, so entries 17..19 keep the default 0, which
	 * equals INPUT_A.
	 */
	public static final int[] APP_ID_MAP_CHANNEL = new int[20];

	public static void defChannelMap() {
		APP_ID_MAP_CHANNEL[0] = INPUT_E2;
		APP_ID_MAP_CHANNEL[1] = INPUT_A;
		APP_ID_MAP_CHANNEL[2] = INPUT_E2;
		APP_ID_MAP_CHANNEL[3] = INPUT_E2;
		APP_ID_MAP_CHANNEL[4] = INPUT_D;
		APP_ID_MAP_CHANNEL[5] = INPUT_C;
		APP_ID_MAP_CHANNEL[6] = INPUT_B;
		APP_ID_MAP_CHANNEL[7] = INPUT_E1;
		APP_ID_MAP_CHANNEL[8] = INPUT_E2;
		APP_ID_MAP_CHANNEL[9] = INPUT_E2;
		APP_ID_MAP_CHANNEL[10] = INPUT_E2;
		APP_ID_MAP_CHANNEL[11] = INPUT_C;
		APP_ID_MAP_CHANNEL[12] = INPUT_C;
		APP_ID_MAP_CHANNEL[13] = INPUT_C;
		APP_ID_MAP_CHANNEL[14] = INPUT_D;
		APP_ID_MAP_CHANNEL[15] = INPUT_E2;
		APP_ID_MAP_CHANNEL[16] = INPUT_E2;
	}

	/**
	 * This and the following variants patch only a few entries and rely on defChannelMap, run in
	 * the static initializer, for the rest; calling defChannelMap again undoes them.
	 */
	public static void defChannelMapPx3FL() {
		APP_ID_MAP_CHANNEL[1] = INPUT_C;
		APP_ID_MAP_CHANNEL[5] = INPUT_E1;
		APP_ID_MAP_CHANNEL[8] = INPUT_D;
		APP_ID_MAP_CHANNEL[9] = INPUT_D;
		APP_ID_MAP_CHANNEL[10] = INPUT_D;
		APP_ID_MAP_CHANNEL[3] = INPUT_D;
		APP_ID_MAP_CHANNEL[2] = INPUT_D;
	}

	public static void defChannelMapSofia() {
		APP_ID_MAP_CHANNEL[7] = INPUT_D;
	}

	public static void defChannelMapSofia800_801() {
		APP_ID_MAP_CHANNEL[7] = INPUT_B;
	}

	public static void defChannelMapSg802() {
		APP_ID_MAP_CHANNEL[7] = INPUT_B;
	}

	public static void defChannelMapSg9832() {
		APP_ID_MAP_CHANNEL[7] = INPUT_D;
	}

	/**
	 * Register addresses; each one written through write3702 must also be registered in REG_ARRAY.
	 */
	public static final int REG_CHANNEL = 5;
	public static final int REG_SB = 6;
	public static final int REG_MAIN_VOL = 32;
	public static final int REG_MIX_VOL = 48;
	public static final int REG_FL = 41;
	public static final int REG_FR = 40;
	public static final int REG_RL = 43;
	public static final int REG_RR = 42;
	public static final int REG_SUBWOOF_VOL = 44; // subwoof volume
	public static final int REG_BASS = 81; // bass
	public static final int REG_SENOR = 84; // senor
	public static final int REG_TREBLE = 87; // treble

	private static final int BALANCE_FADE_CNT = 17;
	/**
	 * Indexed by attenuation step 0..16 (BALANCE_FADE_CNT entries): steps 0..8 share one value,
	 * then rise by 3 per step, and step 16 is 0xFF, the value vol2Ic writes to silence volume
	 * registers.
	 */
	public static final int[] BALANCE_FADE_TABLE = new int[]{0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x83, 0x86, 0x89, 0x8C, 0x8F, 0x92, 0x95, 0xFF};
	public static final int[] VOL_MAIN_TABLE = new int[37];
	public static final int[] VOL_MIX_TABLE = new int[52];
	/**
	 * Indexed by subwoofer level 0..10; level 0 gives 0xFF.
	 */
	public static final int[] VOL_SUBWOOF_TABLE = new int[]{0xFF, 0x99, 0x94, 0x91, 0x8F, 0x8C, 0x8A, 0x88, 0x86, 0x84, 0x82};

	/**
	 * Builds both volume tables from signed steps plus a 0x80 offset, e.g. volMain[1] = 0x36 gives
	 * 0xB6 and volMain[36] = -3 gives 125; index 0 of each table is forced to 255 instead.
	 */
	public static void defVolTable() {
		final int offset = 0x80;
		// main 3702
		final int[] volMain = new int[37];
		volMain[0] = 0x80;
		volMain[1] = 0x36;
		volMain[2] = 0x32;
		volMain[3] = 0x2E;
		volMain[4] = 0x2A;
		volMain[5] = 0x26;
		volMain[6] = 0x22;
		volMain[7] = 0x20;
		volMain[8] = 0x1E;
		volMain[9] = 0x1C;
		volMain[10] = 0x1B;
		volMain[11] = 0x19;
		volMain[12] = 0x17;
		volMain[13] = 0x15;
		volMain[14] = 0x14;
		volMain[15] = 0x13;
		volMain[16] = 0x12;
		volMain[17] = 0x11;
		volMain[18] = 0x10;
		volMain[19] = 0x0F;
		volMain[20] = 0x0E;
		volMain[21] = 0x0C;
		volMain[22] = 0x0B;
		volMain[23] = 0x0A;
		volMain[24] = 0x09;
		volMain[25] = 0x08;
		volMain[26] = 0x07;
		volMain[27] = 0x06;
		volMain[28] = 0x05;
		volMain[29] = 0x04;
		volMain[30] = 0x03;
		volMain[31] = 0x02;
		volMain[32] = 0x01;
		volMain[33] = 0x00;
		volMain[34] = -1;
		volMain[35] = -2;
		volMain[36] = -3;
		VOL_MAIN_TABLE[0] = 255;
		// 1-36正常值
		for (int i = 1; i <= 36; i++) {
			VOL_MAIN_TABLE[i] = volMain[i] + offset;
		}

		// mix 3702
		final int[] volMix = new int[52];
		volMix[0] = 0x80;
		volMix[1] = 0x26;
		volMix[2] = 0x21;
		volMix[3] = 0x20;
		volMix[4] = 0x1F;
		volMix[5] = 0x1E;
		volMix[6] = 0x1D;
		volMix[7] = 0x1C;
		volMix[8] = 0x1B;
		volMix[9] = 0x1A;
		volMix[10] = 0x19;
		volMix[11] = 0x18;
		volMix[12] = 0x17;
		volMix[13] = 0x16;
		volMix[14] = 0x15;
		volMix[15] = 0x14;
		volMix[16] = 0x13;
		volMix[17] = 0x12;
		volMix[18] = 0x11;
		volMix[19] = 0x10;
		volMix[20] = 0x0F;
		volMix[21] = 0x0E;
		volMix[22] = 0x0D;
		volMix[23] = 0x0C;
		volMix[24] = 0x0B;
		volMix[25] = 0x0A;
		volMix[26] = 0x09;
		volMix[27] = 0x08;
		volMix[28] = 0x07;
		volMix[29] = 0x06;
		volMix[30] = 0x05;
		volMix[31] = 0x04;
		volMix[32] = 0x03;
		volMix[33] = 0x02;
		volMix[34] = 0x01;
		volMix[35] = 0x00;
		volMix[36] = -1;
		volMix[37] = -2;
		volMix[38] = -3;
		volMix[39] = -4;
		volMix[40] = -5;
		volMix[41] = -6;
		volMix[42] = -7;
		volMix[43] = -7;
		volMix[44] = -7;
		volMix[45] = -7;
		volMix[46] = -7;
		volMix[47] = -7;
		volMix[48] = -7;
		volMix[49] = -7;
		volMix[50] = -7;
		volMix[51] = -7;
		VOL_MIX_TABLE[0] = 255;
		// Mix steps 42..51 all hold -7, so any index from 42 up yields the same 121.
		for (int i = 1; i <= 51; i++) {
			VOL_MIX_TABLE[i] = volMix[i] + offset;
		}
	}

	// 高音频点和Q值
	public static int treblePointQ(int point, float q) {
		int result = 0;
		switch (point) {
			case 7500:// 7.5K
				result |= 0X00;
				break;
			case 10000:// 10K
				result |= 0X10;
				break;
			case 12500:// 12.5K
				result |= 0X20;
				break;
			case 15000:// 15K
				result |= 0X30;
				break;
		}
		if (q == 0.75f)
			result |= 0X00;
		else if (q == 1.25f)
			result |= 0X01;
		return result;
	}

	public static final int EQ_BAND_CNT = 3;
	/**
	 * Offsets added to each band by gain(); eq2IC uses the Loud set when DataSound.sLoud is
	 * nonzero. Only bass and treble loud offsets get nonzero defaults below.
	 */
	public static int sGainBass, sGainSenor, sGainTreble; // 全局增益
	public static int sGainBassLoud, sGainTrebleLoud, sGainSenorLoud; // 响度下的全局增益
	public static final int INPUT_D_DIFF = 6;
	/**
	 * Highest slider index into EQ_TABLE, and the clamp bound inside gain().
	 */
	public static final int EQ_GAIN_DST_MAX = 20;

	static {
		sGainBassLoud = 4;
		sGainTrebleLoud = 5;
	}

	public static final int INPUT_BIAS = 128;
	/**
	 * Maps slider 0..20 to sign-magnitude register values: 0..9 give 0x8A..0x81 (-10..-1), 10
	 * gives 0 (flat), 11..20 give 1..10.
	 */
	public static final int[] EQ_TABLE = new int[]{138, 137, 136, 135, 134, 133, 132, 131, 130, 129, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
	/**
	 * Presets hold slider positions for bass, mid and treble, 10 being flat.
	 */
	public static final int[] EQ_MODE_STANDARD = {10, 10, 10};
	public static final int[] EQ_MODE_ROCK = {16, 10, 16}; // 摇滚
	public static final int[] EQ_MODE_SOFT = {16, 14, 16}; // 柔和
	public static final int[] EQ_MODE_CLASSIC = {14, 14, 8}; // 古典
	public static final int[] EQ_MODE_POP = {14, 14, 12};
	public static final int[] EQ_MODE_HALL = {10, 14, 14};
	public static final int[] EQ_MODE_JAZZ = {10, 14, 12};
	public static final int[] EQ_MODE_CINEMA = {14, 12, 10};
	private final boolean mTest3702;

	// sign-magnitude register value plus offset, limited to [-20,20]
	private static int gain(int oldGain, int dstGain) {
		int gain = oldGain;
		if ((gain & 0x80) > 0)// 符号位转负数
			gain = -(gain & 0x7F);

		gain += dstGain; // 附上dst
		if (gain < -EQ_GAIN_DST_MAX) // [-20,20]
			gain = -EQ_GAIN_DST_MAX;
		else if (gain > EQ_GAIN_DST_MAX)
			gain = EQ_GAIN_DST_MAX;
		if (gain < 0)
			gain = (-gain & 0X7F) | 0X80;//取绝对值并加0x80表示负数
		return gain;
	}

	// 低音频点和Q值
	public static int bassPointQ(int point, float q) {
		int result = 0;
		switch (point) {
			case 60:// 60Hz
				result |= 0X00;
				break;
			case 80:// 80Hz
				result |= 0X10;
				break;
			case 100:// 100Hz
				result |= 0X20;
				break;
			case 120:// 120Hz
				result |= 0X30;
				break;
		}
		if (q == 0.5f)// Q=0.5
			result |= 0X00;
		else if (q == 1.0f)// Q=1.0
			result |= 0X01;
		else if (q == 1.5f)// Q=1.5
			result |= 0X02;
		else if (q == 2.0f)// Q=2.0
			result |= 0X03;
		return result;
	}

	// 中音频点和Q值
	public static int senorPointQ(int point, float q) {
		int result = 0;
		switch (point) {
			case 500:// 500HZ
				result |= 0X00;
				break;
			case 1000:// 1K
				result |= 0X10;
				break;
			case 1500:// 1.5K
				result |= 0X20;
				break;
			case 2500:// 2.5K
				result |= 0X30;
				break;
		}
		if (q == 0.75f)// 3702上Q为0.75
			result |= 0X00;
		else if (q == 1.0f)// 3702上Q为1.0
			result |= 0X01;
		else if (q == 1.25f)// 3702上Q为1.25
			result |= 0X02;
		else if (q == 1.5f)// 3702上Q为1.5
			result |= 0X03;
		return result;
	}

	/**
	 * The argument is only logged; the level written comes from DataSound.sSubWoof clamped to
	 * 0..10, e.g. 3 selects 0x91.
	 */
	@Override public void subwoof(int subwoof) {
		ObjApp.getMsgView().msg("subwoof = " + subwoof);
		subwoof = ToolkitMath.clamp(DataSound.sSubWoof, 0, 10);
		write3702(REG_SUBWOOF_VOL, VOL_SUBWOOF_TABLE[subwoof]);
		ObjApp.getMsgView().msg("subwoof value = " + String.format("%02X ", VOL_SUBWOOF_TABLE[subwoof]));
	}

	@Override public void vol2Ic() {
		int phoneWork = DataBt.sPhoneWork;
		// An active weCatState takes the same path as a phone call.
		if(DataBt.weCatState){phoneWork=1;}
		int volDst = DataSound.sVolDst, volMix = 0xFF;
		// A negative sVolDstMax means no cap.
		if (DataSound.sVolDstMax >= 0 && volDst > DataSound.sVolDstMax) volDst = DataSound.sVolDstMax;
		// Mute requested with no call, or the MCU-occupied mute, silences both main and mix
		// registers regardless of source.
		if ((DataSound.sMuteDst != 0 && phoneWork == 0) ||DataCanUp.sOccupiedMcuMute==1) {// 静音时启用双静音
			write3702(REG_MAIN_VOL, 0xFF);
			write3702(REG_MIX_VOL, 0xFF);
			if (DataMain.sArmMuteAndAmpMute) ToolkitPlatform.muteAmp(1);
		} else {// 没静音
			int curAppId=DataMain.sAppId;
			// Per-stream levels pushed to DataStream at the end; -1 means leave that stream
			// unchanged, while bt and player are always written.
			int volSrcByBt = 0, volSrcByNavi = -1, volSrcByPlayer = 0, volSrcByVa = -1, volSrcByRing = -1, volSrcByFm = -1;
			// current source uses the same input as app id 8
			boolean armFrontOn=curAppId >= 0 && curAppId < APP_ID_MAP_CHANNEL.length && APP_ID_MAP_CHANNEL[curAppId] == APP_ID_MAP_CHANNEL[8];
			// main volume stays muted, only the mix path is audible
			boolean weUsedMixChannel=false;
			// Reverse gear attenuates only when no call is active, rounding to nearest: volDst 20,
			// percent 5, max 10 gives (100 + 5) / 10 = 10.
			if (DataMain.sHostBackcar!=0||DataMain.sCarBackcar!=0) {
				// 获取外放比例
				int percent = DataSound.sBackcarPercent;
				if (phoneWork == 0) {
					if (DataSound.sBackcarMute == 0) {// 是衰减还是静音
						volDst = (volDst * percent + (DataSound.sBackcarPercentMax >> 1)) / DataSound.sBackcarPercentMax;// 四舍五入。支持音量衰减
					} else {
						volDst = 0;
					}
				}
			}
			if (phoneWork != 0) {
				// A call discards the reverse-gear result and restores the user volume, raised to
				// the call minimum.
				volDst = DataSound.sVolDst;
				if (volDst < DataSound.sVolDstMinByBtPhoneWork) volDst = DataSound.sVolDstMinByBtPhoneWork;
				volSrcByBt = DataStream.volBtMax();
				volSrcByNavi=0;
				// On chip ids 4, 5 and 7 the bt stream is scaled by the ring percent with
				// rounding: max 15, percent 3, ringMax 5 gives (45 + 2) / 5 = 9.
				if ((DataChip.getChipId() == 4) || (DataChip.getChipId() == 5)||(DataChip.getChipId() == 7)) {
					volSrcByVa = DataStream.volVaMax();
					int percent = DataBt.sRingPercent;
					volSrcByBt = (DataStream.volBtMax() * percent + (DataBt.sRingPercentMax >> 1)) / DataBt.sRingPercentMax;
				}
			} else {
				// Zero volume without a call mutes and returns early, so no stream levels are
				// pushed on this path.
				if (volDst == 0) {
					write3702(REG_MAIN_VOL, 0xFF);
					write3702(REG_MIX_VOL, 0xFF);
					return;
				}
				// navi sound on对一切有影响
				if (DataSound.sNaviSoundOn != 0) {
					// The mix register index adds SB_SRC[7] scaled to 0..15 to volDst: volDst 20
					// with SB_SRC[7] 10 of max 20 reads VOL_MIX_TABLE[27].
					int mix = DataSound.sNaviMix;
					if (!armFrontOn)
						volMix = VOL_MIX_TABLE[volDst + DataSound.SB_SRC[7] * 15 / DataSound.SB_SRC_MAX[7]];
					volSrcByNavi = DataStream.volNaviMax();
					volSrcByPlayer = DataStream.volPlayerMax();
					// Non-navigation audio is cut to percent/20 with rounding, e.g. volDst 20 at
					// percent 10 gives 10; on the shared input the bt or player stream is capped
					// instead.
					if (mix != 0) {
						// 切割那部分音量
						int percent = DataSound.sNonNaviMixPercent;
						if (!armFrontOn) {
							volDst = (volDst * percent + 10) / 20;
						} else if (curAppId == 3) {
							int maxByte = (DataStream.volBtMax() * percent + 10) / 20;
							volSrcByBt = DataStream.volBt();
							if (DataStream.volBt() > maxByte)
								volSrcByBt = maxByte;
							if ((DataMain.sMuteBtMusicTickByWifi > 0) || DataMain.sMuteBtMusicStream)
								volSrcByBt = 0;
						} else if (curAppId == 8 || curAppId == 9 || curAppId == 10 || curAppId == 16 || (curAppId == 1 && DataRadio.sModuleId == 3)) {
							int maxByte = (DataStream.volPlayerMax() * percent + 10) / 20;
							volSrcByPlayer = DataStream.volPlayer();
							if (volSrcByPlayer >= maxByte)
								volSrcByPlayer = maxByte;
							if (curAppId == 1 && DataRadio.sModuleId == 3) {
								maxByte = (DataStream.volFmMax() * percent + 10) / 20;
								volSrcByFm = DataStream.volFm();
								if (volSrcByFm >= maxByte)
									volSrcByFm = maxByte;
							}
						}
					} else {
						// Without mixing, the main register is silenced later so only navigation
						// on the mix path is heard.
						if (!armFrontOn)
							weUsedMixChannel = true;
						volSrcByFm = 0;
					}
				} else if (curAppId != 3 && curAppId != 15) {
					// No navigation sound: app ids 3 and 15 go to the bt branch below; media ids
					// (8, 9, 10, radio module 3) get the player and possibly fm stream; 16 gets
					// player and bt; others get navi and player.
					if (curAppId != 8 && curAppId != 9 && curAppId != 10 && (curAppId != 1 || DataRadio.sModuleId != 3)) {
						if (curAppId == 16) {
							volSrcByPlayer = DataStream.volPlayerMax();
							volSrcByBt = DataStream.volBtMax();
						} else {
							volSrcByNavi = DataStream.volNaviMax();
							volSrcByPlayer = DataStream.volPlayerMax();
							if (DataChip.getChipId() == 5 && curAppId == 0)
								volSrcByBt = 0;
							if (curAppId == 2)
								volSrcByPlayer = 0;
						}
					} else {
						volSrcByPlayer = DataStream.volPlayerMax();
						if (curAppId == 1 && DataRadio.sModuleId == 3)
							volSrcByFm = DataStream.volFmMax();
					}
				} else if (DataMain.sMuteBtMusicTickByWifi <= 0 && !DataMain.sMuteBtMusicStream) {
					volSrcByBt = DataStream.volBtMax();
				} else {
					volSrcByBt = 0;
				}

				if (DataSound.sTipSoundOn != 0) {//提示音
					if (!armFrontOn)
						volMix = VOL_MIX_TABLE[volDst + DataSound.SB_SRC[7] * 15 / DataSound.SB_SRC_MAX[7]];
					volSrcByPlayer = DataStream.volPlayerMax();
					volSrcByNavi = DataStream.volNaviMax();
				}
				// Boot animation overrides everything above with call-style levels.
				if(DataMain.sBootAnimOn==1){//正在播放开机动画先跟通话走
					volDst=DataSound.sVolDst;
					if (volDst < DataSound.sVolDstMinByBtPhoneWork) volDst = DataSound.sVolDstMinByBtPhoneWork;
					volSrcByBt = DataStream.volBtMax();
					volSrcByNavi=0;
					volSrcByPlayer=0;
					volSrcByVa =0;
					if ((DataChip.getChipId() == 4) || (DataChip.getChipId() == 5)) {
						volSrcByVa = DataStream.volVaMax();
						int percent = DataBt.sRingPercent;
						volSrcByBt = (DataStream.volBtMax() * percent + (DataBt.sRingPercentMax >> 1)) / DataBt.sRingPercentMax;
					}
					if (curAppId == 1 && DataRadio.sModuleId == 3)
						volSrcByFm=0;
				}else if (DataMain.sVaAudioOccupeid != 0) {
					if (!armFrontOn) {
						volMix = VOL_MIX_TABLE[volDst + DataSound.SB_SRC[7] * 15 / DataSound.SB_SRC_MAX[7]];
						weUsedMixChannel=true;
					}
					volSrcByBt = 0;
					volSrcByNavi = 0;
					volSrcByPlayer = 0;
					volSrcByVa = DataStream.volVaMax();
					if (curAppId == 1 && DataRadio.sModuleId == 3)
						volSrcByFm = 0;
				}else if (phoneWork == 0) {
					volSrcByNavi = DataStream.volNaviMax();
				}
				if (DataSound.sStreamPlayerLoseTick > 0)
					volSrcByPlayer = 0;
			}

			Log.e("c3702", String.format("channelArm = %d\n DataSound.sArmSoundOn = %d\n  DataBt.sPhoneWork =%d\n" +
					" DataMain.sVaAudioOccupeid =%d\n DataApp.sIsNaviRunning =%d\nDataMain.sAppIdForce = %d \n appId = %d\n  DataSound.sTipSoundOn =%d\n ",
					armFrontOn ? 1 : 0,
					DataSound.sArmSoundOn,
					DataBt.sPhoneWork,
					DataMain.sVaAudioOccupeid,
					DataApp.sIsNaviRunning,
					DataMain.sAppIdForce,
					curAppId,
					DataSound.sTipSoundOn) + "  DataMain.sArmMuteAnd3702Mute = " + DataMain.noAudioForcedMute);
			// Silences both registers only when the source is on the shared input and nothing else
			// needs sound: no arm sound, call, assistant, navigation, forced app, tip sound, and
			// app id not 1, 2, 15 or 16.
			if (DataMain.noAudioForcedMute&&armFrontOn&&DataSound.sArmSoundOn == 0&&phoneWork == 0
					&& DataMain.sVaAudioOccupeid == 0 && DataApp.sIsNaviRunning == 0
					&& DataMain.sAppIdForce == -1 && curAppId != 15 && curAppId != 2&&curAppId != 16&& DataSound.sTipSoundOn == 0&&curAppId != 1) {
				if (DataMain.sArmMuteAndAmpMute) ToolkitPlatform.muteAmp(1);
				write3702(REG_MAIN_VOL, 0xFF);
				write3702(REG_MIX_VOL, 0xFF);
			} else {
				// Amplifier mute follows sMuteSrc.
				if (DataMain.sArmMuteAndAmpMute) ToolkitPlatform.muteAmp(DataSound.sMuteSrc);// 选通
				if(weUsedMixChannel){
					write3702(REG_MAIN_VOL, VOL_MAIN_TABLE[0]);
				}else {
					// Clamped to the 0..36 table range, then floored at 113.
					int val = VOL_MAIN_TABLE[ToolkitMath.clamp(volDst, 0, 36)];
					if (val < 113)
						val = 113;
					write3702(REG_MAIN_VOL, val);
				}
				// On chip id 5 the mix register stays silent while the shared input is in use.
				if (DataChip.getChipId() == 5) {
					if (armFrontOn)
						write3702(REG_MIX_VOL, 0xFF);
					else
						write3702(REG_MIX_VOL, volMix);
				} else {
					write3702(REG_MIX_VOL, volMix);
				}
			}
			DataStream.volBt(volSrcByBt);
			if (volSrcByNavi != -1)//小于零不设
				DataStream.volNavi(volSrcByNavi);
			DataStream.volPlayer(volSrcByPlayer);
			if (volSrcByVa != -1)
				DataStream.volVa(volSrcByVa);
			if (volSrcByRing != -1)
				DataStream.volRing(volSrcByRing);
			if (volSrcByFm != -1)
				DataStream.volFm(volSrcByFm);
			if (debug3702) {
				ObjApp.getMsgView().msg("vaState = " + DataMain.sVaAudioOccupeid + " " + DataStream.msgVol() + " mutePlayer " + DataStream.isPlayerMute());
				Log.d("sound", "vaState = " + DataMain.sVaAudioOccupeid + " " + DataStream.msgVol() + " mutePlayer " + DataStream.isPlayerMute());
			}
		}
	}

	// 音源通道3702
	@Override public void appId(int appId) {
		// The range check applies to the argument; a call forces id 2 and sAppIdForce, when set,
		// replaces it.
		if (appId < 0 || appId >= APP_ID_MAP_CHANNEL.length) return;
		if (DataBt.sPhoneWork == 1) appId = 2;
		if (DataMain.sAppIdForce >= 0) appId = DataMain.sAppIdForce;
		write3702(REG_CHANNEL, APP_ID_MAP_CHANNEL[appId]);
		// Also re-applies the stored level for the source's sb slot; sb itself checks the slot
		// against DataMain.sAppId.
		int id = DataSound.APP_ID_MAP_SB[appId];
		if (id >= 0 && id < 48)
			sb(id, DataSound.SB_SRC[id]);
	}

	// 均衡3702
	@Override public void eqMode(int mode) {
		int[] src = null;
		switch (mode) {
			case 0:
				src = DataSound.EQ_GAIN_SRC_CUSTOM;
				break;
			case 1:
				src = EQ_MODE_STANDARD;
				break;
			case 2:
				src = EQ_MODE_ROCK;
				break;
			case 3:
				src = EQ_MODE_SOFT;
				break;
			case 4:
				src = EQ_MODE_CLASSIC;
				break;
			case 5:
				src = EQ_MODE_POP;
				break;
			case 6:
				src = EQ_MODE_HALL;
				break;
			case 7:
				src = EQ_MODE_JAZZ;
				break;
			case 8:
				src = EQ_MODE_CINEMA;
				break;
			default:
				break;
		}
		HandlerSound.eqSrc(src, null, null, 3);
	}

	@Override public void eqStandard() {
		// Each band is set to half the maximum slider value.
		for (int i = 0; i < EQ_BAND_CNT; i++)
			DataSound.EQ_GAIN_DST[i] = DataSound.EQ_GAIN_SRC_MAX >> 1;
	}

	// 响度3702，重新写入低音和高音
	@Override public void loud(int on) {
		// eqIndex holds a count followed by band indexes; bass and treble are rewritten so eq2IC
		// picks up the current sLoud offsets. The on argument is not read.
		DataSound.sCmd.eq2Ic(new int[]{2, INDEX_BASS, INDEX_TREBLE});
	}

	private static final int INDEX_BASS = 0, INDEX_SENOR = 1, INDEX_TREBLE = 2;

	// 低音中音高音3702
	@Override public void eq2Ic(int[] eqIndex) {
		// null means all three bands; otherwise eqIndex[0] is how many indexes follow.
		if (eqIndex == null) {
			eq2IC(INDEX_BASS);
			eq2IC(INDEX_SENOR);
			eq2IC(INDEX_TREBLE);
		} else {
			for (int i = 1; i <= eqIndex[0]; i++)
				eq2IC(eqIndex[i]);
		}
	}

	/**
	 * Clamps the slider to 0..20, maps it through EQ_TABLE, then applies the normal or loud offset
	 * via gain(); unknown indexes write nothing.
	 */
	private void eq2IC(int index) {
		int gain;
		switch (index) {
			case INDEX_BASS:
				gain = ToolkitMath.clamp(DataSound.EQ_GAIN_DST[INDEX_BASS], 0, EQ_GAIN_DST_MAX);
				write3702(REG_BASS, gain(EQ_TABLE[gain], DataSound.sLoud == 0 ? sGainBass : sGainBassLoud));
				break;
			case INDEX_SENOR:
				gain = ToolkitMath.clamp(DataSound.EQ_GAIN_DST[INDEX_SENOR], 0, EQ_GAIN_DST_MAX);
				write3702(REG_SENOR, gain(EQ_TABLE[gain], DataSound.sLoud == 0 ? sGainSenor : sGainSenorLoud));
				break;
			case INDEX_TREBLE:
				gain = ToolkitMath.clamp(DataSound.EQ_GAIN_DST[INDEX_TREBLE], 0, EQ_GAIN_DST_MAX);
				write3702(REG_TREBLE, gain(EQ_TABLE[gain], DataSound.sLoud == 0 ? sGainTreble : sGainTrebleLoud));
				break;
		}
	}

	/**
	 * Writes only when id is the sb slot mapped to DataMain.sAppId, with value clamped to 0..20.
	 */
	@Override public void sb(int id, int value) {
		if (id < 0 || id >= 48) return;
		int app = DataMain.sAppId;
		if (app < 0 || app >= APP_ID_MAP_CHANNEL.length) return;
		if (DataSound.APP_ID_MAP_SB[app] == id) { write3702(REG_SB, ToolkitMath.clamp(value, 0, 20)); }
	}

	// 平衡3702
	@Override public void field2Ic(int[] unUse) {
		// Bits 16..23 of sBalDst equal to 1 select per-speaker mode: FL and FR come from bits
		// 8..15 and 0..7 of sBalDst, RL and RR from the same bits of sFadeDst.
		if (((DataSound.sBalDst >> 16) & 0XFF) == 1)// 四通道
		{
			int fl = ToolkitMath.clamp((DataSound.sBalDst >> 8) & 0XFF, 0, BALANCE_FADE_CNT - 1), fr = ToolkitMath.clamp((DataSound.sBalDst) & 0XFF, 0, BALANCE_FADE_CNT - 1);
			int rl = ToolkitMath.clamp((DataSound.sFadeDst >> 8) & 0XFF, 0, BALANCE_FADE_CNT - 1), rr = ToolkitMath.clamp((DataSound.sFadeDst) & 0XFF, 0, BALANCE_FADE_CNT - 1);
			write3702(REG_FL, BALANCE_FADE_TABLE[fl]);
			write3702(REG_FR, BALANCE_FADE_TABLE[fr]);
			write3702(REG_RL, BALANCE_FADE_TABLE[rl]);
			write3702(REG_RR, BALANCE_FADE_TABLE[rr]);
		} else {
			// Balance and fade use 0..16 with 8 centred; each speaker takes the larger
			// attenuation. Balance 12, fade 8: FL and RL step 12 (0x89), FR and RR step 8 (0x80).
			int balance = ToolkitMath.clamp(DataSound.sBalDst, 0, BALANCE_FADE_CNT - 1), fade = ToolkitMath.clamp(DataSound.sFadeDst, 0, BALANCE_FADE_CNT - 1);
			// During a call with sPhoneFront, fade 0 pushes both rear steps to 16 (0xFF); customer
			// 15 keeps all four at centre.
			if (DataBt.sPhoneWork != 0 && DataMain.sPhoneFront) {// 通话前置
				if (DataCustomer.sCustomerId == 15) {
					balance = 8;
					fade = 8;
				} else {
					balance = 8;
					fade = 0;
				}
			}
			int fl = Math.max(balance, fade), fr = Math.max(BALANCE_FADE_CNT - 1 - balance, fade);
			int rl = Math.max(balance, BALANCE_FADE_CNT - 1 - fade), rr = Math.max(BALANCE_FADE_CNT - 1 - balance, BALANCE_FADE_CNT - 1 - fade);
			write3702(REG_FL, BALANCE_FADE_TABLE[fl]);
			write3702(REG_FR, BALANCE_FADE_TABLE[fr]);
			write3702(REG_RL, BALANCE_FADE_TABLE[rl]);
			write3702(REG_RR, BALANCE_FADE_TABLE[rr]);
		}
	}

	/**
	 * One worker per register: setValue stores the newest value and posts only when no run is
	 * pending, so bursts produce one write of the latest value. Both methods are synchronized so
	 * value and flag stay consistent.
	 */
	public static class Bd3702Reg implements Runnable {
		public Bd3702Reg(int reg, int delay) {
			mRegAddr = reg;
			mRunDelay = delay;
		}

		public synchronized void setValue(int regValue) {
			mValue = regValue;
			if (!mWait4Run) {
				mWait4Run = true;
				HandlerNotRemove.getInstance().postDelayed(this, mRunDelay);
			}
		}

		@Override public synchronized void run() {
			mWait4Run = false;
			if (ToolkitDev.write3702(mRegAddr, mValue) < 0) {
				// The counter increments before the check, so a write is attempted at most five
				// times in a row.
				if (++mRetryWriteCnt < 5) {// 失败尝试5次
					mWait4Run = true;
					HandlerNotRemove.getInstance().postDelayed(this, mRunDelay);
				} else {
					// Reset so a later setValue starts with a full retry count.
					mRetryWriteCnt = 0;// 先清零在停
				}
			} else mRetryWriteCnt = 0;
		}

		private final int mRegAddr;
		private final int mRunDelay;
		private int mValue;
		private boolean mWait4Run = false;
		private int mRetryWriteCnt = 0;
	}

	@Override public void srsMode(int mode) {
	}

	@Override public void srs2IC(int[] effectId) {
	}

	@Override public void cmdIn() {
		initIc();
		// Stops the previous sampler before replacing it, otherwise repeated cmdIn calls would
		// leave several threads running.
		if (mSpectrumThread != null) mSpectrumThread.notRun();
		mSpectrumThread = new SpectrumThread();
		EventMain.NE_APP_ID.addNotify(mNotifyAppId, 1);
		EventBt.NE_PHONE_WORK.addNotify(mNotifyBtPhoneWork, 1);
		EventMain.NE_ACC_ON.addNotify(mRunnableAccOn, 1);
	}

	@Override public void cmdOut() {
		// Requires a prior cmdIn; mSpectrumThread is null before it.
		mSpectrumThread.notRun();
		EventMain.NE_APP_ID.removeNotify(mNotifyAppId);
		EventBt.NE_PHONE_WORK.removeNotify(mNotifyBtPhoneWork);
		EventMain.NE_ACC_ON.removeNotify(mRunnableAccOn);
	}

	private boolean mWait4InitIc = false;
	/**
	 * The run method is synchronized on this Runnable, the same lock initIc uses, so clearing the
	 * flag and scheduling cannot interleave.
	 */
	private Runnable mInitIc = new Runnable() {
		@Override public synchronized void run() {
			mWait4InitIc = false;

			// chip setup sequence; a failed write schedules a new init
			int result = 0;
			// The amplifier stays muted until 200 ms after a successful sequence.
			ToolkitPlatform.muteAmp(1);
			ToolkitDev.write3702(0XFE, 0X81);
			// Checked writes add their return values; the first negative result skips the
			// remaining steps. The writes to 0xFE and 16 * 9 are not counted.
			result += ToolkitDev.write3702(1, 0XE7);
			if (result >= 0) {
				if (DataSound.sSubWoofEnable) {
					result += ToolkitDev.write3702(2, 0X03);
				} else {
					result += ToolkitDev.write3702(2, 0X11);
				}
				if (result >= 0) {
					result += ToolkitDev.write3702(3, 0X19);
					if (result >= 0) {
						ToolkitDev.write3702(16 * 9, 0X30);
						result += ToolkitDev.write3702(16 * 4 + 1, 0X10);
						if (result >= 0) {
							result += ToolkitDev.write3702(16 * 4 + 4, 0X11);
							if (result >= 0) {
								result += ToolkitDev.write3702(16 * 4 + 7, 0X01);
								if (result >= 0) {
									result += ToolkitDev.write3702(16 * 7 + 5, 0X60);
								}
							}
						}
					}
				}
			}
			if (result < 0) {
				// Any failure reschedules the whole sequence 100 ms later, with no retry limit.
				initIc();
			} else {
				// On success, cached state is replayed: subwoofer, channel and sb, volume, EQ,
				// then balance.
				if (DataSound.sSubWoofEnable) {
					int percent = ToolkitMath.clamp(DataSound.sSubWoof, 0, 10);
					write3702(REG_SUBWOOF_VOL, VOL_SUBWOOF_TABLE[percent]);
				} else write3702(REG_SUBWOOF_VOL, 0xFF);
				appId(DataMain.sAppId);
				HandlerSound.fixVol();
				eq2Ic(null);
				field2Ic(null);
				HandlerRemove.getInstance().postDelayed(new Runnable() {
					@Override public void run() {
						ToolkitPlatform.muteAmp(0);
						HandlerSound.fixVol();
					}
				}, 200);
			}
		}
	};

	private Runnable mRunnableAccOn = new Runnable() {
		@Override public void run() {
			// Re-initialises only when ACC is reported on.
			if (DataMain.sAccOn != 0) initIc();
		}
	};

	private Runnable mNotifyAppId = new Runnable() {
		@Override public void run() {
			// Media sources (the same ids vol2Ic treats as player sources) drop audio focus;
			// others request transient focus on the music stream.
			if (DataMain.sAppId == 8 ||
					DataMain.sAppId == 9 ||
					DataMain.sAppId == 10 ||
					DataMain.sAppId == 16 ||
					(DataMain.sAppId == 1 && DataRadio.sModuleId == 3))
				ObjApp.getAudioManager().abandonAudioFocus(null);
			else ObjApp.getAudioManager().requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		}
	};

	private Runnable mNotifyBtPhoneWork = new Runnable() {
		@Override public void run() {
			// The call-front balance override depends on the phone state, so balance is rewritten
			// on every change.
			field2Ic(null);
		}
	};

	private SpectrumThread mSpectrumThread;

	/**
	 * Starts itself on construction. Each batch takes 14 samples about 45 ms apart and hands the
	 * same array to HandlerSound.spectrum, which is refilled on the next batch.
	 */
	private class SpectrumThread extends Thread {
		public SpectrumThread() {
			setName("SpectrumThread");
			start();
		}

		public void notRun() {
			run = false;
		}

		private boolean run = true;

		@Override public void run() {
			final int CNT = 14;
			final int WAIT_TIME = 45;
			int[] spectrumList = new int[CNT];
			while (true) {
				for (int i = 0; i < spectrumList.length; i++) {
					long timeStart = SystemClock.uptimeMillis();
					// Reads zero while asleep or with spectrum disabled, so batches keep flowing.
					if (DataMain.sSleepWakeup != 0 && DataSound.sSpectrumEnable != 0) {
						spectrumList[i] = DataDev.SPECTRUM.read();
					} else spectrumList[i] = 0;
					long timeCost = SystemClock.uptimeMillis() - timeStart;
					// Subtracts the read time so each sample slot stays near 45 ms.
					ToolkitApp.threadSleep(WAIT_TIME - timeCost);
					// Checked after every sample, so notRun stops the thread within one slot.
					if (!run) return;
				}
				HandlerSound.spectrum(spectrumList);
			}
		}
	}

	public CmdSound3702() {
		mTest3702 = false;
	}

	/**
	 * Only registers placed here can be written through write3702.
	 */
	public static final ConcurrentSparseArray<Bd3702Reg> REG_ARRAY = new ConcurrentSparseArray<Bd3702Reg>();

	/**
	 * Asynchronous: returns before the hardware write, and values for unregistered registers are
	 * dropped.
	 */
	public static void write3702(int reg, int value) {
		Bd3702Reg r = REG_ARRAY.get(reg);
		if (r != null) r.setValue(value);
	}

	static {
		// Every register uses a 100 ms delay, so writes land at least 100 ms after the first
		// setValue.
		REG_ARRAY.put(REG_CHANNEL, new Bd3702Reg(REG_CHANNEL, 100));
		REG_ARRAY.put(REG_SB, new Bd3702Reg(REG_SB, 100));
		REG_ARRAY.put(REG_MAIN_VOL, new Bd3702Reg(REG_MAIN_VOL, 100));

		REG_ARRAY.put(REG_FL, new Bd3702Reg(REG_FL, 100));
		REG_ARRAY.put(REG_FR, new Bd3702Reg(REG_FR, 100));
		REG_ARRAY.put(REG_RL, new Bd3702Reg(REG_RL, 100));
		REG_ARRAY.put(REG_RR, new Bd3702Reg(REG_RR, 100));
		REG_ARRAY.put(REG_SUBWOOF_VOL, new Bd3702Reg(REG_SUBWOOF_VOL, 100));
		REG_ARRAY.put(REG_MIX_VOL, new Bd3702Reg(REG_MIX_VOL, 100));

		REG_ARRAY.put(REG_BASS, new Bd3702Reg(REG_BASS, 100));
		REG_ARRAY.put(REG_SENOR, new Bd3702Reg(REG_SENOR, 100));
		REG_ARRAY.put(REG_TREBLE, new Bd3702Reg(REG_TREBLE, 100));

		// Runs at class load after REG_ARRAY is filled, so the tables exist before any volume or
		// channel write.
		defChannelMap();
		defVolTable();
	}

	public static void muteIc() {
		// Writes directly over I2C, bypassing the workers; a write already queued in a worker
		// still runs afterwards with its stored value.
		DataDev.I2C_BD3702.write(DataDev.sSlaveAddr3702, REG_MAIN_VOL, 0xFF);
		DataDev.I2C_BD3702.write(DataDev.sSlaveAddr3702, REG_MIX_VOL, 0xFF);
	}
}
