/*
 * Holds the sound module's shared state as public static fields: current values, their defaults
 * and upper limits, flags chosen between paired 0/1 constants, a bit set of mute reasons, and
 * fixed-size arrays for equaliser, SRS and SB settings. Static initializer blocks run in source
 * order when the class first loads and fill the default arrays. The result is 48 EQ gains at half
 * the gain maximum, eight EQ centre frequencies, -1 for every EQ Q and SRS frequency default, SRS
 * gains of 10, and SB values of 5 with a maximum of 10. Every field is static, so all code that
 * touches the class reads and changes one shared copy.
 */
package module.sound;

import util.ConcurrentComparableSparseIntArray;
import util.Interface;
import util.TickLock;

public class DataSound {
    public static int sModuleId = 0;

    public static CmdSoundBase sCmd = new CmdSoundBase();

    /**
     * Both start at 18, half of sVolSrcMax (36).
     */
    public static int sBtVol = 18;
    public static int sExtraCallVol = 18;

    /**
     * These two values are the ones meant for sVolSrcFrom, which starts at VOL_SRC_FROM_MCU (0);
     * sMuteSrcFrom pairs with MUTE_SRC_FROM_* the same way.
     */
    public static final int VOL_SRC_FROM_MCU = 0;
    public static final int VOL_SRC_FROM_APP = 1;

    public static int mSysVol;
    public static int sVolSrc;
    public static int sVolSrcMax = 36;
    public static int volStep = 1;
    public static int sVolDst;
    public static int sVolDst2Ic;
    public static int sVolPlayer;

    public static int sMuteSrc;
    public static final int MUTE_SRC_FROM_MCU = 0;
    public static final int MUTE_SRC_FROM_APP = 1;

    //balance
    public static int sBalSrc = 8;
    public static int sBalSrcMax = 16;
    public static int sBalDst;

    //volume fade
    public static int sFadeSrc = 8;
    public static int sFadeSrcMax = 16;
    public static int sFadeDst;

    //beep
    public static int sBeep = -1;
    public static int sBeepDef = 1;

    public static int mBeepType = 0;
    public final static int BEEP_ENABLE_BY_MCU = 0;
    public final static int BEEP_ENABLE_BY_UI = 1;

    public static int sVolSrcFrom = VOL_SRC_FROM_MCU;
    public static int sMuteSrcFrom = MUTE_SRC_FROM_MCU;
    public static int sDefVolBootEnableType = 0;
    public static int sDefVolBootType = 0;
    public static int sBackCarMuteType = 0;
    public static int sGpsMixEnableType = 0;
    public static int sBeepEnableType = 0;
    public static int sLoudEnableType = 0;
    public static int sAmpEnableType = 0;

    public final static int GPSMIX_ENABLE_BY_MCU = 0;
    public final static int GPSMIX_ENABLE_BY_UI = 1;

    public static int sIcInited = -1;
    public static boolean beepTypeSetting = false;
    public static boolean isLowerTheSound = false;

    /** sDefVolOnBoot start **/
    public static int sDefVolOnBoot;
    public static int sDefVolOnBootDef;
    public static int sDefVol = 18;
    public static int sDefVolMax = 36;
    public static int sDefVolDef = 18;

    public final static int DEFVOL_BOOT_ENABLE_BY_MCU = 0;
    public final static int DEFVOL_BOOT_ENABLE_BY_UI = 1;
    public final static int DEFVOL_BOOT_BY_MCU = 0;
    public final static int DEFVOL_BOOT_BY_UI = 1;
    /** sDefVolOnBoot end **/

    /** sLoud start **/
    public static int sLoud = -1;
    public static int sLoudDef = 0;

    public final static int LOUD_ENABLE_BY_MCU = 0;
    public final static int LOUD_ENABLE_BY_UI = 1;
    /** sLoud end **/

    /** sMuteByMcu start **/
    public final static int MUTE_ACTION_BOOT = 0x0001;
    public final static int MUTE_ACTION_RESTART_SYSTEM = 0X0002;
    public final static int MUTE_ACTION_SYSTEM_OFF = 0X0004;
    public final static int MUTE_ACTION_MCU_OCCUPIED = 0X0008;
    public final static int MUTE_ACTION_EMERGENCY = 0X0010;
    public final static int MUTE_ACTION_CHANNEL_CHANGE = 0X0020;
    public final static int MUTE_ACTION_SYSTEM_STANBDY = 0X0040;
    public final static int MUTE_ACTION_USER = 0X0080;

    public final static int MUTE_ACTION_AUDIO_ADJUST_AMP = 0X0100;
    public final static int MUTE_ACTION_UPGRADE = 0X0200;
    public final static int MUTE_ACTION_TEMP = 0X0400;
    public final static int MUTE_DEVICE_INITING = 0X0800;
    public final static int MUTE_RADIO_POWER = 0X1000;
    public final static int MUTE_THIRD_TALK_STATE = 0X2000;
    public final static int MUTE_APP_ACTION = 0X4000;
    public final static int MUTE_VOLUME_APP_ACTION = 0X8000;

    public static int sMuteMain = 1;
    public static int SPECTRUM_DELAY_TIME = 100;
    public static int sSubWoofEnableDef;
    public static int sSubWoofDef = 0;
    public static boolean sSubWoofEnable = false;
    public static int sVoiceOn;
    /** sMuteByMcu end **/

    //subwoofer
    public static int sSubWoof;

    public static int sTipSoundOn;
    public static int sTipSoundOnLoseTick;

    public static int sArmSoundOn;

    public static int sNaviSoundOn;
    public static int sStreamPlayerLoseTick;

    /** sLoudness sAmp start **/
    public static int sAmp = -1;
    public static int sAmpDef = 0;
    public static final int AMP_ENABLE_BY_MCU = 0;
    public static final int AMP_ENABLE_BY_UI = 1;

    public static int sSpectrumEnable;
    public static int sSpectrumEnableDef = 0;

    public static int sAmpFirst = 1;
    public static final int AMP_CAR_FIRST = 0;
    public static final int AMP_SYU_FIRST = 1;
    /** sLoudness sAmp end **/

    public static int sMixChannelOnly;

    /** sNaviMix sNaviMixPercent start **/
    public static int sNaviMix;
    public static int sNaviMixDef = 1;
    public static int sSoundNaviMix = 0;
    public static int sNaviMixPercent;
    /**
     * Starts at -1 while its default is 10 and its maximum 20; the navi mix percent pair uses the
     * same limit of 20 but a default of 20.
     */
    public static int sNonNaviMixPercent = -1;
    public static int sNonNaviMixPercentMax = 20;
    public static int sNonNaviMixPercentDef = 10;
    public static int sNaviMixPercentMax = 20;
    public static int sNaviMixPercentDef = 20;
    /** sNaviMix sNaviMixPercent end **/

    /** sBackcarMute sBackcarPercent start **/
    public static int sBackcarMute;
    public static int sBackcarMuteDef = 0;
    public static final int BACKCAR_MUTE_BY_MCU = 0;
    public static final int BACKCAR_MUTE_BY_UI = 1;

    public static int sBackcarPercent;
    public static int sBackcarPercentMax = 20;
    public static int sBackcarPercentDef = 10;

    public static Interface.BackcarVolModifier sBackcarVolModifier;
    public static int sIsVolUiShow = 0;
    /** sBackcarMute sBackcarPercent end **/

    /**
     * bus eq start
     */
    public static int sEqMode;

    public static int EQ_GAIN_SRC_MAX = 20;
    /**
     * The block below sets each of the 48 entries to EQ_GAIN_SRC_MAX >> 1, that is 20 >> 1 = 10,
     * the midpoint. EQ_GAIN_SRC_MAX is not final, but its initializer runs earlier in the class,
     * so the block sees 20. A later change to the maximum leaves these defaults at 10.
     */
    public static final int EQ_GAIN_SRC_DEF[] = new int[48];

    static {
        for (int i = 0; i < 48; i++) {
            EQ_GAIN_SRC_DEF[i] = DataSound.EQ_GAIN_SRC_MAX >> 1;
        }
    }

    public static final int EQ_GAIN_SRC[] = new int[48];
    public static final int EQ_GAIN_SRC_CUSTOM[] = new int[48];
    public static final int EQ_GAIN_MCU[] = new int[48];
    public static final int[] EQ_CF_SRC_DEF = new int[48];
    /**
     * Writes only indices 0 to 7, rising from 30 to 16000; indices 8 to 47 keep the array's
     * initial 0. Calling it again just rewrites the same eight entries.
     */
    public static void eqCfSrcDef8Band() {
        EQ_CF_SRC_DEF[0] = 30;
        EQ_CF_SRC_DEF[1] = 80;
        EQ_CF_SRC_DEF[2] = 170;
        EQ_CF_SRC_DEF[3] = 400;
        EQ_CF_SRC_DEF[4] = 1000;
        EQ_CF_SRC_DEF[5] = 3000;
        EQ_CF_SRC_DEF[6] = 7000;
        EQ_CF_SRC_DEF[7] = 16000;
    }
    static {
        eqCfSrcDef8Band();
    }
    public static final int EQ_CF_SRC[] = new int[48];
    public static final int EQ_CF_SRC_CUSTOM[] = new int[48];

    /**
     * The block below sets all 48 Q defaults to -1.
     */
    public static final int[] EQ_Q_SRC_DEF = new int[48];
    static {
        for (int i = 0; i < EQ_Q_SRC_DEF.length; i++) {
            EQ_Q_SRC_DEF[i] = -1;
        }
    }
    public static final int[] EQ_Q_SRC = new int[48];
    public static final int[] EQ_Q_SRC_CUSTOM = new int[48];
    public static int sEqQTurnCustom = 1; // 0: not custom 1: custom

    public static int sEqEnable = 1;
    public static int sEqEnableDef = 1;

    /**
     * bus eq end
     */

    /**
     * srs eq start
     */
    public static int sSrsMode;
    public static int sSrsEnable = 1;
    public static int sSrsEnableDef = 1;
    public static final int SRS_GAIN_SRC_MAX = 20;
    /**
     * SRS arrays hold 36 entries, not the 48 of the EQ and SB arrays. Each gain default is the
     * literal 10, which equals half of SRS_GAIN_SRC_MAX (20) but is not computed from it.
     */
    public static final int[] SRS_GAIN_SRC_DEF = new int[36];
    static {
        for (int i = 0; i < 36; i++) {
            SRS_GAIN_SRC_DEF[i] = 10;
        }
    }
    public static final int[] SRS_GAIN_SRC = new int[36];
    public static final int[] SRS_GAIN_SRC_CUSTOM = new int[36];
    public static final int[] SRS_CF_SRC_DEF = new int[36];
    /**
     * Fills all 36 entries with -1, not eight.
     */
    public static void srsCfSrcDef8Band() {
        for (int i = 0; i < SRS_CF_SRC_DEF.length; i++) {
            SRS_CF_SRC_DEF[i] = -1;
        }
    }
    static {
        srsCfSrcDef8Band();
    }
    public static final int[] SRS_CF_SRC = new int[36];
    public static final int[] SRS_CF_SRC_CUSTOM = new int[36];

    /**
     * srs eq end
     */

    /**
     * sb start
     */
    public static final int[] SB_SRC_DEF = new int[48];
    static {
        for (int i = 0; i < 48; i++) {
            SB_SRC_DEF[i] = 5;
        }
    }

    public static final int[] SB_SRC_MAX = new int[48];
    static {
        for (int i = 0; i < 48; i++) {
            SB_SRC_MAX[i] = 10;
        }
    }

    public static final int[] SB_SRC = new int[48];

    public static final int[] APP_ID_MAP_SB = new int[20];

    /**
     * Mute and EQ each get their own TickLock instance, so the two never share one.
     */
    public static TickLock sTickLockMute = new TickLock();
    public static TickLock sTickLockEq = new TickLock();

    /**
     * sb end
     */

	public static int sVolDstAmpDef = 13;
	public static int sVolDstMax2Cfg = 25;
	public static int sVolDstMax = -1;
	public static float sVolDstMaxSetTemp = 110.0f;
	public static float sVolDstMaxClearTemp = 105.0f;
	public static int sVolDstMinByBtPhoneWork = 0;

	public static int sMuteDst = 4;

	public static final int[] EQ_GAIN_DST = new int[48];
	/**
	 * Created with the arguments 1024 and 0. The field is final, so this reference never changes,
	 * while the entries inside the array still can.
	 */
	public static final ConcurrentComparableSparseIntArray<String> APP_SOUND_STATE = new ConcurrentComparableSparseIntArray<String>(1024 , 0);

	/**
	 * Sound options the board modes set (C_017 defaultLevel, C_041 yPosition, C_043 sendCount,
	 * C_053 nSpectrumValueBaseOffset, C_095 hardwareXParam). No file of the tree reads them.
	 */
	public static int defaultLevel, yPosition, sendCount, nSpectrumValueBaseOffset, hardwareXParam;
}
