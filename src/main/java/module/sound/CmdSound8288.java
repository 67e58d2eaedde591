/*
 * Drives a sound processor chip, the "8288", by turning the app's audio state into command packets
 * sent through ToolkitDev.write8288. The static tables map each app id (0 to 19) to a state,
 * channel and video input, and also define the volume curve and the EQ presets. cmdIn subscribes
 * to events and schedules initIc; that init pushes the stored memory block, volume table, mix
 * settings, source, volume, EQ and balance to the chip, and repeats once a second later. After
 * that, vol2Ic, appId, sb, eq2Ic and field2Ic each send only their own part as settings change.
 * The per-app tables are static, so a cfgFor* call changes them for every instance.
 */
package module.sound;

import android.media.AudioManager;
import android.util.Log;

import app.DataStream;
import app.ObjApp;
import app.ToolkitApp;

import chip.DataChip;

import dev.ToolkitDev;

import module.amp.DataAmp;
import module.bt.DataBt;
import module.canbus.up.DataCanUp;
import module.dvd.DataDvd;
import module.dvd.EventDvd;
import module.main.DataMain;
import module.main.EventMain;

import util.HandlerNotRemove;
import util.ReduceDuplicate;
import util.SharedPreferencesHelper;
import util.ToolkitMath;
import util.ToolkitMisc;
import util.ToolkitPlatform;

public class CmdSound8288 extends CmdSoundBase {
    /**
     * Source states sent as the first field of the 0x10 command in appId. STATE_NULL (14) is the
     * filler that the static block puts in every unmapped app id.
     */
    public static final int STATE_DVD = 0;
    public static final int STATE_RADIO = 1;
    public static final int STATE_TV = 2;
    public static final int STATE_CDC = 3;
    public static final int STATE_GPS = 4;
    public static final int STATE_AV1 = 5;
    public static final int STATE_RADAR = 6;
    public static final int STATE_PHONE = 7;
    public static final int STATE_IPOD = 8;
    public static final int STATE_BTAV = 9;
    public static final int STATE_DVR = 10;
    public static final int STATE_MP3 = 21;
    public static final int STATE_USB = 22;
    public static final int STATE_SD = 23;
    public static final int STATE_PHONE_785 = 24;/*phone 785*/
    public static final int STATE_RADAR_IN_785 = 25;/*radar_in 785*/
    public static final int STATE_RADAR_OUT_785 = 26;/*radar_out 785*/
    public static final int STATE_PHONEOUT = 27;

    public static final int STATE_DVR_IN = 28;
    public static final int STATE_DVR_OUT = 29;
    public static final int STATE_NAVI_SOUND = 30; /*车机导航音模式*/
    public static final int STATE_IPOD_PUSH_OUT = 31; /*IPOD PUSH OUT*/
    public static final int STATE_RIGHT_CAMERA = 32;//right camera
    public static final int STATE_OUT_RIGHT_CAMERA = 33;//out right camera

    public static final int STATE_NULL = 14;

    // 8288 sb id
    public static final int SB_BTAV_ID = 0;
    /**
     * Target ids that SB_MAP_8288SB resolves to; sb sends one of these in the 0xa5 command.
     */
    public static final int SB_AUX_ID = 1;
    public static final int SB_TV_ID = 2;
    public static final int SB_IPOD_ID = 3;
    public static final int SB_RADIO_ID = 4;
    public static final int SB_DVD_ID = 5;
    public static final int SB_GPS_ID = 6;
    public static final int SB_GUSB_ID = 7;
    public static final int SB_PHONE_ID = 8;
    public static final int SB_NULL_ID = 9;
    public static final int SB_BTAV785_ID = 32;
    public static final int SB_BTPHONE785_ID = 33;

    /**
     * Channel codes sent as the second field of the 0x10 command. The 785, PHONE, BTAV and GUSB
     * values are also the ones that make vol2Ic and appId set the arm flag.
     */
    public static final int CHANNEL_BTAV = 0;
    public static final int CHANNEL_BTAV_785 = 32;
    public static final int CHANNEL_AUX = 1;
    public static final int CHANNEL_PHONE_785 = 33;
    public static final int CHANNEL_TV = 2;
    public static final int CHANNEL_IPOD = 3;
    public static final int CHANNEL_RADIO = 4;
    public static final int CHANNEL_DVD = 5;
    public static final int CHANNEL_GPS = 6;
    public static final int CHANNEL_GUSB = 7;
    public static final int CHANNEL_PHONE = 8;
    public static final int CHANNEL_NULL = 9;

    /**
     * Video input codes sent as the third field of the 0x10 command; VIDEO_CVNULL is the default
     * for every app id.
     */
    public static final int VIDEO_CVNULL = 0;
    public static final int VIDEO_CVBS0 = 1;
    public static final int VIDEO_CVBS1 = 2;
    public static final int VIDEO_CVBS2 = 3;

    /**
     * Number of bands that EQ2IC packs and that eqStandard resets; it matches the seven entries in
     * each preset.
     */
    public static final int EQ_BAND_CNT = 7;

    /**
     * Rounds a 0-to-32 level onto 0 to EQ_GAIN_SRC_MAX by adding 16 (half of 32) before the
     * integer divide. For example, d = 16 gives (16*max + 16)/32, which is half of max, rounded.
     * d() below does the opposite mapping.
     */
    public static int s(int d) {
        //maps [0-32] to [0-EQ_GAIN_SRC_MAX]
        int ret = (DataSound.EQ_GAIN_SRC_MAX * d + 16) / 32;
        return ret;
    }

    /**
     * The presets are built with s(), so each band is written on a 0-to-32 scale where 16 is the
     * middle. They track EQ_GAIN_SRC_MAX whenever the class is loaded.
     */
    public static final int[] EQ_MODE_STANDARD = {s(16), s(16), s(16), s(16), s(16), s(16), s(16)};
    public static final int[] EQ_MODE_ROCK = {s(21), s(18), s(12), s(16), s(20), s(24), s(16)};
    public static final int[] EQ_MODE_SOFT = {s(14), s(16), s(14), s(15), s(16), s(15), s(13)};
    public static final int[] EQ_MODE_CLASSIC = {s(18), s(17), s(16), s(16), s(17), s(18), s(19)};
    public static final int[] EQ_MODE_POP = {s(22), s(20), s(18), s(16), s(18), s(20), s(22)};
    public static final int[] EQ_MODE_HALL = {s(26), s(25), s(22), s(25), s(22), s(19), s(16)};
    public static final int[] EQ_MODE_JAZZ = {s(24), s(22), s(19), s(12), s(21), s(12), s(26)};
    public static final int[] EQ_MODE_CINEMA = {s(16), s(19), s(22), s(25), s(28), s(25), s(26)};

    /**
     * The three APP_ID_MAP_* arrays are indexed by DataMain.sAppId and read together by appId();
     * only indices 0 to 19 are valid, and callers check that range before indexing.
     */
    public static final int[] APP_ID_MAP_STATE = new int[20];
    public static final int[] APP_ID_MAP_CHANNEL = new int[20];
    public static final int[] APP_ID_MAP_VIDEO = new int[20];
    /**
     * Entry i is the chip level for main volume step i. Entry 0 is never assigned, so step 0 sends
     * 0. applyVolTable sends all 37 entries.
     */
    public static final int[] VOL_MAIN_TABLE = new int[37];
    /**
     * Entries that no def or cfg method sets stay 0, which equals SB_BTAV_ID. sb accepts indices
     * up to 47, so those indices resolve to that id.
     */
    public static final int[] SB_MAP_8288SB = new int[48];

    static {
        // Every slot gets its null value first. Then defCfg overwrites ids 1 to 16, so ids 0, 17,
        // 18 and 19 keep STATE_NULL, CHANNEL_NULL and VIDEO_CVNULL. Swapping these two steps would
        // wipe out the configuration.
        final int INVALID = STATE_NULL;
        for (int i = 0; i < 20; ++i) {
            APP_ID_MAP_STATE[i] = INVALID;
            APP_ID_MAP_CHANNEL[i] = CHANNEL_NULL;
            APP_ID_MAP_VIDEO[i] = VIDEO_CVNULL;
        }

        defCfg();
        defSbMap8288Sb();
        defVolTable();
    }

    /**
     * Default curve: it rises steeply at low steps (15, 25, 55, ...) and by about 4 per step in
     * the middle, ending at 207. It only fills VOL_MAIN_TABLE; the chip keeps its old curve until
     * applyVolTable runs.
     */
    public static void defVolTable() {
        final int[] arr = new int[37];

        arr[1] = 15;
        arr[2] = 25;
        arr[3] = 55;
        arr[4] = 75;
        arr[5] = 90;
        arr[6] = 100;
        arr[7] = 107;
        arr[8] = 114;
        arr[9] = 120;
        arr[10] = 125;
        arr[11] = 130;
        arr[12] = 134;
        arr[13] = 135;
        arr[14] = 139;
        arr[15] = 143;
        arr[16] = 147;
        arr[17] = 151;
        arr[18] = 155;
        arr[19] = 159;
        arr[20] = 163;
        arr[21] = 167;
        arr[22] = 171;
        arr[23] = 175;
        arr[24] = 179;
        arr[25] = 183;
        arr[26] = 186;
        arr[27] = 189;
        arr[28] = 192;
        arr[29] = 195;
        arr[30] = 198;
        arr[31] = 200;
        arr[32] = 202;
        arr[33] = 203;
        arr[34] = 204;
        arr[35] = 205;
        arr[36] = 207;

        System.arraycopy(arr, 0, VOL_MAIN_TABLE, 0, arr.length);
    }

    /**
     * Same as the default curve up to step 27. From step 28 it flattens to about 1 per step and
     * tops out at 200 instead of 207.
     */
    public static void defVolTable5008() {
        final int[] arr = new int[37];

        arr[1] = 15;
        arr[2] = 25;
        arr[3] = 55;
        arr[4] = 75;
        arr[5] = 90;
        arr[6] = 100;
        arr[7] = 107;
        arr[8] = 114;
        arr[9] = 120;
        arr[10] = 125;
        arr[11] = 130;
        arr[12] = 134;
        arr[13] = 135;
        arr[14] = 139;
        arr[15] = 143;
        arr[16] = 147;
        arr[17] = 151;
        arr[18] = 155;
        arr[19] = 159;
        arr[20] = 163;
        arr[21] = 167;
        arr[22] = 171;
        arr[23] = 175;
        arr[24] = 179;
        arr[25] = 183;
        arr[26] = 186;
        arr[27] = 189;
        arr[28] = 191;
        arr[29] = 193;
        arr[30] = 194;
        arr[31] = 195;
        arr[32] = 196;
        arr[33] = 197;
        arr[34] = 198;
        arr[35] = 199;
        arr[36] = 200;

        System.arraycopy(arr, 0, VOL_MAIN_TABLE, 0, arr.length);
    }

    /**
     * Uses the same curve as defVolTable5008.
     */
    public static void defVolTable5011() {
        defVolTable5008();
    }

    /**
     * Lower curve throughout: it starts at 10 and ends at 186.
     */
    public static void defVolTable6023() {
        final int[] arr = new int[37];

        arr[1] = 10;
        arr[2] = 18;
        arr[3] = 30;
        arr[4] = 42;
        arr[5] = 55;
        arr[6] = 70;
        arr[7] = 83;
        arr[8] = 90;
        arr[9] = 94;
        arr[10] = 98;
        arr[11] = 104;
        arr[12] = 110;
        arr[13] = 114;
        arr[14] = 119;
        arr[15] = 124;
        arr[16] = 129;
        arr[17] = 133;
        arr[18] = 137;
        arr[19] = 141;
        arr[20] = 145;
        arr[21] = 149;
        arr[22] = 153;
        arr[23] = 157;
        arr[24] = 161;
        arr[25] = 165;
        arr[26] = 168;
        arr[27] = 171;
        arr[28] = 174;
        arr[29] = 176;
        arr[30] = 178;
        arr[31] = 179;
        arr[32] = 180;
        arr[33] = 181;
        arr[34] = 182;
        arr[35] = 183;
        arr[36] = 186;

        System.arraycopy(arr, 0, VOL_MAIN_TABLE, 0, arr.length);
    }

    /**
     * Frame layout: 0, 0xaa, then the 37 table entries, so 39 values in all. mInitIc calls this
     * first, so whichever defVolTable* ran last before init is the curve the chip gets.
     */
    public static void applyVolTable() {
        //0x00 | 0xaa | 主音量
        final int[] sendArr = new int[2 + VOL_MAIN_TABLE.length];

        sendArr[0] = 0;
        sendArr[1] = 0xaa;

        System.arraycopy(VOL_MAIN_TABLE, 0, sendArr, 2, VOL_MAIN_TABLE.length);
        ToolkitDev.write8288(sendArr);
    }

    /**
     * The state, channel and video tables are filled per app id in three parallel blocks. The same
     * index in all three describes one source. For example, app id 6 becomes STATE_TV, CHANNEL_TV
     * and VIDEO_CVBS2.
     */
    public static void defCfg() {
        final int VIDEO_DEFAULT = VIDEO_CVNULL;

        APP_ID_MAP_STATE[1] = STATE_RADIO;
        APP_ID_MAP_STATE[2] = STATE_PHONE_785;
        APP_ID_MAP_STATE[3] = STATE_BTAV;
        APP_ID_MAP_STATE[4] = STATE_DVD;
        APP_ID_MAP_STATE[5] = STATE_RADIO;
        APP_ID_MAP_STATE[6] = STATE_TV;
        APP_ID_MAP_STATE[7] = STATE_IPOD;
        APP_ID_MAP_STATE[8] = STATE_MP3;
        APP_ID_MAP_STATE[9] = STATE_MP3;
        APP_ID_MAP_STATE[10] = STATE_MP3;
        APP_ID_MAP_STATE[11] = STATE_RADIO;
        APP_ID_MAP_STATE[12] = STATE_RADIO;
        APP_ID_MAP_STATE[13] = STATE_RADIO;
        APP_ID_MAP_STATE[14] = STATE_AV1;
        APP_ID_MAP_STATE[15] = STATE_MP3;
        APP_ID_MAP_STATE[16] = STATE_MP3;


        // Ids 2 and 3 use the 785 channel variants by default; the cfgFor* methods switch them to
        // CHANNEL_PHONE and CHANNEL_BTAV.
        APP_ID_MAP_CHANNEL[1] = CHANNEL_RADIO;
        APP_ID_MAP_CHANNEL[2] = CHANNEL_PHONE_785;
        APP_ID_MAP_CHANNEL[3] = CHANNEL_BTAV_785;
        APP_ID_MAP_CHANNEL[4] = CHANNEL_DVD;
        APP_ID_MAP_CHANNEL[5] = CHANNEL_AUX;
        APP_ID_MAP_CHANNEL[6] = CHANNEL_TV;
        APP_ID_MAP_CHANNEL[7] = CHANNEL_IPOD;
        APP_ID_MAP_CHANNEL[8] = CHANNEL_GUSB;
        APP_ID_MAP_CHANNEL[9] = CHANNEL_GUSB;
        APP_ID_MAP_CHANNEL[10] = CHANNEL_GUSB;
        APP_ID_MAP_CHANNEL[11] = CHANNEL_RADIO;
        APP_ID_MAP_CHANNEL[12] = CHANNEL_AUX;
        APP_ID_MAP_CHANNEL[13] = CHANNEL_AUX;
        APP_ID_MAP_CHANNEL[14] = CHANNEL_AUX;
        APP_ID_MAP_CHANNEL[15] = CHANNEL_GUSB;
        APP_ID_MAP_CHANNEL[16] = CHANNEL_GUSB;


        // Only ids 6 and 14 get a real video input here; cfgFor* adds id 5 as CVBS1.
        APP_ID_MAP_VIDEO[1] = VIDEO_DEFAULT;
        APP_ID_MAP_VIDEO[2] = VIDEO_DEFAULT;
        APP_ID_MAP_VIDEO[3] = VIDEO_DEFAULT;
        APP_ID_MAP_VIDEO[4] = VIDEO_DEFAULT;
        APP_ID_MAP_VIDEO[5] = VIDEO_DEFAULT;
        APP_ID_MAP_VIDEO[6] = VIDEO_CVBS2;
        APP_ID_MAP_VIDEO[7] = VIDEO_DEFAULT;
        APP_ID_MAP_VIDEO[8] = VIDEO_DEFAULT;
        APP_ID_MAP_VIDEO[9] = VIDEO_DEFAULT;
        APP_ID_MAP_VIDEO[10] = VIDEO_DEFAULT;
        APP_ID_MAP_VIDEO[11] = VIDEO_DEFAULT;
        APP_ID_MAP_VIDEO[12] = VIDEO_DEFAULT;
        APP_ID_MAP_VIDEO[13] = VIDEO_DEFAULT;
        APP_ID_MAP_VIDEO[14] = VIDEO_CVBS1;
        APP_ID_MAP_VIDEO[15] = VIDEO_DEFAULT;
        APP_ID_MAP_VIDEO[16] = VIDEO_DEFAULT;
    }


    /**
     * Maps a DataSound SB index to the chip's target id. Indices 2 and 7 both start as SB_GPS_ID.
     * Index 7 is the one sb() always sends, whatever the current app.
     */
    public static void defSbMap8288Sb() {
        SB_MAP_8288SB[0] = SB_RADIO_ID;
        SB_MAP_8288SB[2] = SB_GPS_ID;
        SB_MAP_8288SB[3] = SB_BTAV_ID;
        SB_MAP_8288SB[1] = SB_DVD_ID;
        SB_MAP_8288SB[5] = SB_AUX_ID;
        SB_MAP_8288SB[8] = SB_TV_ID;
        SB_MAP_8288SB[4] = SB_IPOD_ID;
        SB_MAP_8288SB[6] = SB_GUSB_ID;
        SB_MAP_8288SB[7] = SB_GPS_ID;

        SB_MAP_8288SB[11] = SB_AUX_ID;
        SB_MAP_8288SB[9] = SB_AUX_ID;
        SB_MAP_8288SB[10] = SB_AUX_ID;

    }

    /**
     * Applied on top of defCfg. Phone and BT use the non-785 channels, id 5 becomes AV1 on CVBS1,
     * and the USB-style ids 8, 9, 10, 15 and 16 are routed to CHANNEL_BTAV. Because those ids then
     * map to CHANNEL_BTAV, they still count as arm in vol2Ic.
     */
    public static void cfgFor5008() {
        APP_ID_MAP_STATE[2] = STATE_PHONE;
        APP_ID_MAP_CHANNEL[2] = CHANNEL_PHONE;
        APP_ID_MAP_CHANNEL[3] = CHANNEL_BTAV;
        APP_ID_MAP_STATE[5] = STATE_AV1;
        APP_ID_MAP_VIDEO[5] = VIDEO_CVBS1;
        SB_MAP_8288SB[2] = SB_PHONE_ID;

        APP_ID_MAP_CHANNEL[8] = CHANNEL_BTAV;
        APP_ID_MAP_CHANNEL[9] = CHANNEL_BTAV;
        APP_ID_MAP_CHANNEL[10] = CHANNEL_BTAV;
        APP_ID_MAP_CHANNEL[15] = CHANNEL_BTAV;
        APP_ID_MAP_CHANNEL[16] = CHANNEL_BTAV;
        SB_MAP_8288SB[6] = SB_BTAV_ID;
    }

    /**
     * Makes exactly the same table changes as cfgFor5008.
     */
    public static void cfgForPX5() {
        APP_ID_MAP_STATE[2] = STATE_PHONE;
        APP_ID_MAP_CHANNEL[2] = CHANNEL_PHONE;
        APP_ID_MAP_CHANNEL[3] = CHANNEL_BTAV;
        APP_ID_MAP_STATE[5] = STATE_AV1;
        APP_ID_MAP_VIDEO[5] = VIDEO_CVBS1;
        SB_MAP_8288SB[2] = SB_PHONE_ID;

        APP_ID_MAP_CHANNEL[8] = CHANNEL_BTAV;
        APP_ID_MAP_CHANNEL[9] = CHANNEL_BTAV;
        APP_ID_MAP_CHANNEL[10] = CHANNEL_BTAV;
        APP_ID_MAP_CHANNEL[15] = CHANNEL_BTAV;
        APP_ID_MAP_CHANNEL[16] = CHANNEL_BTAV;
        SB_MAP_8288SB[6] = SB_BTAV_ID;
    }

    /**
     * Same first six changes as cfgFor5008. It keeps ids 8, 9, 10, 15 and 16 on CHANNEL_GUSB and
     * maps SB index 6 to SB_GUSB_ID.
     */
    public static void cfgFor5011() {
        APP_ID_MAP_STATE[2] = STATE_PHONE;
        APP_ID_MAP_CHANNEL[2] = CHANNEL_PHONE;
        APP_ID_MAP_CHANNEL[3] = CHANNEL_BTAV;
        APP_ID_MAP_STATE[5] = STATE_AV1;
        APP_ID_MAP_VIDEO[5] = VIDEO_CVBS1;
        SB_MAP_8288SB[2] = SB_PHONE_ID;
        APP_ID_MAP_CHANNEL[8] = CHANNEL_GUSB;
        APP_ID_MAP_CHANNEL[9] = CHANNEL_GUSB;
        APP_ID_MAP_CHANNEL[10] = CHANNEL_GUSB;
        APP_ID_MAP_CHANNEL[15] = CHANNEL_GUSB;
        APP_ID_MAP_CHANNEL[16] = CHANNEL_GUSB;
        SB_MAP_8288SB[6] = SB_GUSB_ID;
    }

    /**
     * When true, vol2Ic ends by showing and logging the stream volumes and the player mute state.
     */
    public static boolean debug8288 = false;

    /**
     * Holds the saved copy of the DVD memory block: keys 0 to 45 hold packed ints, and key 46 is a
     * marker that readMem checks.
     */
    private SharedPreferencesHelper mSph = new SharedPreferencesHelper(this.getClass().getSimpleName(), 47);

    /**
     * Per-band offset that EQ2IC adds when DataSound.sLoud is nonzero. It is applied before the
     * gain() clamp, so a boosted band cannot pass 0x14.
     */
    public static final int[] EQ_LOUD_GAIN = {6, 6, 0, 0, 3, 5, 2};
    public static final int[] EQ_TABLE = {16};

    @Override
    public void cmdIn() {
        // Each listener added here is removed again in cmdOut. initIc runs after the
        // registrations, so the data those listeners keep current is already being tracked when
        // the delayed init reads it.
        EventDvd.NE_MEM_SAVE.addNotify(mNotifyMemSave, 0);
        EventSound.NE_NON_NAVI_MIX_PERCENT.addNotify(mNotifyNonNaviMixPercent, 0);
        EventMain.NE_APP_ID.addNotify(mNotifyAppId, 0);

        EventSound.NE_BACKCAR_MUTE.addNotify(mNotifyA7Cmd, 0);
        EventSound.NE_NAVI_MIX.addNotify(mNotifyA7Cmd, 0);
        EventSound.NE_BACKCAR_PERCENT.addNotify(mNotifyBackcarPercent, 0);

        initIc();
        // mChannelMixOnlyTick only does work after channelMixOnlyCmd has armed its counter.
        HandlerSound.add1STick(mChannelMixOnlyTick);

        EventMain.NE_SLEEP_WAKEUP.addNotify(mSleepWakeup, 1);

        // All three power events share one handler, which itself decides whether power is really
        // down.
        EventMain.NE_MCU_ON.addNotify(mNotifyPowerOff8288, 1);
        EventMain.NE_ACC_ON.addNotify(mNotifyPowerOff8288, 1);
        EventMain.NE_MCU_STANDBY.addNotify(mNotifyPowerOff8288, 1);
    }

    @Override
    public void cmdOut() {
        EventDvd.NE_MEM_SAVE.removeNotify(mNotifyMemSave);
        EventMain.NE_APP_ID.removeNotify(mNotifyAppId);

        EventSound.NE_NON_NAVI_MIX_PERCENT.removeNotify(mNotifyNonNaviMixPercent);

        EventSound.NE_BACKCAR_MUTE.removeNotify(mNotifyA7Cmd);
        EventSound.NE_NAVI_MIX.removeNotify(mNotifyA7Cmd);
        EventSound.NE_BACKCAR_PERCENT.removeNotify(mNotifyBackcarPercent);

        HandlerSound.remove1STick(mChannelMixOnlyTick);

        EventMain.NE_SLEEP_WAKEUP.removeNotify(mSleepWakeup);

        EventMain.NE_MCU_ON.removeNotify(mNotifyPowerOff8288);
        EventMain.NE_ACC_ON.removeNotify(mNotifyPowerOff8288);
        EventMain.NE_MCU_STANDBY.removeNotify(mNotifyPowerOff8288);
    }

    /**
     * Last app id for which appId() ran its change step. Resetting it to -1 on power-down makes
     * the next appId() call treat any id as new.
     */
    private static int s8288appId = -1;
    private Runnable mNotifyPowerOff8288 = new Runnable() {
        @Override
        public void run() {
            // Returns early while the MCU and ACC are on and the unit is not in standby (or is in
            // standby of type 1). Otherwise it forgets the cached app id and, unless the chip id
            // is 6, sends the same 0x10 command that appId uses to select a source.
            if (DataMain.sMcuOn != 0
                    && DataMain.sAccOn != 0
                    && !(DataMain.sStandby == 1
                    && DataMain.sStandbyType != 1)) {
                return;
            }
            s8288appId = -1;
            if (DataChip.getChipId() != 6) {
                ToolkitDev.write8288(0x00, 0x10, 0x0e, 0x00, 0x00);
            }
        }
    };
    private Runnable mSleepWakeup = new Runnable() {
        @Override
        public void run() {
            // Sets the tick only when sSleepWakeup is nonzero; a zero value leaves it unchanged.
            if (DataMain.sSleepWakeup != 0) {
                DataDvd.sSphe8288NoDataTick = 175;
            }
        }
    };

    private Runnable mNotifyBackcarPercent = new Runnable() {
        @Override
        public void run() {
            // Scales the reverse-gear percent onto 0 to 100 with integer truncation. For example,
            // 3 of a maximum of 8 gives 300/8 = 37.
            ToolkitDev.write8288(0x00, 0xab, DataSound.sBackcarPercent * 100 / DataSound.sBackcarPercentMax);
        }
    };

    private Runnable mNotifyA7Cmd = new Runnable() {
        @Override
        public void run() {
            // Packs flags into a bit field: bit 0 is reverse mute, bit 1 is navigation mix, and
            // bit 2 is always set. For example, mute on and mix off gives 1|4 = 5.
            final int value = ((DataSound.sBackcarMute == 0 ? 0 : 1) | (DataSound.sNaviMix == 0 ? 0 : 2) | 4);
            ToolkitDev.write8288(0x00, 0xa7, value);
        }
    };

    private Runnable mNotifyMemSave = new Runnable() {
        @Override
        public void run() {
            final byte[] d = DataDvd.sMemData;

            // A missing or short block is not saved, so a shorter array never overwrites the
            // stored copy.
            if (d == null || d.length < 184) {
                return;
            }

            for (int i = 0; i < 46; ++i) {
                // Each group of four bytes becomes one int, with bytes i*4+3 down to i*4 passed in
                // that order. readMem unpacks the low byte of each int back into byte i*4.
                mSph.put(i, ToolkitMisc.makeInt(d[i * 4 + 3], d[i * 4 + 2], d[i * 4 + 1], d[i * 4]));
            }
            // The marker is written after all 46 values, and readMem only rebuilds the block when
            // this key is non-null.
            mSph.put(46, "");
        }
    };
    private Runnable mNotifyAppId = new Runnable() {
        @Override
        public void run() {
            // App ids 8, 9 and 10 (STATE_MP3 in defCfg) release audio focus. Every other id
            // requests transient STREAM_MUSIC focus, passing no listener.
            switch (DataMain.sAppId) {
                case 8:
                case 9:
                case 10:
                    ObjApp.getAudioManager().abandonAudioFocus(null);
                    break;
                default:
                    ObjApp.getAudioManager().requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                    break;
            }
        }
    };
    private Runnable mNotifyNonNaviMixPercent = new Runnable() {
        @Override
        public void run() {
            // Converts the mix percent to 0 to 20, rounded by adding half the maximum before
            // dividing. For example, 7 of 10 gives (140 + 5)/10 = 14.
            final int value = (DataSound.sNonNaviMixPercent * 20 + (DataSound.sNonNaviMixPercentMax >> 1)) / DataSound.sNonNaviMixPercentMax;

            ToolkitDev.write8288(0x00, 0xa8, value);
        }
    };

    @Override
    public void initIc() {
        // Every call resets the run count to 2, even when an init is already pending, so a pending
        // init still runs twice.
        mReInitTime = 2;
        // The first check skips the lock on the common path. The second check, inside the lock,
        // stops two callers from both posting. The lock is mInitIc, which is also the monitor of
        // its synchronized run().
        if (mWait4InitIc) {
            return;
        }

        synchronized (mInitIc) {
            if (mWait4InitIc) {
                return;
            }

            mWait4InitIc = true;
            HandlerNotRemove.getInstance().postDelayed(mInitIc, 1000);
        }
    }

    private boolean mWait4InitIc = false;
    private int mReInitTime = 0;
    /**
     * Pushes the whole chip state. It clears mWait4InitIc first so that initIc calls made during
     * the run can schedule another init.
     */
    private Runnable mInitIc = new Runnable() {
        @Override
        public synchronized void run() {
            mWait4InitIc = false;

            applyVolTable();
            mNotifyNonNaviMixPercent.run();
            mNotifyA7Cmd.run();
            mNotifyBackcarPercent.run();
            memDvdCmd();
            // Index 7 is sent first; sb lets it through whatever the current app is.
            sb(7, DataSound.SB_SRC[7]);
            appId(DataMain.sAppId);

            // Clearing both caches makes the volume and mix-only commands go out again when fixVol
            // follows. Without this, volTo8288 and channelMixOnlyCmd would skip values the chip
            // has lost.
            mVol8288 = -1;
            mChannelMixOnlyFlag = -1;

            HandlerSound.fixVol();
            eq2Ic(null);
            field2Ic(null);

            ToolkitDev.write8288(0x00, 0xf0, 0x00);
            ToolkitDev.write8288(0x00, 0xa6, 0x01);

            // With mReInitTime at 2, the first run drops it to 1 and reposts itself after 1000 ms.
            // The second run drops it to 0 and stops.
            if (mReInitTime > 0) {
                mReInitTime--;
                if (mReInitTime > 0) {
                    mWait4InitIc = true;
                    HandlerNotRemove.getInstance().postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Rebuilds the 184-byte block from preferences. It returns null when the key 46 marker was
     * never written, and memDvdCmd then sends nothing.
     */
    private byte[] readMem() {
        byte[] r = null;

        if (mSph.get(46, (String) null) != null) {
            r = new byte[184];
            for (int i = 0; i < 46; ++i) {
                final int value = mSph.get(i, 0);
                r[i * 4] = (byte) (value & 0xff);
                r[i * 4 + 1] = (byte) ((value >> 8) & 0xff);
                r[i * 4 + 2] = (byte) ((value >> 16) & 0xff);
                r[i * 4 + 3] = (byte) ((value >> 24) & 0xff);
            }
        }
        return r;
    }

    private void memDvdCmd() {
        // The live block from DataDvd takes priority; the stored copy is used only when there is
        // no live block.
        byte[] d = DataDvd.sMemData;
        if (d == null) {
            d = readMem();
        }

        if (d == null || d.length < 184) {
            return;
        }

        // Frame layout: 0, 0xf1, then the 184 memory bytes.
        final int[] sendArr = new int[2 + 184];

        sendArr[0] = 0;
        sendArr[1] = 0xf1;
        for (int i = 0; i < 184; ++i) {
            sendArr[2 + i] = d[i];
        }

        ToolkitDev.write8288(sendArr);
    }

    private int mVol8288 = -1;

    /**
     * Sends only when the value differs from the last one sent. Each send is repeated with the
     * same value 500 ms later, and the repeat does not touch mVol8288.
     */
    private void volTo8288(final int v) {
        if (mVol8288 != v) {
            mVol8288 = v;

            final int mValue = v;
            ToolkitDev.write8288(0x00, 0x01, mValue);

            HandlerNotRemove.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ToolkitDev.write8288(0x00, 0x01, mValue);
                }
            }, 500);
        }
    }

    @Override
    public void vol2Ic() {
        // A call counts as active when sPhoneWork is nonzero or when weCatState is set.
        int weCat = DataBt.sPhoneWork;
        if (DataBt.weCatState) {
            weCat = 1;
        }
        int vol = DataSound.sVolDst;
        boolean mixOn = false;

        // Java's && binds tighter than ||, so this reads (mute && no call) || MCU-occupied mute.
        // An occupied mute silences output even during a call.
        if (DataSound.sMuteDst != 0 && weCat == 0 || DataCanUp.sOccupiedMcuMute == 1) {
            volTo8288(0);
            ToolkitPlatform.mix8288(0);
            return;
        }

        final int appId = DataMain.sAppId;

        int volBt = 0;
        int volNavi = -1;
        int volPlayer = 0;
        int volVa = -1;
        int volRing = -1;

        boolean mutePlayer = false;

        // True when the current app's channel is a 785, PHONE, BTAV or GUSB channel. Under defCfg
        // alone that is ids 2, 3, 8, 9, 10, 15 and 16. Mixing is switched on only when this is
        // false.
        final boolean arm = (appId >= 0
                && appId < 20
                && (CHANNEL_BTAV_785 == APP_ID_MAP_CHANNEL[appId]
                || CHANNEL_PHONE_785 == APP_ID_MAP_CHANNEL[appId]
                || CHANNEL_PHONE == APP_ID_MAP_CHANNEL[appId]
                || CHANNEL_BTAV == APP_ID_MAP_CHANNEL[appId]
                || CHANNEL_GUSB == APP_ID_MAP_CHANNEL[appId]));

        // During a call, volume is raised to at least sVolDstMinByBtPhoneWork, the BT stream is
        // set to its maximum and navigation to 0.
        if (weCat != 0) {
            vol = DataSound.sVolDst;
            if (vol < DataSound.sVolDstMinByBtPhoneWork) {
                vol = DataSound.sVolDstMinByBtPhoneWork;
            }

            volBt = DataStream.volBtMax();
            volNavi = 0;
            // On chips 4, 5 and 7 the BT stream is scaled by the ring percent. For example, a BT
            // maximum of 15 at 60 of 100 gives (900 + 50)/100 = 9.
            if (DataChip.getChipId() == 4 || DataChip.getChipId() == 5 || DataChip.getChipId() == 7) {
                volVa = DataStream.volVaMax();
                final int btRingPercent = DataBt.sRingPercent;
                volBt = (DataStream.volBtMax() * btRingPercent + (DataBt.sRingPercentMax >> 1)) / DataBt.sRingPercentMax;
            }
        } else {
            // With no call, volume 0 takes the same silent path as the mute case.
            if (vol == 0) {
                volTo8288(0);
                ToolkitPlatform.mix8288(0);
                return;
            }

            if (DataSound.sNaviSoundOn == 0) {
                // Per-app stream levels. Ids 3 and 15 open only BT, 16 opens BT and the player,
                // and 8 to 10 open only the player. Other ids open navigation and the player, with
                // the player closed for id 2. volBt starts at 0, so streams not named here stay
                // closed.
                switch (appId) {
                    case 3:
                    case 15: {
                        volBt = DataStream.volBtMax();
                        break;
                    }
                    case 16: {
                        volPlayer = DataStream.volPlayerMax();
                        volBt = DataStream.volBtMax();
                        break;
                    }
                    case 8:
                    case 9:
                    case 10: {
                        volPlayer = DataStream.volPlayerMax();
                        break;
                    }
                    default: {
                        volNavi = DataStream.volNaviMax();
                        volPlayer = DataStream.volPlayerMax();
                        if ((DataChip.getChipId() == 7 || DataChip.getChipId() == 5) && appId == 0) {
                            volBt = 0;
                        }
                        if (appId == 2) {
                            volPlayer = 0;
                        }
                        break;
                    }
                }
            } else {//NaviSound part deep
                final int naviMix = DataSound.sNaviMix;
                // Navigation-sound mode turns on mixing for any app whose channel is not arm.
                if (!arm) {
                    mixOn = true;
                }

                volNavi = DataStream.volNaviMax() >> 1;
                ++volNavi;
                volNavi += (DataStream.volNaviMax() - volNavi) * DataSound.SB_SRC[7] / DataSound.SB_SRC_MAX[7];

                // With navigation mix on and an arm app, the BT stream (id 3) or player (ids 8 to
                // 10) keeps its current level, capped at sNonNaviMixPercent of its maximum. For
                // example, a maximum of 20 at 50 of 100 caps it at 10.
                if (naviMix != 0) {
                    if (arm) {
                        final int nonNaviMixPercent = DataSound.sNonNaviMixPercent;
                        switch (appId) {
                            case 3: {
                                final int limit = (DataStream.volBtMax() * nonNaviMixPercent + (DataSound.sNonNaviMixPercentMax >> 1)) / DataSound.sNonNaviMixPercentMax;
                                volBt = DataStream.volBt();
                                if (DataStream.volBt() > limit) {
                                    volBt = limit;
                                }
                                break;
                            }
                            case 8:
                            case 9:
                            case 10: {
                                final int limit = (DataStream.volPlayerMax() * nonNaviMixPercent + (DataSound.sNonNaviMixPercentMax >> 1)) / DataSound.sNonNaviMixPercentMax;
                                volPlayer = DataStream.volPlayer();
                                if (volPlayer > limit) {
                                    volPlayer = limit;
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                } else if (!arm) {
                    mutePlayer = true;
                }
            } //end of IF NaviSoundOn

            // A tip sound opens the player and navigation streams at their maximum.
            if (DataSound.sTipSoundOn != 0) {
                if (!arm) {
                    mixOn = true;
                }
                volPlayer = DataStream.volPlayerMax();
                volNavi = DataStream.volNaviMax();
            }

            // While the voice assistant holds audio, only the VA stream stays open. It also mutes
            // the player and turns on mixing when the app is not arm.
            if (DataMain.sVaAudioOccupeid != 0) {
                if (!arm) {
                    mixOn = true;
                    mutePlayer = true;
                }
                volBt = 0;
                volNavi = 0;
                volPlayer = 0;
                volVa = DataStream.volVaMax();
            } else if (weCat == 0) {
                // When the voice assistant does not hold audio and no call is active, navigation
                // ends at its full stream maximum.
                volNavi = DataStream.volNaviMax();
            }

            // A nonzero sStreamPlayerLoseTick closes the player stream whatever was decided above.
            if (DataSound.sStreamPlayerLoseTick > 0) {
                volPlayer = 0;
            }
        }

        // BT and the player are always written. Navigation and VA are written only when a branch
        // set them, since -1 means leave unchanged.
        DataStream.volBt(volBt);
        if (volNavi != -1) {
            DataStream.volNavi(volNavi);
        }

        DataSound.sVolPlayer = volPlayer;
        DataStream.volPlayer(volPlayer);

        if (volVa != -1) {
            DataStream.volVa(volVa);
        }
        if (volRing != -1) {
            DataStream.volRing(volRing);
        }

        // The mix-only state is sent before the main volume.
        if (mutePlayer) {
            channelMixOnlyCmd(1);
        } else {
            channelMixOnlyCmd(0);
        }

        volTo8288(vol);
        ToolkitPlatform.mix8288(mixOn ? 1 : 0);

        if (debug8288) {
            ObjApp.getMsgView().msg("vaState = " + DataMain.sVaAudioOccupeid + " " + DataStream.msgVol() + " mutePlayer " + DataStream.isPlayerMute());
            Log.d("sound", "vaState = " + DataMain.sVaAudioOccupeid + " " + DataStream.msgVol() + " mutePlayer " + DataStream.isPlayerMute());
        }
    }

    private int mChannelMixOnlyFlag = -1;
    private int mChannelMixOnlyTickCnt;
    /**
     * One-second retry for the mix-only command. While the counter is positive it either stops,
     * once DataSound.sMixChannelOnly matches the flag, or resends the flag. A flag of 0 is never
     * resent.
     */
    private Runnable mChannelMixOnlyTick = new Runnable() {
        @Override
        public void run() {
            if (mChannelMixOnlyTickCnt <= 0) {
                return;
            }
            --mChannelMixOnlyTickCnt;

            final int flag = mChannelMixOnlyFlag;
            final int mixFlag = DataSound.sMixChannelOnly;

            if (flag == mixFlag) {
                mChannelMixOnlyTickCnt = 0;
            } else if (flag > 0) {
                ToolkitDev.write8288(0x00, 0xad, flag);
            }
        }
    };

    /**
     * Sends only on change and sets the counter to Integer.MAX_VALUE, so the tick keeps checking
     * until the values match.
     */
    private void channelMixOnlyCmd(int flag) {
        if (mChannelMixOnlyFlag != flag) {
            mChannelMixOnlyFlag = flag;
            ToolkitDev.write8288(0x00, 0xad, flag);
            mChannelMixOnlyTickCnt = Integer.MAX_VALUE;
        }
    }

    @Override
    public void appId(final int appId) {
        // While the MCU or ACC is off, nothing is sent, and s8288appId keeps the id from before.
        final boolean pwrOn_MCU_ACC = DataMain.sMcuOn != 0 &&
                DataMain.sAccOn != 0;
        if (!pwrOn_MCU_ACC) {
            return;
        }

        int id = appId;
        final int phoneWork = DataBt.sPhoneWork;
        // An active call overrides the app and selects id 2.
        if (phoneWork == 1) {
            id = 2;
        }

        // A change of id with an amplifier present sends an MCU command and then blocks this
        // thread for 150 ms.
        if (s8288appId != id) {
            s8288appId = id;
            if (DataAmp.sAmpExist == 1) {
                ToolkitDev.writeMcu(0x76, 0x19);
                ToolkitApp.threadSleep(150);
            }
        }

        if (id >= 0 && id < 20) {
            // With no call active, another 0x10 command is sent before the real source is
            // selected.
            if (DataBt.sPhoneWork == 0) {
                ToolkitDev.write8288(0x00, 0x10, 0x1b, 0x09, 0x00);
            }

            // Video id 6 forces the table entries for app id 5.
            if (DataMain.sVideoId == 6) {
                id = 5;
            }
            final int mChannel = id;
            ToolkitDev.write8288(0x00, 0x10, APP_ID_MAP_STATE[mChannel], APP_ID_MAP_CHANNEL[mChannel], APP_ID_MAP_VIDEO[mChannel]);
            // The selection is repeated after 500 ms, together with the source's SB value. This is
            // skipped when the mapped state is 0 (STATE_DVD), as for app id 4.
            if (APP_ID_MAP_STATE[mChannel] != 0) {
                HandlerNotRemove.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (DataBt.sPhoneWork == 0) {
                            ToolkitDev.write8288(0x00, 0x10, 0x1b, 0x09, 0x00);
                        }

                        ToolkitDev.write8288(0x00, 0x10, APP_ID_MAP_STATE[mChannel], APP_ID_MAP_CHANNEL[mChannel], APP_ID_MAP_VIDEO[mChannel]);
                        int index = DataSound.APP_ID_MAP_SB[mChannel];
                        if (index >= 0 && index < 48) {
                            sb(index, DataSound.SB_SRC[index]);
                        }
                    }
                }, 500);
            }

            // Sends the SB value for the selected source; sb drops it unless that index is also
            // the current app's.
            int index = DataSound.APP_ID_MAP_SB[mChannel];
            if (index >= 0 && index < 48) {
                sb(index, DataSound.SB_SRC[index]);
            }

            // Arm is based on DataMain.sAppId, not on id, so a call forcing id 2 does not change
            // this result. The 200 ms sleep blocks the caller before armBand is set.
            final int appId1 = DataMain.sAppId;
            final boolean arm = (appId1 >= 0
                    && appId1 < 20
                    && (CHANNEL_BTAV_785 == APP_ID_MAP_CHANNEL[appId1]
                    || CHANNEL_PHONE_785 == APP_ID_MAP_CHANNEL[appId1]
                    || CHANNEL_PHONE == APP_ID_MAP_CHANNEL[appId1]
                    || CHANNEL_BTAV == APP_ID_MAP_CHANNEL[appId1] || CHANNEL_GUSB == APP_ID_MAP_CHANNEL[appId1]));
            ToolkitApp.threadSleep(200);
            ToolkitPlatform.armBand(arm ? 1 : 0);
        }
    }

    @Override
    public void field2Ic(int[] ppp) {
        // The balance and fade targets are turned into weights from 0 to 16, and each corner gets
        // the smaller of its two side weights. For example, sBalDst 8 and sFadeDst 8 give 8 on all
        // four corners. sBalDst 0 gives bal 16, so fr and rr become 0. The ppp argument is
        // ignored.
        final int balMax = 16;
        final int fadeMax = 16;

        int bal = ToolkitMath.clamp(balMax - DataSound.sBalDst, 0, balMax);
        int fade = ToolkitMath.clamp(fadeMax - DataSound.sFadeDst, 0, fadeMax);

        int fl = Math.min(bal, fade);
        int fr = Math.min(balMax - bal, fade);
        int rl = Math.min(bal, fadeMax - fade);
        int rr = Math.min(balMax - bal, fadeMax - fade);

        ToolkitDev.write8288(0x0, 0xa1, fl, fr, rl, rr);
    }

    @Override
    public void eq2Ic(int[] ppp) {
        // The band computation is in EQ2IC's Runnable; the ppp argument is ignored.
        EQ2IC.doAction(100);
    }

    @Override
    public void srs2IC(int[] ppp) {

    }

    @Override
    public void srsMode(int mode) {

    }

    private final ReduceDuplicate EQ2IC = new ReduceDuplicate(new Runnable() {
        @Override
        public void run() {
            int ii = 0;
            // For each band, ii++ moves to the next DST entry and ii - 1 picks the matching loud
            // offset. The sum is clamped to 0 to 0x14 and then scaled by d() onto 0 to 32. For
            // example, a gain of 18 plus loud 6 gives 24, which clamps to 20.
            int d1 = d(gain(DataSound.EQ_GAIN_DST[ii++], (DataSound.sLoud == 0 ? 0 : EQ_LOUD_GAIN[ii - 1])));
            int d2 = d(gain(DataSound.EQ_GAIN_DST[ii++], (DataSound.sLoud == 0 ? 0 : EQ_LOUD_GAIN[ii - 1])));
            int d3 = d(gain(DataSound.EQ_GAIN_DST[ii++], (DataSound.sLoud == 0 ? 0 : EQ_LOUD_GAIN[ii - 1])));
            int d4 = d(gain(DataSound.EQ_GAIN_DST[ii++], (DataSound.sLoud == 0 ? 0 : EQ_LOUD_GAIN[ii - 1])));
            int d5 = d(gain(DataSound.EQ_GAIN_DST[ii++], (DataSound.sLoud == 0 ? 0 : EQ_LOUD_GAIN[ii - 1])));
            int d6 = d(gain(DataSound.EQ_GAIN_DST[ii++], (DataSound.sLoud == 0 ? 0 : EQ_LOUD_GAIN[ii - 1])));
            int d7 = d(gain(DataSound.EQ_GAIN_DST[ii++], (DataSound.sLoud == 0 ? 0 : EQ_LOUD_GAIN[ii - 1])));

            // Frame layout: 0, 0xa2, 0, then the seven band values.
            ToolkitDev.write8288(0x0, 0xa2, 0, d1, d2, d3, d4, d5, d6, d7);
        }
    });

    @Override
    public void eqMode(int mode) {
        // Mode 0 uses the custom gains and modes 1 to 8 use the presets above. Any other mode
        // leaves eq null, which is passed to eqSrc as is.
        int[] eq = null;
        switch (mode) {
            case 0: {
                eq = DataSound.EQ_GAIN_SRC_CUSTOM;
                break;
            }
            case 1: {
                eq = EQ_MODE_STANDARD;
                break;
            }
            case 2: {
                eq = EQ_MODE_ROCK;
                break;
            }
            case 3: {
                eq = EQ_MODE_SOFT;
                break;
            }
            case 4: {
                eq = EQ_MODE_CLASSIC;
                break;
            }
            case 5: {
                eq = EQ_MODE_POP;
                break;
            }
            case 6: {
                eq = EQ_MODE_HALL;
                break;
            }
            case 7: {
                eq = EQ_MODE_JAZZ;
                break;
            }
            case 8: {
                eq = EQ_MODE_CINEMA;
                break;
            }
        }
        HandlerSound.eqSrc(eq, null, null, 7);
    }

    @Override
    public void eqStandard() {
        // Only the DST gains are set here, to half of EQ_GAIN_SRC_MAX; nothing is sent to the chip
        // by this method.
        for (int i = 0; i < EQ_BAND_CNT; ++i) {
            DataSound.EQ_GAIN_DST[i] = DataSound.EQ_GAIN_SRC_MAX >> 1;
        }
    }

    @Override
    public void loud(int gain) {
        // The gain argument is not used. EQ2IC reads DataSound.sLoud itself when it rebuilds every
        // band.
        eq2Ic(null);
    }

    public int d(int s) {//maps [0-EQ_GAIN_SRC_MAX] to [0-32]
        // Rounds by adding half of EQ_GAIN_SRC_MAX before dividing. For example, an input of half
        // the maximum gives 16, which is what s(16) produced.
        int ret = (s * 32 + (DataSound.EQ_GAIN_SRC_MAX >> 1)) / DataSound.EQ_GAIN_SRC_MAX;

        return ret;
    }

    private int gain(int g, final int d) {
        // The loud offset is added first and the sum then clamped to 0 to 0x14, so negative
        // results become 0.
        g += d;
        if (g < 0) {
            g = 0;
        } else if (g > 0x14) {
            g = 0x14;
        }
        return g;
    }

    @Override
    public void sb(int index, final int value) {
        // Index 7 is sent whatever the current app is. Its value is clamped to 0 to max and scaled
        // to 0 to 10; for example, 7 of 14 gives 5. A zero max sends nothing.
        if (index == 7) {
            final int max = DataSound.SB_SRC_MAX[index];
            if (max == 0) {
                return;
            }

            int v = ToolkitMath.clamp(value, 0, max);
            index = SB_MAP_8288SB[index];

            ToolkitDev.write8288(0x00, 0xa5, index, v * 10 / max);
            return;
        }

        // The bound matches SB_MAP_8288SB's length.
        if (index < 0 || index >= 48) {
            return;
        }

        int appId = DataMain.sAppId;

        if (!(appId >= 0 && appId < 20)) {
            return;
        }

        // Other indices are sent only when they belong to the current app, so changing another
        // source's setting does not touch the chip.
        if (DataSound.APP_ID_MAP_SB[appId] != index) {
            return;
        }

        final int max = DataSound.SB_SRC_MAX[index];
        if (max == 0) {
            return;
        }

        int v = ToolkitMath.clamp(value, 0, max);

        // Uses the same 0 to 10 scaling as index 7.
        ToolkitDev.write8288(0x00, 0xa5, SB_MAP_8288SB[index], v * 10 / max);
    }
}
